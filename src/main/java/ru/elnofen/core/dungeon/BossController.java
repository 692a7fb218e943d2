/*
 * Runs the combat logic for one dungeon boss. Each server tick, tick() first does housekeeping: it
 * expires temporary blocks, prunes summons, steers homing arrows and refreshes the party size. It
 * then works as a state machine: stagger, mid-air leap, expanding wave, telegraph countdown, idle
 * healing, or choosing the next ability. pick() chooses an ability and begin() arms it, freezing
 * target cells and announcing a telegraph. fire() executes it once fireTick is reached and
 * schedules the next cooldown. Abilities fill the shared lists targets, temps, summons and homing.
 * Expiry sweeps and cleanup() empty them, and onPhase() resets the pattern timer when the health
 * phase changes.
 */
package ru.elnofen.core.dungeon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.Guild;

/**
 * Босс подземелья — свой набор способностей поверх статов тира (см. {@link DungeonMobs}):
 *
 * <ul>
 *   <li><b>Телеграф + паттерн.</b> Между кулдаунами берётся способность из набора темы, метятся цели
 *       (с упреждением по скорости у паутины и ядовитых облаков), идёт телеграф (20 тиков партиклами и звуком,
 *       30 — у воскрешения), потом исполнение. Тип босса выводится из сида: <b>некромант</b> (воскрешение
 *       мертвецов у целей + отступление от подошедшего вплотную игрока) и <b>прыгун</b> (прыжок на ближайшего
 *       игрока с ударной волной при приземлении).</li>
 *   <li><b>Статика.</b> Паутина и огонь ставятся временно и откатываются по сроку или при {@link #cleanup}.</li>
 *   <li><b>Фазы.</b> При смене фазы — призывы, отбрасывающая волна, короткий стаггер и тематическая атака.</li>
 *   <li><b>Вне боя.</b> Босс понемногу лечится; пока домен под осадой — медленнее.</li>
 * </ul>
 */
public final class BossController {

    /**
     * Ticks between begin() arming an ability and fire() executing it, for every ability except
     * raise dead.
     */
    private static final int TELEGRAPH_TICKS = 20;

    /** Телеграф воскрешения длиннее обычного — есть время увидеть, где встанут мертвецы. */
    private static final int RAISE_TELEGRAPH_TICKS = 30;

    /**
     * Undead raised per target cell. From RAISE_MORE_TIER upward one more is added, so tier 6
     * raises 3 per target.
     */
    private static final int RAISE_COUNT = 2;

    private static final int RAISE_MORE_TIER = 6;
    /**
     * RAISED_LIFE becomes an absolute expiry tick in the mob's persistent data. RAISED_CAP bounds
     * the whole summons list, which includes vexes and phase adds, and is checked before each
     * raise.
     */
    private static final int RAISED_LIFE = 600;
    private static final int RAISED_CAP = 6;

    /**
     * A player within KEEP_DISTANCE makes the necromancer retreat. RETREAT_STEP is the horizontal
     * length of that step away.
     */
    private static final double KEEP_DISTANCE = 5.0;
    private static final double RETREAT_STEP = 6.0;

    /**
     * Persistent-data key holding the tick after which sweepSummons discards the mob. Only
     * raiseDead writes it, so other summons read the default -1 and never expire by time.
     */
    private static final String KEY_SUMMON_UNTIL = "vw_dungeon_summon_until";

    /**
     * Upward velocity at take-off. Horizontal speed is distance times LEAP_SPEED_PER_BLOCK, capped
     * at LEAP_MAX_SPEED: 10 blocks gives 0.9, and 20 blocks gives 1.8, which is capped to 1.3.
     */
    private static final double LEAP_UP = 0.75;

    private static final double LEAP_MAX_SPEED = 1.3;

    private static final double LEAP_SPEED_PER_BLOCK = 0.09;
    /**
     * Upper bound on airborne ticks. After this tickLeap starts the wave even if the boss has not
     * landed.
     */
    private static final int LEAP_MAX_TICKS = 60;

    /**
     * The ring grows by WAVE_SPEED per tick, and a player is hit only within WAVE_WIDTH of the
     * current radius. With a maximum of 5 the radius goes 0.9, 1.8, 2.7, 3.6, 4.5, then 5.4 ends
     * the wave, giving five damaging ticks.
     */
    private static final double WAVE_SPEED = 0.9;
    private static final double WAVE_WIDTH = 1.1;

    /**
     * Base radius shared by the patterned shockwave (plus phase) and the leap wave maximum.
     */
    private static final double WAVE_RADIUS = 5.0;

    /**
     * From this tier the leap wave reaches one block further.
     */
    private static final int WAVE_WIDE_TIER = 5;
    /**
     * Lifetimes in ticks of placed cobweb and fire before expireTemps reverts them.
     */
    private static final int WEB_TICKS = 140;
    private static final int FIRE_TICKS = 90;
    /**
     * Cooldown tables indexed by phase, which is clamped to 0..2. The fast table applies from
     * FAST_COOLDOWN_TIER or from a party of FAST_COOLDOWN_PARTY players.
     */
    private static final int[] COOLDOWN = {200, 140, 100};
    private static final int[] COOLDOWN_FAST = {120, 90, 60};
    private static final int FAST_COOLDOWN_TIER = 4;
    /**
     * Fraction of base damage added per scaled tier in dmg().
     */
    private static final double DAMAGE_PER_TIER = 0.15;

    /** Сколько тиков стрела залпа доводится на цель. */
    private static final int HOMING_LIFE = 80;

    /**
     * Each homing tick keeps this share of the arrow's velocity, adds a unit vector toward the
     * target scaled by HOMING_TURN, then caps the speed at HOMING_MAX_SPEED.
     */
    private static final double HOMING_DRAG = 0.9;

    private static final double HOMING_TURN = 0.22;

    private static final double HOMING_MAX_SPEED = 1.3;
    /**
     * Launch velocity and inaccuracy passed to Arrow.shoot; the spread randomises each arrow of a
     * volley.
     */
    private static final float HOMING_POWER = 1.1F;

    private static final float HOMING_SPREAD = 6F;

    /**
     * In the Forge theme, volley arrows are set on fire for this many seconds.
     */
    private static final float HOMING_FIRE_SECONDS = 4F;

    /**
     * Squared speed below which an arrow counts as stuck (0.01 blocks per tick). It is then
     * discarded and dropped from tracking.
     */
    private static final double HOMING_STUCK_SPEED_SQR = 1.0e-4;

    /**
     * Length of the resistance shield given at a phase change. Amplifier 4 is level V, which
     * blocks all damage in vanilla.
     */
    private static final int PHASE_SHIELD_TICKS = 20;

    /**
     * During these ticks after a phase change, tick() only clears targets and stops navigation.
     */
    private static final long PHASE_STAGGER_TICKS = 40L;

    /**
     * Share of max health restored every IDLE_HEAL_PERIOD ticks out of combat. 1/15 per 40 ticks
     * heals from zero in 600 ticks.
     */
    private static final float IDLE_HEAL = 0.06666667F;

    /**
     * The besieged rate is 1/60, a quarter of the normal rate, so a full heal takes 2400 ticks.
     */
    private static final float IDLE_HEAL_BESIEGED = 0.016666668F;

    private static final long IDLE_HEAL_PERIOD = 40L;

    /**
     * Радиус и период пересчёта партии, по которой масштабируется босс ({@link DungeonMobs#partyScale}).
     */
    private static final double PARTY_RADIUS = 24.0;

