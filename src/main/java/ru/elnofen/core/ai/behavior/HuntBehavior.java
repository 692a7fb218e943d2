/*
 * Sends a hunter out of its colony after farm animals while the colony's food is below its cap.
 * checkExtraStartConditions picks the nearest eligible animal and stores it in prey. start then
 * walks toward it, and tick keeps re-pathing until the hunter is within strike range with line of
 * sight. At that point tick writes ATTACK_TARGET, which canStillUse rejects, so the run ends and
 * stop leaves that memory in place. A failed search blocks new searches for a minute, and a hunt
 * that gets stuck puts its prey on ignore.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.WarVillager;

/**
 * Охотник выходит из колонии за скотиной, пока в колонии не хватает еды.
 */
public final class HuntBehavior extends Behavior<WarVillager> {
    /** Зона поиска добычи вокруг охотника. */
    private static final double SEARCH = 64.0;
    /** Охотник не уходит дальше этого от колокола. */
    private static final double HOME = 96.0;
    /** С этой дистанции охотник нападает на добычу. */
    private static final double STRIKE  = 10.0;
    /** Добычи не нашлось — следующий поиск не раньше чем через минуту. */
    private static final long EMPTY_COOLDOWN = 20 * 60;

    /**
     * Chosen in checkExtraStartConditions, read by start and tick, and cleared in stop.
     */
    private net.minecraft.world.entity.animal.Animal prey;
    /**
     * Counter from BehaviorHelper.stuckTicks; canStillUse ends the run once it reaches 160.
     */
    private int stuck;
    /**
     * Held in a one-element array so the helper it is passed to can replace the stored position.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Game time before which no search starts; -1 lets the first check through.
     */
    private long emptyUntil = -1;

    public HuntBehavior() {
        // Entry requires that ATTACK_TARGET is absent. The base Behavior limits each run to
        // between 200 and 1200 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT),
            200, 20 * 60);
    }

    /** Годная дичь: взрослая, без имени, не на поводке, не в загоне. */
    public static boolean isGame(net.minecraft.world.entity.animal.Animal a) {
        EntityType<?> t = a.getType();
        // Only these five types count; any other animal is rejected before the other checks.
        if (t != EntityTypes.COW && t != EntityTypes.SHEEP
            && t != EntityTypes.PIG && t != EntityTypes.CHICKEN
            && t != EntityTypes.RABBIT) return false;
        if (!a.isAlive() || a.isBaby() || a.hasCustomName() || a.isLeashed()
            || a.isPassenger() || a.isVehicle()) {
            return false;
        }
        // Any tag with this prefix excludes the animal, whatever follows the prefix.
        for (String tag : a.entityTags()) {
            // Животных в загоне не трогаем.
            if (tag.startsWith("elnofen_pen_")) return false;
        }
        return true;
    }

    /**
     * Returns the colony only when hunting is allowed. It is called both before starting and on
     * every canStillUse, so alarms, war, or food reaching its cap end a hunt already under way.
     */
    private static ColonyState huntingColony(ServerLevel level, WarVillager v) {
        ColonyState c = ColonyManager.colonyOf(v);
        if (c == null || c.destroyed || c.altarPos == null || c.warActive()) return null;
        long now = level.getGameTime();
        // Food at or above cap stops hunting, e.g. food 50 with cap 50 returns null.
        if (c.alarmActive(now) || c.get(Resource.FOOD) >= c.cap(Resource.FOOD)) return null;
        return WorkReserve.stopsWork(level, c, v) ? null : c;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // The check runs only once per 40 brain ticks, on the tick where the remainder is 11.
        if (body.getJob() != Job.HUNTER || body.brainTicks() % 40 != 11) return false;
        if (body.needsDeposit() || body.isRetreating() || body.isPanicking()
            || BehaviorHelper.busy(body)) return false;
        if (level.isDarkOutside()) return false;
        // After an empty search this waits out EMPTY_COOLDOWN, which is 1200 ticks.
        if (level.getGameTime() < emptyUntil) return false;

        ColonyState c = huntingColony(level, body);
        if (c == null) return false;

        net.minecraft.world.entity.animal.Animal best = null;
        double bestD = Double.MAX_VALUE;
        for (net.minecraft.world.entity.animal.Animal a : level.getEntitiesOfClass(
            net.minecraft.world.entity.animal.Animal.class,
            body.getBoundingBox().inflate(SEARCH, 16.0, SEARCH), HuntBehavior::isGame)) {
            // Animals in water, or 96 or more blocks from the altar, are skipped.
            if (a.isInWater() || !a.blockPosition().closerThan(c.altarPos, HOME)) continue;
            if (body.isTargetOnCooldown(a, level.getGameTime())) continue;
            // Squared distances are compared; the strict < keeps the first animal found when two
            // are tied.
            double d = a.distanceToSqr(body);
            if (d < bestD) {
                bestD = d;
                best = a;
            }
        }

        if (best == null) {
            // Example: an empty search at time 5000 allows the next attempt at 6200.
            emptyUntil = level.getGameTime() + EMPTY_COOLDOWN;
            return false;
        }
        prey = best;
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long ts) {
        stuck = 0;
        lastPos[0] = body.position();
        // The first path request is issued straight away; tick re-issues it as the prey moves.
        BehaviorHelper.walkToNow(body, prey, 0.6F, 2);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long ts) {
        // The ATTACK_TARGET check makes the run end on the next check after tick sets that memory.
        return prey != null && isGame(prey)
            && body.getJob() == Job.HUNTER
            && !body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
            && !body.isRetreating()
            && !body.isPanicking()
            && !body.needsDeposit()
            && stuck < 160
            && huntingColony(level, body) != null;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long ts) {
        double d = prey.distanceToSqr(body);
        // STRIKE squared is 100, so the strike happens within 10 blocks, and only with line of
        // sight.
        if (d <= STRIKE * STRIKE && body.getSensing().hasLineOfSight(prey)) {
            // The walk target is dropped and the attack target set; return skips the stuck
            // accounting.
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, prey);
            return;
        }

        stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
        // The path is refreshed every 20 entity ticks to follow moving prey.
        if (body.tickCount % 20 == 0) BehaviorHelper.walkToNow(body, prey, 0.6F, 2);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long ts) {
        // When an attack target was set the hunt succeeded and tick already erased the walk
        // target; otherwise it is erased here.
        if (!body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            // A hunt stuck for 160 ticks marks its prey with ignoreTarget until ts + 1200.
            if (stuck >= 160 && prey != null) body.ignoreTarget(prey, ts + 20 * 60);
        }
        prey = null;
    }
}
