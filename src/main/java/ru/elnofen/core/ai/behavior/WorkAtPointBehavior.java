/*
 * Base for job behaviors in which a villager walks to a work point inside a colony building and
 * performs work there at an interval. Subclasses supply the job, building type, point key and
 * interval, implement work, and may override working, extraConditions and pickWorkplace. The
 * colony runtime keeps a workplace registry: start records the chosen building for this villager
 * and stop clears it. The static pickWorkplace reads that registry's loads to spread workers
 * across buildings of the same type.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.WarVillager;

/**
 * Рабочий у верстака колонии.
 */
public abstract class WorkAtPointBehavior extends Behavior<WarVillager> {

    protected final Job job;
    protected final BuildingType type;
    /**
     * Names the set of points inside the building that BehaviorHelper.points returns.
     */
    protected final String key;
    /**
     * Base number of ticks at the spot between work calls, before the villager's work rate is
     * applied.
     */
    protected final int interval;

    /**
     * Chosen in checkExtraStartConditions and read by start and canStillUse; stop does not clear
     * it.
     */
    protected Building building;
    protected BlockPos spot;
    protected int timer;
    protected int stuck;
    protected final Vec3[] lastPos = new Vec3[1];
    protected boolean done;

    protected WorkAtPointBehavior(Job job, BuildingType type, String key, int interval, int minDuration, int maxDuration) {
        super(Map.of(), minDuration, maxDuration);
        this.job = job;
        this.type = type;
        this.key = key;
        this.interval = interval;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        if (body.getJob() != job || !TickSlots.brain(body, 10) || body.needsDeposit() || body.isRetreating()
                || body.isPanicking() || BehaviorHelper.busy(body)) {
            return false;
        }
        ColonyState c = ColonyManager.colonyOf(body);
        if (c == null || c.destroyed || WorkReserve.stopsWork(level, c, body)) return false;
        building = pickWorkplace(c, body);
        // extraConditions runs only after a building was found, so subclasses can rely on building
        // being set.
        return building != null && extraConditions(level, body, c);
    }

    protected boolean extraConditions(ServerLevel level, WarVillager body, ColonyState c) {
        return true;
    }

    protected Building pickWorkplace(ColonyState c, WarVillager body) {
        return pickWorkplace(c, type, body);
    }

    /**
     * Выбирает пригодное здание нужного типа с наименьшей загрузкой, при равной загрузке — ближайшее.
     * Собственное место жителя в его загрузке не учитывается.
     */
    public static Building pickWorkplace(ColonyState c, BuildingType type, WarVillager body) {
        if (!(body.level() instanceof ServerLevel level)) return null;
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        // Pruning runs before loads are read, so the counts match the current workplace registry.
        rt.pruneWorkplaces(level, c);
        Building best = null;
        int bestLoad = Integer.MAX_VALUE;
        double bd = Double.MAX_VALUE;
        BlockPos me = body.blockPosition();
        Integer mine = rt.workplaceOf.get(body.getUUID());
        for (Building b : c.buildings) {
            if (b.type != type || !b.isUsable()) continue;
            // A villager already registered at b does not count toward b's load. If b has load 2
            // including them, it counts as 1 and ties with another building of load 1, so the
            // worker is not pushed away by its own presence.
            int load = rt.workplaceLoad(b.id) - (mine != null && mine == b.id ? 1 : 0);
            double d = b.center().distSqr(me);
            // Ties on load go to the nearer building; with equal load and distance, the earlier
            // building in c.buildings wins.
            if (load < bestLoad || (load == bestLoad && d < bd)) {
                best = b;
                bestLoad = load;
                bd = d;
            }
        }
        return best;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long timestamp) {
        ColonyState c = ColonyManager.colonyOf(body);
        done = false;
        stuck = 0;
        timer = 0;
        lastPos[0] = body.position();
        // Registering the workplace here makes other villagers' pickWorkplace see this worker in
        // the load.
        ColonyManager.get().runtime(c).setWorkplace(body.getUUID(), building.id);
        List<BlockPos> pts = BehaviorHelper.points(level, c, building, key);
        // floorMod of the UUID hash gives each villager a steady point and a non-negative index
        // (hash -7 with 3 points gives 2). With no points it falls back to the block above the
        // building centre.
        spot = pts.isEmpty() ? building.center().above() : pts.get(Math.floorMod(body.getUUID().hashCode(), pts.size()));
        BehaviorHelper.walkToNow(body, spot, 0.55f, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        ColonyState c = ColonyManager.colonyOf(body);
        // Besides the start checks, this also stops after 300 stuck ticks or when the building
        // becomes unusable.
        return !done && body.getJob() == job && !body.isRetreating() && !body.isPanicking() && !BehaviorHelper.busy(body)
                && c != null && !c.destroyed && !WorkReserve.stopsWork(level, c, body) && building.isUsable() && stuck < 300
                && !body.needsDeposit();
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long timestamp) {
        ColonyState c = ColonyManager.colonyOf(body);
        if (c == null || spot == null) {
            done = true;
            return;
        }
        // Within 2.6 blocks of the spot's centre counts as arrived; farther away it counts stuck
        // ticks and keeps walking.
        if (body.position().distanceToSqr(Vec3.atCenterOf(spot)) > 2.6 * 2.6) {
            stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
            BehaviorHelper.walkTo(body, spot, 0.55f, 1);
            return;
        }
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.allowHeight(60);
        // The timer advances only on ticks spent at the spot.
        timer++;
        working(level, body, c);
        // Interval 40 with a work rate of 1.25 gives work every 32nd tick; Math.max keeps the
        // divisor at least 1 for very fast rates.
        if (timer % Math.max(1, Math.round(interval / LifePerk.workRate(body))) != 0) return;
        work(level, body, c);
    }

    /** Вызывается каждый тик у рабочей точки; по умолчанию ничего не делает. */
    protected void working(ServerLevel level, WarVillager body, ColonyState c) {
    }

    /** Сама работа; вызывается раз в интервал, поправленный на скорость работы жителя. */
    protected abstract void work(ServerLevel level, WarVillager body, ColonyState c);

    @Override
    protected void stop(ServerLevel level, WarVillager body, long timestamp) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState c = ColonyManager.colonyOf(body);
        // Clearing the workplace drops this villager from the building's load.
        if (c != null) ColonyManager.get().runtime(c).clearWorkplace(body.getUUID());
    }
}
