/*
 * Gives hostile mobs near a colony the colony's war villagers as targets, and reacts to explosions
 * near a colony. When a mob joins within 128 blocks of a colony, or spawns as a dungeon raider,
 * onJoin adds a target goal against WarVillager. If the mob is neither a horde mob nor contained
 * in a dungeon, it may also get a goal to break buildings. onJoin calls register on each join, so
 * the one detonation listener is in place before the first blast. That listener marks nearby
 * buildings for an early integrity check and records broken terrain as a crater for the colony
 * runtime.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Explosion;
import net.minecraftforge.event.level.ExplosionEvent;

import org.slf4j.Logger;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.goal.HordeBreakGoal;
import ru.elnofen.core.dungeon.DungeonMobs;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.Plans;

/**
 * Враждебные мобы рядом с колонией: получают жителей колонии как цель и, если не из орды и не из
 * подземелья, цель ломать постройки; взрывы рядом с колонией помечают здания на проверку.
 */
public final class HostileMobs {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Added to the rounded blast radius to get the building search reach; for example, radius 3.5
     * rounds to 4 and gives a reach of 10.
     */
    private static final int BLAST_REACH = 6;
    /**
     * Caps how many crater blocks a single detonation records, however many blocks it affects.
     */
    private static final int CRATER_CAP = 48;
    /**
     * Join-time search radius, smaller than the 160 used for explosions.
     */
    private static final double JOIN_REACH = 128.0;

    /**
     * Set once, the first time register runs, so the Detonate listener is added to the bus only
     * once.
     */
    private static boolean registered;

    private HostileMobs() {}

    public static void onJoin(ServerLevel level, Mob mob) {
        register();
        boolean raider = DungeonRaids.spawningRaider(mob);
        // Raiders skip the distance check, so they target villagers even far from any colony.
        if (!raider && ColonyManager.nearestColony(level, mob.blockPosition(), JOIN_REACH) == null) {
            return;
        }
        if (mob instanceof Creeper) {
            // A creeper's goal has priority 2 and requires line of sight, and it only picks
            // targets while ColonyManager reports soldiers for the level; other mobs get priority
            // 3, a random interval of 10, and neither sight nor reach is required.
            mob.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                    mob, WarVillager.class, true, (entity, lvl) -> ColonyManager.get().hasSoldiers(lvl)));
        } else {
            mob.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                    mob, WarVillager.class, 10, false, false, null));
        }
        if (!Horde.isHordeMob(mob) && !DungeonMobs.isContained(mob)) {
            // A null tier means the mob gets no break goal.
            HordeTier.Break tier = HordeBreakGoal.freeLevel(mob);
            if (tier != null) {
                mob.goalSelector.addGoal(2, new HordeBreakGoal(mob, tier));
            }
        }
    }

    public static void register() {
        if (!registered) {
            registered = true;
            ExplosionEvent.Detonate.BUS.addListener(HostileMobs::onDetonate);
        }
    }

    /**
     * Взрыв рядом с колонией: целые и повреждённые здания в радиусе взрыва+6 сбрасывают lastCheckTick
     * (внеочередная проверка целостности); блоки рельефа в радиусе города, поставленные не игроком,
     * запоминаются как воронка (не больше CRATER_CAP).
     */
    private static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Explosion explosion = event.getExplosion();
        BlockPos center = BlockPos.containing(explosion.center());
        ColonyState colony = ColonyManager.nearestColony(level, center, 160.0);
        // A destroyed colony ignores explosions entirely.
        if (colony == null || colony.destroyed) {
            return;
        }
        long now = level.getGameTime();
        int reach = BLAST_REACH + Math.round(explosion.radius());
        int flagged = 0;
        for (Building building : colony.buildings) {
            // Only intact or damaged buildings that are not awaiting materialization are flagged,
            // and only if the blast center lies within reach of them.
            if ((building.state != Building.State.INTACT && building.state != Building.State.DAMAGED)
                    || building.materializePending || !building.contains(center, reach, building.height())) {
                continue;
            }
            building.lastCheckTick = -1;
            flagged++;
        }
        int craters = 0;
        int townReach = TownPlanner.townRadius(colony) + 16;
        // Craters are recorded only when the blast center is within the town radius plus 16 of the
        // altar, which can be narrower than the 160 used to find the colony.
        if (center.closerThan(colony.altarPos, townReach)) {
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            for (BlockPos affected : event.getAffectedBlocks()) {
                if (craters >= CRATER_CAP) {
                    break;
                }
                // Detonate fires before the affected blocks are removed, so this reads the block
                // as it was before the blast.
                if (Plans.isTerrain(level.getBlockState(affected)) && !Plans.playerPlaced(colony, affected)) {
                    Witness.remember(rt, affected, null, true, now);
                    craters++;
                }
            }
        }
        if (NavTuning.DEBUG && (flagged > 0 || craters > 0)) {
            LOGGER.info("elnofen[debug] {}: взрыв у {} (источник {}, радиус {}): зданий на проверку {}, воронка {} блоков",
                    colony, center.toShortString(), explosion.getDirectSourceEntity(),
                    explosion.radius(), flagged, craters);
        }
    }
}
