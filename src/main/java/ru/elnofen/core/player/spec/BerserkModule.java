/*
 * Implements the berserk specialization: it registers four ring nodes and three abilities (rage,
 * dash, war cry) with their cast sounds, and each ability is a static callback that returns true.
 * Rage, dash and cry share per-player timers and delayed tasks through Abilities: rage sets the
 * "rage" timer, which both the exhaustion task and the public onDamage hook read, and onDamage
 * throttles itself with a second timer. Dash first breaks colony doors ahead, using doorOwner to
 * pick which doors qualify, then launches the player and schedules a delayed area hit. Cry buffs
 * the caster and friends, then frighten scares hostile colony villagers in range.
 */
package ru.elnofen.core.player.spec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;

/**
 * Ветка берсерка: ярость, рывок и боевой клич.
 *
 * <p>Рывок ломает двери враждебной колонии на пути, клич пугает ополчение вокруг.
 */
public final class BerserkModule implements SpecModule {

    // === rage ===
    private static final int RAGE_TICKS = 300;
    /**
     * Applied as a flat ADD_VALUE modifier, so rage lowers armor by two points for its whole
     * duration.
     */
    private static final double RAGE_ARMOR_PENALTY = -2.0;
    private static final int RAGE_TINT = 0x50FF2020;
    /**
     * Slowness length after rage ends; unlike rage itself it is not scaled by power.
     */
    private static final int EXHAUST_TICKS = 60;
    /**
     * Key of the per-player timer that onDamage uses to space out roars by ROAR_COOLDOWN ticks.
     */
    private static final String STATE_ROAR = "rage_roar";
    private static final int ROAR_COOLDOWN = 20;

    // === dash ===
    private static final double DASH_SPEED = 1.5;
    /**
     * Ticks between launch and the area hit, so targets are searched around where the player has
     * travelled to rather than the start point.
     */
    private static final int DASH_HIT_DELAY = 7;
    private static final double DASH_HIT_RADIUS = 3.0;
    private static final float DASH_DAMAGE = 9.0f;
    /**
     * One-block steps checked along the horizontal look direction; DASH_DOORS_MAX stops the scan
     * early once that many doors are broken.
     */
    private static final int DASH_DOOR_REACH = 4;
    private static final int DASH_DOORS_MAX = 3;

