package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.spec.AssassinModule;
import ru.elnofen.core.player.spec.PathfinderModule;
import ru.elnofen.forge.Network;

/**
 * Каталог активных способностей и серверная диспетчеризация каста: регистрация по модулям
 * спецификаций ({@link SpecModule}), кулдауны, каналы, отложенные действия и активные состояния.
 */
public final class Abilities {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Число слотов способностей спецификации. */
    public static final int SLOTS = 3;

    /** Слот общей способности (без спецификации). */
    public static final int EXTRA_SLOT = 4;
    /**
     * Valid cast slots run from 1 to MAX_SLOT. Slots 1 to 3 belong to the spec and slot 4 to the
     * generic list.
     */
    public static final int MAX_SLOT = EXTRA_SLOT;

    // --- Итог запроса на каст (S2CAbilityResult) --------------------------------------

    public static final int RESULT_OK = 0;
    /** На перезарядке; секунды до готовности передаются в ответе. */
    public static final int RESULT_COOLDOWN = 1;
    /** Способности нет на слоте или она не открыта. */
    public static final int RESULT_LOCKED = 2;
    /** Каст не начат: нет цели или условия способности не выполнены. */
    public static final int RESULT_NO_TARGET = 3;
    /** Уже идёт канал другой способности. */
    public static final int RESULT_BUSY = 4;
    /** Канал прерван уроном, смертью или движением. */
    public static final int RESULT_INTERRUPTED = 5;

    /** Нижняя граница кулдауна в тиках. */
    public static final int MIN_COOLDOWN_TICKS = 20;

    /** Квадрат смещения, при котором канал прерывается движением (полтора блока). */
    public static final double CHANNEL_MOVE_SQ = 1.5 * 1.5;

    // --- Состояния активных эффектов (тик окончания — в ACTIVE, проверка — active()) ---

    /** Следующий удар — двойной урон. */
    public static final String STATE_SHADOW_STRIKE = "shadow_strike";
    /** Удары отравляют цель. */
    public static final String STATE_POISON_BLADE = "poison_blade";
    /** Маскировка: жители рядом не копят подозрение. */
    public static final String STATE_DISGUISE = "disguise";
    /** Насыщение не опускается ниже 6. */
    public static final String STATE_NO_HUNGER = "no_hunger";
    /** Следующая стрела срабатывает западнёй. */
    public static final String STATE_SNARE = "snare";
    /** Убийства поднимают павших мобов, пока есть заряды. */
    public static final String STATE_RAISE = "raise";
    /** Ярость: добавка к вампиризму. */
    public static final String STATE_RAGE = "rage";
    /** Окно повышенного intelBoost. */
    public static final String STATE_INTEL = "intel";

    /** Ярость: доля урона обратно в здоровье, добавка к вампиризму. */
    public static final float RAGE_LIFESTEAL = 0.10f;

    /** Урон западни. */
    public static final float SNARE_DAMAGE = 2f;

    /** Тег стрелы, сработавшей западнёй. */
    public static final String SNARE_TAG = "vw_snare";

    /** Тег огненного заряда способности. */
    public static final String FIREBALL_TAG = "vw_fireball";

    /** Ключ мощности заряда в persistent data снаряда. */
    public static final String K_FIREBALL_POWER = "vw_power";

    /** Доп. урон заряда за единицу мощности сверх первой. */
    private static final float FIREBALL_POWER_DAMAGE = 5f;

    /** Модификаторы активных эффектов на атрибутах — со своими ID, для точного снятия. */
    public static final Identifier ID_RAGE_ARMOR =
            Identifier.fromNamespaceAndPath("elnofen", "rage_armor");
    public static final Identifier ID_SHIELD_KB =
            Identifier.fromNamespaceAndPath("elnofen", "shield_kb");
    public static final Identifier ID_WIND_FALL =
            Identifier.fromNamespaceAndPath("elnofen", "wind_fall");

    /** Все способности по id в порядке регистрации. */
    private static final Map<String, Ability> BY_ID = new LinkedHashMap<>();
    private static final Map<String, Caster> CASTERS = new HashMap<>();
    /** Собственный гейт способности — вместо проверки числа слотов. */
    private static final Map<String, Effect> GATES = new HashMap<>();
    private static final Map<PlayerSpec, List<Ability>> BY_SPEC = new EnumMap<>(PlayerSpec.class);
    private static final List<Ability> GENERIC = new ArrayList<>();

    /** Неизменяемый каталог всех способностей. */
    public static final List<Ability> ALL;

    /** Идущие каналы по игроку. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /** Отложенные действия по игроку. */
    private static final Map<UUID, List<Later>> LATER = new HashMap<>();
    /** Активные состояния: ключ → тик окончания. */
    private static final Map<UUID, Map<String, Integer>> ACTIVE = new HashMap<>();
    /** Игроки, получившие урон во время канала. */
    private static final Set<UUID> DAMAGED = new HashSet<>();
    /** Оставшиеся заряды поднятия павших. */
    private static final Map<UUID, Integer> RAISE_CHARGES = new HashMap<>();

    /** Ключи результатов каста по коду. */
    private static final String[] RESULT_KEYS =
            {"ok", "cooldown", "locked", "no_target", "busy", "interrupted", "failed"};
    /** Код отказа для игроков из {@link #REPORTED}. */
    private static final int RESULT_FAILED = 6;

    /** Игроки, о чьём отказе способность уже сообщила сама — баннер цели не шлём. */
    private static final Set<UUID> REPORTED = new HashSet<>();
    /** Игроки, чей отказ уходит с кодом {@link #RESULT_OK}, без баннера. */
    private static final Set<UUID> SILENT = new HashSet<>();

