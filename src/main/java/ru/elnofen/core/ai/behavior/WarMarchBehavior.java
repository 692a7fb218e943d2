/*
 * Drives war party members toward the colony's siege target while the war state is offensive.
 * marching() gates both start and continuation, and the goal comes from SiegePlan.marchTarget.
 * Non-captain party members, sorted by UUID, fall into three groups. Group 0 heads straight for
 * the goal, while groups 1 and 2 aim 9 blocks to either side of it until they are within 18
 * blocks. tick sends a new walk order whenever the goal changes or the walk target memory is
 * empty.
 */
package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.ShadowMarch;
import ru.elnofen.core.colony.SiegePlan;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Марш военного отряда к цели осады. Бойцы делятся на три группы: одна идёт прямо, две другие заходят с флангов.
 */
public final class WarMarchBehavior extends Behavior<WarVillager> {

    /**
     * Goal last walked toward; tick compares it with the current goal to detect a change.
     */
    private BlockPos target;
    private int groupIdx;

    /**
     * -1 forces the first group computation; afterwards the group is cached for 200 ticks.
     */
    private long groupTick = -1L;

    public WarMarchBehavior() {
        // Needs no attack target; duration is between 100 and 3000 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 3000);
    }

    private static boolean marching(WarVillager body, ColonyState c) {
        return c != null && c.warTarget != null && !body.isPanicking() && !body.isDisarmed() && !body.isRetreating()
                && c.warState.isOffensive() && body.inWarParty(c) && !Pursuit.chasing(body) && !ShadowMarch.stayHome(c, body);
    }

    /**
     * Arrival radius by job: archer 8, sapper 6, other war party jobs 3, everyone else 6.
     */
    private static int closeEnough(WarVillager body) {
        Job j = body.getJob();
        if (j == Job.ARCHER) return 8;
        if (j == Job.SAPPER) return 6;
        return j.isWarParty() ? 3 : 6;
    }

    private static BlockPos goal(ColonyState c, WarVillager body) {
        return SiegePlan.marchTarget(c, body);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        ColonyState c = ColonyManager.colonyOf(body);
        // Start needs distance of at least closeEnough+2, while canStillUse stops below
        // closeEnough+1. This one-block gap means a melee fighter starts only from 5 blocks out
        // and marches until within 4, so the behavior does not restart right after stopping.
        return marching(body, c) && !body.blockPosition().closerThan(goal(c, body), closeEnough(body) + 2);
    }

    private static int group(ServerLevel level, ColonyState c, WarVillager body) {
        if (body.isCaptain()) return 0;
        List<WarVillager> pack = new ArrayList<>();
        for (WarVillager w : ColonyManager.get().aliveMembers(level, c)) {
            if (w.inWarParty(c) && !w.isCaptain()) pack.add(w);
        }
        // Sorting by UUID gives every member the same order, so groups agree even though each
        // member computes them on its own.
        pack.sort((a, b) -> a.getUUID().compareTo(b.getUUID()));
        int i = pack.indexOf(body);
        // With fewer than four non-captain members, or if this body is not in the list, everyone
        // goes straight.
        if (i < 0 || pack.size() < 4) return 0;
        // Five members at indices 0 to 4 get groups 0, 1, 2, 0, 1.
        return i % 3;
    }

    private int groupOf(ServerLevel level, ColonyState c, WarVillager body) {
        long t = level.getGameTime();
        // Group membership is recomputed at most once every 200 ticks.
        if (groupTick < 0L || t - groupTick >= 200L) {
            groupTick = t;
            groupIdx = group(level, c, body);
        }
        return groupIdx;
    }

    private BlockPos waypoint(ServerLevel level, ColonyState c, WarVillager body) {
        BlockPos goal = goal(c, body);
        // Within 18 blocks every group converges on the goal itself.
        if (body.blockPosition().closerThan(goal, 18)) return goal;
        int g = groupOf(level, c, body);
        if (g == 0) return goal;
        double dx = goal.getX() + 0.5 - body.getX();
        double dz = goal.getZ() + 0.5 - body.getZ();
        // A floor of 1 keeps the division finite when the body stands at the goal's x/z.
        double len = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        // (px, pz) is the horizontal unit vector perpendicular to the body-to-goal direction.
        double px = -dz / len;
        double pz = dx / len;
        // Goal due east (dx = 20, dz = 0) gives (0, 1): group 1 aims 9 blocks toward +z, group 2
        // aims 9 blocks toward -z.
        double off = 9.0 * (g == 1 ? 1 : -1);
        return BlockPos.containing(goal.getX() + 0.5 + px * off, goal.getY(), goal.getZ() + 0.5 + pz * off);
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long timestamp) {
        ColonyState c = ColonyManager.colonyOf(body);
        NavTuning.issueSiegeStone(level, c, timestamp);
        target = goal(c, body);
        BehaviorHelper.walkToNow(body, waypoint(level, c, body), 0.6f, closeEnough(body));
        // A one-in-three chance to show a weapon mood when the march starts.
        if (body.getRandom().nextInt(3) == 0) {
            body.setMood(body.getJob() == Job.ARCHER ? Mood.ARROW : Mood.SWORD, 40);
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        ColonyState c = ColonyManager.colonyOf(body);
        if (!marching(body, c)) return false;
        // An attack target ends the march, and the start requirement keeps it from resuming until
        // the target is gone.
        if (body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return false;
        return !body.blockPosition().closerThan(goal(c, body), closeEnough(body) + 1);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long timestamp) {
        ColonyState c = ColonyManager.colonyOf(body);
        if (TickSlots.every(body, 200)) body.setMood(body.getJob() == Job.ARCHER ? Mood.ARROW : Mood.SWORD, 40);
        if (c == null || c.warTarget == null) return;
        BlockPos goal = goal(c, body);
        // A new walk order is sent when the goal moved or when the walk target memory is empty.
        if (!goal.equals(target) || !body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
            target = goal;
            BehaviorHelper.walkToNow(body, waypoint(level, c, body), 0.6f, closeEnough(body));
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long timestamp) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }
}
