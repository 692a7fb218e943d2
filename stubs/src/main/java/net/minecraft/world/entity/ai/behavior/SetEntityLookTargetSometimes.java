// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities;

/** Now and then (every interval ticks of trying) looks at the nearest visible entity in range. */
public class SetEntityLookTargetSometimes {
    private SetEntityLookTargetSometimes() {}

    public static OneShot<LivingEntity> create(float maxDist, UniformInt interval) {
        return new OneShot<>() {
            private int countdown;

            @Override
            public boolean trigger(ServerLevel level, LivingEntity entity, long gameTime) {
                if (entity.getBrain().hasMemoryValue(MemoryModuleType.LOOK_TARGET)) return false;
                Optional<NearestVisibleLivingEntities> seen = entity.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_LIVING_ENTITIES);
                // Here the countdown runs down even when nothing is in range, unlike Minecraft,
                // which advances it only once a close-enough entity is found.
                if (seen.isEmpty() || --countdown > 0) return false;
                countdown = interval.sample(entity.getRandom());
                Optional<LivingEntity> target = seen.get().findClosest(e -> e.distanceToSqr(entity) <= maxDist * maxDist);
                target.ifPresent(t -> entity.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(t, true)));
                return target.isPresent();
            }
        };
    }
}
