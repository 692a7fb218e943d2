// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Walks to the nearest wanted item within maxDistToWalk; an existing walk target is replaced only
 * if mayReplace.
 */
public class GoToWantedItem {
    private GoToWantedItem() {}

    public static <E extends LivingEntity> OneShot<E> create(float speedModifier, boolean mayReplace, int maxDistToWalk) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, E entity, long gameTime) {
                ItemEntity item = entity.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM).orElse(null);
                if (item == null || !item.isAlive() || item.distanceToSqr(entity) > maxDistToWalk * maxDistToWalk
                        || !mayReplace && entity.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) return false;
                BehaviorUtils.setWalkAndLookTargetMemories(entity, item, speedModifier, 0);
                return true;
            }
        };
    }
}