    /**
     * The next failure of this player is sent as RESULT_FAILED without the banner. The mark is
     * consumed by that failure or cleared by a successful cast.
     */
    public static void reported(ServerPlayer player) {
        REPORTED.add(player.getUUID());
    }

    /** Следующий отказ каста этого игрока уходит без сообщения об ошибке. */
    public static void silent(ServerPlayer player) {
        SILENT.add(player.getUUID());
    }

    /** Код отказа каста с учётом пометок {@link #silent} и {@link #reported}. */
    private static int failCode(ServerPlayer player) {
        // Silent takes precedence. When both marks are set, only the silent one is consumed here,
        // and the reported mark stays until the next failure or a successful finish.
        return SILENT.remove(player.getUUID())
                ? RESULT_OK : REPORTED.remove(player.getUUID()) ? RESULT_FAILED : RESULT_NO_TARGET;
    }

    /** Кровотечение клинка: длительность иссушения. */
    private static final int BLEED_TICKS = 60;
    /** Оглушение клинка: шанс и длительность. */
    private static final float STUN_CHANCE = 0.20f;
    private static final int STUN_TICKS = 25;

    /** Сокрушение: бонус урона по броне от порога, отбрасывание. */
    private static final float CRUSH_BONUS = 0.15f;
    private static final int CRUSH_ARMOR = 5;
    private static final double CRUSH_KNOCKBACK = 0.6;

    /** Стрелы: множитель пробоя и длительность эффектов. */
    private static final float ARROW_PIERCE_MULTIPLIER = 1.25f;
    private static final int ARROW_EFFECT_TICKS = 60;

    private Abilities() {
    }

    public static void register(Ability ability, Caster caster) {

        // A duplicate id throws after the new ability has already replaced the old one in BY_ID.
        // During the static block this fails class initialization.
        if (BY_ID.put(ability.id(), ability) != null) {
            throw new IllegalStateException("elnofen: способность " + ability.id() + " зарегистрирована дважды");
        }

        CASTERS.put(ability.id(), caster);
        if (ability.spec() == null) {
            GENERIC.add(ability);
        } else {
            // Per-spec lists keep registration order, and bySlot returns the first ability with a
            // matching slot.
            BY_SPEC.computeIfAbsent(ability.spec(), spec -> new ArrayList<>()).add(ability);
        }
    }

    /** Способность с собственным гейтом вместо проверки числа слотов. */
    public static void register(Ability ability, Caster caster, Effect gate) {
        register(ability, caster);
        // The gate is stored only after register() succeeds, so a duplicate throws before any gate
        // is added.
        GATES.put(ability.id(), gate);
    }

    /** Способность по id или {@code null}. */
    public static @Nullable Ability byId(String id) {
        return BY_ID.get(id);
    }

    /** Собственный гейт способности или {@code null}. */
    public static @Nullable Effect gate(Ability ability) {
        return GATES.get(ability.id());
    }

