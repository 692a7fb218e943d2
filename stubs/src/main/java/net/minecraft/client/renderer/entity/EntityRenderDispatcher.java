// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jspecify.annotations.Nullable;

/**
 * Shared by the renderers: the entity under the crosshair, and the renderer of each entity type,
 * through which the level's entity pass extracts and submits each entity it draws.
 */
public class EntityRenderDispatcher {
    public @Nullable Entity crosshairPickEntity;
    public final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    /** Near enough to draw: within 64 times the entity's mean size (no frustum here). */
    public boolean shouldRender(Entity entity, double camX, double camY, double camZ) {
        if (getRenderer(entity) == null) return false;
        double size = entity.getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        return entity.distanceToSqr(camX, camY, camZ) < size * size;
    }

    public <T extends Entity> EntityRenderState extractEntity(T entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }

    /** Submits a state at its place relative to the camera (x, y, z). */
    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack pose, SubmitNodeCollector collector) {
        EntityRenderer<?, S> renderer = (EntityRenderer<?, S>) renderers.get(state.entityType);
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
    }
}
