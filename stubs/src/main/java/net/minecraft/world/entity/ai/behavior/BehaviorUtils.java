// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;

/** Helpers shared by behaviours. */
public class BehaviorUtils {
    private BehaviorUtils() {}

    public static void setWalkAndLookTargetMemories(LivingEntity entity, BlockPos pos, float speed, int closeEnough) {
        setWalkAndLookTargetMemories(entity, new BlockPosTracker(pos), speed, closeEnough);
    }

    public static void setWalkAndLookTargetMemories(LivingEntity entity, Entity target, float speed, int closeEnough) {
        entity.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
        entity.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(new EntityTracker(target, false), speed, closeEnough));
    }

    public static void setWalkAndLookTargetMemories(LivingEntity entity, PositionTracker target, float speed, int closeEnough) {
        entity.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, target);
        entity.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, speed, closeEnough));
    }
}
