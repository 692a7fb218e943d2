package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.WarVillager;

/** BEHAVIOR. A NON-SCOUT VILLAGER WITH NO ATTACK TARGET THAT WANDERS BEYOND THE COLONY
 *  LEASH FROM HIS HOME ANCHOR IS WALKED BACK. CHECKED SLOWLY - EVERY 40 TICKS.
 *  SKIPPED WHILE PANICKING, BUSY, ON DUTY, OR IN THE WAR PARTY DURING AN ACTIVE WAR.
 *  WHEN HE STOPS PROGRESSING TOWARD HOME THE WALK IS RE-PLANNED; AFTER TOO MANY
 *   RE-PLANS IT GIVES UP AND BACKS OFF BEFORE CHECKING AGAIN. */
public final class ReturnHomeBehavior extends Behavior<WarVillager> {
    /**
     * LEASH IS THE TOWN RADIUS PLUS 38, NEVER UNDER 64. RADIUS 20 GIVES 58, RAISED TO 64. RADIUS
     * 40 GIVES 78.
     */
    private static double leash(ColonyState c) { return Math.max(64.0, TownPlanner.townRadius(c) + 14 + 24.0); }
    private static final int STUCK_REPLAN = 100;
    private static final int MAX_REPLANS = 3;
    private BlockPos home;
    private long nextCheck;
    private int stuck;
    private int replans;
    private boolean gaveUp;
    // LAST RECORDED POSITION, USED TO MEASURE PATH PROGRESS
    private final Vec3[] lastPos = new Vec3[1];

    /**
     * ONLY STARTS WITH NO ATTACK TARGET. IT LASTS AT LEAST 100 AND AT MOST 1200 TICKS.
     */
    public ReturnHomeBehavior() { super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 1200); }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager me) {
        long gt = level.getGameTime();
        if (gt < nextCheck) return false;
        // THE NEXT CHECK IS BOOKED BEFORE ANY TEST, SO A FAILED CHECK ALSO WAITS 40 TICKS.
        nextCheck = gt + 40L;
        ColonyState col = ColonyManager.colonyOf(me);
        if (col == null || me.getJob() == Job.SCOUT) return false;
        if (me.isPanicking() || BehaviorHelper.busy(me)) return false;
        // DON'T WALK A FIGHTER HOME MID-WAR
        if (col.warActive() && me.inWarParty(col)) return false;
        // ON GUARD DUTY? HOLD POSTED POSITION.
        if (me.isOnDuty()) return false;
        // CACHED HERE FOR START AND TICK TO WALK TO.
        home = BehaviorHelper.home(col, me);
        return !me.blockPosition().closerThan(home, leash(col));
    }

    @Override
    protected void start(ServerLevel level, WarVillager me, long gt) {
        // COUNTERS RESET EACH RUN, SO A GIVE-UP ONLY BLOCKS UNTIL THE 1200-TICK BACKOFF PASSES.
        stuck = 0;
        replans = 0;
        gaveUp = false;
        lastPos[0] = me.position();
        BehaviorHelper.walkToNow(me, home, 0.6F, 8);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager me, long gt) {
        return !gaveUp && ColonyManager.colonyOf(me) != null && !BehaviorHelper.busy(me)
                && !me.isOnDuty()
                && !me.blockPosition().closerThan(home, 14.0);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager me, long gt) {
        if (me.brainTicks() % 5 == 0) stuck = BehaviorHelper.stuckTicks(me, lastPos, stuck);
        if (stuck >= STUCK_REPLAN) {
            stuck = 0;
            lastPos[0] = me.position();
            // INCREMENT COMES FIRST: THREE RE-PLANS ARE ALLOWED, AND THE FOURTH STALL GIVES UP.
            if (++replans > MAX_REPLANS) {
                // TOO MANY RE-PLANS: GIVE UP AND DON'T CHECK AGAIN FOR 1200 TICKS
                gaveUp = true;
                // OVERRIDES THE USUAL 40-TICK CHECK SPACING.
                nextCheck = gt + 1200L;
                me.getNavigation().stop();
                return;
            }
            // STILL NOT ARRIVING: CLEAR THE OLD WALK TARGET AND PLAN A FRESH ROUTE
            me.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            BehaviorHelper.walkToNow(me, home, 0.6F, 8);
        } else {
            BehaviorHelper.walkTo(me, home, 0.6F, 8);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager me, long gt) {
        me.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }
}