    /**
     * Ticks between party recounts while engaged.
     */
    private static final long PARTY_PERIOD = 60L;

    /**
     * A party of this size or larger switches cooldowns to the fast table.
     */
    private static final int FAST_COOLDOWN_PARTY = 3;

    /**
     * Упреждение прицела по скорости игрока, в тиках: целимся туда, где он будет через полсекунды.
     */
    private static final double LEAD_TICKS = 10.0;

    /**
     * Dungeon state supplying seed, tier, theme, size, bounds and id. It is read here, never
     * reassigned.
     */
    private final DungeonState st;
    private final UUID bossId;
    private final BossKind kind;

    /**
     * Set only by onPhase and resetPhase. It scales radii, counts and damage, and cooldown()
     * clamps it to 0..2.
     */
    private int phase;
    /** Активный прыжок ({@code >= 0}): тик прыжка; до приземления паттерны заморожены. */
    private long leapTick = -1L;
    /** Активная ударная волна ({@code waveRadius >= 0}): центр и текущий радиус кольца. */
    private Vec3 waveCenter;
    private double waveRadius = -1.0;
    /** Кого текущая волна уже задела — каждого бьёт один раз. */
    private final Set<UUID> waveHit = new HashSet<>();
    /**
     * Earliest tick for the next ability. -1 means not yet armed, and the first engaged tick then
     * schedules it 60 ticks ahead.
     */
    private long nextAbilityTick = -1L;
    /** {@code 0} — не в телеграфе; иначе id способности, телеграф идёт до {@code fireTick}. */
    private int pending = 0;
    /** Тик исполнения текущего телеграфа. */
    private long fireTick;
    /** Чередование паттернов одной темы (некромант и прыгун через раз кастуют свою способность). */
    private int variant;
    /** Цели текущего паттерна — клетки под игроками на момент каста. */
    private final List<BlockPos> targets = new ArrayList<>();
    /** Временная статика (паутина/огонь) — откатывается по сроку и при уборке. */
    private final List<TempBlock> temps = new ArrayList<>();
    /** Призванные мобы — убираются по сроку, за пределами подземелья и при уборке. */
    private final List<UUID> summons = new ArrayList<>();
    /** Самонаводящиеся стрелы в полёте ({@link #homingVolley}) — рулит {@link #tickHoming}. */
    private final List<Homing> homing = new ArrayList<>();

    /**
     * Incremented on every fire() call, including those where the boss was already dead.
     */
    private int casts;
    /** Сколько игроков держит бой — влияет на хп, урон, кулдауны и число вексов. */
    private int party = 0;
    /**
     * -1 forces a recount on the first engaged tick.
     */
    private long partyTick = -1L;
    /**
     * -1 means no stagger is active.
     */
    private long staggerUntil = -1L;
    /**
     * Starting at -1000 makes the first idle heal always perform a siege lookup, since gameTime +
     * 1000 is at least 200.
     */
    private long besiegedCheck = -1000L;
    private boolean besieged;

    /**
     * Тип босса выводится из сида подземелья: на тире 1 — прыгун или классика, выше доли некроманта и прыгуна
     * зависят от темы.
     */
    public static BossKind kindOf(DungeonState st) {
        // A seeded generator makes the kind deterministic per dungeon seed, so a controller
        // rebuilt for the same dungeon gets the same kind.
        RandomSource r = RandomSource.create(st.seed ^ 0xB055L);
        int roll = r.nextInt(100);
        // Tier 1 and below never yields a necromancer: rolls 0–39 give a leaper, and the rest give
        // classic.
        if (st.tier <= 1) {
            return roll < 40 ? BossKind.LEAPER : BossKind.CLASSIC;
        }
        // Percent bands with the remainder classic. Crypt is 50/10/40, Forge 25/35/40, Lair
        // 30/30/40 and Nest 5/50/45 (necromancer/leaper/classic). For example, a Crypt roll of 55
        // falls past 50 but under 60, so the boss is a leaper.
        int necro = switch (st.kind.theme) {
            case CRYPT -> 50;
            case FORGE -> 25;
            case LAIR -> 30;
            case NEST -> 5;
        };
        int leaper = switch (st.kind.theme) {
            case CRYPT -> 10;
            case FORGE -> 35;
            case LAIR -> 30;
            case NEST -> 50;
        };
        return roll < necro ? BossKind.NECROMANCER : roll < necro + leaper ? BossKind.LEAPER : BossKind.CLASSIC;
    }

    public BossController(DungeonState st, UUID bossId) {
        this.st = st;
        this.bossId = bossId;
        // The kind is fixed at construction; later seed changes do not affect it.
        this.kind = kindOf(st);
    }

    /**
     * Тип босса этого экземпляра.
     */
    public BossKind kind() {
        return kind;
    }

    public UUID bossId() {
        return bossId;
    }

    public int phase() {
        return phase;
    }

    public int casts() {
        return casts;
    }

    /** Обновляет кэш осады домена подземелья. */
    private boolean checkBesieged(ServerLevel level, long now) {
        besiegedCheck = now;
        // The result is cached in besieged. The caller decides when it is stale by comparing
        // against besiegedCheck.
        besieged = Guild.assaultOn(level, st.id);
        return besieged;
    }

    /** Размер партии последнего пересчёта (не меньше 1). */
    public int party() {
        // Before the first tickParty, party is 0, so the reported size is floored to 1.
        return Math.max(1, party);
    }

    /**
     * Clears phase, any armed telegraph, the pattern alternation and the stagger. Leap, wave,
     * summons, temps and nextAbilityTick are left as they are.
     */
    public void resetPhase() {
        phase = 0;
        pending = 0;
        variant = 0;
        staggerUntil = -1L;
    }

    /**
     * Пауза между паттернами: по фазе, короче на высоких тирах и для больших партий.
     */
    private int cooldown() {
        // Example: tier 2, party 1, phase 1 picks 140 from the normal table. A non-large dungeon
        // adds 60, giving 200 ticks. Tier 4 at phase 2 in a large dungeon gives 60.
        int[] table = st.tier >= FAST_COOLDOWN_TIER || party >= FAST_COOLDOWN_PARTY ? COOLDOWN_FAST : COOLDOWN;
        int base = table[Mth.clamp(phase, 0, 2)];
        // Вне больших подземелий — на 3 секунды дольше.
        return st.kind.size == DungeonKind.Size.LARGE ? base : base + 60;
    }

    /**
     * Scales a base damage by tier, configured difficulty and party. With party 3 the party factor
     * is 1 + 2 × bossDamagePerPlayer, and a solo party always has a factor of 1.
     */
    private float dmg(double base) {
        // Партийный множитель урона способностей.
        double partyMul = 1.0 + DungeonConfig.bossDamagePerPlayer * Math.max(0, party - 1);
        return (float) (base * (1.0 + DAMAGE_PER_TIER * DungeonMobs.scaledTier(st.tier)) * DungeonConfig.difficulty
                * partyMul);
    }

    /**
     * Пересчёт размера партии: вне боя — 1, в бою — раз в {@link #PARTY_PERIOD} тиков по игрокам в радиусе.
     */
    private void tickParty(ServerLevel level, Mob boss, long now, boolean engaged) {
        // Disengaging resets partyTick so that re-engagement recounts at once.
        // DungeonMobs.partyScale is called only when the count actually changes, for example from
        // the initial 0 to 1 on the first tick.
        int want;
        if (!engaged) {
            partyTick = -1L;
            want = 1;
        } else {
            if (partyTick < 0L || now - partyTick >= PARTY_PERIOD) {
                partyTick = now;
                want = Math.max(1, playersNear(level, boss, PARTY_RADIUS).size());
            } else {
                // Between recounts the current party value is kept unchanged.
                return;
            }
        }
        if (want != party) {
            party = want;
            DungeonMobs.partyScale(boss, want);
        }
    }

