// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Follows an entity, at its feet or at its eyes. */
public class EntityTracker implements PositionTracker {
    private final Entity entity;
    private final boolean trackEyeHeight;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
        this.trackEyeHeight = trackEyeHeight;
    }

    @Override
    public Vec3 currentPosition() {
        return trackEyeHeight ? new Vec3(entity.getX(), entity.getEyeY(), entity.getZ()) : entity.position();
    }

    @Override public BlockPos currentBlockPosition() { return entity.blockPosition(); }

    @Override
    public boolean isVisibleBy(LivingEntity observer) {
        return entity.isAlive() && entity.level() == observer.level() && observer.hasLineOfSight(entity);
    }
}
