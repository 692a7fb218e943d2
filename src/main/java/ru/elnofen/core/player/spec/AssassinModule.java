package ru.elnofen.core.player.spec;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerHooks;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;
import ru.elnofen.forge.Network;

/**
 * Убийца: дымовая завеса с невидимостью, теневой шаг за спину цели или блинк вперёд,
 * отравление клинка.
 */
public final class AssassinModule implements SpecModule {

    private static final Logger LOGGER = LogUtils.getLogger();

    // --- Дым ---
    private static final int SMOKE_INVIS_TICKS = 240;       // 12 с невидимости
    private static final double SMOKE_RADIUS = 8.0;         // радиус сброса подозрения жителей
    private static final double SMOKE_BLIND_RADIUS = 6.0;
    private static final int SMOKE_BLIND_TICKS = 100;
    private static final int SMOKE_CLOUD_TICKS = 40;        // облако держится 2 с
    private static final double SMOKE_CLOUD_RADIUS = 4.0;
    /** Шаг облака в тиках. */
    private static final int SMOKE_CLOUD_PERIOD = 2;
    /** Раз в полсекунды облако сбрасывает цели и подозрение вокруг. */
    private static final int SMOKE_FORGET_PERIOD = 10;
    /** Состояние усиленного следующего удара после дыма. */
    public static final String STATE_SMOKE_STRIKE = "smoke_strike";
    /**
     * 400 ticks is 20 s to land the boosted strike.
     */
    private static final int SMOKE_STRIKE_TICKS = 400;
    private static final float SMOKE_STRIKE_MIN = 1.5F;

    // --- Теневой шаг ---
    private static final double STEP_RANGE = 12.0;
    /** Шаг в тень цели: чуть за спиной, ровно под удар клинка. */
    private static final double STEP_BEHIND = 1.6;
    /** Блинк вперёд по взгляду: шаг проверки и предельная дальность. */
    private static final double BLINK_STEP = 0.5;
    private static final double BLINK_MAX = 8.0;
    private static final int STRIKE_WINDOW = 100;           // 5 с окно теневого удара
    /** Сколько тает марево в точке отхода — 3 с. */
    private static final int SHADOW_TICKS = 60;
    private static final int SHADOW_PERIOD = 5;
    /** Радиус, в котором жители и мобы теряют Убийцу при телепорте. */
    private static final double SHADOW_RADIUS = 8.0;
    /** Как долго жители смотрят туда, где Убийца только что стоял. */
    private static final long SHADOW_LOOK_TICKS = 40;

    // --- Яд ---
    private static final int POISON_TICKS = 600;        // 30 с
    private static final int VENOM_SECONDS = 5;
    /**
     * A full dose of 5 stings at 1.0 each deals 5 damage, and the first sting lands one second
     * after envenom.
     */
    private static final float VENOM_DAMAGE = 1.0F;     // жителю, в броне или без
    /** Окно, в которое новый удар ещё продолжает начатое отравление, а не запускает второе. */
    private static final long VENOM_STALE_TICKS = 40;

    /**
     * These keys live in the villager's persistent data and are shared by envenom, venomTick and
     * venomOwner.
     */
    private static final String K_VENOM_OWNER = "vw_venom_owner";
    private static final String K_VENOM_LEFT = "vw_venom_left";
    private static final String K_VENOM_TICK = "vw_venom_tick";

    @Override
    public PlayerSpec spec() { return PlayerSpec.ASSASSIN; }

    @Override
    public void nodes() {
        ringNode(0, "a_edge", Mood.SKULL, Effect.BACKSTAB_DAMAGE, 1.6F);
        ringNode(1, "a_smoke", Mood.CALM, Effect.DETECTION_RATE, 0.85F);
        ringNode(2, "a_step", Mood.RUN, Effect.COOLDOWN_RATE, 0.8F);
        ringNode(3, "a_poison", Mood.NO, Effect.DAMAGE_VS_MOBS, 1.25F);
    }