    /** Способности спецификации; для {@code null} — общие способности. */
    public static List<Ability> forSpec(@Nullable PlayerSpec spec) {
        List<Ability> list = spec == null ? GENERIC : BY_SPEC.get(spec);
        // Returns a read-only view of the live list, not a copy. A spec with no abilities gets an
        // empty list.
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    /**
     * Открыта ли способность: по собственному гейту, если он есть, иначе по числу слотов
     * {@link Effect#ABILITY_SLOTS}.
     */
    public static boolean unlocked(Collection<Integer> owned, Ability ability) {
        Effect gate = GATES.get(ability.id());
        // A gated ability opens on any positive gate value. Otherwise a slot count of 2 opens
        // slots 1 and 2, and slot 4 with no gate needs a count of at least 4.
        return gate != null
                ? Skills.modifier(owned, gate) > 0f
                : Skills.modifier(owned, Effect.ABILITY_SLOTS) >= ability.slot();
    }

    /** Способность на слоте данной спецификации или {@code null}. */
    public static @Nullable Ability bySlot(@Nullable PlayerSpec spec, int slot) {
        for (Ability ability : forSpec(spec)) {
            if (ability.slot() == slot) {
                return ability;
            }
        }
        return null;
    }

    /** Ключ перевода результата каста; код вне диапазона прижимается к краю. */
    public static String resultKey(int code) {
        // Example: code 9 maps to "failed" and −1 maps to "ok".
        return "elnofen.ability.result." + RESULT_KEYS[Math.max(0, Math.min(RESULT_KEYS.length - 1, code))];
    }

    /**
     * Серверная точка каста со слота. Каждый отказ уходит игроку
     * {@link ClassNet.S2CAbilityResult} с кодом.
     *
     * <p>Способность с {@link Ability#castTicks()} > 0 встаёт в канал и завершается в {@link #tick};
     * без времени каста — срабатывает сразу.
     */
    public static void cast(ServerPlayer player, int slot) {
        if (!ClassConfig.abilitiesEnabled) {
            return;
        }

        if (player.isSpectator()) {
            return;
        }

        ServerLevel level = player.level();
        PlayerProgress progress = PlayerProgress.get(player);
        // Slot 4 reads the generic list, and any other slot reads the player's spec. The ability
        // is looked up before the range check, and an out-of-range slot yields no ability and
        // reports LOCKED without one.
        Ability ability = bySlot(slot == EXTRA_SLOT ? null : progress.spec(), slot);
        if (ability == null || slot < 1 || slot > MAX_SLOT) {
            fail(player, slot, RESULT_LOCKED, 0, null);
            return;
        }

        if (!unlocked(progress.unlocked, ability)) {
            fail(player, slot, RESULT_LOCKED, 0, ability);
            return;
        }

        long now = level.getGameTime();
        // Cooldowns hold the absolute tick when the ability is ready again. A missing id reads as
        // 0, which means ready, and casting on exactly readyAt is allowed.
        int readyAt = progress.cooldowns.getOrDefault(ability.id(), 0);
        if (now < readyAt) {
            // Seconds are rounded up so a nonzero wait never shows 0. 21 ticks gives (21 + 19) /
            // 20 = 2 and 1 tick gives 1.
            fail(player, slot, RESULT_COOLDOWN, (int) ((readyAt - now + 19L) / 20L), ability);
            return;
        }

        // One channel per player at a time. Even an instant ability is refused while any channel
        // is pending.
        if (PENDING.containsKey(player.getUUID())) {
            fail(player, slot, RESULT_BUSY, 0, ability);
            return;
        }

        // Power is fixed when the cast starts. For example, modifier 1.2 with scale 1.5 gives 1.8.
        float power = progress.modifier(Effect.ABILITY_POWER) * (float) ClassConfig.abilityPowerScale;
        Ctx ctx = new Ctx(level, now, power, null, null);

        // The target is looked up here for canStart only. A channel looks it up again when it
        // completes.
        if (ability.kind() == Ability.Kind.TARGETED) {
            ctx = ctx.withTarget(lookTarget(player, ability.range()));
        }

        // предварительная проверка до канала; сам эффект — в finish
        Caster caster = CASTERS.get(ability.id());
        if (caster == null || !caster.canStart(player, progress, ability, ctx)) {
            fail(player, slot, failCode(player), 0, ability);
            return;
        }

        if (ability.castTicks() > 0) {
            // канал: эффект срабатывает по таймеру в tick
            DAMAGED.remove(player.getUUID());
            PENDING.put(player.getUUID(), new Pending(ability, now, player.position(), ctx));
            Fx.castStart(player, ability);
            return;
        }

        finish(player, progress, ability, ctx);
    }

    /** Применяет способность и ставит кулдаун; при отказе шлёт результат с кодом. */
    private static void finish(ServerPlayer player, PlayerProgress progress, Ability ability, Ctx ctx) {
        Caster caster = CASTERS.get(ability.id());
        // A refused cast sets no cooldown and produces no sound.
        if (caster == null || !caster.cast(player, progress, ability, ctx)) {
            fail(player, ability.slot(), failCode(player), 0, ability);
            return;
        }

        // A successful cast drops any leftover reported mark, so it cannot relabel a later
        // failure.
        REPORTED.remove(player.getUUID());
        // звук мгновенного каста; у канала свой звук
        if (ability.castTicks() == 0) {
            Fx.castSound(player, ability);
        }

        int cooldown = cooldownFor(progress, ability);
        // Stored as an int tick. Cast at tick 1000 with a cooldown of 200, the ability is ready at
        // tick 1200.
        progress.cooldowns.put(ability.id(), (int) (ctx.now() + cooldown));
        PlayerProgress.markDirty(ctx.level().getServer());
        ClassSync.send(player, false);

        if (Debug.ENABLED) {
            LOGGER.info("elnofen[ability] {} cast {} ok cd={}",
                    player.getName().getString(), ability.id(), cooldown);
        }
    }

    /** Кулдаун способности игрока: базовый × {@link Effect#COOLDOWN_RATE} × множитель конфига, не ниже {@link #MIN_COOLDOWN_TICKS}. */
    public static int cooldownFor(PlayerProgress progress, Ability ability) {
        return cooldownFor(progress.modifier(Effect.COOLDOWN_RATE), ability);
    }

    /** Кулдаун способности при заданной скорости восстановления. */
    public static int cooldownFor(float cooldownRate, Ability ability) {
        // Example: 100 base ticks × rate 0.8 × multiplier 1.0 = 80 ticks. Any result under 20 is
        // raised to 20.
        return Math.max(MIN_COOLDOWN_TICKS, Math.round(ability.cooldownTicks()
                * cooldownRate
                * (float) ClassConfig.cooldownMultiplier));
    }

    /**
     * Отказ каста: пакет с кодом всегда; при отсутствии цели — ещё и сообщение над хотбаром
     * с ключом отказа способности.
     */
    private static void fail(ServerPlayer player, int slot, int code, int seconds, @Nullable Ability ability) {

        ClassNet.send(player, new ClassNet.S2CAbilityResult(slot, code, seconds));
        // Only NO_TARGET with a known ability shows the banner. FAILED, used for reported players,
        // and OK, used for silent players, show nothing.
        if (code == RESULT_NO_TARGET && ability != null) {
            player.sendSystemMessage(Component.translatable(ability.failKey()), true);
        }

        if (Debug.ENABLED) {
            LOGGER.info("elnofen[ability] {} cast {} fail={} {}s",
                    player.getName().getString(),
                    ability == null ? "slot" + slot : ability.id(),
                    RESULT_KEYS[code].toUpperCase(Locale.ROOT),
                    seconds);
        }
    }

    /**
     * Тик игрока: завершение или прерывание канала, отложенные действия, истечение
     * активных состояний и их периодические эффекты.
     */
    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        ServerLevel level = player.level();
        if (!(level instanceof ServerLevel)) {
            return;
        }

        long now = level.getGameTime();

        Pending pending = PENDING.get(id);
        if (pending != null) {
            // The damage flag is consumed here only while the player is alive. A flag left after
            // death is cleared when the next channel starts.
            boolean interrupted = !player.isAlive()
                    || DAMAGED.remove(id)
                    || player.position().distanceToSqr(pending.start()) > CHANNEL_MOVE_SQ;
            if (interrupted) {
                PENDING.remove(id);
                Fx.castEnd(player);
                fail(player, pending.ability().slot(), RESULT_INTERRUPTED, 0, pending.ability());
            } else if (now >= pending.startTick() + pending.ability().castTicks()) {
                PENDING.remove(id);
                Fx.castEnd(player);
                // цель берётся там, куда игрок смотрит в момент завершения канала
                Ctx ctx = pending.ctx();
                if (pending.ability().kind() == Ability.Kind.TARGETED) {
                    ctx = ctx.withTarget(lookTarget(player, pending.ability().range()));
                }
                finish(player, PlayerProgress.get(player), pending.ability(),
                        new Ctx(level, now, ctx.power(), ctx.target(), ctx.aim()));
            }
        }

        List<Later> queue = LATER.get(id);
        if (queue != null) {
            // Due actions are collected first and run after the loop, so an action that calls
            // later() for the same player never changes the list being iterated.
            List<Runnable> due = null;
            Iterator<Later> each = queue.iterator();
            while (each.hasNext()) {
                Later later = each.next();
                if (now >= later.tick()) {
                    each.remove();
                    if (due == null) {
                        due = new ArrayList<>();
                    }
                    due.add(later.action());
                }
            }
            if (queue.isEmpty()) {
                LATER.remove(id);
            }
            // Due actions of a dead player are already removed from the queue and are dropped
            // without running.
            if (due != null && player.isAlive()) {
                for (Runnable action : due) {
                    action.run();
                }
            }
        }

        Map<String, Integer> states = ACTIVE.get(id);
        if (states != null) {
            // Checked before removeIf, which would delete the key and skip resetting intelBoost.
            // An absent key defaults to MAX_VALUE and never ends anything.
            if (states.getOrDefault(STATE_INTEL, Integer.MAX_VALUE) <= now) {
                endIntelBoost(player);
            }
            states.values().removeIf(until -> now >= until);
            if (states.isEmpty()) {
                ACTIVE.remove(id);
                // Charges are reset only when every state has expired, not when STATE_RAISE alone
                // runs out.
                RAISE_CHARGES.remove(id); // все состояния истекли — заряды сбрасываются
            } else if (now % 5 == 0) {
                if (states.containsKey(STATE_DISGUISE)) {
                    tickDisguise(level, player, now);
                }
                if (states.containsKey(STATE_NO_HUNGER)) {
                    player.getFoodData().setSaturation(
                            Math.max(player.getFoodData().getSaturationLevel(), 6f));
                }
            }
        }
    }

