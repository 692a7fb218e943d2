/*
 * Tracks the mobs a player summons as allies and the effects tied to them. Spawning tags each mob
 * with its owner, expiry and role in persistent data, gives it ally goals, and appends its UUID to
 * a static per-owner registry in spawn order. A per-owner tick removes dead or expired allies and
 * brings the rest back toward the owner, and each spawn first trims the list so the oldest ally
 * makes room. Listeners added by register handle an ally's death, kills made by allies, pack bites
 * and the necromancer's raising of victims. onJoin is a separate public handler that removes stale
 * allies and restores goals and registry entries for allies loaded from disk.
 */
package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

/**
 * Призванные союзники игрока. Держим HashMap UUID владельца -> список союзников;
 * по таймеру убираем погибших и просроченных.
 */
public final class Allies {
    /**
     * Scoreboard tag that marks an ally. isAlly checks only this tag, so any mob carrying it
     * counts as an ally whether or not it has owner data.
     */
    public static final String TAG = "vw_ally";
    /**
     * Persistent-data key holding the owner's UUID as a string. isAllyOf compares against it and
     * ownerId parses it.
     */
    static final String K_OWNER = "vw_ally_owner";
    /**
     * Persistent-data key holding the absolute game time after which the ally is removed. A
     * missing value reads as 0, so tick and onJoin treat the mob as already expired.
     */
    static final String K_EXPIRE = "vw_ally_expire";
    /**
     * Persistent-data key for the ally's role, one of the KIND_ constants. It is left unset when
     * no role is given.
     */
    static final String K_KIND = "vw_ally_kind";
    /**
     * Running count of damaging hits by a pack ally. It is never reset, so the bleed triggers on
     * hits 3, 6, 9 and so on.
     */
    private static final String K_BITES = "vw_ally_bites";
    /**
     * Number of consecutive stuck checks for a tamed ally. catchUp resets it to 0 on any check
     * where the ally is not lost.
     */
    private static final String K_STUCK = "vw_ally_stuck";
    /** Роли союзников. */
    public static final String KIND_PACK = "pack";
    public static final String KIND_GHOST = "ghost";
    public static final String KIND_GUARD = "guard";
    /** Вексы — при исчезновении лечат своих поблизости. */
    public static final String KIND_VEX = "vex";
    public static final String KIND_ARMY = "army";
    /** Нежить, поднятая некромантом. */
    public static final String KIND_RAISED = "raised";
    /**
     * Upper bound per owner. spawnAt trims the owner's list to MAX_ALLIES - 1 before adding, so
     * after any spawn the list holds at most this many.
     */
    public static final int MAX_ALLIES = 6;
    /** Сколько павших можно поднять за одну активацию. */
    public static final int RAISE_CHARGES = 3;
    /**
     * Base lifetime in ticks for raised undead, before lifetime() scales it. At 20 ticks per
     * second, 1200 ticks is one minute.
     */
    public static final int RAISE_LIFE = 1200;
    /**
     * Radius of the ring used both by spawn() and by spotNear() when allies are returned to the
     * owner.
     */
    private static final double SPAWN_RING = 2.0;
    /**
     * Reach of the look-target ray used by command() to pick the ally attack target.
     */
    private static final double COMMAND_RANGE = 24.0;
    /** Цель дальше 32 блоков сбрасывается. */
    private static final double FAR_TARGET_SQ = 32.0 * 32.0;
    /** столько проверок подряд без движения — значит застряли, телепортируем. */
    private static final int STUCK_CHECKS = 3;
    /**
     * Pack bite period: every third damaging hit starts a bleed.
     */
    private static final int PACK_BITE_EVERY = 3;
    /**
     * Number of one-damage bleed ticks applied per triggered pack bite.
     */
    private static final int PACK_BLEED_SEC = 3;
    /**
     * Duration in ticks of the Speed and Strength buffs given to the owner when a pack ally kills
     * something.
     */
    private static final int HUNT_TICKS = 160;
    /**
     * Health returned to the owner when a ghost ally dies.
     */
    private static final float GHOST_RETURN_HEAL = 4f;
    /**
     * Ticks subtracted from the "summoner_vortex" cooldown each time a vex ally kills something.
     */
    private static final int VORTEX_REFUND = 40;
    /**
     * Health restored to each friendly entity caught in a vanishing vex's burst.
     */
    private static final float VEX_BURST_HEAL = 2f;
    /**
     * Distance by which the vex's bounding box is inflated to find the entities its burst heals.
     */
    private static final double VEX_BURST_RADIUS = 3.0;

    /**
     * Owner UUID mapped to ally UUIDs in spawn order, so index 0 is the oldest ally. It lives only
     * in memory; onJoin rebuilds entries from the entities' persistent data, and tick and trimTo
     * drop an owner's key once the list empties.
     */
    private static final Map<UUID, List<UUID>> REGISTRY = new HashMap<>();

    private Allies() {}

    /**
     * Hooks the death and damage handlers onto the Forge buses. Without this call, ally deaths,
     * ally kills, pack bites and necromancer raising have no effect.
     */
    public static void register() {
        LivingDeathEvent.BUS.addListener(Allies::onDeath);
        LivingDamageEvent.BUS.addListener(Allies::onDamage);
    }

    /** Длительность призыва: базовая × модификатор SUMMON_TIME × множитель конфига, не меньше 100 тиков. */
    public static int lifetime(PlayerProgress p, int baseTicks) {
        // The modifier and the config multiplier combine multiplicatively. For example, base 600
        // with modifier 1.5 and multiplier 1.0 gives 900 ticks, while base 60 with both at 1.0
        // gives 60, which is raised to the 100-tick floor.
        float mod = p.modifier(Effect.SUMMON_TIME) * (float) ClassConfig.summonLifetimeMultiplier;
        return Math.max(100, Math.round(baseTicks * mod));
    }