    // === cry ===
    private static final int CRY_TICKS = 360;
    /**
     * Shared by the friend buff, the fear search and the wave visual.
     */
    private static final double CRY_RADIUS = 8.0;
    /**
     * Base fear duration handed to each scared villager, scaled by power in frighten.
     */
    private static final int CRY_FEAR_TICKS = 60;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.BERSERK;
    }

    @Override
    public void nodes() {
        ringNode(0, "b_blood", Mood.SWORD,
                Effect.ATTACK_BONUS, 0.20f, Effect.LIFESTEAL, 0.05f);   // +20% атаки и отхил
        ringNode(1, "b_rage", Mood.FIRE, Effect.HEALTH_BONUS, 4.0f);
        ringNode(2, "b_dash", Mood.RUN, Effect.ATTACK_BONUS, 0.15f);
        ringNode(3, "b_cry", Mood.PUNCH, Effect.ABILITY_POWER, 1.25f);
    }

    @Override
    public void abilities() {
        // Each callback takes the player, progress, ability and cast context and reports success;
        // all three here always return true.
        ability("berserk_rage", 1, 45, 0, 0, Ability.Kind.BUFF, Items.REDSTONE,
                Mood.FIRE, BerserkModule::rage);
        ability("berserk_dash", 2, 12, 0, 0, Ability.Kind.INSTANT, Items.IRON_AXE,
                Mood.RUN, BerserkModule::dash);
        ability("berserk_cry", 3, 45, 0, 8.0, Ability.Kind.INSTANT, Items.GOAT_HORN,
                Mood.PUNCH, BerserkModule::cry);

        // Cast sounds are keyed by the same id strings as the abilities registered above.
        Fx.castSound("berserk_rage", SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.8f);
        Fx.castSound("berserk_dash", SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.0f);
        Fx.castSound("berserk_cry", SoundEvents.RAID_HORN.value(), 0.6f, 1.2f);
    }

    // ---------- rage ----------

    /**
     * Ярость: сила и скорость на время действия ценой брони; по окончании — усталость.
     */
    private static boolean rage(ServerPlayer p, PlayerProgress pr, Ability a, Abilities.Ctx c) {
        // Duration scales with the cast power: power 1.0 gives 300 ticks, power 1.25 gives 375.
        int ticks = Math.round(RAGE_TICKS * c.power());
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, 0));
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 0));
        // Marks "rage" active for the same length; onDamage and the exhaustion task below both
        // test this flag.
        Abilities.setActive(p, "rage", ticks);

        // броня — тоже цена: модификатор снимается по окончании действия способности
        AttributeInstance armor = p.getAttribute(Attributes.ARMOR);
        // With no armor attribute, neither the penalty nor its removal task is added.
        if (armor != null) {
            // The fixed id makes a recast replace the existing penalty instead of stacking a
            // second one.
            armor.addOrUpdateTransientModifier(new AttributeModifier(
                    Abilities.ID_RAGE_ARMOR, RAGE_ARMOR_PENALTY, AttributeModifier.Operation.ADD_VALUE));
            Abilities.later(p, ticks,
                    () -> Abilities.removeModifier(p, Attributes.ARMOR, Abilities.ID_RAGE_ARMOR));
        }

        // спад: усталость на тике окончания
        Abilities.later(p, ticks, () -> {
            // Fires at the same tick the rage timer ends; a recast restarts the timer, so the
            // exhaustion of the earlier cast is skipped.
            if (!p.isAlive() || Abilities.active(p, "rage")) return; // умер или ярость продлена
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, EXHAUST_TICKS, 0));
            Fx.title(p, Component.empty(),
                    Component.translatable("elnofen.class.fx.exhausted"));
            Fx.sound(p, SoundEvents.PLAYER_BREATH, 0.9f, 0.7f);
            if (Fx.enabled()) {
                ServerLevel lvl = p.level();
                Fx.burst(lvl, ParticleTypes.CLOUD, p.position().add(0, 1.4, 0), 6, 0.3, 0.02);
            }
        });

        if (Fx.enabled()) {
            ServerLevel lvl = c.level();
            Fx.ring(lvl, Fx.dust(0xFF2020, 1.2f), p.getX(), p.getY() + 1.0, p.getZ(), 1.2, 24, 0.0);
            // Six crit bursts at ticks 0, 4, 8, 12, 16 and 20 give a one-second flurry.
            for (int i = 0; i < 6; i++) {
                Abilities.later(p, i * 4, () -> Fx.burst(lvl, ParticleTypes.CRIT,
                        p.position().add(0, 1.0, 0), 4, 0.4, 0.1));
            }
            Fx.sound(p, SoundEvents.ANVIL_LAND, 0.4f, 0.6f);
            Fx.flash(p, RAGE_TINT, 10);
            Fx.shake(p, 0.5f, 8);
            Fx.aura(p, a.spec().color, 5, ticks);
        }
        return true;
    }

    /**
     * Рёв берсерка, когда он наносит урон в ярости; не чаще раза в {@link #ROAR_COOLDOWN} тиков.
     */
    public static void onDamage(LivingDamageEvent e) {
        // Only hits whose direct source is a server player count, so projectiles fired by the
        // player do not roar.
        if (!(e.getSource().getDirectEntity() instanceof ServerPlayer p)) return;
        if (e.getAmount() <= 0f || !Abilities.active(p, "rage")) return;
        // The roar timer lasts 20 ticks, so a raging player roars at most once per second no
        // matter how often they hit.
        if (Abilities.active(p, STATE_ROAR)) return;
        Abilities.setActive(p, STATE_ROAR, ROAR_COOLDOWN);

        Fx.sound(p, SoundEvents.RAVAGER_ROAR, 0.35f, 1.4f);
        if (Fx.enabled()) {
            ServerLevel lvl = p.level();
            lvl.sendParticles(ParticleTypes.ANGRY_VILLAGER, p.getX(), p.getEyeY() + 0.4,
                    p.getZ(), 2, 0.2, 0.1, 0.2, 0);
        }
    }

    // ---------- dash ----------

    /**
     * Рывок по взгляду: сначала ломает двери впереди, через {@link #DASH_HIT_DELAY} тиков
     * бьёт врагов вокруг.
     */
    private static boolean dash(ServerPlayer p, PlayerProgress pr, Ability a, Abilities.Ctx c) {
        Vec3 look = p.getLookAngle();
        // Pitch is discarded and a small fixed lift added before normalizing, so speed is always
        // 1.5 per tick; looking straight down leaves only the 0.12 component, which normalizes to
        // a straight upward launch.
        Vec3 vel = new Vec3(look.x, 0.12, look.z).normalize().scale(DASH_SPEED);
        ServerLevel lvl = c.level();

        breakDoors(lvl, p, look, c.now()); // до рывка: игрок всё ещё стоит у двери
        p.setDeltaMovement(vel);
        // The server does not move players itself, so the new velocity is flagged and pushed to
        // the client directly.
        p.hurtMarked = true;
        p.connection.send(new ClientboundSetEntityMotionPacket(p));

        // Damage is fixed at cast time: power 1.25 gives 11.25.
        float dmg = DASH_DAMAGE * c.power();
        Abilities.later(p, DASH_HIT_DELAY, () -> {
            int hit = 0;
            // Uses the position after the delay, i.e. roughly where the dash carried the player.
            for (LivingEntity le : Abilities.hostilesAround(p, p.position(), DASH_HIT_RADIUS)) {
                le.hurtServer(lvl, p.damageSources().playerAttack(p), dmg);
                // Passing the vector from target to player pushes each target away from the
                // player.
                le.knockback(0.8, p.getX() - le.getX(), p.getZ() - le.getZ(), null, 0f);
                hit++;
                if (Fx.enabled()) {
                    lvl.sendParticles(ParticleTypes.SWEEP_ATTACK, le.getX(),
                            le.getY() + le.getBbHeight() * 0.5, le.getZ(), 3, 0.3, 0.2, 0.3, 0);
                }
            }
            // Slash and shake feedback play only when at least one target was hit.
            if (hit > 0) {
                Fx.slash(p, a.spec().color);
                Fx.shake(p, 0.4f, 6);
            }
        });
        if (Fx.enabled()) Fx.trail(p, ParticleTypes.CLOUD, 6);
        return true;
    }

    /** Ломает двери, калитки и люки колонии на пути рывка, если колония враждебна или подозревает игрока. */
    private static void breakDoors(ServerLevel lvl, ServerPlayer p, Vec3 look, long now) {
        // Vertical component is dropped so the scan stays at the player's feet and head height.
        Vec3 dir = new Vec3(look.x, 0, look.z);
        if (dir.lengthSqr() < 1.0e-4) return; // смотрит вертикально — направления нет
        dir = dir.normalize();
        int broken = 0;
        ColonyState hit = null;
        // At most four steps times two heights, eight cells, are checked, stopping once three
        // doors are broken.
        for (int step = 1; step <= DASH_DOOR_REACH && broken < DASH_DOORS_MAX; step++) {
            Vec3 pos = p.position().add(dir.scale(step));
            for (int dy = 0; dy <= 1 && broken < DASH_DOORS_MAX; dy++) {
                // dy 0 and 1 cover the block at foot level and the one above it.
                BlockPos bp = BlockPos.containing(pos.x, pos.y + dy, pos.z);
                BlockState st = lvl.getBlockState(bp);
                // Only wooden doors, fence gates and wooden trapdoors qualify; iron doors and
                // other blocks are skipped.
                if (!st.is(BlockTags.WOODEN_DOORS) && !st.is(BlockTags.FENCE_GATES)
                        && !st.is(BlockTags.WOODEN_TRAPDOORS)) continue;
                ColonyState owner = doorOwner(lvl, p, bp, now);
                if (owner == null) continue;
                // Counted only when the block is actually destroyed; true makes it drop as an
                // item.
                if (lvl.destroyBlock(bp, true)) {
                    lvl.playSound(null, bp, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.PLAYERS, 0.9f, 1.1f);
                    broken++;
                    // Only the last colony whose door broke is remembered, so one taunt fires even
                    // if several colonies lost doors.
                    hit = owner;
                }
            }
        }
        if (hit != null) {
            ColonyManager.get().taunt(lvl, hit, "door", null, 200L);
            Fx.shake(p, 0.3f, 5);
        }
    }

    /**
     * Колония, чьей постройке принадлежит дверь, если колония враждебна игроку
     * или подозревает его; иначе {@code null}.
     */
    private static @Nullable ColonyState doorOwner(ServerLevel lvl, ServerPlayer p, BlockPos bp, long now) {
        // Takes the nearest colony within 112 blocks; asleep or destroyed colonies never claim
        // doors.
        ColonyState colony = ColonyManager.nearestColony(lvl, bp, 112.0);
        if (colony == null || colony.destroyed || colony.asleep) return null;
        boolean hostile = Relations.stage(colony, p).atLeast(Relations.Stage.HOSTILE);
        // The door stays intact unless the colony is hostile or currently suspects this player at
        // this tick.
        if (!hostile && !colony.alarmSuspectIs(p.getUUID(), now)) return null;
        // Blocks recorded as placed by players are never broken.
        if (ColonyManager.get().runtime(colony).playerBlocks.contains(bp)) return null; // поставлена игроком
        for (Building b : colony.buildings) {
            // Planned and destroyed buildings do not claim blocks.
            if (b.state == Building.State.PLANNED || b.state == Building.State.DESTROYED) continue;
            // Ring buildings test the door against the ring within 3.0; other types use
            // Building.contains with the arguments 2 and 12.
            boolean owns = b.type.isRing()
                    ? TownPlanner.onRing(colony, b, bp, 3.0)
                    : b.contains(bp, 2, 12);
            if (owns) return colony;
        }
        return null;
    }

    // ---------- cry ----------

    /**
     * Боевой клич: сила и сопротивление себе и союзникам, враждебное ополчение рядом
     * пугается (см. {@link #frighten}).
     */
    private static boolean cry(ServerPlayer p, PlayerProgress pr, Ability a, Abilities.Ctx c) {
        // Power 1.25 turns 360 ticks into 450; friends receive the same duration.
        int ticks = Math.round(CRY_TICKS * c.power());
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, 0));
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 0));
        for (LivingEntity le : Abilities.friendsOf(p, CRY_RADIUS)) {
            // The caster is passed as the effect source for each friend's buff.
            le.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ticks, 0), p);
            le.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ticks, 0), p);
        }

        ServerLevel lvl = c.level();
        // Fear runs after the buffs and computes its own duration from the same power.
        frighten(lvl, p, c);

        if (Fx.enabled()) {
            // Uses the path color, while rage and dash use the spec color.
            int col = a.spec().path.color;
            for (int i = 0; i < 3; i++) { // три расходящиеся волны
                // Waves of radius 2, 4 and 6 appear at ticks 0, 4 and 8.
                double r = 2.0 + i * 2.0;
                Abilities.later(p, i * 4, () -> Fx.ring(lvl, Fx.dust(col, 1.2f),
                        p.getX(), p.getY() + 0.5, p.getZ(), r, 24, 0.0));
            }
            Fx.ringWave(p, p.position(), col, CRY_RADIUS, 12);
            Fx.shake(p, 0.3f, 8);
        }
        return true;
    }

    /**
     * Пугает жителей враждебных (или подозревающих игрока) колоний в радиусе клича;
     * бойцы колонии с исследованной дисциплиной держат строй.
     */
    private static void frighten(ServerLevel lvl, ServerPlayer p, Abilities.Ctx c) {
        int guards = 0;
        // Power 1.25 gives 75 ticks of fear.
        int ticks = Math.round(CRY_FEAR_TICKS * c.power());
        ColonyState hold = null; // первая колония, чьи бойцы устояли
        WarVillager leader = null;

        // The box search is square; the distance check below trims it to a sphere of radius 8,
        // squared 64.
        for (WarVillager vil : lvl.getEntitiesOfClass(WarVillager.class,
                p.getBoundingBox().inflate(CRY_RADIUS), LivingEntity::isAlive)) {
            ColonyState colony = ColonyManager.colonyOf(vil);
            if (colony == null || vil.distanceToSqr(p) > CRY_RADIUS * CRY_RADIUS) continue;
            boolean hostile = Relations.stage(colony, p).atLeast(Relations.Stage.HOSTILE)
                    || colony.alarmSuspectIs(p.getUUID(), c.now());
            if (!hostile) continue;
            // War-party fighters of a colony with DISCIPLINE are not scared or counted; only the
            // first such colony and fighter are kept for the taunt.
            if (vil.getJob().isWarParty() && colony.has(Research.DISCIPLINE)) {
                vil.setMood(Mood.STRONG, 40); // дисциплина: бойцы не бегут
                if (hold == null) { hold = colony; leader = vil; }
                continue;
            }
            // guards counts every villager scared, war-party or not.
            vil.scare(lvl, p, ticks);
            guards++;
            if (Fx.enabled()) {
                lvl.sendParticles(ParticleTypes.SPLASH, vil.getX(), vil.getEyeY(), vil.getZ(),
                        8, 0.2, 0.1, 0.2, 0.05);
            }
        }
        if (hold != null) {
            // One hold_line taunt at most per cry, led by the first disciplined fighter found.
            ColonyManager.get().taunt(lvl, hold, "hold_line", leader, 100L);
        }
        if (guards > 0) {
            // The message receives the number of scared villagers as its argument.
            Fx.title(p, Component.empty(),
                    Component.translatable("elnofen.class.fx.militia_broke", guards));
            Fx.sound(p, SoundEvents.VILLAGER_HURT, 0.7f, 1.5f);
        }
    }

}