    /**
     * Housekeeping runs before any early return, so temporary blocks expire, summons expire and
     * arrows keep steering even during stagger, leap or telegraph.
     */
    public void tick(ServerLevel level, Mob boss, long now, boolean engaged) {
        expireTemps(level, now, false);
        // Чистка призванных — раз в секунду, не каждый тик.
        if (now % 20L == 0L) {
            sweepSummons(level, now);
        }
        if (!homing.isEmpty()) {
            tickHoming(level, now);
        }
        tickParty(level, boss, now, engaged);
        // During a stagger, target, last attacker and navigation are cleared every tick so the AI
        // cannot reacquire a target. Telegraph and ability scheduling are frozen meanwhile.
        if (staggerUntil >= 0L) {
            if (now < staggerUntil) {
                boss.setTarget(null);
                boss.setLastHurtByMob(null);
                boss.getNavigation().stop();
                return;
            }
            staggerUntil = -1L;
        }
        // While airborne nothing else runs: no wave, retreat, telegraph countdown or new ability.
        if (leapTick >= 0L) {
            tickLeap(level, boss, now);
            return;
        }
        // A running wave keeps expanding alongside telegraphs and ability selection.
        if (waveRadius >= 0.0) {
            tickWave(level, boss);
        }
        // The necromancer retreats at most every 10 ticks and never during a telegraph, so the
        // stand-still that begin() imposes holds.
        if (kind == BossKind.NECROMANCER && engaged && pending == 0 && now % 10L == 0L) {
            keepDistance(level, boss);
        }
        // An armed telegraph completes even if engagement lapses. Particles repeat every 4 ticks
        // counted back from fireTick.
        if (pending != 0) {
            if (now >= fireTick) {
                fire(level, boss, now);
            } else if ((fireTick - now) % 4L == 0L) {
                telegraphParticles(level, boss);
            }
            return;
        }
        if (!engaged) {
            // Resetting here means re-engaging waits the 60-tick warm-up again.
            nextAbilityTick = -1L;
            // Вне боя босс понемногу лечится, медленнее, пока домен под осадой; осаду перепроверяем
            // не чаще раза в 10 секунд.
            if (now % IDLE_HEAL_PERIOD == 0L && boss.getHealth() < boss.getMaxHealth()) {
                boolean besieged =
                        level.getGameTime() - besiegedCheck < 200L ? this.besieged : checkBesieged(level, now);
                boss.heal(boss.getMaxHealth() * (besieged ? IDLE_HEAL_BESIEGED : IDLE_HEAL));
            }
            return;
        }
        if (nextAbilityTick < 0L) {
            // The first engaged tick only arms a 60-tick delay before the first pattern.
            nextAbilityTick = now + 60L;
            return;
        }
        if (now < nextAbilityTick) {
            return;
        }
        List<ServerPlayer> players = playersNear(level, boss, 24.0);
        if (players.isEmpty()) {
            // With no eligible player in range, selection is retried after 40 ticks.
            nextAbilityTick = now + 40L;
            return;
        }
        // The same player list feeds both target snapshots and telegraph announcements.
        begin(level, boss, pick(), players, now);
    }

    // ---------- паттерны ----------

    /**
     * Выбор способности по теме и фазе; некромант и прыгун через раз кастуют свою.
     */
    private int pick() {
        // Post-increment, so v is the value before this call. Necromancer and leaper take their
        // signature on even v, so the theme switch sees only odd v for them. A Crypt necromancer
        // in phase 1 therefore alternates raise dead and homing volley and never casts shockwave.
        int v = variant++;
        if (kind == BossKind.NECROMANCER && v % 2 == 0) {
            return ABILITY_RAISE_DEAD;
        }
        if (kind == BossKind.LEAPER && v % 2 == 0) {
            return ABILITY_LEAP;
        }
        return switch (st.kind.theme) {
            // Crypt phase 2 cycles v%3: 0 gives shockwave, 1 gives homing volley and 2 gives
            // poison cloud.
            case CRYPT -> phase == 0 ? ABILITY_SHOCKWAVE
                    : phase == 1 ? (v % 2 == 0 ? ABILITY_SHOCKWAVE : ABILITY_HOMING_VOLLEY)
                    : (v % 3 == 2 ? ABILITY_POISON_CLOUD :
                            v % 3 == 1 ? ABILITY_HOMING_VOLLEY : ABILITY_SHOCKWAVE);
            // Nest phase 2 always returns web volley. fire() then adds poison clouds on the same
            // targets.
            case NEST -> phase == 0 ? ABILITY_WEB_VOLLEY
                    : phase == 1 ? (v % 2 == 0 ? ABILITY_WEB_VOLLEY : ABILITY_POISON_CLOUD) : ABILITY_WEB_VOLLEY;
            case LAIR -> phase == 0 ? ABILITY_FANG_LINE
                    : phase == 1 ? (v % 2 == 0 ? ABILITY_FANG_LINE : ABILITY_VEX_WAVE)
                    : (v % 3 == 2 ? ABILITY_VEX_WAVE : v % 3 == 1 ? ABILITY_BLIND : ABILITY_FANG_LINE);
            // Forge from phase 1 cycles fire ring, homing volley and fireballs by v%3.
            case FORGE -> phase == 0 ? ABILITY_FIREBALLS
                    : (v % 3 == 0 ? ABILITY_FIRE_RING : v % 3 == 1 ? ABILITY_HOMING_VOLLEY : ABILITY_FIREBALLS);
        };
    }

    /**
     * Паттерны, которые целятся с упреждением по скорости игрока.
     */
    private static boolean leads(int ability) {
        // Only web volley and poison cloud lead their targets. Other patterns mark the player's
        // current block.
        return ability == ABILITY_WEB_VOLLEY || ability == ABILITY_POISON_CLOUD;
    }

