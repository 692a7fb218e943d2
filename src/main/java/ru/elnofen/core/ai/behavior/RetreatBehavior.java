package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import ru.elnofen.core.ai.Tricks;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/** BEHAVIOR. WHEN THE COLONY IS IN RETREAT / REGROUP - FALL BACK
 *  TOWARD AN ESCAPE SPOT AND DROP THE TARGET SO WE DON'T JUST TURN AROUND AND MELEE
 *  THE GUY CHASING US. A GRANTED FEINT INSTEAD WALKS TO THE COLONY'S FEINT POINT. */
public final class RetreatBehavior extends Behavior<WarVillager> {
    // TRUE WHILE THIS RUN IS EXECUTING A FEINT - WE OPEN A DECEPTIVE GAP
    // INSTEAD OF A REAL ROUT
    private boolean feint;

    public RetreatBehavior() {
        // NO REQUIRED MEMORIES, SO ONLY THE EXTRA CONDITIONS GATE THE RUN. IT LASTS AT LEAST 40
        // AND AT MOST 1400 TICKS.
        super(Map.of(), 40, 1400);
    }

    /**
     * TRUE ONLY FOR A LIVE COLONY IN RETREAT OR REGROUP, AND ONLY FOR A VILLAGER IN ITS WAR PARTY.
     */
    private static boolean active(WarVillager me, ColonyState col) {
        if (col == null || col.destroyed || !me.inWarParty(col)) return false;
        return col.warState == ColonyState.WarState.RETREAT
                || col.warState == ColonyState.WarState.REGROUP;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager me) {
        var col = ColonyManager.colonyOf(me);
        // A GRANTED FEINT STARTS THE RUN EVEN WITHOUT A RETREAT / REGROUP STATE
        if (col != null && !me.isPanicking()
                && Tricks.feinting(me, col, level.getGameTime())) return true;
        if (!active(me, col)) return false;
        // STARTS BEYOND 6 BLOCKS OF THE RALLY BUT ENDS WITHIN 5, SO A VILLAGER NEAR THE EDGE
        // DOESN'T FLICKER ON AND OFF.
        return !me.blockPosition().closerThan(col.rally(), 6.0);
    }

    @Override
    protected void start(ServerLevel level, WarVillager me, long gt) {
        var col = ColonyManager.colonyOf(me);
        // LATCHED ONCE PER RUN. CANSTILLUSE, TICK AND STOP ALL BRANCH ON IT, SO A RUN NEVER
        // SWITCHES BETWEEN FEINT AND ROUT HALFWAY.
        feint = Tricks.feinting(me, col, gt);
        if (feint) {
            // OPEN the gap by heading to the feint point. ATTACK_TARGET STAYS SET.
            BehaviorHelper.walkToNow(me,
                    ColonyManager.get().runtime(col).feintPoint, 0.75F, 2);
            me.setMood(Mood.RUN, 50);
            // A FLAVOR LINE SO THE RETREAT READS IN-CHARACTER: SCARED OR SMIRKING AT RANDOM.
            me.say(me.getRandom().nextBoolean()
                    ? Speech.phrase(80, Mood.RUN, Mood.SCARED)
                    : Speech.phrase(80, Mood.RUN, Mood.SMIRK));
            return;
        }
        // DROP THE TARGET BEFORE PATHING, OR HE TURNS BACK TO MELEE THE CHASER INSTEAD OF FLEEING.
        me.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        BlockPos spot = BehaviorHelper.escapeTarget(level, col, me);
        BehaviorHelper.walkToNow(me, spot, 0.75F, 3);
        me.setMood(Mood.RUN, 50);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager me, long gt) {
        var col = ColonyManager.colonyOf(me);
        // A FEINT KEEPS THE RUN ALIVE WHILE THE FEINT IS STILL GRANTED
        if (feint) return col != null && !me.isPanicking() && Tricks.feinting(me, col, gt);
        return active(me, col) && !me.blockPosition().closerThan(col.rally(), 5.0);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager me, long gt) {
        var col = ColonyManager.colonyOf(me);
        if (col == null) return;
        // FEINT: HOLD AROUND THE POINT. NO ESCAPE PATHING, NO ATTACK_TARGET WIPE.
        if (feint) { tickFeint(me, col, gt); return; }
        // ON A FULL RETREAT KEEP DROPPING THE TARGET; REGROUP LEAVES IT SET.
        if (col.warState == ColonyState.WarState.RETREAT) {
            me.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        // ONLY RE-PICK AN ESCAPE SPOT ONCE THE OLD WALK TARGET IS GONE, NOT EVERY TICK.
        if (!me.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
            BehaviorHelper.walkToNow(me,
                    BehaviorHelper.escapeTarget(level, col, me), 0.75F, 3);
        }
    }

    /** DURING A FEINT THE RETREATER NEVER ROUTS - HE GOES TO THE FEINT POINT AND
     *  STANDS THERE FACING HIS TARGET. */
    private void tickFeint(WarVillager me, ColonyState col, long gt) {
        ColonyRuntime rt = ColonyManager.get().runtime(col);
        BlockPos fp = rt.feintPoint;
        if (fp == null) return;
        // THE FEINT LOGIC RUNS ONLY EVERY 10TH BRAIN TICK.
        if (me.brainTicks() % 10 != 0) return;
        Pursuit.climbing(me, col, gt, 40L);
        // 2.5 IS A LITTLE WIDER THAN THE WALK'S CLOSE-ENOUGH DISTANCE OF 2, SO ARRIVING ALWAYS
        // COUNTS AS BEING AT THE POINT.
        if (me.blockPosition().closerThan(fp, 2.5)) {
            // AT THE POINT: HOLD AND LOOK AT THE TARGET
            me.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            me.getNavigation().stop();
            LivingEntity chaser = me.getBrain()
                    .getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (chaser != null) me.getLookControl().setLookAt(chaser, 30.0f, 30.0f);
        } else {
            BehaviorHelper.walkTo(me, fp, 0.75F, 2);
        }
    }

    @Override
    protected void stop(ServerLevel w, WarVillager me, long gt) {
        me.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // ONLY A FEINT RUN SWITCHES THE MOOD BACK TO SWORD. A REAL ROUT LEAVES THE RUN MOOD TO
        // EXPIRE.
        if (feint) {
            feint = false;
            me.setMood(Mood.SWORD, 40); // THE FEINT IS DONE - BACK IN THE FIGHT
        }
    }
}
