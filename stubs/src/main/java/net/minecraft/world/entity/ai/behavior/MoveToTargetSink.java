// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Turns WALK_TARGET into a path for the navigation, re-paths when the target moves more than two
 * blocks, and on arrival, when the path is done or on timeout erases WALK_TARGET and PATH.
 */
public class MoveToTargetSink extends Behavior<Mob> {
    private Path path;
    private BlockPos lastTargetPos;
    private float speedModifier;

    public MoveToTargetSink() {
        this(150, 250);
    }

    public MoveToTargetSink(int minDuration, int maxDuration) {
        super(Map.of(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, MemoryStatus.REGISTERED,
                MemoryModuleType.PATH, MemoryStatus.VALUE_ABSENT,
                MemoryModuleType.WALK_TARGET, MemoryStatus.VALUE_PRESENT), minDuration, maxDuration);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Mob mob) {
        WalkTarget target = mob.getBrain().getMemory(MemoryModuleType.WALK_TARGET).get();
        if (reached(mob, target)) {
            mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            return false;
        }
        return computePath(mob, target, level.getGameTime());
    }

    private boolean computePath(Mob mob, WalkTarget target, long now) {
        Brain<?> brain = mob.getBrain();
        BlockPos pos = target.getTarget().currentBlockPosition();
        path = mob.getNavigation().createPath(pos, 0);
        speedModifier = target.getSpeedModifier();
        lastTargetPos = pos;
        if (path != null && path.canReach()) brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        else if (!brain.hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE))
            brain.setMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, now);
        // When no path is found this stub simply fails; Minecraft first tries a path to a random
        // spot toward the target.
        return path != null;
    }

    private static boolean reached(Mob mob, WalkTarget target) {
        BlockPos t = target.getTarget().currentBlockPosition(), at = mob.blockPosition();
        return Math.abs(t.getX() - at.getX()) + Math.abs(t.getY() - at.getY()) + Math.abs(t.getZ() - at.getZ())
                <= target.getCloseEnoughDist();
    }

    @Override
    protected void start(ServerLevel level, Mob mob, long gameTime) {
        mob.getBrain().setMemory(MemoryModuleType.PATH, path);
        mob.getNavigation().moveTo(path, speedModifier);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, Mob mob, long gameTime) {
        Optional<WalkTarget> target = mob.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        return path != null && target.isPresent() && !mob.getNavigation().isDone() && !reached(mob, target.get());
    }

    @Override
    protected void tick(ServerLevel level, Mob mob, long gameTime) {
        WalkTarget target = mob.getBrain().getMemory(MemoryModuleType.WALK_TARGET).get();
        if (target.getTarget().currentBlockPosition().distSqr(lastTargetPos) > 4.0 && computePath(mob, target, gameTime)) {
            mob.getBrain().setMemory(MemoryModuleType.PATH, path);
            mob.getNavigation().moveTo(path, speedModifier);
        }
    }

    @Override
    protected void stop(ServerLevel level, Mob mob, long gameTime) {
        // This stub sets no restart cooldown, unlike Minecraft, which waits a random number of
        // ticks below 40 after stopping stuck short of the target.
        mob.getNavigation().stop();
        mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        mob.getBrain().eraseMemory(MemoryModuleType.PATH);
        path = null;
    }
}