    private void begin(ServerLevel level, Mob boss, int ability, List<ServerPlayer> players, long now) {
        // Setting pending makes tick() count down instead of picking. fire() clears it.
        pending = ability;
        // Воскрешение телеграфируется дольше.
        fireTick = now + (ability == ABILITY_RAISE_DEAD ? RAISE_TELEGRAPH_TICKS : TELEGRAPH_TICKS);
        // Targets are frozen here, so the telegraph marks show exactly where fire() will place
        // webs, clouds or raised dead.
        targets.clear();
        for (ServerPlayer p : players) {
            // Lead is position plus velocity times LEAD_TICKS: a player moving 0.2 blocks per tick
            // east is marked 2 blocks east.
            targets.add(leads(ability)
                    ? BlockPos.containing(p.position().add(p.getDeltaMovement().scale(LEAD_TICKS)))
                    : p.blockPosition());
        }
        BlockPos bp = boss.blockPosition();
        SoundEvent event = switch (ability) {
            case ABILITY_FIREBALLS -> SoundEvents.BLAZE_AMBIENT;
            case ABILITY_WEB_VOLLEY, ABILITY_POISON_CLOUD -> SoundEvents.SPIDER_AMBIENT;
            case ABILITY_FIRE_RING -> SoundEvents.RESPAWN_ANCHOR_CHARGE;
            case ABILITY_FANG_LINE, ABILITY_VEX_WAVE -> SoundEvents.EVOKER_PREPARE_ATTACK;
            case ABILITY_BLIND -> SoundEvents.ILLUSIONER_PREPARE_BLINDNESS;
            case ABILITY_SHOCKWAVE -> SoundEvents.WITHER_SHOOT;
            case ABILITY_HOMING_VOLLEY -> SoundEvents.SKELETON_AMBIENT;
            case ABILITY_RAISE_DEAD -> SoundEvents.EVOKER_PREPARE_SUMMON;
            case ABILITY_LEAP -> SoundEvents.RAVAGER_ROAR;
            default -> SoundEvents.BLAZE_AMBIENT;
        };
        // Shockwave and raise dead use a lower pitch than the other abilities.
        level.playSound(null, bp, event, SoundSource.HOSTILE, 2f,
                ability == ABILITY_SHOCKWAVE || ability == ABILITY_RAISE_DEAD ? 0.6f : 0.9f);
        // Босс стоит на месте до исполнения.
        boss.getNavigation().stop();
        telegraphParticles(level, boss);
        // Имя босса для объявления телеграфа.
        Component name = boss.getCustomName() != null ? boss.getCustomName() : st.displayName();
        for (ServerPlayer p : players) {
            // Each targeted player receives the telegraph event with the boss's block position.
            DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(st.id, DungeonNet.EVENT_BOSS_TELEGRAPH, name, bp));
        }
    }

    /**
     * Called once from begin() and then every 4 ticks until fire. The shape depends on pending,
     * and the colour on theme.
     */
    private void telegraphParticles(ServerLevel level, Mob boss) {
        ParticleOptions particle = switch (st.kind.theme) {
            case CRYPT -> ParticleTypes.SOUL;
            case FORGE -> ParticleTypes.FLAME;
            case NEST -> ParticleTypes.ITEM_COBWEB;
            case LAIR -> ParticleTypes.ENCHANT;
        };
        switch (pending) {
            // Shockwave draws its real radius. Blind, vex wave and homing volley draw a fixed
            // 3-block ring around the boss.
            case ABILITY_SHOCKWAVE, ABILITY_BLIND, ABILITY_VEX_WAVE, ABILITY_HOMING_VOLLEY ->
                ring(level, boss.position(),
                        pending == ABILITY_SHOCKWAVE ? shockRadius() : 3.0, particle, 28);
            case ABILITY_FANG_LINE -> {
                // Дорожки вдоль будущих линий клыков.
                for (ServerPlayer p : playersNear(level, boss, 24.0)) {
                    Vec3 from = boss.position();
                    Vec3 to = p.position();
                    Vec3 d = to.subtract(from);
                    double len = d.length();
                    if (len <= 0.5) {
                        continue;
                    }
                    Vec3 step = d.scale(1.0 / len);
                    // Follows the same length rule as fangLines: up to 4 blocks past the player,
                    // capped at 16.
                    for (double i = 1.0; i < Math.min(len + 4.0, 16.0); i += 1.0) {
                        Vec3 point = from.add(step.scale(i));
                        level.sendParticles(particle, point.x, point.y + 0.2, point.z, 2,
                                0.1, 0.05, 0.1, 0);
                    }
                }
            }
            case ABILITY_FIRE_RING -> {
                ring(level, boss.position(), ringRadius(), particle, 32);
                if (phase >= 2) {
                    // Второе кольцо на последней фазе.
                    ring(level, boss.position(), ringRadius() + 2, particle, 40);
                }
            }
            // Метки под каждой целью воскрешения.
            case ABILITY_RAISE_DEAD -> {
                for (BlockPos t : targets) {
                    ring(level, Vec3.atBottomCenterOf(t), 1.6, ParticleTypes.SOUL, 16);
                }
            }
            // Зона ударной волны после прыжка.
            case ABILITY_LEAP -> {
                // Marks a 2-block ring at the boss and a waveMax() ring at each target. The real
                // wave is centred where the boss lands.
                ring(level, boss.position(), 2, particle, 20);
                for (BlockPos t : targets) {
                    ring(level, Vec3.atBottomCenterOf(t), waveMax(), particle, 36);
                }
            }
            default -> {
                for (BlockPos t : targets) {
                    ring(level, Vec3.atBottomCenterOf(t), 1.6, particle, 16);
                }
            }
        }
    }

    /**
     * Draws n particles evenly spaced on a horizontal circle 0.3 above c. With n = 4 they sit at
     * angles 0, π/2, π and 3π/2.
     */
    private static void ring(ServerLevel level, Vec3 c, double r, ParticleOptions particle, int n) {
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            level.sendParticles(particle, c.x + Math.cos(a) * r, c.y + 0.3, c.z + Math.sin(a) * r, 1, 0, 0.05, 0, 0);
        }
    }

    // ---------- исполнение ----------

    private double shockRadius() {
        return WAVE_RADIUS + phase;
    }

    private double ringRadius() {
        return 3.0 + phase;
    }

    private void fire(ServerLevel level, Mob boss, long now) {
        // pending is cleared and the cooldown scheduled before the alive check, so a dead boss
        // still consumes the cast and its cooldown.
        int ability = pending;
        pending = 0;
        nextAbilityTick = now + cooldown();
        casts++;
        if (!boss.isAlive()) {
            return;
        }
        switch (ability) {
            // Radius 5 + phase, base damage 3 + phase, with wither enabled for the Crypt.
            case ABILITY_SHOCKWAVE -> shockwave(level, boss, shockRadius(), dmg(3.0 + phase), true);
            case ABILITY_WEB_VOLLEY -> webVolley(level, now);
            case ABILITY_POISON_CLOUD -> poisonClouds(level, boss);
            case ABILITY_FIRE_RING -> {
                fireRing(level, boss, ringRadius(), now);
                if (phase >= 2) {
                    fireRing(level, boss, ringRadius() + 2, now);
                }
            }
            // Fireballs per player grow with phase: 2, then 3, then 4.
            case ABILITY_FIREBALLS -> fireballs(level, boss, 2 + phase);
            // Vex count is 1 (or 2 with a party of at least 3) plus phase. Party 3 at phase 2
            // therefore summons 4.
            case ABILITY_VEX_WAVE -> vexWave(level, boss, (party >= 3 ? 2 : 1) + phase);
            case ABILITY_FANG_LINE -> fangLines(level, boss);
            case ABILITY_BLIND -> blindBurst(level, boss);
            case ABILITY_HOMING_VOLLEY -> homingVolley(level, boss, now);
            case ABILITY_RAISE_DEAD -> raiseDead(level, boss, now);
            case ABILITY_LEAP -> leap(level, boss, now);
            default -> {
            }
        }
        // В Гнезде с третьей фазы паутину сопровождают ядовитые облака.
        if (st.kind.theme == DungeonTheme.NEST && phase >= 2 && ability == ABILITY_WEB_VOLLEY) {
            poisonClouds(level, boss);
        }
    }

    /**
     * Кольцевая ударная волна: отброс с вертикалью, урон, иссушение.
     */
    public void shockwave(ServerLevel level, Mob boss, double radius, float damage, boolean wither) {
        // Players are taken by distance to the boss, not by the ring's edge, so everyone inside
        // the radius is hit.
        Vec3 c = boss.position();
        level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f,
                0.7f);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y + 0.5, c.z, 8, radius * 0.5, 0.2, radius * 0.5, 0);
        ring(level, c, radius, ParticleTypes.LARGE_SMOKE, 36);
        for (ServerPlayer p : playersNear(level, boss, radius)) {
            Vec3 d = p.position().subtract(c);
            // The horizontal distance is floored at 0.5 so the push direction stays bounded. A
            // player exactly on the boss gets only the vertical 0.55 lift.
            double len = Math.max(0.5, d.horizontalDistance());
            p.push(d.x / len * 1.6, 0.55, d.z / len * 1.6);
            // Marking the player makes the server send the new velocity to the client.
            p.hurtMarked = true;
            // 0 — чистый отброс без урона.
            if (damage > 0) {
                p.hurtServer(level, level.damageSources().mobAttack(boss), damage);
            }
            if (wither && st.kind.theme == DungeonTheme.CRYPT && phase >= 1) {
                p.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, phase - 1, false, true));
            }
        }
    }

    /**
     * Паутина в клетке цели, над ней и по четырём сторонам.
     */
    private void webVolley(ServerLevel level, long now) {
        // Plays at the first target, or at the dungeon centre when there are no targets.
        level.playSound(null, targets.isEmpty() ? st.center() : targets.get(0), SoundEvents.SPIDER_DEATH, SoundSource.HOSTILE, 1.4f, 0.5f);
        // Up to six cobwebs per target: the cell, the cell above and four horizontal neighbours.
        // placeTemp skips occupied or already-tracked cells.
        for (BlockPos t : targets) {
            placeTemp(level, t, Blocks.COBWEB.defaultBlockState(), now + WEB_TICKS);
            placeTemp(level, t.above(), Blocks.COBWEB.defaultBlockState(), now + WEB_TICKS);
            for (int i = 0; i < 4; i++) {
                // 2D data values 0..3 map to the four horizontal directions.
                BlockPos n = t.relative(Direction.from2DDataValue(i));
                placeTemp(level, n, Blocks.COBWEB.defaultBlockState(), now + WEB_TICKS);
            }
            level.sendParticles(ParticleTypes.ITEM_COBWEB, t.getX() + 0.5, t.getY() + 1.0, t.getZ() + 0.5, 20, 0.8,
                    0.6, 0.8, 0.02);
        }
    }

    /**
     * Облака под каждой целью — убежать можно, но приходится двигаться. В Склепе — мгновенный урон,
     * в остальных темах — яд.
     */
    private void poisonClouds(ServerLevel level, Mob boss) {
        boolean crypt = st.kind.theme == DungeonTheme.CRYPT;
        for (BlockPos t : targets) {
            var cloud = new AreaEffectCloud(level, t.getX() + 0.5, t.getY(), t.getZ() + 0.5);
            cloud.setOwner(boss);
            cloud.setRadius(2.5F);
            // The cloud loses 0.3 radius each time it applies its effect.
            cloud.setRadiusOnUse(-0.3F);
            cloud.setWaitTime(5);
            cloud.setDuration(120);
            // Must follow setRadius and setDuration. It shrinks the cloud linearly to zero over
            // its life: 2.5 / 120 ≈ 0.021 per tick.
            cloud.setRadiusPerTick(-cloud.getRadius() / cloud.getDuration());
            // The Crypt uses instant harming and other themes use poison; phase 2 upgrades both to
            // the strong form.
            cloud.setPotionContents(new PotionContents(crypt
                    ? (phase >= 2 ? Potions.STRONG_HARMING : Potions.HARMING)
                    : (phase >= 2 ? Potions.STRONG_POISON : Potions.POISON)));
            level.addFreshEntity(cloud);
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.WITCH_THROW, SoundSource.HOSTILE, 1.2f, 0.7f);
    }

    /**
     * Цепь клыков от босса к каждому игроку.
     */
    private void fangLines(ServerLevel level, Mob boss) {
        Vec3 from = boss.position();
        level.playSound(null, boss.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.5f, 0.8f);
        for (ServerPlayer p : playersNear(level, boss, 24.0)) {
            Vec3 d = p.position().subtract(from);
            double len = d.length();
            if (len < 0.5) {
                continue;
            }
            Vec3 step = d.scale(1.0 / len);
            // Yaw in radians from the horizontal direction. Passing i as the warm-up delay makes
            // fangs erupt one after another outward from the boss.
            float yaw = (float) Mth.atan2(d.z, d.x);
            // A player 10 blocks away gets 14 fangs reaching 4 blocks past them, and one 20 blocks
            // away gets 16.
            int count = (int) Math.min(len + 4, 16);
            for (int i = 1; i <= count; i++) {
                Vec3 point = from.add(step.scale(i));
                // Columns stay at boss height. floorAt searches ±2 blocks so the line follows
                // small height changes.
                BlockPos bp = BlockPos.containing(point.x, from.y, point.z);
                BlockPos floor = floorAt(level, bp);
                if (floor == null || !st.contains(floor, 0)) {
                    continue;
                }
                level.addFreshEntity(new EvokerFangs(level, floor.getX() + 0.5, floor.getY(),
                        floor.getZ() + 0.5, yaw, i, boss));
            }
        }
    }

    /**
     * Вексы рядом с боссом, с ограниченной жизнью.
     */
    private void vexWave(ServerLevel level, Mob boss, int count) {
        RandomSource r = level.getRandom();
        level.playSound(null, boss.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.5f, 1.1f);
        level.sendParticles(ParticleTypes.WITCH, boss.getX(), boss.getY() + 1.5, boss.getZ(), 30, 1.0, 0.8, 1.0, 0.1);
        for (int i = 0; i < count; i++) {
            // Random offset −2..2 in x and z, one block up. Spots outside the dungeon fall back to
            // directly above the boss.
            BlockPos spot = boss.blockPosition().offset(r.nextInt(5) - 2, 1, r.nextInt(5) - 2);
            if (!st.contains(spot, 0)) {
                spot = boss.blockPosition().above();
            }
            // Results that are null or not a Vex are skipped and not tracked.
            if (DungeonMobs.spawnTyped(level, st, EntityTypes.VEX, spot, -1, 0, r, false) instanceof Vex vex) {
                vex.setOwner(boss);
                vex.setBoundOrigin(boss.blockPosition());
                // Vex lifetime grows with phase: 300, 400 or 500 ticks.
                vex.setLimitedLife(300 + 100 * phase);
                summons.add(vex.getUUID());
            }
        }
    }

    /**
     * Вспышка: слепота и слабость игрокам поблизости.
     */
    private void blindBurst(ServerLevel level, Mob boss) {
        level.playSound(null, boss.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1.5f, 0.8f);
        level.sendParticles(ParticleTypes.WITCH, boss.getX(), boss.getY() + 1.0, boss.getZ(), 60, 4.0, 1.0, 4.0, 0.2);
        // Affects only players within 10 blocks: blindness for 70 ticks and weakness for 120.
        for (ServerPlayer p : playersNear(level, boss, 10.0)) {
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0, false, true));
        }
    }

    /**
     * Кольцо временного огня вокруг босса.
     */
    private void fireRing(ServerLevel level, Mob boss, double radius, long now) {
        BlockPos c = boss.blockPosition();
        level.playSound(null, c, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5f, 0.6f);
        // Scans a square of half-size ceil(r)+1 and keeps cells within 0.55 of the radius. For r =
        // 3, cells (3,0), (2,2) at 2.83 and (3,1) at 3.16 are kept, while (3,2) at 3.61 is not.
        int r = (int) Math.ceil(radius) + 1;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (Math.abs(d - radius) > 0.55) {
                    continue;
                }
                BlockPos floor = floorAt(level, c.offset(dx, 0, dz));
                if (floor != null && st.contains(floor, 0)) {
                    placeTemp(level, floor, Blocks.FIRE.defaultBlockState(), now + FIRE_TICKS);
                }
            }
        }
    }

    /**
     * Залп самонаводящихся стрел — по нескольку на каждого игрока; в Горне стрелы горят.
     */
    private void homingVolley(ServerLevel level, Mob boss, long now) {
        boolean forge = st.kind.theme == DungeonTheme.FORGE;
        level.playSound(null, boss.blockPosition(), forge ? SoundEvents.BLAZE_SHOOT : SoundEvents.SKELETON_SHOOT,
                SoundSource.HOSTILE, 1.5f, 0.7f);
        // Aim is computed once per player. The spread in shoot gives each arrow its own direction.
        Vec3 from = boss.getEyePosition();
        int perPlayer = 2 + phase;
        for (ServerPlayer p : playersNear(level, boss, 24.0)) {
            Vec3 aim = p.getEyePosition().subtract(from).normalize();
            for (int i = 0; i < perPlayer; i++) {
                Arrow arrow = new Arrow(level, boss, new ItemStack(Items.ARROW), null);
                arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                // Without gravity, steering in tickHoming alone shapes the flight.
                arrow.setNoGravity(true);
                arrow.setBaseDamage(dmg(2.0 + 0.5 * phase));
                arrow.setCritArrow(true);
                if (forge) {
                    arrow.igniteForSeconds(HOMING_FIRE_SECONDS);
                }
                arrow.shoot(aim.x, aim.y + 0.1, aim.z, HOMING_POWER, HOMING_SPREAD);
                // Only arrows that actually spawned are tracked for homing.
                if (level.addFreshEntity(arrow)) {
                    homing.add(new Homing(arrow.getUUID(), p.getUUID(), now + HOMING_LIFE));
                }
            }
        }
    }

    /**
     * Доводка стрел: инерция плюс поворот к цели; застрявшие, просроченные и потерявшие цель убираются.
     */
    private void tickHoming(ServerLevel level, long now) {
        ParticleOptions particle = switch (st.kind.theme) {
            case CRYPT -> ParticleTypes.SOUL;
            case FORGE -> ParticleTypes.FLAME;
            default -> ParticleTypes.ENCHANT;
        };
        // Reverse iteration keeps index-based removal correct.
        for (int i = homing.size() - 1; i >= 0; i--) {
            Homing h = homing.get(i);
            Entity e = level.getEntity(h.arrow);
            ServerPlayer target = level.getServer().getPlayerList().getPlayer(h.target);
            if (!(e instanceof AbstractArrow arrow) || !arrow.isAlive()
                    || arrow.getDeltaMovement().lengthSqr() < HOMING_STUCK_SPEED_SQR || now > h.until
                    || target == null || !target.isAlive() || target.isSpectator()) {
                // Dropped arrows, including ones stuck in blocks, are discarded rather than left
                // in the world.
                if (e != null) {
                    e.discard();
                }
                homing.remove(i);
                continue;
            }
            // Aims at 60% of the target's height, roughly the torso.
            Vec3 want = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0).subtract(arrow.position());
            // Within 0.1 blocks, steering is skipped to avoid normalising a near-zero vector.
            if (want.lengthSqr() < 0.01) {
                continue;
            }
            // Example: velocity (1,0,0) with the target straight along +z gives 0.9·(1,0,0) +
            // (0,0,0.22) = (0.9,0,0.22), length 0.93, which is under the cap.
            Vec3 v = arrow.getDeltaMovement().scale(HOMING_DRAG).add(want.normalize().scale(HOMING_TURN));
            if (v.length() > HOMING_MAX_SPEED) {
                v = v.normalize().scale(HOMING_MAX_SPEED);
            }
            arrow.setDeltaMovement(v);
            // Forces the changed velocity to be sent to clients this tick.
            arrow.needsSync = true;
            if (now % 2L == 0L) {
                level.sendParticles(particle, arrow.getX(), arrow.getY(), arrow.getZ(), 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Веер малых огненных шаров в каждого игрока.
     */
    private void fireballs(ServerLevel level, Mob boss, int perPlayer) {
        RandomSource r = level.getRandom();
        level.playSound(null, boss.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5f, 1.0f);
        Vec3 from = boss.position().add(0.0, boss.getBbHeight() * 0.6, 0.0);
        for (ServerPlayer p : playersNear(level, boss, 24.0)) {
            Vec3 d = p.position().add(0.0, p.getBbHeight() * 0.5, 0.0).subtract(from);
            for (int i = 0; i < perPlayer; i++) {
                // Jitter is added to the unnormalised offset, so its size is absolute. Nearby
                // players get a wide fan, and distant ones a tight one.
                Vec3 dir = d.add(r.nextGaussian() * 0.6, r.nextGaussian() * 0.3, r.nextGaussian() * 0.6).normalize();
                SmallFireball ball = new SmallFireball(level, boss, dir.scale(0.9));
                // Spawns one block out along the direction, at 60% of boss height, so the ball
                // starts clear of the boss.
                ball.setPos(from.x + dir.x, from.y, from.z + dir.z);
                level.addFreshEntity(ball);
            }
        }
    }

    /**
     * Воскрешение: мертвецы встают у целей и нападают на ближайшего к метке игрока.
     */
    private void raiseDead(ServerLevel level, Mob boss, long now) {
        RandomSource r = level.getRandom();
        int perTarget = RAISE_COUNT + (st.tier >= RAISE_MORE_TIER ? 1 : 0);
        level.playSound(null, boss.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2f, 0.6f);
        level.playSound(null, boss.blockPosition(), SoundEvents.ZOMBIE_INFECT, SoundSource.HOSTILE, 1.2f, 0.7f);
        int raised = 0;
        for (BlockPos t : targets) {
            ServerPlayer victim = null;
            // 36 is 6 squared: a raised mob targets the nearest player within 6 blocks of its
            // mark, otherwise it gets no target.
            double best = 36.0;
            for (ServerPlayer p : playersNear(level, boss, 32.0)) {
                double d = p.blockPosition().distSqr(t);
                if (d < best) {
                    best = d;
                    victim = p;
                }
            }
            // The cap counts every tracked summon. Once reached, later targets raise nothing, and
            // a failed spot still uses up an attempt.
            for (int i = 0; i < perTarget && summons.size() < RAISED_CAP; i++) {
                BlockPos spot = ColonyManager.freeSpotNear(level, t, 2);
                if (spot == null || !st.contains(spot, 0)) {
                    continue;
                }
                Mob dead = DungeonMobs.spawnTyped(
                        level, st, raisedType(i), spot, -1, 0, r, false);
                if (dead == null) {
                    continue;
                }
                // Expiry read by sweepSummons, which discards the mob once now passes it.
                dead.getPersistentData().putLong(KEY_SUMMON_UNTIL, now + RAISED_LIFE);
                dead.addEffect(new MobEffectInstance(MobEffects.SPEED, RAISED_LIFE, 0, false, false));
                if (victim != null) {
                    dead.setTarget(victim);
                }
                summons.add(dead.getUUID());
                raised++;
                level.sendParticles(ParticleTypes.SOUL, spot.getX() + 0.5, spot.getY() + 0.5, spot.getZ() + 0.5, 20,
                        0.4, 0.6, 0.4, 0.05);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()),
                        spot.getX() + 0.5, spot.getY() + 0.3, spot.getZ() + 0.5, 24, 0.5, 0.3, 0.5, 0.1);
            }
        }
        // Пока поднимаются мертвецы, босс получает сопротивление.
        if (raised > 0) {
            // Resistance level II for 40 ticks, granted only when at least one mob rose.
            boss.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 1, false, false));
        }
    }

    /**
     * In the Crypt and Lair, index i alternates zombie (even) and skeleton (odd); Nest always
     * gives skeletons and Forge wither skeletons.
     */
    private EntityType<? extends Mob> raisedType(int i) {
        return switch (st.kind.theme) {
            case NEST -> EntityTypes.SKELETON;
            case FORGE -> EntityTypes.WITHER_SKELETON;
            default -> i % 2 == 0 ? EntityTypes.ZOMBIE : EntityTypes.SKELETON;
        };
    }

    /**
     * Некромант держит дистанцию: шаг прочь от ближайшего прижавшегося игрока.
     */
    private void keepDistance(ServerLevel level, Mob boss) {
        ServerPlayer near = null;
        // Starting at the radius squared keeps only players strictly closer than KEEP_DISTANCE,
        // though playersNear also admits those exactly at it.
        double best = KEEP_DISTANCE * KEEP_DISTANCE;
        for (ServerPlayer p : playersNear(level, boss, KEEP_DISTANCE)) {
            double d = p.distanceToSqr(boss);
            if (d < best) {
                best = d;
                near = p;
            }
        }
        if (near == null) {
            return;
        }
        Vec3 away = boss.position().subtract(near.position());
        double len = away.horizontalDistance();
        // When a player is almost on top of the boss, the retreat direction defaults to +x.
        if (len < 0.3) {
            away = new Vec3(1, 0, 0);
            len = 1;
        }
        // The destination is RETREAT_STEP blocks away, navigated at speed 1.15 only if a floor
        // inside the dungeon is found there.
        Vec3 to = boss.position().add(away.x / len * RETREAT_STEP, 0, away.z / len * RETREAT_STEP);
        BlockPos floor = floorAt(level, BlockPos.containing(to));
        if (floor != null && st.contains(floor, 0)) {
            boss.getNavigation().moveTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5, 1.15);
        }
    }

    /**
     * Прыжок к ближайшему игроку — с облаком пыли на старте.
     */
    private void leap(ServerLevel level, Mob boss, long now) {
        ServerPlayer target = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : playersNear(level, boss, 24.0)) {
            double d = p.distanceToSqr(boss);
            if (d < best) {
                best = d;
                target = p;
            }
        }
        if (target == null) {
            return;
        }
        Vec3 d = target.position().subtract(boss.position());
        // Horizontal distance floored at 0.5. Speed then follows LEAP_SPEED_PER_BLOCK up to the
        // cap.
        double len = Math.max(0.5, d.horizontalDistance());
        double speed = Math.min(LEAP_MAX_SPEED, len * LEAP_SPEED_PER_BLOCK);
        boss.getNavigation().stop();
        boss.setDeltaMovement(d.x / len * speed, LEAP_UP, d.z / len * speed);
        boss.hurtMarked = true;
        // A non-negative leapTick freezes patterns in tick() until tickLeap sees a landing.
        leapTick = now;
        level.playSound(null, boss.blockPosition(), SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 1.5f, 0.8f);
        level.sendParticles(ParticleTypes.CLOUD, boss.getX(), boss.getY(), boss.getZ(), 12, 0.4, 0.1, 0.4, 0.05);
    }

    /**
     * Прыжок приземлился (или истёк таймаут) — запускаем ударную волну.
     */
    private void tickLeap(ServerLevel level, Mob boss, long now) {
        // The first 3 ticks are ignored because the boss is still on the ground at take-off. After
        // that the leap ends on landing or at LEAP_MAX_TICKS.
        if (now - leapTick < 3 || !boss.onGround() && now - leapTick < LEAP_MAX_TICKS) {
            return;
        }
        leapTick = -1L;
        // The wave grows from where the boss lands and starts at radius 0. The first tickWave runs
        // next tick.
        waveCenter = boss.position();
        waveRadius = 0;
        waveHit.clear();
        level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f,
                0.5f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(boss.blockPosition().below())),
                boss.getX(), boss.getY() + 0.2, boss.getZ(), 40, 1.2, 0.2, 1.2, 0.1);
    }

    /**
     * Максимальный радиус волны: растёт с фазой и на высоких тирах.
     */
    private double waveMax() {
        // Example: phase 2 at tier 5 gives 5 + 2 + 1 = 8 blocks.
        return WAVE_RADIUS + phase + (st.tier >= WAVE_WIDE_TIER ? 1.0 : 0.0);
    }

    /**
     * Расширение кольца волны; каждого игрока волна бьёт один раз.
     */
    private void tickWave(ServerLevel level, Mob boss) {
        waveRadius += WAVE_SPEED;
        // The wave ends once its radius passes the maximum, clearing the hit set for the next
        // leap.
        if (waveRadius > waveMax()) {
            waveRadius = -1.0;
            waveHit.clear();
            return;
        }
        // Particle count grows with the radius so the ring stays dense: 12 + 4r.
        ring(level, waveCenter, waveRadius, ParticleTypes.LARGE_SMOKE, (int) (12 + waveRadius * 4.0));
        // The search uses distance to the boss with a 2-block margin, because hits are judged from
        // waveCenter and the ring's outer edge reaches waveMax() + WAVE_WIDTH.
        for (ServerPlayer p : playersNear(level, boss, waveMax() + 2)) {
            Vec3 d = p.position().subtract(waveCenter);
            double dist = d.horizontalDistance();
            // Только на земле и в толщине кольца: перепрыгнувшим волну не достаётся.
            if (!p.onGround() || Math.abs(dist - waveRadius) > WAVE_WIDTH || Math.abs(p.getY() - waveCenter.y) >= 2.0
                    || !waveHit.add(p.getUUID())) {
                continue;
            }
            double len = Math.max(0.5, dist);
            p.push(d.x / len * 1.2, 0.5, d.z / len * 1.2);
            p.hurtMarked = true;
            // Base damage 4 + phase, scaled by dmg().
            p.hurtServer(level, level.damageSources().mobAttack(boss), dmg(4.0 + phase));
        }
    }

    // ---------- фазы ----------

    /**
     * Переход на новую фазу. Возвращает, сколько мобов призвано.
     */
    public int onPhase(ServerLevel level, Mob boss, int phase, long now) {
        // The phase is stored first so that every effect below, and later patterns, use the new
        // value.
        this.phase = phase;
        List<Mob> adds = DungeonMobs.bossPhase(level, st, boss, phase);
        for (Mob add : adds) {
            summons.add(add.getUUID());
        }
        // Resistance amplifier 4 for PHASE_SHIELD_TICKS.
        boss.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, PHASE_SHIELD_TICKS, 4, false, true));
        // Отбрасывающая волна без урона.
        shockwave(level, boss, WAVE_RADIUS + 2, 0, false);
        // Короткий стаггер: босс не атакует и не двигается.
        staggerUntil = now + PHASE_STAGGER_TICKS;
        // Weakness amplifier 5 for the stagger length.
        boss.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, (int) PHASE_STAGGER_TICKS, 5, false, false));
        // Цели тематической атаки смены фазы — с упреждением.
        targets.clear();
        for (ServerPlayer p : playersNear(level, boss, 24.0)) {
            targets.add(BlockPos.containing(p.position().add(p.getDeltaMovement().scale(LEAD_TICKS))));
        }
        switch (st.kind.theme) {
            case NEST -> webVolley(level, now);
            case LAIR -> vexWave(level, boss, 1);
            case FORGE -> {
                // Forge uses a fixed 2.5-block fire ring here rather than ringRadius().
                fireRing(level, boss, 2.5, now);
            }
            case CRYPT -> {
            }
        }
        pending = 0;
        // The next pattern comes 80 ticks after the phase change, 40 ticks after the stagger ends.
        nextAbilityTick = now + 80L;
        // Counts only the phase adds from DungeonMobs.bossPhase, not the Lair vex spawned above.
        return adds.size();
    }

    // ---------- уборка ----------

    /**
     * Откат временных блоков, удаление призванных и стрел.
     */
    public void cleanup(ServerLevel level) {
        // With all set to true, every tracked block is reverted regardless of its expiry tick.
        expireTemps(level, Long.MAX_VALUE, true);
        pending = 0;
        leapTick = -1;
        waveRadius = -1;
        waveHit.clear();
        // Summons are discarded only if still loaded as mobs. The list is cleared either way.
        for (UUID id : summons) {
            if (level.getEntity(id) instanceof Mob mob) {
                mob.discard();
            }
        }
        summons.clear();
        for (Homing h : homing) {
            Entity e = level.getEntity(h.arrow);
            if (e != null) {
                e.discard();
            }
        }
        homing.clear();
    }

    private void placeTemp(ServerLevel level, BlockPos pos, BlockState state, long until) {
        // Не трогаем постройки игроков, незагруженные чанки и уже занятые клетки.
        if (!st.contains(pos, 0) || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) || st.isPlayerPlaced(pos)) {
            return;
        }
        BlockState prev = level.getBlockState(pos);
        // Only air or the same block is replaced. For an existing untracked cobweb, prev is
        // cobweb, so reverting leaves it in place.
        if (!prev.isAir() && !prev.is(state.getBlock())) {
            return;
        }
        // One entry per position, so the first recorded previous state is the one restored.
        for (TempBlock t : temps) {
            if (t.pos.equals(pos)) {
                return;
            }
        }
        // Flag 2 sends the change to clients without neighbour updates. Only successful placements
        // are tracked.
        if (level.setBlock(pos, state, 2)) {
            temps.add(new TempBlock(pos, prev, until));
        }
    }

    private void expireTemps(ServerLevel level, long now, boolean all) {
        if (temps.isEmpty()) {
            return;
        }
        for (int i = temps.size() - 1; i >= 0; i--) {
            TempBlock t = temps.get(i);
            if (!all && now < t.until) {
                continue;
            }
            temps.remove(i);
            // Entries in unloaded chunks are dropped without reverting.
            if (level.hasChunk(t.pos.getX() >> 4, t.pos.getZ() >> 4)) {
                // Если клетку уже сменили — не откатываем.
                BlockState cur = level.getBlockState(t.pos);
                // Reverts only if the cell still holds cobweb or fire. Burnt-out fire or a block a
                // player placed there is left alone.
                if (cur.is(Blocks.COBWEB) || cur.is(Blocks.FIRE)) {
                    level.setBlock(t.pos, t.prev, 2);
                }
            }
        }
    }

    private void sweepSummons(ServerLevel level, long now) {
        for (int i = summons.size() - 1; i >= 0; i--) {
            Entity e = level.getEntity(summons.get(i));
            // Missing, unloaded or dead mobs are simply forgotten.
            if (!(e instanceof Mob mob) || !mob.isAlive()) {
                summons.remove(i);
                continue;
            }
            long until = mob.getPersistentData().getLongOr(KEY_SUMMON_UNTIL, -1L);
            // Mobs that stray more than the 2-block margin outside the dungeon, or whose raise
            // expiry has passed, vanish in soul particles.
            if (!st.contains(mob.blockPosition(), 2) || (until >= 0L && now > until)) {
                level.sendParticles(ParticleTypes.SOUL, mob.getX(), mob.getY() + 0.5, mob.getZ(), 10, 0.3, 0.5, 0.3, 0.03);
                mob.discard();
                summons.remove(i);
            }
        }
    }

    private BlockPos floorAt(ServerLevel level, BlockPos pos) {
        // Offsets are tried nearest first, so the closest open cell above a solid block within ±2
        // wins.
        for (int dy : new int[]{0, -1, 1, -2, 2}) {
            BlockPos p = pos.above(dy);
            BlockState s = level.getBlockState(p);
            // Fire and cobweb count as open so that repeated rings and retreats still find floors
            // where temporary blocks stand.
            if ((s.isAir() || s.canBeReplaced() || s.is(Blocks.FIRE) || s.is(Blocks.COBWEB))
                    && level.getBlockState(p.below()).isSolid()) {
                return p;
            }
        }
        return null;
    }

    private List<ServerPlayer> playersNear(ServerLevel level, Mob boss, double radius) {
        List<ServerPlayer> out = new ArrayList<>();
        double r2 = radius * radius;
        for (ServerPlayer p : level.players()) {
            // Excludes spectators, creative and dead players, and requires the player to be inside
            // the dungeon within a 2-block margin, besides being within radius of the boss.
            if (!p.isSpectator() && !p.isCreative() && p.isAlive() && p.distanceToSqr(boss) <= r2
                    && st.contains(p.blockPosition(), 2)) {
                out.add(p);
            }
        }
        return out;
    }

    public int summonsAlive() {
        return summons.size();
    }

    /**
     * prev is the block state restored on expiry, and until is the absolute expiry tick.
     */
    private record TempBlock(BlockPos pos, BlockState prev, long until) {
    }

    /**
     * Самонаводящаяся стрела: её цель и срок наведения.
     */
    private record Homing(UUID arrow, UUID target, long until) {
    }

    // Идентификаторы способностей
    public static final int ABILITY_NONE = 0;
    /**
     * Ids are stored in pending, where 0 (ABILITY_NONE) means no telegraph is armed, so every real
     * ability id must be nonzero and distinct.
     */
    public static final int ABILITY_SHOCKWAVE = 1;
    public static final int ABILITY_WEB_VOLLEY = 2;
    public static final int ABILITY_FANG_LINE = 3;
    public static final int ABILITY_FIRE_RING = 4;
    public static final int ABILITY_FIREBALLS = 5;
    public static final int ABILITY_BLIND = 6;
    public static final int ABILITY_POISON_CLOUD = 7;
    public static final int ABILITY_VEX_WAVE = 8;
    public static final int ABILITY_HOMING_VOLLEY = 9;

    /**
     * Тип босса.
     */
    public enum BossKind {
        CLASSIC,
        NECROMANCER,
        LEAPER;

        public String translationKey() {
            // Example: NECROMANCER yields "elnofen.dungeon.boss.kind.necromancer"; lowercasing
            // uses the root locale so it does not depend on the server's locale.
            return "elnofen.dungeon.boss.kind." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Raise dead and leap are also nonzero and distinct from the ids above, so pick(), begin() and
     * fire() can switch on them.
     */
    public static final int ABILITY_RAISE_DEAD = 10;

    public static final int ABILITY_LEAP = 11;
}
