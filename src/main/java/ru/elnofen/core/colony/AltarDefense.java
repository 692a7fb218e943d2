/*
 * Runs the extra altar defences that a colony unlocks through research: knights that never expire,
 * a relief squad led by a captain, and up to two iron golems. tick does its work on every 40th
 * tick. Each time it works out whether the altar is under attack, how much of the altar is lost,
 * and which defenders are nearby. It then retires timed defenders that have expired and points the
 * rest at a player enemy. After that it spawns reinforcements, each kind gated by its own
 * next-tick field in ColonyRuntime. Every villager is created through spawnDefenderAt, which falls
 * back to the requested position when no free spot is found.
 */
package ru.elnofen.core.colony;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.AltarBlock;

/**
 * Дополнительная оборона алтаря по исследованиям колонии:
 * 1. гнев земли: бессрочные рыцари у алтаря, не больше трёх;
 * 2. крик земли: подмога с капитаном, когда алтарь разрушен наполовину;
 * 3. стражи храма: до двух железных големов, когда разрушено три четверти.
 */
public final class AltarDefense {

    /** сколько тиков живёт отряд подмоги */
    private static final long RELIEF_LIFE = 12000L; // 10 минут

    /** перезарядки: сутки для подмоги и полтора суток для стражей */
    private static final long RELIEF_COOLDOWN = 24000L;
    private static final long WARDEN_COOLDOWN = 36000L;
    /** радиус зоны дежурства вокруг алтаря */
    private static final double NEAR = 40.0;

    private AltarDefense() {}

