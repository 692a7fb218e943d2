// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;

/** With no walk target, walks to what it looks at. */
public class SetWalkTargetFromLookTarget {
    private SetWalkTargetFromLookTarget() {}

    public static OneShot<LivingEntity> create(float speedModifier, int closeEnoughDist) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, LivingEntity entity, long gameTime) {
                if (entity.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) return false;
                return entity.getBrain().getMemory(MemoryModuleType.LOOK_TARGET).map(look -> {
                    entity.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(look, speedModifier, closeEnoughDist));
                    return true;
                }).orElse(false);
            }
        };
    }
}