    @Override
    public void abilities() {
        // Дым.
        ability("assassin_smoke", 1, 30, 0, 8.0, Ability.Kind.INSTANT,
                Items.GUNPOWDER, Mood.CALM, AssassinModule::smoke);
        // Теневой шаг: за спину враждебной цели, без неё — короткий блинк вперёд.
        ability("assassin_step", 2, 15, 0, STEP_RANGE, Ability.Kind.TARGETED,
                Items.ENDER_PEARL, Mood.RUN, AssassinModule::step);
        // Яд клинка.
        ability("assassin_poison", 3, 35, 0, 0.0, Ability.Kind.BUFF,
                Items.SPIDER_EYE, Mood.NO, AssassinModule::poison);

        // These use the same ids as the abilities registered above.
        Fx.castSound("assassin_smoke", SoundEvents.FIRE_EXTINGUISH, 0.8F, 0.7F);
        Fx.castSound("assassin_poison", SoundEvents.BOTTLE_FILL, 0.8F, 0.8F);
    }

    private static boolean smoke(final ServerPlayer player, final PlayerProgress progress,
            final Ability ability, final Abilities.Ctx ctx) {
        final ServerLevel level = ctx.level();
        final Vec3 at = player.position();
        // Невидимость и сброс подозрения у жителей вокруг.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, SMOKE_INVIS_TICKS, 0));
        // The 8-block margin is added to the player's hitbox, giving a box, not a sphere.
        for (final WarVillager villager : level.getEntitiesOfClass(WarVillager.class,
                player.getBoundingBox().inflate(SMOKE_RADIUS), LivingEntity::isAlive)) {
            villager.resetSuspicion();
        }
        // Враждебных мобов рядом ослепляет и сбивает с цели.
        for (final Mob mob : level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(SMOKE_BLIND_RADIUS),
                m -> m instanceof Enemy && m.isAlive())) {
            mob.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, SMOKE_BLIND_TICKS, 0), player);
            // Only mobs aimed at this player lose their target. Blindness still hits every hostile
            // mob in range.
            if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
        }

        // Следующий удар усилен.
        Abilities.setActive(player, STATE_SMOKE_STRIKE, SMOKE_STRIKE_TICKS);
        // Age 0 runs now, so the first reset pass happens on the cast tick. Ages 0, 2 … 38 give 20
        // puffs, and resets fall at 0, 10, 20 and 30.
        cloudStep(level, player, at, 0);

        if (Fx.enabled()) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.0, at.z,
                    60, 0.8, 0.6, 0.8, 0.02);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.5, at.z,
                    12, 0.6, 0.3, 0.6, 0.01);
            Fx.ringWave(player, at, 0x606060, SMOKE_RADIUS, 12);
            // Серый ореол на время невидимости.
            Fx.aura(player, 0x505050, 1, SMOKE_INVIS_TICKS);
        }
        return true;
    }

    /**
     * Облако дыма на месте применения: частицы каждые два тика, раз в полсекунды — сброс целей
     * и подозрения вокруг.
     */
    private static void cloudStep(final ServerLevel level, final ServerPlayer player,
            final Vec3 at, final int age) {
        if (age >= SMOKE_CLOUD_TICKS) {
            return;
        }
        if (Fx.enabled()) {
            level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, at.x, at.y + 1.0, at.z,
                    4, 1.4, 0.8, 1.4, 0.004);
        }
        // Раз в 10 тиков (0,5 с) облако сбрасывает цели и подозрение жителей.
        if (age % SMOKE_FORGET_PERIOD == 0) {
            final AABB cloud = new AABB(at, at).inflate(SMOKE_CLOUD_RADIUS);
            final double farSq = SMOKE_CLOUD_RADIUS * SMOKE_CLOUD_RADIUS;
            for (final WarVillager villager : level.getEntitiesOfClass(WarVillager.class, cloud,
                    LivingEntity::isAlive)) {
                // The box is a cube, and this trims villagers to a sphere of radius 4. Mobs below
                // are matched against the whole cube.
                if (villager.position().distanceToSqr(at) <= farSq) {
                    villager.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                    villager.setTarget(null);
                    villager.resetSuspicion();
                }
            }
            // Враждебные мобы теряют Убийцу.
            for (final Mob mob : level.getEntitiesOfClass(Mob.class, cloud,
                    m -> m instanceof Enemy && m.isAlive())) {
                if (mob.getTarget() == player) {
                    mob.setTarget(null);
                }
            }
        }
        Abilities.later(player, SMOKE_CLOUD_PERIOD,
                () -> cloudStep(level, player, at, age + SMOKE_CLOUD_PERIOD));
    }

    /** Усиленный удар из дыма: не со спины урон умножается не меньше чем на {@link #SMOKE_STRIKE_MIN}. */
    public static void smokeStrike(final ServerLevel level, final ServerPlayer player,
            final PlayerProgress progress, final LivingEntity victim, final LivingDamageEvent event) {
        final boolean behind = PlayerHooks.isBehind(victim, player);
        final float base = event.getAmount();
        // A hit from behind keeps its amount here. Otherwise the higher of 1.5 and the backstab
        // modifier is applied, so 6 damage becomes 9.0 at modifier 1.0 and 9.6 at 1.6.
        if (!behind) {
            event.setAmount(base * Math.max(SMOKE_STRIKE_MIN, progress.modifier(Effect.BACKSTAB_DAMAGE)));
        }
        Fx.title(player, Component.empty(),
                Component.translatable("elnofen.class.smoke.strike"));
        if (Fx.enabled()) {
            level.sendParticles(ParticleTypes.SQUID_INK, victim.getX(),
                    victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
                    10, 0.3, 0.3, 0.3, 0.05);
            level.sendParticles(ParticleTypes.CRIT, victim.getX(),
                    victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
                    8, 0.3, 0.3, 0.3, 0.2);
            Fx.sound(victim, SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 0.8F);
        }
    }

    private static boolean step(final ServerPlayer player, final PlayerProgress progress,
            final Ability ability, final Abilities.Ctx ctx) {
        final ServerLevel level = ctx.level();
        // This is captured before either teleport, because shadow and the departure particles need
        // the old position.
        final Vec3 from = player.position();
        Vec3 destination;
        final LivingEntity target = ctx.target();
        // Враждебная цель — встаю за её спину.
        if (target != null && Abilities.hostileTo(player, target)) {
            final Vec3 ahead = target.getLookAngle();
            // The offset uses only the horizontal part of the target's look, so the point stays at
            // the target's height. A target looking steeply up or down gives an offset shorter
            // than 1.6. For example, a target facing +x level puts the point 1.6 blocks toward -x.
            final Vec3 front = target.position().subtract(ahead.x * STEP_BEHIND, 0.0, ahead.z * STEP_BEHIND);
            // Точка за спиной должна быть свободна и видна от цели.
            final boolean clear = level.noCollision(player, player.getBoundingBox().move(front.subtract(from)))
                    && level.clip(new ClipContext(target.position().add(0.0, 0.5, 0.0),
                    front.add(0.0, 0.5, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    target)).getType() == HitResult.Type.MISS;
            // Иначе — вплотную к цели.
            destination = clear ? front : target.position();
            player.teleportTo(destination.x, destination.y, destination.z);
            // Facing the target's eyes lines the player up for the shadow strike opened on the
            // next line.
            player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            Abilities.setActive(player, "shadow_strike", STRIKE_WINDOW);
            Fx.aura(player, ability.spec().color, 1, STRIKE_WINDOW);
        } else {
            // Без цели — блинк вперёд до последней свободной точки по взгляду.
            final Vec3 look = player.getLookAngle();
            Vec3 furthest = from;
            // The probes run from 0.5 to 8.0 in 0.5 steps, 16 in all, along the full look vector
            // including pitch. The loop stops at the first blocked point, so the blink never
            // passes through a wall.
            for (double s = BLINK_STEP; s <= BLINK_MAX; s += BLINK_STEP) {
                final Vec3 point = from.add(look.scale(s));
                if (!level.noCollision(player, player.getBoundingBox().move(point.subtract(from)))) {
                    break;
                }
                furthest = point;
            }
            // If the very first half-block probe collides, furthest is still the start point. The
            // cast then fails without teleporting, so the shortest possible blink is 0.5 blocks.
            if (furthest.distanceToSqr(from) < BLINK_STEP * BLINK_STEP) {
                return false; // упёрся в стену вплотную
            }
            destination = furthest;
            player.teleportTo(furthest.x, furthest.y, furthest.z);
        }
        shadow(level, player, from);
        if (Fx.enabled()) {
            level.sendParticles(ParticleTypes.PORTAL, from.x, from.y + 1.0, from.z, 30, 0.4, 0.8, 0.4, 0.1);
            level.sendParticles(ParticleTypes.PORTAL, destination.x, destination.y + 1.0, destination.z,
                    30, 0.4, 0.8, 0.4, 0.1);
            Fx.sound(level, destination, SoundEvents.ENDERMAN_TELEPORT, 0.7F, 1.1F);
        }
        return true;
    }

    /**
     * Точка отхода: окрестные жители и мобы теряют Убийцу и смотрят туда, где он стоял; там же
     * тает марево {@link ParticleTypes#SQUID_INK}.
     */
    private static void shadow(final ServerLevel level, final ServerPlayer player, final Vec3 from) {
        final BlockPos there = BlockPos.containing(from);
        final AABB near = new AABB(from, from).inflate(SHADOW_RADIUS);
        for (final WarVillager villager : level.getEntitiesOfClass(WarVillager.class, near,
                LivingEntity::isAlive)) {
            // Only villagers that hold this player as target or ATTACK_TARGET are disturbed.
            // Others nearby keep their state.
            if (villager.getTarget() != player
                    && villager.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) != player) {
                continue;
            }
            villager.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            villager.setTarget(null);
            // Взгляд — на место, где только что стоял.
            villager.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET,
                    new BlockPosTracker(there.above()), SHADOW_LOOK_TICKS);
            villager.getLookControl().setLookAt(from.x, from.y + 1.0, from.z);
            // Лишь недоумение, а не тревога.
            villager.setMood(Mood.QUESTION, 40);
        }
        // Мобы тоже теряют цель и смотрят в точку отхода.
        for (final Mob mob : level.getEntitiesOfClass(Mob.class, near, m -> m instanceof Enemy && m.isAlive())) {
            if (mob.getTarget() == player) {
                mob.setTarget(null);
                mob.getLookControl().setLookAt(from.x, from.y + 1.0, from.z);
            }
        }
        // Targets are reset whether or not effects are on, and only the sound and the particle
        // chain depend on Fx.
        if (Fx.enabled()) {
            Fx.sound(level, from, SoundEvents.ENDERMAN_TELEPORT, 0.6F, 0.5F);
            shadowStep(level, player, from, 0);
        }
    }

    /** Марево в точке отхода, раз в {@link #SHADOW_PERIOD} тиков. */
    private static void shadowStep(final ServerLevel level, final ServerPlayer player,
            final Vec3 from, final int age) {
        // Ages 0, 5 … 55 give 12 ink bursts over 3 seconds.
        if (age >= SHADOW_TICKS) {
            return;
        }
        level.sendParticles(ParticleTypes.SQUID_INK, from.x, from.y + 1.0, from.z,
                5, 0.25, 0.6, 0.25, 0.01);
        Abilities.later(player, SHADOW_PERIOD, () -> shadowStep(level, player, from, age + SHADOW_PERIOD));
    }

    private static boolean poison(final ServerPlayer player, final PlayerProgress progress,
            final Ability ability, final Abilities.Ctx ctx) {
        // Duration scales with power: power 1.0 gives 600 ticks, and 1.5 gives 900 ticks, or 45 s.
        final int ticks = Math.round(POISON_TICKS * ctx.power());
        // Отравленный клинок на время, зависящее от силы.
        Abilities.setActive(player, "poison_blade", ticks);
        if (Fx.enabled()) {
            ctx.level().sendParticles(ParticleTypes.ITEM_SLIME, player.getX(), player.getY() + 1.0,
                    player.getZ(), 20, 0.5, 0.5, 0.5, 0.02);
            Fx.aura(player, 0x4CBF3A, 1, ticks);
        }
        return true;
    }

    /**
     * Отравление жителя: {@link #VENOM_SECONDS} уколов яда раз в секунду. Свежий удар продлевает
     * уже идущее отравление, а не запускает второе.
     */
    public static void envenom(final ServerLevel level, final ServerPlayer owner, final WarVillager villager) {
        // A running chain is only topped back up to VENOM_SECONDS charges, so repeated hits never
        // stack parallel chains or extra damage per second. A new chain starts only when no sting
        // is recorded or the last sting is older than VENOM_STALE_TICKS.
        final CompoundTag data = villager.getPersistentData();
        final long now = level.getGameTime();
        final boolean running = data.contains(K_VENOM_TICK)
                && now - data.getLongOr(K_VENOM_TICK, 0L) <= VENOM_STALE_TICKS;
        // The latest poisoner always takes ownership, even mid-chain. The scheduled stings still
        // run through the player that started the chain.
        data.putString(K_VENOM_OWNER, owner.getStringUUID());
        data.putInt(K_VENOM_LEFT, VENOM_SECONDS);
        if (!running) {
            data.putLong(K_VENOM_TICK, now);
            venomTick(level, owner, villager);
        }
    }

    /** Укол яда раз в секунду, пока житель жив и заряды не кончились. */
    private static void venomTick(final ServerLevel level, final ServerPlayer owner, final WarVillager villager) {
        // A 20-tick delay makes one sting per second.
        Abilities.later(owner, 20, () -> {
            final CompoundTag data = villager.getPersistentData();
            final int left = data.getIntOr(K_VENOM_LEFT, 0);
            if (villager.isAlive() && left > 0) {
                data.putInt(K_VENOM_LEFT, left - 1);
                // The stamp is refreshed before the damage, so anything that checks freshness
                // during this hit, such as venomOwner, sees the current tick.
                data.putLong(K_VENOM_TICK, level.getGameTime());
                if (Fx.enabled()) {
                    level.sendParticles(ParticleTypes.ITEM_SLIME, villager.getX(),
                            villager.getY() + villager.getBbHeight() * 0.6, villager.getZ(),
                            4, 0.2, 0.2, 0.2, 0.0);
                }
                // Магический урон — мимо брони.
                villager.hurtServer(level, level.damageSources().magic(), VENOM_DAMAGE);
                if (villager.isAlive()) {
                    venomTick(level, owner, villager);
                    return;
                }
            }
            // Яд закончился или житель умер: чистим данные, владельца оставляем только мёртвому.
            data.remove(K_VENOM_LEFT);
            data.remove(K_VENOM_TICK);
            if (villager.isAlive()) {
                data.remove(K_VENOM_OWNER);
            }
        });
    }

    /**
     * Владелец отравления, если яд свежий — в пределах {@link #VENOM_STALE_TICKS}, как и в
     * {@link #envenom}.
     */
    public static @Nullable ServerPlayer venomOwner(final WarVillager villager) {
        final CompoundTag data = villager.getPersistentData();
        // Returns null when there is no owner string, the level is not a ServerLevel, the last
        // sting is stale, or the string is not a valid UUID. A missing K_VENOM_TICK reads as 0,
        // which is stale once game time passes 40.
        final String raw = data.getStringOr(K_VENOM_OWNER, "");
        if (raw.isEmpty() || !(villager.level() instanceof final ServerLevel level)
                || level.getGameTime() - data.getLongOr(K_VENOM_TICK, 0L) > VENOM_STALE_TICKS) {
            return null;
        }
        try {
            return level.getServer().getPlayerList().getPlayer(UUID.fromString(raw));
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Тихая смерть от яда: тост Убийце, насмешка колонии и запись в лог, без свидетелей.
     */
    public static void onSilentDeath(final WarVillager villager, final ServerPlayer owner) {
        final ServerLevel level = owner.level();
        final ColonyState colony = ColonyManager.colonyOf(villager);
        final String name = villager.getVillagerName();
        Network.toast(owner, Network.TOAST_INFO, "elnofen.class.toast.venom",
                "elnofen.class.toast.venom.text", name == null ? "?" : name);
        if (colony != null) {
            ColonyManager.get().tauntAt(level, colony, "poisoned", villager.blockPosition(), 200L);
        }
        if (Fx.enabled()) {
            level.sendParticles(ParticleTypes.ITEM_SLIME, villager.getX(), villager.getY() + 0.8,
                    villager.getZ(), 16, 0.4, 0.5, 0.4, 0.02);
        }
        LOGGER.info("elnofen: {} тихо умер от яда Убийцы {} — свидетелей нет",
                name, owner.getName().getString());
    }

    /** Снимает тревогу ближайшей колонии, если подозреваемый — этот игрок. */
    static void clearAlarm(final ServerLevel level, final ServerPlayer player) {
        // Only the nearest colony within 96 blocks is checked. It is cleared only if its suspect
        // is this player, and a null suspect never matches.
        final ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), 96.0);
        if (colony != null && player.getUUID().equals(colony.alarmSuspect)) {
            colony.clearAlarmSuspect();
        }
    }
}