    public static void tick(ServerLevel level, ColonyState col, long now) {
        if (col.destroyed || col.altarPos == null) return;
        if (!TickSlots.every(now, col.id * 7, 40)) return; // раз в 40 тиков
        boolean grim = col.active(Research.GRIM_DEFENDERS);
        boolean relief = col.active(Research.RELIEF_FORCE);
        boolean wardens = col.active(Research.ALTAR_WARDENS);
        // When none of the three researches is active the method returns here, so timed defenders
        // that have expired are not removed either.
        if (!grim && !relief && !wardens) return;
        ColonyRuntime rt = ColonyManager.get().runtime(col);
        // Under attack means the colony alarm is on or the altar was hit within the last 400
        // ticks, and a negative altarHitTick means no hit has been recorded. For example, a hit at
        // 1000 still counts at 1399 but not at 1400.
        boolean underAttack = col.alarmActive(now)
                || (rt.altarHitTick >= 0 && now - rt.altarHitTick < 400);
        float lost = AltarBlock.lostFraction(level, col);
        BlockPos altar = col.altarPos;
        AABB box = new AABB(altar).inflate(NEAR);
        List<WarVillager> defs = level.getEntitiesOfClass(WarVillager.class, box,
                e -> e.isAlive() && e.isDefender() && e.getColonyId() == col.id);
        // враг, на которого наводим защитников
        LivingEntity foe = enemy(level, col, now);
        // While the colony is short of people, three expired defenders are kept around. For
        // example, 3 alive with 2 soldiers gives a threshold of max(4, 2) = 4, so keep is 3.
        // Otherwise keep is 0 and every expired defender is removed.
        int keep = col.alive() < Math.max(4, col.soldiers()) ? 3 : 0;
        int retired = 0, grimAlive = 0;
        for (WarVillager d : defs) {
            long exp = d.defenderExpire();
            // Only defenders with a negative expiry count toward the limit of three knights, and
            // here only the grim branch spawns them, with -1.
            if (exp < 0) { grimAlive++; continue; } // бессрочный защитник (срок -1)
            boolean end = !underAttack && now > exp;
            // The post-increment means the first keep expired defenders are spared and still get
            // retargeted below. With keep 3, the fourth expired one is the first removed; with
            // keep 0, the first one is removed at once.
            if (end && retired++ >= keep) { // истёкших убираем, первые keep остаются
                level.sendParticles(ParticleTypes.POOF, d.getX(), d.getY() + 0.5,
                        d.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                d.discard();
                continue;
            }
            // Only a player enemy is passed on, and defenders that already have an attack target
            // keep it.
            if (foe != null && !d.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && foe instanceof Player pl) {
                d.detectNow(pl, now);
            }
        }
        // Гнев земли: стражи взамен выбитых (под рукой не больше трёх)
        if (grim && grimAlive < 3 && now >= rt.grimNextTick) {
            spawnDefender(level, col, "elnofen.defense.grim_name",
                    Job.KNIGHT, 5, -1L, foe);
            rt.grimNextTick = now + 200L;
        }
        // Крик земли: под ударом, разрушено не меньше половины, раз в сутки
        if (relief && underAttack && lost >= 0.5f && now >= rt.reliefNextTick) {
            summonRelief(level, col, now, foe);
            rt.reliefNextTick = now + RELIEF_COOLDOWN;
        }
        // Стражи храма: разрушено не меньше трёх четвертей, раз в полтора суток
        if (wardens && underAttack && lost >= 0.75f && now >= rt.wardenNextTick) {
            List<IronGolem> g = level.getEntitiesOfClass(IronGolem.class,
                    new AABB(altar).inflate(16));
            // Any iron golem within 16 blocks counts toward the two, including golems not spawned
            // here. The cooldown is set even when no golem was added.
            for (int i = g.size(); i < 2; i++) spawnGolem(level, col, foe);
            rt.wardenNextTick = now + WARDEN_COOLDOWN;
        }
    }

    /** Убрать всех защитников колонии вокруг алтаря. */
    public static void dismiss(ServerLevel level, ColonyState col) {
        // Removes defenders within 96 blocks whatever their expiry, the grim knights included, and
        // without checking whether they are alive.
        if (col.altarPos == null) return;
        for (WarVillager d : level.getEntitiesOfClass(WarVillager.class,
                new AABB(col.altarPos).inflate(96.0),
                e -> e.isDefender() && e.getColonyId() == col.id)) {
            level.sendParticles(ParticleTypes.POOF, d.getX(), d.getY() + 0.5,
                    d.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
            d.discard();
        }
    }

    /* --- механика --- */

    private static void summonRelief(ServerLevel level, ColonyState col, long now,
                                     @Nullable LivingEntity foe) {
        BlockPos altar = col.altarPos;
        // отряд собирается по другую сторону алтаря от врага
        Vec3 away = foe != null
                ? Vec3.atCenterOf(altar).subtract(foe.position())
                : new Vec3(1, 0, 1);
        // The direction is flattened to the horizontal plane. If the enemy stands almost directly
        // above the altar, the vector is near zero and +X is used instead. With no enemy, the
        // default (1,0,1) normalizes to a diagonal.
        away = new Vec3(away.x, 0, away.z);
        if (away.lengthSqr() < 0.01) away = new Vec3(1, 0, 0);
        else away = away.normalize();
        // The muster point lies 40 to 60 blocks away at the altar's height. For example, a
        // direction of (0.6, 0, 0.8) at 50 blocks gives an offset of (+30, +40).
        int dist = 40 + level.getRandom().nextInt(21);
        BlockPos muster = new BlockPos(
                altar.getX() + (int) (away.x * dist), altar.getY(),
                altar.getZ() + (int) (away.z * dist));
        // The squad is four plus half the soldiers, capped at ten, and comes on top of the
        // captain. Six soldiers gives 7, plus the captain. The first two members are archers.
        int squad = Math.min(10, 4 + col.soldiers() / 2);
        long exp = now + RELIEF_LIFE;
        // вожак - капитан 5 уровня, в отряде два лучника, остальные стражники
        WarVillager general = spawnDefenderAt(level, col, muster,
                "elnofen.defense.general_name", Job.CAPTAIN, 5, exp, foe);
        for (int i = 0; i < squad; i++) {
            Job job = i < 2 ? Job.ARCHER : Job.GUARD;
            spawnDefenderAt(level, col, muster,
                    "elnofen.defense.relief_name", job, 4, exp, foe);
        }
        // general is null when its spawn failed, so the announcement falls back to a generic
        // title.
        Component genName = general != null
                ? Component.literal(general.getVillagerName())
                : Component.translatable("elnofen.defense.general");
        ColonyManager.announceNear(level, altar,
                Component.translatable("elnofen.defense.relief_arrived",
                        col.displayName(), genName), 3);
        level.playSound(null, muster, SoundEvents.RAID_HORN.value(),
                SoundSource.NEUTRAL, 2.0f, 0.8f);
    }

    private static @Nullable WarVillager spawnDefender(ServerLevel level, ColonyState col,
                                             String labelKey, Job job, int defLevel,
                                             long expiry, @Nullable LivingEntity foe) {
        // The search is done in two stages: a free spot within 8 blocks of the altar, then
        // spawnDefenderAt searches again within 4 blocks of that spot.
        BlockPos at = ColonyManager.freeSpotNear(level, col.altarPos, 8);
        return spawnDefenderAt(level, col, at != null ? at : col.altarPos,
                labelKey, job, defLevel, expiry, foe);
    }

    private static @Nullable WarVillager spawnDefenderAt(ServerLevel level, ColonyState col,
                                               BlockPos at, String labelKey, Job job,
                                               int defLevel, long expiry,
                                               @Nullable LivingEntity foe) {
        BlockPos spot = ColonyManager.freeSpotNear(level, at, 4);
        WarVillager v = WarPlatform.WAR_VILLAGER.get().spawn(level,
                spot != null ? spot : at, EntitySpawnReason.MOB_SUMMONED);
        if (v == null) return null;
        v.setColonyId(col.id);
        v.setVillagerType(col.villagerType);
        v.setJob(job);
        v.initDefender(defLevel, expiry);
        // The name is the translated label followed by a random name chosen with the villager's
        // trait.
        v.setVillagerName(Component.translatable(labelKey).getString() + " "
                + Names.villagerName(level.getRandom(), v.getTrait()));
        v.applyGear(col);
        v.applyJobModifiers(); // пересчитать атрибуты под профессию
        // Health is filled only after the job modifiers have recalculated the maximum, so the
        // defender starts at its new full health.
        v.setHealth(v.getMaxHealth());
        v.setMood(Mood.ANGRY, 200);
        // Only a player enemy is marked here, while spawnGolem targets any living enemy.
        if (foe instanceof Player pl) v.detectNow(pl, level.getGameTime());
        level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(),
                16, 0.4, 0.6, 0.4, 0.03);
        return v;
    }

    private static void spawnGolem(ServerLevel level, ColonyState col, @Nullable LivingEntity foe) {
        BlockPos spot = ColonyManager.freeSpotNear(level, col.altarPos, 6);
        IronGolem g = EntityTypes.IRON_GOLEM.spawn(level,
                spot != null ? spot : col.altarPos, EntitySpawnReason.MOB_SUMMONED);
        if (g == null) return;
        g.setPersistenceRequired(); // не исчезнет, когда игроки уйдут далеко
        g.setCustomName(Component.translatable("elnofen.defense.warden_name"));
        // Unlike villager defenders, the golem gets the enemy as its target directly, whatever
        // kind of living entity it is.
        if (foe != null) g.setTarget(foe);
        level.sendParticles(ParticleTypes.POOF, g.getX(), g.getY() + 1.0, g.getZ(),
                30, 0.6, 1.0, 0.6, 0.05);
        level.playSound(null, g.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR,
                SoundSource.NEUTRAL, 1.2f, 0.7f);
    }

    /** Враг у алтаря: живой подозреваемый тревоги, если не друг, иначе нарушитель рядом. */
    private static @Nullable LivingEntity enemy(ServerLevel level, ColonyState col, long now) {
        // A friendly player named as the alarm suspect is skipped, as is a suspect that is not
        // loaded or is dead. The enemy is then looked for among nearby intruders within NEAR of
        // the altar.
        UUID sus = col.alarmSuspect;
        if (sus != null && level.getEntity(sus) instanceof LivingEntity le
                && le.isAlive()
                && !(le instanceof Player pl && Relations.isFriend(col, pl))) {
            return le;
        }
        ColonyRuntime rt = ColonyManager.get().runtime(col);
        return WarMachine.intruder(col, rt.nearPlayers(level, col), col.altarPos,
                NEAR, 1.0);
    }
}