    /**
     * Единый бонус «мощи призванных»: модификатор PET_POWER, превышение силы
     * способности над 1 и по 1% за уровень (не больше 100%).
     */
    public static float powerBonus(PlayerProgress p, float abilityPower) {
        // An ability power below 1 adds nothing rather than subtracting. For example, a modifier
        // of 0.2, power 1.3 and level 50 give 0.2 + 0.3 + 0.5 = 1.0; at level 150 the level part
        // is capped at 1.0.
        float mod = p.modifier(Effect.PET_POWER) + Math.max(0f, abilityPower - 1f);
        return mod + Math.min(1f, p.level() * 0.01f);
    }

    /** Усиление существа: +bonus ×здоровье/урон уже после спавна. */
    public static void empower(Mob mob, float bonus) {
        // A zero or negative bonus returns early, so this method never shrinks a mob.
        if (bonus <= 0f) return;
        // Health and attack are multiplied by the same factor, so a bonus of 0.5 turns 20 health
        // into 30. Because scale multiplies the base value, repeated calls compound.
        scale(mob, Attributes.MAX_HEALTH, 1.0 + bonus);
        scale(mob, Attributes.ATTACK_DAMAGE, 1.0 + bonus);
        // Scaling max health does not raise current health, so the mob is topped up here;
        // otherwise it would spawn wounded relative to its new maximum.
        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * Multiplies the attribute's base value in place. Mobs without the attribute, such as those
     * with no attack damage, are left unchanged.
     */
    public static void scale(Mob mob, Holder<Attribute> attr, double factor) {
        AttributeInstance inst = mob.getAttribute(attr);
        if (inst != null) inst.setBaseValue(inst.getBaseValue() * factor);
    }
    /** +1 союзник при «мощи призванных» ≥ 125%. */
    public static int countFor(int base, float abilityPower) {
        // For example, a power of 1.25 or more turns a base of 2 into 3, while 1.24 leaves it at
        // 2.
        return base + (abilityPower >= 1.25f ? 1 : 0);
    }

    /** Спавнит count союзников кольцом вокруг владельца и регистрирует их. */
    public static <T extends Mob> List<T> spawn(ServerLevel level, ServerPlayer owner,
                                                EntityType<T> type, int count, int lifeTicks) {
        return spawn(level, owner, type, count, lifeTicks, null);
    }

    /**
     * Allies are spread evenly around the ring from a random starting angle; with count 3 they are
     * 120 degrees apart. They are placed at the owner's Y with no ground search. Failed spawns are
     * skipped, so the returned list can be shorter than count. Each spawnAt trims to the cap, so
     * asking for more than MAX_ALLIES discards the oldest allies, including ones spawned earlier
     * in this same call.
     */
    public static <T extends Mob> List<T> spawn(ServerLevel level, ServerPlayer owner,
                                                EntityType<T> type, int count, int lifeTicks,
                                                @Nullable String kind) {
        List<T> out = new ArrayList<>();
        float base = owner.getRandom().nextFloat() * (float) Math.PI * 2f;
        for (int i = 0; i < count; i++) {
            float angle = base + (float) Math.PI * 2f * i / Math.max(1, count);
            Vec3 pos = new Vec3(owner.getX() + Math.sin(angle) * SPAWN_RING,
                    owner.getY(), owner.getZ() + Math.cos(angle) * SPAWN_RING);
            Mob m = spawnAt(level, owner, type, pos, lifeTicks, kind);
            // The cast relies on spawnAt building the mob from the given type, so the created
            // entity is of type T.
            if (m != null) out.add((T) m);
        }
        return out;
    }

    /**
     * Некромант: одиночный поднятый — там, где упал враг. Скелет из скелета,
     * иначе зомби, на стороне владельца с временем жизни из {@link #lifetime}.
     */
    @Nullable
    public static Mob raise(ServerLevel level, ServerPlayer owner, LivingEntity victim,
                            PlayerProgress p) {
        // Only skeleton-family victims come back as skeletons; every other victim, including
        // non-undead, becomes a zombie.
        EntityType<? extends Mob> type = victim instanceof net.minecraft.world.entity.monster.skeleton.AbstractSkeleton
                ? EntityTypes.SKELETON : EntityTypes.ZOMBIE;
        // The raised mob appears at the victim's position with the raised role. The particles and
        // sound below play only when the spawn succeeded.
        Mob raised = spawnAt(level, owner, type, victim.position(),
                lifetime(p, RAISE_LIFE), KIND_RAISED);
        if (raised != null) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL, victim.getX(),
                    victim.getY() + 0.5, victim.getZ(), 12, 0.3, 0.6, 0.3, 0.02);
            level.playSound(null, victim.blockPosition(),
                    net.minecraft.sounds.SoundEvents.ZOMBIE_VILLAGER_CURE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.6f);
        }
        return raised;
    }

    /**
     * Некромант: убитый житель встаёт зомби-жителем на стороне игрока
     * (если не {@code free}, расходует 1 из {@link #RAISE_CHARGES} зарядов).
     * Тост с числом потраченных зарядов, FX, тревога в колонии.
     */
    @Nullable
    public static Mob raiseVillager(ServerLevel level, ServerPlayer owner, WarVillager victim,
                                    boolean free) {
        // Unlike raise(), this overload reads the owner's progress itself and also applies the
        // power bonus, spends a charge and alerts the colony.
        PlayerProgress p = PlayerProgress.get(owner);
        Mob raised = spawnAt(level, owner, EntityTypes.ZOMBIE_VILLAGER, victim.position(),
                lifetime(p, RAISE_LIFE), KIND_RAISED);
        if (raised == null) return null;
        // свой зомби-житель: та же профессия, что была у жителя
        if (raised instanceof net.minecraft.world.entity.monster.zombie.ZombieVillager zv) {
            try {
                // The profession key is built in the default namespace from the villager's job
                // profession string. A string that fails key creation or lookup throws and is
                // caught below, leaving the zombie villager with its default data.
                var profKey = net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.VILLAGER_PROFESSION,
                        net.minecraft.resources.Identifier.withDefaultNamespace(
                                victim.getJob().profession));
                zv.setVillagerData(zv.getVillagerData().withProfession(level.registryAccess(), profKey));
            } catch (RuntimeException ignored) {
                // профессия не резолвится — останется безработным, зомби всё равно союзник
            }
        }
        // поднятый житель усиливается, как прочие призванные
        empower(raised, powerBonus(p, 1f));
        // Charges are read even when the raise is free, so the toast always reports them. For
        // example, 3 charges with free=false become 2, and the toast shows 3 - 2 = 1 used out of
        // RAISE_CHARGES.
        int charges = Abilities.raiseCharges(owner);
        if (!free) {
            charges--;
            Abilities.setRaiseCharges(owner, charges);
        }
        Network.toast(owner, Network.TOAST_INFO, "elnofen.class.toast.raise",
                "elnofen.class.toast.raise.text", 3 - charges, RAISE_CHARGES);
        // When the last charge is spent, the "raise" ability ends. A free raise never lowers the
        // count, so it ends the ability only if charges were already at zero or below.
        if (charges <= 0) Abilities.endActive(owner, "raise");
        if (Fx.enabled()) {
            Fx.column(level, net.minecraft.core.particles.ParticleTypes.SOUL, victim.position(), 2.5, 16);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL, victim.getX(),
                    victim.getY() + 1.0, victim.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
            level.playSound(null, victim.blockPosition(),
                    net.minecraft.sounds.SoundEvents.ZOMBIE_INFECT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.8f);
        }
        // колония жителя замечает некроманта как угрозу
        ru.elnofen.core.colony.ColonyState colony =
                ru.elnofen.core.colony.ColonyManager.colonyOf(victim);
        // Destroyed colonies are skipped. A live colony is taunted and records the owner as a
        // threat through WarMachine.
        if (colony != null && !colony.destroyed) {
            ru.elnofen.core.colony.ColonyManager.get().taunt(level, colony,
                    "necromancer", null, 600);
            ru.elnofen.core.colony.WarMachine.noteThreat(colony, owner);
        }
        if (ru.elnofen.core.Debug.ENABLED)
            LOGGER.info("elnofen[ally] некромант {} поднял жителя {} (заряды {}, даром={})",
                    owner.getName().getString(), victim.getJob(), charges, free);
        return raised;
    }

    /** Спавн одной сущности (общий для призыва и Некроманта). */
    @Nullable
    public static Mob spawnAt(ServerLevel level, ServerPlayer owner, EntityType<? extends Mob> type,
                              Vec3 pos, int lifeTicks) {
        return spawnAt(level, owner, type, pos, lifeTicks, null);
    }

    @Nullable
    public static Mob spawnAt(ServerLevel level, ServerPlayer owner, EntityType<? extends Mob> type,
                              Vec3 pos, int lifeTicks, @Nullable String kind) {
        // Trimming happens before the mob is created, so the oldest ally is discarded even if the
        // creation or the addFreshEntity call below then fails.
        trimTo(level, owner, MAX_ALLIES - 1);
        Mob mob = type.create(level, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
        if (mob == null) return null;
        mob.snapTo(pos.x, pos.y, pos.z, owner.getYRot(), 0);
        // Tamable animals skip spawn finalization; other mobs go through Forge's finalize-spawn
        // hook with summon as the reason.
        if (!(mob instanceof net.minecraft.world.entity.TamableAnimal)) {
            net.minecraftforge.event.ForgeEventFactory.onFinalizeSpawn(mob, level,
                    level.getCurrentDifficultyAt(mob.blockPosition()),
                    net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED, null);
        }
        mob.addTag(TAG);
        mob.getPersistentData().putString(K_OWNER, owner.getStringUUID());
        // Expiry is stored as absolute game time, so it survives saving and reloading and is
        // compared against getGameTime() in tick and onJoin.
        mob.getPersistentData().putLong(K_EXPIRE, level.getGameTime() + lifeTicks);
        if (kind != null) mob.getPersistentData().putString(K_KIND, kind);
        // без persistenceRequired союзник может деспавниться вместе со своими NBT-тегами
        mob.setPersistenceRequired();
        mob.setCustomName(Component.translatable("elnofen.class.ally_name", owner.getName()));
        mob.setCustomNameVisible(false);
        // Zombie allies have door-breaking turned off.
        if (mob instanceof net.minecraft.world.entity.monster.zombie.Zombie z) z.setCanBreakDoors(false);
        // Only undead get the helmet and the fire resistance. The helmet's drop chance is zero so
        // it is not lost as loot, and the fire resistance lasts exactly the ally's lifetime.
        if (mob.is(EntityTypeTags.UNDEAD)) {
            // шлем + огнестойкость — чтобы нежить пережила рассвет
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            mob.setDropChance(EquipmentSlot.HEAD, 0f);
            mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, lifeTicks,
                    0, false, false));
        }
        // If the level rejects the entity, it is returned as null and never registered or given
        // goals.
        if (!level.addFreshEntity(mob)) return null;
        // Goals are installed only after the mob is in the level.
        installGoals(mob, owner.getUUID());
        // Appending keeps spawn order, which trimTo relies on to remove the oldest ally first.
        REGISTRY.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>()).add(mob.getUUID());
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, pos.x, pos.y + 0.5, pos.z,
                12, 0.3, 0.3, 0.3, 0.02);
        if (ru.elnofen.core.Debug.ENABLED)
            LOGGER.info("elnofen[ally] spawn {} owner={} life={} kind={}",
                    type.toShortString(), owner.getUUID(), lifeTicks, kind);
        return mob;
    }

    /**
     * Existing HostileTarget goals are removed first, so calling this again, for example from
     * onJoin, does not stack duplicates. Tamable mobs keep their own targeting and gain
     * HostileTarget at priority 4. All other mobs lose every target goal and get
     * OwnerAttackerTarget at priority 1 and HostileTarget at priority 2. Their sun-avoidance and
     * move-towards-target goals are removed, and FollowOwner is added at priority 1.
     */
    static void installGoals(Mob mob, UUID ownerId) {
        mob.targetSelector.removeAllGoals(g -> g instanceof AllyGoals.HostileTarget);
        if (mob instanceof net.minecraft.world.entity.TamableAnimal) {
            // прирученный: штатное поведение + бьём врагов хозяина
            mob.targetSelector.addGoal(4, new AllyGoals.HostileTarget(mob, ownerId));
        } else {
            mob.targetSelector.removeAllGoals(g -> true);
            mob.targetSelector.addGoal(1, new AllyGoals.OwnerAttackerTarget(mob, ownerId));
            mob.targetSelector.addGoal(2, new AllyGoals.HostileTarget(mob, ownerId));
            mob.goalSelector.removeAllGoals(g -> g instanceof net.minecraft.world.entity.ai.goal.FleeSunGoal
                    || g instanceof net.minecraft.world.entity.ai.goal.RestrictSunGoal
                    || g instanceof net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal);
            mob.goalSelector.addGoal(1, new AllyGoals.FollowOwner(mob, ownerId, 1.2, 6f, 3f, 24f));
        }
    }

    /** Житель — цель союзника, только если это разрешено конфигом и житель враждебен владельцу. */
    private static boolean mayAttackVillager(ServerPlayer owner,
            ru.elnofen.core.entity.WarVillager v, long now) {
        // The config switch is checked first, so when it is off no villager is ever a target and
        // the colony lookups are skipped.
        return ClassConfig.alliesMayAttackHostileVillagers
                && villagerHostile(owner, v, now);
    }

    /**
     * Житель враждебен владельцу: атакует его или его союзников, либо его колония
     * враждебна владельцу, подозревает его в тревоге или объявила ему войну.
     */
    public static boolean villagerHostile(ServerPlayer owner,
            ru.elnofen.core.entity.WarVillager v, long now) {
        // A villager already targeting the owner, one of the owner's allies or the owner's pet
        // counts as hostile without any colony lookup. Relations.stage is asked even when the
        // villager has no colony; the null check guards only the alarm-suspect and declared-war
        // checks.
        if (attacks(v, owner)) return true;
        var colony = ru.elnofen.core.colony.ColonyManager.colonyOf(v);
        return ru.elnofen.core.colony.Relations.stage(colony, owner)
                .atLeast(ru.elnofen.core.colony.Relations.Stage.HOSTILE)
                || colony != null && (colony.alarmSuspectIs(owner.getUUID(), now)
                || ru.elnofen.core.colony.WarMachine.declared(colony, owner.getUUID()));
    }

    /** Сущность — враг владельца: не он сам, не игрок, не его союзник и не его зверь;
     * житель — по {@link #mayAttackVillager}, остальные — если атакуют владельца
     * или враждебны ему по способностям. */
    public static boolean hostileToOwner(ServerPlayer owner, LivingEntity e, long now) {
        // The owner, dead entities, every player and the owner's own allies are always excluded,
        // before any other check.
        if (e == owner || !e.isAlive() || e instanceof net.minecraft.world.entity.player.Player
                || isAllyOf(e, owner)) return false;
        // свой приручённый зверь — не цель
        if (e instanceof net.minecraft.world.entity.TamableAnimal tame
                && tame.isTame() && tame.isOwnedBy(owner)) return false;
        // Villagers are judged only through the config and colony rules. Other entities count if
        // they target the owner's side or if Abilities marks them as hostile to the owner.
        return e instanceof ru.elnofen.core.entity.WarVillager v
                ? mayAttackVillager(owner, v, now)
                : attacks(e, owner) || ru.elnofen.core.player.Abilities.hostileTo(owner, e);
    }

    /** Цель сущности сейчас — владелец, его союзник или его зверь. У жителя цель
     * берётся из памяти мозга. */
    public static boolean attacks(LivingEntity e, ServerPlayer owner) {
        // A Mob's current target is used first. A WarVillager's brain ATTACK_TARGET memory is
        // consulted only when no Mob target is set.
        LivingEntity t = e instanceof net.minecraft.world.entity.Mob m ? m.getTarget() : null;
        if (t == null && e instanceof ru.elnofen.core.entity.WarVillager wv)
            t = wv.getBrain().getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET)
                    .orElse(null);
        return t != null && (t == owner || isAllyOf(t, owner)
                || t instanceof net.minecraft.world.entity.TamableAnimal pet && pet.isOwnedBy(owner));
    }

    /** Союзник — враг колонии, если колония враждебна его владельцу, подозревает
     * владельца в тревоге или объявила ему войну. */
    public static boolean foeOf(@Nullable ColonyState colony,
                                LivingEntity e, long now) {
        // Only tagged allies whose owner UUID parses can be foes, and the colony rules are then
        // checked against that owner.
        if (colony == null || !isAlly(e)) return false;
        UUID owner = ownerId(e);
        return owner != null && (ru.elnofen.core.colony.Relations.stage(colony, owner)
                .atLeast(ru.elnofen.core.colony.Relations.Stage.HOSTILE)
                || colony.alarmSuspectIs(owner, now)
                || ru.elnofen.core.colony.WarMachine.declared(colony, owner));
    }

    /**
     * Expected to be called periodically for each online owner. An ally is dropped from the
     * registry if it cannot be found in any dimension (unloaded entities included), is dead, or
     * has passed its expiry. onJoin re-registers unloaded allies when their chunk loads from disk.
     * Expired allies get the poof effects; survivors go through catchUp.
     */
    public static void tick(ServerLevel level, ServerPlayer owner) {
        List<UUID> ids = REGISTRY.get(owner.getUUID());
        if (ids == null || ids.isEmpty()) return;
        long now = level.getGameTime();
        ids.removeIf(uuid -> {
            Entity entity = level.getEntityInAnyDimension(uuid);
            if (!(entity instanceof Mob m) || !m.isAlive()) return true;
            // A missing expiry reads as 0, so such a mob is removed at once.
            long expire = m.getPersistentData().getLongOr(K_EXPIRE, 0L);
            if (now > expire) {
                poof(m);
                return true;
            }
            catchUp(m, owner);
            return false;
        });
        // The owner's key is removed once no allies remain, keeping REGISTRY from growing with
        // empty lists.
        if (ids.isEmpty()) REGISTRY.remove(owner.getUUID());
    }

    /** Сбрасывает слишком далёкую цель; приручённого союзника без поводка,
     * застрявшего вдали от владельца, телепортирует к нему. */
    private static void catchUp(Mob m, ServerPlayer owner) {
        // Allies in another dimension keep their target and stuck counter untouched.
        if (m.level() != owner.level()) return;   // в другом измерении не трогаем
        // цель дальше FAR_TARGET_SQ — бросаем её
        LivingEntity target = m.getTarget();
        // Distances are compared squared: a target more than 32 blocks away is dropped, so the
        // ally stops chasing it.
        if (target != null && m.distanceToSqr(target) > FAR_TARGET_SQ) {
            m.setTarget(null);
            target = null;
        }
        // Only tamed-type allies that are not leashed and not riding anything get the stuck check;
        // other kinds rely on their FollowOwner goal.
        if (!(m instanceof net.minecraft.world.entity.TamableAnimal) || m.isLeashed() || m.isPassenger()) return;
        // без цели, дальше 8 блоков от владельца и без пути (или в воде, когда
        // владелец уже вылез) — считаем застрявшим
        boolean lostSight = target == null && m.distanceToSqr(owner) > 64;
        boolean lost = lostSight && (m.getNavigation().isDone()
                || m.isInWater() && !owner.isInWater());
        // An ally must be lost on consecutive checks. For example, lost, lost, lost gives a
        // counter of 3 and a teleport on the third check, while lost, fine, lost restarts from 1.
        int stuck = lost ? m.getPersistentData().getIntOr(K_STUCK, 0) + 1 : 0;
        if (stuck >= STUCK_CHECKS) {
            teleportToOwner(m, owner);
            stuck = 0;
        }
        m.getPersistentData().putInt(K_STUCK, stuck);
    }

    /** Возвращаем союзника на пятачок рядом с хозяином. */
    static void teleportToOwner(Mob m, ServerPlayer owner) {
        // No dimension check is made here; callers ensure the ally is in the owner's level before
        // calling.
        Vec3 p = spotNear(owner, m.getRandom());
        if (m.level() instanceof ServerLevel sl && Fx.enabled())
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    m.getX(), m.getY() + 0.5, m.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
        m.snapTo(p.x, p.y, p.z, m.getYRot(), m.getXRot());
        // Navigation is stopped so the ally does not keep walking the old path away from its new
        // spot.
        m.getNavigation().stop();
    }

    // --- Команды ("приказы") -------------------------------------------------

    /** Shift + каст. Цель под прицелом (не свой союзник/зверь) → «к цели»,
     * нет цели → все союзники телепортом к владельцу («ко мне»). */
    public static boolean command(ServerPlayer player) {
        // Returning false when the player is not sneaking or has no allies lets the normal cast go
        // ahead.
        if (!player.isShiftKeyDown()) return false;
        List<Mob> allies = of(player);
        if (allies.isEmpty()) return false;
        ServerLevel level = player.level();
        LivingEntity target = Abilities.lookTarget(player, COMMAND_RANGE);
        // A looked-at entity that is one of the player's allies or pets is treated like no target,
        // which gives the recall branch.
        if (target != null && !isAllyOf(target, player)
                && !(target instanceof net.minecraft.world.entity.TamableAnimal pet
                && pet.isOwnedBy(player))) {
            for (Mob a : allies)
                if (a.level() == level && a.canAttack(target)) a.setTarget(target);
            Fx.title(player, Component.translatable("elnofen.fx.title.sic"), target.getDisplayName());
            if (Fx.enabled()) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER,
                        target.getX(), target.getY() + target.getBbHeight() + 0.4, target.getZ(),
                        5, 0.3, 0.2, 0.3, 0);
                Fx.sound(player, SoundEvents.EVOKER_PREPARE_ATTACK, 0.6f, 1.5f);
            }
        } else {
            // Recall clears each ally's target first, so the ally does not run straight back to a
            // fight after the teleport.
            for (Mob a : allies) {
                if (a.level() != level) continue;
                a.setTarget(null);
                teleportToOwner(a, player);
            }
            Fx.title(player, Component.translatable("elnofen.fx.title.heel"),
                    Component.translatable("elnofen.fx.subtitle.allies", allies.size(), MAX_ALLIES));
            if (Fx.enabled()) Fx.sound(player, SoundEvents.ENDERMAN_TELEPORT, 0.4f, 1.4f);
        }
        Abilities.silent(player);
        return true;
    }

    /** Обёртка каста: перед стартом сначала пробует отдать приказ союзникам. */
    public static Abilities.Caster commandable(Abilities.Caster cast) {
        // Wraps a caster so that a sneak-cast first tries an ally command. Because of the &&
        // short-circuit, command() runs before the wrapped canStart, and a successful command
        // makes canStart return false so the ability itself does not start.
        return new Abilities.Caster() {
            @Override
            public boolean cast(ServerPlayer p, PlayerProgress h, Ability a, Abilities.Ctx c) {
                return cast.cast(p, h, a, c);
            }

            @Override
            public boolean canStart(ServerPlayer p, PlayerProgress h, Ability a, Abilities.Ctx c) {
                return !Allies.command(p) && cast.canStart(p, h, a, c);
            }
        };
    }

    // --- Реакция на гибель союзника ------------------------------------------

    private static void onDeath(LivingDeathEvent e) {
        // Only server-side deaths are handled. One death can trigger several branches below, for
        // example a pack ally being killed by another player's ally.
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity victim = e.getEntity();
        Entity killer = e.getSource().getEntity();
        // Covers the victim being an ally.
        if (victim instanceof Mob dead && isAlly(dead)) allyFell(level, dead, killer);
        // убийство союзником — бонусы по его роли
        if (killer instanceof Mob ally && ally != victim && isAlly(ally))
            allyKilled(level, ally, victim);
        // Некромант: игрок (не в творческом) с активным «raise» и зарядами убил жертву
        if (killer instanceof ServerPlayer p && !p.isCreative()
                && ru.elnofen.core.player.Abilities.active(p, "raise")
                && ru.elnofen.core.player.Abilities.raiseCharges(p) > 0) {
            // Raises are free while the draining state is active. Free kills of enemies that are
            // not allies refund a charge, so 2 becomes 3 but 3 stays 3. A non-villager kill
            // outside the draining state does nothing in this branch.
            boolean free = ru.elnofen.core.player.Abilities.active(p, NecroKeys.STATE_DRAINING);
            if (victim instanceof WarVillager wv) {
                // житель встаёт на сторону игрока
                raiseVillager(level, p, wv, free);
            } else if (free && victim instanceof net.minecraft.world.entity.monster.Enemy && victim instanceof Mob dead
                    && !isAlly(dead)) {
                // рассыхание: убитый враг возвращает заряд
                ru.elnofen.core.player.Abilities.setRaiseCharges(p, Math.min(RAISE_CHARGES,
                        ru.elnofen.core.player.Abilities.raiseCharges(p) + 1));
                Fx.title(p, Component.empty(), Component.translatable("elnofen.fx.subtitle.drain_free"));
            }
        }
    }

    /** Гибель союзника: душа улетает к владельцу, призрак лечит владельца,
     * убийство жителем поднимает колонию. */
    private static void allyFell(ServerLevel level, Mob dead, @Nullable Entity killer) {
        // The owner is looked up before the effects; an offline owner means no soul trail and no
        // ghost heal.
        ServerPlayer owner = owner(dead);
        String kind = kind(dead);
        if (owner != null && owner.level() == level && Fx.enabled()) {
            // душа летит в сторону владельца
            net.minecraft.world.phys.Vec3 toward = owner.getEyePosition()
                    .subtract(dead.position()).normalize().scale(0.25);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                    dead.getX(), dead.getY() + 0.6, dead.getZ(),
                    0, toward.x, toward.y, toward.z, 1.0);
            level.playSound(null, dead.blockPosition(),
                    net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.2f);
        }
        if (KIND_GHOST.equals(kind)) {
            if (Fx.enabled())
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                        dead.getX(), dead.getY() + 0.5, dead.getZ(), 20, 0.4, 0.4, 0.4, 0.03);
            // The ghost's heal needs only a living online owner, in any dimension.
            if (owner != null && owner.isAlive()) {
                owner.heal(GHOST_RETURN_HEAL);
                Fx.title(owner, Component.empty(), Component.translatable("elnofen.fx.subtitle.ghost_return"));
            }
        }
        // союзник пал от руки жителя — колония этого жителя реагирует
        if (killer instanceof ru.elnofen.core.entity.WarVillager guard) {
            var colony = ru.elnofen.core.colony.ColonyManager.colonyOf(guard);
            if (colony != null && !colony.destroyed)
                ru.elnofen.core.colony.ColonyManager.get()
                        .taunt(level, colony, "beast_fell", guard, 600);
        }
    }

    /**
     * Nothing happens if the owner is offline or dead. Roles other than pack and vex give no kill
     * bonus.
     */
    private static void allyKilled(ServerLevel level, Mob ally, LivingEntity victim) {
        ServerPlayer owner = owner(ally);
        if (owner == null || !owner.isAlive()) return;
        String kind = kind(ally);
        if (KIND_PACK.equals(kind)) {
            owner.addEffect(new MobEffectInstance(MobEffects.SPEED, HUNT_TICKS, 0, false, false, true));
            owner.addEffect(new MobEffectInstance(MobEffects.STRENGTH, HUNT_TICKS, 0, false, false, true));
            Fx.title(owner, Component.empty(), Component.translatable("elnofen.fx.subtitle.hunt"));
            if (Fx.enabled())
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                        owner.getX(), owner.getY() + 1, owner.getZ(), 8, 0.3, 0.5, 0.3, 0.1);
        } else if (KIND_VEX.equals(kind)) {
            // убийство вексом сокращает перезарядку Вихря
            PlayerProgress p = PlayerProgress.get(owner);
            // computeIfPresent returns null when there is no "summoner_vortex" cooldown entry, so
            // the sync and the title happen only when a cooldown was actually reduced.
            if (p.cooldowns.computeIfPresent("summoner_vortex",
                    (k, v) -> v - VORTEX_REFUND) != null) {
                ClassSync.send(owner, false);
                Fx.title(owner, Component.empty(), Component.translatable("elnofen.fx.subtitle.vortex_refund"));
            }
        }
    }

    // --- Стая: каждый третий укус вызывает кровотечение ---------------------

    private static void onDamage(LivingDamageEvent e) {
        // Only damage whose source entity is a pack ally counts. Self-damage and zero or negative
        // amounts are ignored before the counter changes.
        if (!(e.getSource().getEntity() instanceof Mob ally)) return;
        if (!isAlly(ally) || !KIND_PACK.equals(kind(ally))
                || e.getEntity() == ally || e.getAmount() <= 0) return;
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        // The counter goes up even when the owner is offline; the owner is checked only after the
        // increment.
        int bites = ally.getPersistentData().getIntOr(K_BITES, 0) + 1;
        ally.getPersistentData().putInt(K_BITES, bites);
        ServerPlayer owner = owner(ally);
        if (bites % PACK_BITE_EVERY != 0 || owner == null || !owner.isAlive()) return;
        // The bleed damage uses indirect magic with the ally as the direct entity and the owner as
        // the cause.
        bleed(owner, e.getEntity(), PACK_BLEED_SEC, owner.damageSources().indirectMagic(ally, owner));
        if (Fx.enabled())
            level.sendParticles(Fx.dust(0xAA0000, 0.8f),
                    e.getEntity().getX(), e.getEntity().getY() + 0.8, e.getEntity().getZ(),
                    6, 0.3, 0.3, 0.3, 0);
    }

    /** Кровотечение: 1 урона раз в секунду, seconds раз, пока цель жива. */
    public static void bleed(ServerPlayer owner, LivingEntity victim, int seconds,
                             net.minecraft.world.damagesource.DamageSource source) {
        // Each call schedules a single hit 20 ticks later, which then schedules the next. With
        // seconds = 3, the victim takes 1 damage at 20, 40 and 60 ticks. The chain stops early if
        // the victim dies or leaves a server level.
        if (seconds <= 0) return;
        Abilities.later(owner, 20, () -> {
            if (!victim.isAlive() || !(victim.level() instanceof ServerLevel lvl)) return;
            victim.hurtServer(lvl, source, 1f);
            if (Fx.enabled())
                lvl.sendParticles(Fx.dust(0xAA0000, 0.7f),
                        victim.getX(), victim.getY() + 0.6, victim.getZ(), 3, 0.2, 0.2, 0.2, 0);
            bleed(owner, victim, seconds - 1, source);
        });
    }

    /** Отозвать всех союзников. */
    public static void dismiss(ServerPlayer owner) {
        // With keep = 0, trimTo poofs every found ally, so guard drops and vex heals also happen
        // on dismissal.
        trimTo(owner.level(), owner, 0);
    }

    /**
     * Dead allies and allies that cannot be found are removed first, so only live allies count
     * toward keep. Then the oldest are discarded while the list is longer than keep. For example,
     * 6 live allies with keep = 5 loses index 0, the earliest spawned.
     */
    private static void trimTo(ServerLevel level, ServerPlayer owner, int keep) {
        List<UUID> ids = REGISTRY.get(owner.getUUID());
        if (ids == null) return;
        // сначала выметаем погибших: счёт оставшихся — честный
        ids.removeIf(uuid -> {
            Entity entity = level.getEntityInAnyDimension(uuid);
            return !(entity instanceof Mob m && m.isAlive());
        });
        while (ids.size() > keep) {
            // The UUID is removed from the list even when its entity can no longer be resolved.
            Entity entity = level.getEntityInAnyDimension(ids.remove(0));
            if (entity instanceof Mob m) poof(m);
        }
        if (ids.isEmpty()) REGISTRY.remove(owner.getUUID());
    }

    private static void poof(Mob m) {
        // The role effects and particles run only in a server level, but the mob is discarded
        // either way.
        if (m.level() instanceof ServerLevel level) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    m.getX(), m.getY() + 0.5, m.getZ(), 10, 0.3, 0.4, 0.3, 0.02);
            String kind = kind(m);
            if (KIND_GUARD.equals(kind)) {
                // исчезнувший страж оставляет железные самородки и мак
                net.minecraft.util.RandomSource r = m.getRandom();
                // A vanishing guard drops 2 + nextInt(3) nuggets, which is 2 to 4, plus one poppy.
                level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, m.getX(), m.getY() + 0.5,
                        m.getZ(), new ItemStack(Items.IRON_NUGGET, 2 + r.nextInt(3))));
                level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level,
                        m.getX(), m.getY() + 0.5, m.getZ(),
                        new ItemStack(Items.POPPY)));
                level.playSound(null, m.blockPosition(), SoundEvents.IRON_GOLEM_DEATH, SoundSource.PLAYERS,
                        0.6f, 1.1f);
            } else if (KIND_VEX.equals(kind)) {
                // исчезнувший векс лечит своих поблизости
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                        m.getX(), m.getY() + 0.5, m.getZ(), 16, 0.5, 0.5, 0.5, 0.05);
                level.playSound(null, m.blockPosition(), SoundEvents.VEX_DEATH, SoundSource.PLAYERS,
                        0.7f, 0.9f);
                ServerPlayer owner = owner(m);
                if (owner != null) {
                    // The search box is the vex's bounding box grown by VEX_BURST_RADIUS on every
                    // side, and only living entities are considered.
                    for (LivingEntity c : level.getEntitiesOfClass(LivingEntity.class,
                            m.getBoundingBox().inflate(VEX_BURST_RADIUS),
                            LivingEntity::isAlive)) {
                        // свои: владелец, его союзники, игроки его команды и его звери
                        if (c != owner && !isAllyOf(c, owner)
                                && !(c instanceof net.minecraft.world.entity.player.Player p
                                        && Teams.same(owner, p))
                                && !(c instanceof net.minecraft.world.entity.TamableAnimal pet
                                        && pet.isOwnedBy(owner)))
                            continue;
                        // Each friendly entity found is healed once by VEX_BURST_HEAL and gets
                        // heart particles.
                        c.heal(VEX_BURST_HEAL);
                        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                                c.getX(), c.getY() + c.getBbHeight() + 0.3, c.getZ(),
                                2, 0.2, 0.1, 0.2, 0);
                    }
                }
            }
        }
        if (ru.elnofen.core.Debug.ENABLED)
            LOGGER.info("elnofen[ally] expire {} owner={}", m.getType().toShortString(), ownerId(m));
        // Discarding happens after the role effects, because those effects read the mob's
        // position, data and owner.
        m.discard();
    }

    /**
     * Returns the live allies without pruning the registry; dead or unresolved entries stay until
     * the next tick or trim.
     */
    public static List<Mob> of(ServerPlayer owner) {
        List<Mob> out = new ArrayList<>();
        List<UUID> ids = REGISTRY.get(owner.getUUID());
        if (ids == null) return out;
        for (UUID uuid : ids) {
            Entity entity = owner.level().getEntityInAnyDimension(uuid);
            if (entity instanceof Mob m && m.isAlive()) out.add(m);
        }
        return out;
    }

    public static boolean isAlly(Entity entity) {
        // Only the tag is checked, with no ownership check; use isAllyOf for that.
        return entity.entityTags().contains(TAG);
    }

    public static boolean isAllyOf(Entity entity, ServerPlayer owner) {
        // The stored owner string must match the owner's UUID string exactly. An ally with no
        // owner data reads as the empty string and never matches.
        return isAlly(entity) && owner.getStringUUID().equals(entity.getPersistentData().getStringOr(K_OWNER, ""));
    }

    /** Роль союзника; пустая строка в K_KIND значит «без роли». */
    @Nullable
    public static String kind(Entity entity) {
        // An empty or missing role reads as null, so callers can compare with KIND_*.equals(kind)
        // without a null check.
        String kind = entity.getPersistentData().getStringOr(K_KIND, "");
        return kind.isEmpty() ? null : kind;
    }

    @Nullable
    public static UUID ownerId(Entity entity) {
        // A missing or malformed owner string gives null instead of an exception.
        String raw = entity.getPersistentData().getStringOr(K_OWNER, "");
        if (raw.isEmpty()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    public static ServerPlayer owner(Entity entity) {
        UUID id = ownerId(entity);
        // Returns null for an offline owner or a non-server level. The player may be in another
        // dimension, which is why callers compare levels.
        return id == null || !(entity.level() instanceof ServerLevel level) ? null
                : level.getServer().getPlayerList().getPlayer(id);
    }

    /** Случайная точка на кольце вокруг владельца — для возврата отставших. */
    static Vec3 spotNear(ServerPlayer owner, net.minecraft.util.RandomSource random) {
        // A fresh random angle each call, at the owner's Y with no ground search.
        double angle = random.nextDouble() * Math.PI * 2;
        return new Vec3(owner.getX() + Math.sin(angle) * SPAWN_RING,
                owner.getY(), owner.getZ() + Math.cos(angle) * SPAWN_RING);
    }

    /** Союзник без владельца или с истёкшим сроком удаляется; загруженному с диска
     * возвращаем цели поведения и запись в реестре. */
    public static void onJoin(EntityJoinLevelEvent e) {
        // Ownerless or expired allies are discarded on every join, not only on loads from disk.
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof Mob mob)) return;
        if (!isAlly(mob)) return;
        UUID ownerId = ownerId(mob);
        if (ownerId == null || level.getGameTime() > mob.getPersistentData().getLongOr(K_EXPIRE, 0L)) {
            mob.discard();
            return;
        }
        // Goals and the registry entry are restored only for allies loaded from disk; fresh spawns
        // already have both from spawnAt. The contains check stops duplicates when an entity loads
        // more than once.
        if (e.loadedFromDisk()) {
            installGoals(mob, ownerId);
            List<UUID> ids = REGISTRY.computeIfAbsent(ownerId, k -> new ArrayList<>());
            if (!ids.contains(mob.getUUID())) ids.add(mob.getUUID());
        }
    }

    /**
     * Used only for debug logging when Debug.ENABLED is set.
     */
    private static final Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /** Ключ состояния рассыхания некроманта. */
    public static final class NecroKeys {
        /**
         * Ability-state key passed to Abilities.active to decide whether a raise is free and
         * whether enemy kills refund a charge.
         */
        public static final String STATE_DRAINING = "draining";

        private NecroKeys() {}
    }

    /** Сбрасывает реестр союзников. */
    public static void clearAll() {
        // Only the in-memory map is cleared. Ally entities stay in the world with their tags, and
        // onJoin registers them again when they load from disk.
        REGISTRY.clear();
    }
}
