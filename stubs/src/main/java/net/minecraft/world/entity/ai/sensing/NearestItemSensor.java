// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.sensing;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;

/** The nearest visible item entity within 32 blocks that the mob wants to pick up. */
public class NearestItemSensor extends Sensor<Mob> {
    @Override
    protected void doTick(ServerLevel level, Mob mob) {
        mob.getBrain().setMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM, level
                .getEntitiesOfClass(ItemEntity.class, mob.getBoundingBox().inflate(32.0, 16.0, 32.0), e -> e.isAlive())
                .stream()
                .filter(e -> mob.distanceToSqr(e) <= 32.0 * 32.0 && mob.wantsToPickUp(level, e.getItem()) && mob.hasLineOfSight(e))
                .min(Comparator.comparingDouble(mob::distanceToSqr)));
    }
}
