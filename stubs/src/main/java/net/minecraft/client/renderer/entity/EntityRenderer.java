// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderNameTagEvent;
import org.jspecify.annotations.Nullable;

/**
 * Turns an entity into a render state each frame and submits it. Nothing is drawn: what reaches
 * the collector is the text of name tags, after RenderNameTagEvent.
 */
public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity, S extends net.minecraft.client.renderer.entity.state.EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * partialTick is ignored, so the state takes the entity's current position, where Minecraft
     * interpolates from the previous tick.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera != null) {
            double dx = camera.getX() - state.x, dy = camera.getY() - state.y, dz = camera.getZ() - state.z;
            state.distanceToCameraSq = dx * dx + dy * dy + dz * dz;
        }
        state.nameTag = shouldShowName(entity, state.distanceToCameraSq) ? getNameTag(entity) : null;
        state.nameTagAttachment = state.nameTag == null ? null : new Vec3(0.0, entity.getBbHeight() + 0.5, 0.0);
    }

    protected boolean shouldShowName(T entity, double cameraDistanceSq) {
        // Only a custom name under the crosshair shows here; Minecraft also shows names the entity
        // always shows, such as a visible custom name.
        return entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity;
    }

    protected @Nullable Component getNameTag(T entity) { return entity.getDisplayName(); }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag == null) return;
        state.nameTag = RenderNameTagEvent.BUS.fire(new RenderNameTagEvent(state, state.nameTag)).getContent();
        if (state.nameTag != null) submitNameDisplay(state, pose, collector, camera);
    }

    protected void submitNameDisplay(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag == null || state.nameTagAttachment == null) return;
        var text = state.nameTag.getVisualOrderText();
        float x = -Minecraft.getInstance().font.width(text) / 2.0F;
        pose.pushPose();
        pose.translate(state.nameTagAttachment.x, state.nameTagAttachment.y, state.nameTagAttachment.z);
        pose.mulPose(camera.orientation);
        pose.scale(0.025F, -0.025F, 0.025F);
        // The light is fixed at full brightness here, not taken from the entity's light.
        collector.submitText(pose, x, 0, text, false, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0xF000F0, -1, 0, 0);
        pose.popPose();
    }
}