    /** Маскировка: сбрасывает подозрение жителей рядом и тревогу ближайшей колонии на игрока. */
    private static void tickDisguise(ServerLevel level, ServerPlayer player, long now) {

        // The radius is 24 blocks at DISGUISE_GUARD 2 or more, otherwise 16.
        double radius = PlayerProgress.get(player).modifier(Effect.DISGUISE_GUARD) >= 2f ? 24.0 : 16.0;
        for (WarVillager villager : level.getEntitiesOfClass(WarVillager.class, player.getBoundingBox().inflate(radius),
                LivingEntity::isAlive)) {
            villager.resetSuspicion();
        }

        // The colony alarm is cleared only when this player is its current suspect, and only for
        // the nearest colony within 96 blocks.
        ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), 96.0);
        if (colony != null && player.getUUID().equals(colony.alarmSuspect)) {
            colony.clearAlarmSuspect();
        }

        // tickDisguise is only called on ticks divisible by 5, so this test holds every 20 ticks:
        // one puff per second.
        if (now % 20 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, player.getX(), player.getY() + 1, player.getZ(),
                    1, 0.2, 0.3, 0.2, 0.0);
        }
    }

    /** Убийство игроком: кража перка убитого и поднятие павшего при активном поднятии. */
    public static void onKill(ServerPlayer player, PlayerProgress progress, LivingEntity victim) {
        stealPerk(player, progress, victim);

        // Perk stealing runs for every kill. Raising needs a mob that is not an ally and an active
        // raise state.
        if (!(victim instanceof Mob) || Allies.isAlly(victim) || !active(player, STATE_RAISE)) {
            return;
        }
        ServerLevel level = player.level();
        if (!(level instanceof ServerLevel)) {
            return;
        }
        // Charges come only from setRaiseCharges. With none set, the default 0 raises nothing.
        int charges = RAISE_CHARGES.getOrDefault(player.getUUID(), 0);
        if (charges <= 0) {
            return;
        }
        Mob raised = Allies.raise(level, player, victim, progress);
        if (raised != null) {
            // A charge is spent only when raising succeeded.
            RAISE_CHARGES.put(player.getUUID(), charges - 1);
            // The shown count assumes three charges in total. With 3 left it shows 1 of 3, and
            // with 1 left it shows 3 of 3.
            Network.toast(player, Network.TOAST_INFO, "elnofen.class.toast.raise",
                    "elnofen.class.toast.raise.text",
                    3 - charges + 1, 3);
            // The last charge ends the raise state at once.
            if (charges - 1 <= 0) {
                endActive(player, STATE_RAISE);
            }
        }
    }

    /** Перк убитого моба: огнестойкость, сила зомби, скорость скелета или прыжок паука. */
    private static void stealPerk(ServerPlayer player, PlayerProgress progress, LivingEntity victim) {

        // The modifier is rounded, so 0.4 gives no perk and 1.6 gives tier 2.
        int owned = Math.round(progress.modifier(Effect.PERK_STEAL));
        if (owned <= 0 || !(victim instanceof Mob) || victim instanceof Player
                || Allies.isAlly(victim)) {
            return;
        }

        ServerLevel level = player.level();
        if (!(level instanceof ServerLevel)) {
            return;
        }

        // Tier 2 and above lasts 35 s (700 ticks) at amplifier 1. Otherwise it lasts 20 s (400
        // ticks) at amplifier 0.
        int duration = owned >= 2 ? 20 * 35 : 20 * 20;
        int amplifier = owned >= 2 ? 1 : 0;

        // первый подходящий по порядку: огонь → зомби → скелет → паук
        String label;
        // Fire immunity wins, so a fire-immune zombie gives only fire resistance, always at
        // amplifier 0.
        if (victim.fireImmune()) {
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, duration, 0));
            label = "fire";
        } else if (victim instanceof Zombie) {
            player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, duration, amplifier));
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, duration, amplifier));
            label = "zombie";
        } else if (victim instanceof AbstractSkeleton) {
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, duration, amplifier));
            label = "skeleton";
        } else if (victim instanceof Spider) {
            player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, duration, amplifier));
            label = "spider";
        } else {
            return;
        }

        player.sendSystemMessage(Component.translatable("elnofen.class.perk.stolen",
                Component.translatable("elnofen.class.perk." + label)), true);
        if (Fx.enabled()) {
            level.sendParticles(Fx.dust(0x9BE86A, 1f), player.getX(), player.getY() + 1, player.getZ(),
                    8, 0.3, 0.5, 0.3, 0.0);
        }
    }

    /** Удар игрока по цели: эффекты стрел, активные состояния, вампиризм, поджог и клинок. */
    public static void onPlayerHit(ServerPlayer player, PlayerProgress progress,
                                   LivingEntity target, LivingDamageEvent event) {
        ServerLevel level = player.level();
        if (!(level instanceof ServerLevel)) {
            return;
        }

        // Arrows are handled before the direct-entity check because an arrow hit's direct entity
        // is the arrow, not the player. Arrow hits on mobs skip states, lifesteal, burning and
        // blade effects. Arrow hits on players fall through to the next check and return there.
        if (event.getSource().getDirectEntity() instanceof AbstractArrow && !(target instanceof Player)) {
            onArrowHit(level, player, progress, target, event);
            return;
        }

        if (event.getSource().getDirectEntity() != player) {
            return;
        }

        Map<String, Integer> states = ACTIVE.get(player.getUUID());
        float lifesteal = progress.modifier(Effect.LIFESTEAL);
        if (states != null) {
            if (states.containsKey(STATE_SHADOW_STRIKE)) {
                // Shadow strike is spent on the first melee hit.
                states.remove(STATE_SHADOW_STRIKE);
                event.setAmount(event.getAmount() * 2f);
                level.sendParticles(ParticleTypes.CRIT, target.getX(),
                        target.getY() + target.getBbHeight() * 0.5, target.getZ(), 12, 0.3, 0.3, 0.3, 0.2);
            }
            // Poison blade is not spent by a hit and lasts until its end tick.
            if (states.containsKey(STATE_POISON_BLADE) && !(target instanceof Player)) {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 4, 1), player);
                level.sendParticles(ParticleTypes.ITEM_SLIME, target.getX(),
                        target.getY() + target.getBbHeight() * 0.6, target.getZ(), 6, 0.2, 0.2, 0.2, 0.0);
                if (target instanceof WarVillager warVillager) {
                    AssassinModule.envenom(level, player, warVillager);
                }
            }
            if (states.containsKey("smoke_strike")) {
                states.remove("smoke_strike");
                AssassinModule.smokeStrike(level, player, progress, target, event);
            }
            if (states.containsKey(STATE_RAGE)) {
                // Rage adds ten percent to the lifesteal from skills.
                lifesteal += 0.10f;
            }
            // Stacks with shadow strike above. Both together give 2 × 1.75 = 3.5 times the damage.
            if (states.containsKey(STATE_DISGUISE)
                    && progress.modifier(Effect.AMBUSH_STRIKE) > 0f
                    && hostileTo(player, target)) {
                // удар из маскировки по врагу: усиленный урон, маскировка спадает
                event.setAmount(event.getAmount() * 1.75f);
                level.sendParticles(ParticleTypes.CRIT, target.getX(),
                        target.getY() + target.getBbHeight() * 0.5, target.getZ(), 14, 0.3, 0.3, 0.3, 0.3);
                breakDisguise(player);
            }
        }

        // Heals from the amount after shadow strike and ambush, but before the crush bonus in
        // bladeBuild. For example, 8 damage with 0.15 lifesteal heals 1.2.
        if (lifesteal > 0f && event.getAmount() > 0f) {
            player.heal(event.getAmount() * lifesteal);
            if (Fx.enabled()) {
                level.sendParticles(Fx.dust(0xFF3030, 0.8f), player.getX(), player.getY() + 1.2,
                        player.getZ(), 3, 0.3, 0.3, 0.3, 0.0);
            }
        }

        // The modifier is rounded. Level 2 burns for burnSeconds(2) = 5 seconds.
        int burning = Math.round(progress.modifier(Effect.BURNING_STRIKES));
        if (burning > 0 && !(target instanceof Player) && !target.fireImmune()) {
            target.igniteForSeconds(burnSeconds(burning));
        }
        if (!(target instanceof Player)) {
            bladeBuild(level, player, progress, target, event);
        }
    }

    /** Эффект клинка: одна из линий — кровотечение, оглушение или сокрушение. */
    private static void bladeBuild(ServerLevel level, ServerPlayer player,
                                   PlayerProgress progress, LivingEntity target,
                                   LivingDamageEvent event) {
        // Only one blade line applies, by priority bleed, then stun, then crush. A failed stun
        // roll falls through to crush if the player also has it.
        if (progress.modifier(Effect.BLEED_STRIKES) > 0f) {
            target.addEffect(new MobEffectInstance(MobEffects.WITHER, BLEED_TICKS, 0), player);
            if (Fx.enabled()) {
                level.sendParticles(Fx.dust(0x8A1010, 0.9f), target.getX(),
                        target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                        6, 0.25, 0.3, 0.25, 0.0);
            }
        } else if (progress.modifier(Effect.STUN_STRIKES) > 0f
                && player.getRandom().nextFloat() < STUN_CHANCE) {
            // Slowness amplifier 5 is level VI. The effects are not ambient and show no particles,
            // but they keep the icon.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, STUN_TICKS, 5,
                    false, false, true), player);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, STUN_TICKS, 1,
                    false, false, true), player);
            level.sendParticles(ParticleTypes.CRIT, target.getX(),
                    target.getY() + target.getBbHeight() + 0.3, target.getZ(),
                    8, 0.3, 0.1, 0.3, 0.05);
        } else if (progress.modifier(Effect.CRUSH_STRIKES) > 0f) {
            // Targets with 5 or more armor take 1.15 times the damage.
            if (target.getArmorValue() >= CRUSH_ARMOR) {
                event.setAmount(event.getAmount() * (1f + CRUSH_BONUS));
            }
            Vec3 push = target.position().subtract(player.position());
            target.knockback(CRUSH_KNOCKBACK, -push.x, -push.z, event.getSource(), event.getAmount());
        }
    }

    /** Попадание стрелой: одна из линий — пробой, яд или замедление. */
    private static void onArrowHit(ServerLevel level, ServerPlayer player,
                                   PlayerProgress progress, LivingEntity target,
                                   LivingDamageEvent event) {
        // Only one arrow line applies, by priority pierce, then poison, then slow.
        if (progress.modifier(Effect.ARROW_PIERCE) > 0f) {
            event.setAmount(event.getAmount() * ARROW_PIERCE_MULTIPLIER);
        } else if (progress.modifier(Effect.ARROW_POISON) > 0f) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, ARROW_EFFECT_TICKS, 0), player);
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.WITCH, target.getX(),
                        target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                        5, 0.2, 0.2, 0.2, 0.0);
            }
        } else if (progress.modifier(Effect.ARROW_SLOW) > 0f) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ARROW_EFFECT_TICKS, 1), player);
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(),
                        target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                        6, 0.2, 0.3, 0.2, 0.01);
            }
        }
    }

    /** Длина поджога клинком в секундах: 1 базовая, +2 за ступень. */
    public static float burnSeconds(int level) {
        // Example: level 1 gives 3 seconds and level 3 gives 7 seconds.
        return 1f + 2f * level;
    }

    /** Множитель урона снаряда: стрела западни бьёт вдвое. */
    public static float projectileMultiplier(LivingDamageEvent event) {
        return event.getSource().getDirectEntity() instanceof AbstractArrow arrow
                && arrow.entityTags().contains(SNARE_TAG) ? 2f : 1f;
    }

    /** Включает intelBoost на заданное число тиков. */
    public static void intelBoost(ServerPlayer player, PlayerProgress progress, int ticks) {
        setActive(player, STATE_INTEL, ticks);
        // Stays at 4 until STATE_INTEL reaches its end tick in tick() or clearActive runs.
        progress.intelBoost = 4;
    }

    private static void endIntelBoost(ServerPlayer player) {
        PlayerProgress.get(player).intelBoost = 0;
    }

    /** Игрок получил урон: идущий канал будет прерван, маскировка спадает. */
    public static void onDamaged(ServerPlayer player) {
        if (PENDING.containsKey(player.getUUID())) {
            DAMAGED.add(player.getUUID());
        }
        breakDisguise(player);
    }

    /** Снимает маскировку и невидимость, если маскировка активна. */
    public static void breakDisguise(ServerPlayer player) {
        Map<String, Integer> states = ACTIVE.get(player.getUUID());
        // remove() returns non-null only if the disguise was present, so the message shows once.
        // Any invisibility effect is removed, whatever gave it.
        if (states != null && states.remove(STATE_DISGUISE) != null) {
            player.removeEffect(MobEffects.INVISIBILITY);
            ServerLevel level = player.level();
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.SMOKE, player.getX(), player.getY() + 1, player.getZ(),
                        14, 0.3, 0.5, 0.3, 0.02);
            }
            player.sendSystemMessage(Component.translatable("elnofen.class.disguise.broken"), true);
        }
    }

    /**
     * Попадание снаряда игрока: заряд пролетает сквозь союзников по команде, стрела при
     * взведённой западне опутывает цель, заряд с мощностью выше единицы наносит доп. урон.
     */
    public static void onProjectileImpact(ProjectileImpactEvent event) {

        // Only projectiles owned by a player in a server level are handled.
        if (!(event.getProjectile().getOwner() instanceof ServerPlayer) || !(event.getProjectile().level() instanceof ServerLevel)) {
            return;
        }

        ServerPlayer shooter = (ServerPlayer) event.getProjectile().getOwner();
        ServerLevel level = (ServerLevel) event.getProjectile().level();

        if (!(event.getRayTraceResult() instanceof EntityHitResult)
                || !(((EntityHitResult) event.getRayTraceResult()).getEntity() instanceof LivingEntity)) {
            return;
        }
        LivingEntity target = (LivingEntity) ((EntityHitResult) event.getRayTraceResult()).getEntity();

        // Only an ability fireball from a teammate passes through, and only with friendly fire
        // off. Snare and fireball power never apply to players.
        if (target instanceof Player) {
            if (!ClassConfig.teamFriendlyFire && event.getProjectile().entityTags().contains(FIREBALL_TAG)
                    && Teams.same(shooter, target)) {
                event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            }
            return;
        }
        // The snare is spent by the first arrow that hits a non-player living entity. The tag
        // added below makes projectileMultiplier double that arrow's damage.
        if (event.getProjectile() instanceof AbstractArrow && active(shooter, STATE_SNARE)) {
            endActive(shooter, STATE_SNARE);
            Fx.aura(shooter, 0, 4, 0);
            // тег помечает стрелу для двойного урона в projectileMultiplier
            event.getProjectile().addTag(SNARE_TAG);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20 * 4, 6), shooter);
            level.sendParticles(ParticleTypes.ITEM_COBWEB, target.getX(),
                    target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    12, 0.4, 0.4, 0.4, 0.05);
            level.playSound(null, target.blockPosition(), SoundEvents.GLASS_BREAK,
                    SoundSource.PLAYERS, 0.3f, 1.6f);
            PathfinderModule.web(level, shooter, target);
        } else if (event.getProjectile().entityTags().contains(FIREBALL_TAG)) {
            // мощность хранится в самом снаряде
            float power = event.getProjectile().getPersistentData().getFloatOr(K_FIREBALL_POWER, 1.0f);
            // The extra damage is a separate hit with indirect magic damage and is dealt only to
            // hostile targets.
            if (power > 1f && hostileTo(shooter, target)) {
                target.hurtServer(level, shooter.damageSources().indirectMagic(event.getProjectile(), shooter),
                        FIREBALL_POWER_DAMAGE * (power - 1f));
            }
        }
    }

    /** Снимает с игрока канал, отложенные действия, активные состояния и их модификаторы. */
    public static void clearActive(ServerPlayer player) {

        UUID id = player.getUUID();
        if (PENDING.remove(id) != null) {
            Fx.castEnd(player);
        }
        LATER.remove(id);
        ACTIVE.remove(id);
        DAMAGED.remove(id);
        RAISE_CHARGES.remove(id);
        // Modifiers are removed by their fixed ids, so other modifiers on the same attributes
        // stay.
        endIntelBoost(player);
        removeModifier(player, Attributes.ARMOR, ID_RAGE_ARMOR);
        removeModifier(player, Attributes.KNOCKBACK_RESISTANCE, ID_SHIELD_KB);
        removeModifier(player, Attributes.SAFE_FALL_DISTANCE, ID_WIND_FALL);
    }

    /** Сбрасывает состояние способностей всех игроков. */
    public static void clearAll() {

        // Only per-player ability state is cleared. Attribute modifiers, intelBoost and the
        // REPORTED and SILENT marks are kept.
        PENDING.clear();
        LATER.clear();
        ACTIVE.clear();
        DAMAGED.clear();
        RAISE_CHARGES.clear();
    }

    /** Забывает состояние игрока по UUID без снятия модификаторов и эффектов. */
    public static void forget(UUID id) {
        // Unlike clearActive, leaves attribute modifiers, effects and intelBoost untouched.
        PENDING.remove(id);
        LATER.remove(id);
        ACTIVE.remove(id);
        DAMAGED.remove(id);
        RAISE_CHARGES.remove(id);
    }

    /** Действие, выполняемое через заданное число тиков, если игрок жив. */
    public static void later(ServerPlayer player, int ticks, Runnable action) {
        // Negative delays count as 0, so the action runs on the next tick() call.
        long tick = player.level().getGameTime() + Math.max(0, ticks);
        LATER.computeIfAbsent(player.getUUID(), key -> new ArrayList<>()).add(new Later(tick, action));
    }

    /** Держит состояние активным заданное число тиков; не сохраняется. */
    public static void setActive(ServerPlayer player, String key, int durationTicks) {
        long until = player.level().getGameTime() + durationTicks;
        // The end tick is stored as an int. Setting a key again replaces its end tick instead of
        // adding to it, so at tick 1000 a duration of 200 ends at 1200.
        ACTIVE.computeIfAbsent(player.getUUID(), unused -> new HashMap<>()).put(key, (int) until);
    }

    /** Активно ли состояние и не истекло ли оно. */
    public static boolean active(ServerPlayer player, String key) {
        Map<String, Integer> states = ACTIVE.get(player.getUUID());
        // The comparison is strict, so a state is inactive from its end tick on, even before
        // tick() removes it.
        return states != null && states.containsKey(key)
                && states.get(key) > player.level().getGameTime();
    }

    /** Снимает состояние, не дожидаясь его окончания. */
    public static void endActive(ServerPlayer player, String key) {
        Map<String, Integer> states = ACTIVE.get(player.getUUID());
        if (states != null) {
            states.remove(key);
        }
    }

    /** Задаёт число оставшихся зарядов поднятия. */
    public static void setRaiseCharges(ServerPlayer player, int charges) {
        RAISE_CHARGES.put(player.getUUID(), charges);
    }

    public static int raiseCharges(ServerPlayer player) {
        return RAISE_CHARGES.getOrDefault(player.getUUID(), 0);
    }

    /** Снимает модификатор атрибута по ID, если атрибут есть. */
    public static void removeModifier(LivingEntity entity, Holder<Attribute> attribute,
                               Identifier id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /** Живое существо (не игрок) на луче взгляда в пределах дальности или {@code null}. */
    public static @Nullable LivingEntity lookTarget(ServerPlayer player, double range) {
        net.minecraft.world.phys.HitResult hit = ProjectileUtil.getHitResultOnViewVector(
                player, e -> e instanceof LivingEntity living && living != player && living.isAlive() && !(e instanceof Player),
                range);
        return hit instanceof EntityHitResult
                && ((EntityHitResult) hit).getEntity() instanceof LivingEntity ? (LivingEntity) ((EntityHitResult) hit).getEntity() : null;
    }

    /** Цель под взглядом, если она враждебна игроку, иначе {@code null}. */
    public static @Nullable LivingEntity hostileLookTarget(ServerPlayer player, double range) {
        LivingEntity target = lookTarget(player, range);
        return target != null && hostileTo(player, target) ? target : null;
    }

    /**
     * Враждебна ли цель игроку: не игрок и не союзник; напавший на хозяина — враг; ручные
     * животные — нет; жители — по стадии отношений колонии; прочие — если {@link Enemy}.
     */
    public static boolean hostileTo(ServerPlayer owner, LivingEntity target) {
        // Allies are excluded before the attack check. Any other mob attacking the owner is
        // hostile, even if tame or from a friendly colony.
        if (target == owner || !target.isAlive() || target instanceof Player || Allies.isAlly(target)) {
            return false;
        }
        if (Allies.attacks(target, owner)) {
            return true;
        }
        if (target instanceof TamableAnimal tame && tame.isTame()) {
            return false;
        }
        // Villagers are hostile only when the config allows it and the colony stage is at least
        // HOSTILE. Other mobs are hostile only if they implement Enemy.
        return target instanceof WarVillager warVillager
                ? ClassConfig.alliesMayAttackHostileVillagers
                && Relations.stage(ColonyManager.colonyOf(warVillager), owner)
                .atLeast(Relations.Stage.HOSTILE)
                : target instanceof Enemy;
    }

    /** Свои рядом: игроки команды, союзники, свои ручные животные и жители дружественных колоний. */
    public static List<LivingEntity> friendsOf(ServerPlayer player, double radius) {

        List<LivingEntity> result = new ArrayList<>();
        ServerLevel level = player.level();
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius), LivingEntity::isAlive)) {
            if (living == player) {
                continue;
            }
            // Players count by team. Other entities count as allies of this player, their own tame
            // animals, or villagers whose colony stage is exactly FRIEND.
            boolean friend = living instanceof Player other
                    ? Teams.same(player, other)
                    : Allies.isAllyOf(living, player)
                    || (living instanceof TamableAnimal tame && tame.isTame() && tame.isOwnedBy(player))
                    || (living instanceof WarVillager warVillager
                    && Relations.stage(ColonyManager.colonyOf(warVillager), player) == Relations.Stage.FRIEND);
            if (friend) {
                result.add(living);
            }
        }
        return result;
    }

    /** Враждебные игроку существа в радиусе от точки. */
    public static List<LivingEntity> hostilesAround(ServerPlayer owner, Vec3 point, double radius) {

        List<LivingEntity> hostiles = new ArrayList<>();
        // The search box is a cube, and the distance check below trims it to a sphere.
        AABB box = new AABB(point, point).inflate(radius);
        for (LivingEntity living : owner.level().getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (hostileTo(owner, living) && living.position().distanceToSqr(point) <= radius * radius) {
                hostiles.add(living);
            }
        }
        return hostiles;
    }

    /** Исполнитель способности: {@code true} — эффект применён, {@code false} — отказ. */
    @FunctionalInterface
    public interface Caster {

        boolean cast(ServerPlayer player, PlayerProgress progress, Ability ability, Ctx ctx);

        /** Проверка перед началом каста (до канала); {@code false} — каст не начинается. */
        default boolean canStart(ServerPlayer player, PlayerProgress progress, Ability ability, Ctx ctx) {
            return true;
        }
    }

    /** Контекст каста: мир, тик, мощность, цель и прицел (оба могут быть null). */
    public record Ctx(ServerLevel level, long now, float power, @Nullable LivingEntity target, @Nullable Vec3 aim) {

        /**
         * Keeps the level, tick, power and aim, and replaces only the target.
         */
        public Ctx withTarget(@Nullable LivingEntity newTarget) {
            return new Ctx(level, now, power, newTarget, aim);
        }
    }

    /**
     * The tick is absolute game time, not a delay.
     */
    private record Later(long tick, Runnable action) {
    }

    /** Идущий канал способности. */
    private record Pending(Ability ability, long startTick, Vec3 start, Ctx ctx) {
    }

    /** Регистрирует способности всех модулей спецификаций и книжные, затем собирает {@link #ALL}. */
    static {
        // Runs after the static fields above are initialized, since they come earlier in the text,
        // so register() finds its maps ready. ALL is still unset while the modules register, so
        // registration code must not read it.
        for (SpecModule module : SpecModules.ALL) {
            module.abilities();
        }
        BookAbilities.register();
        // ALL is a snapshot taken once. Abilities registered through register() after class
        // initialization reach BY_ID and bySlot but are not in ALL or count().
        ALL = java.util.Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }

    public static int count() {
        return ALL.size();
    }
}
