// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.RenderLivingEvent;
import org.joml.Quaternionf;

/**
 * A renderer with a model and layers, turned to the entity's yaw; RenderLivingEvent.Pre may skip it.
 * The model (unless the entity is invisible) and then each layer are submitted, the name tag last.
 */
public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M extends net.minecraft.client.model.EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final float shadowRadius;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() { return model; }

    public final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.xRot = entity.getXRot();
        state.yRot = entity.getYRot();
    }

    protected void setupRotations(S state, PoseStack pose, float bob, float scale) {
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - state.yRot)));
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (RenderLivingEvent.Pre.BUS.post(new RenderLivingEvent.Pre(state))) return;
        pose.pushPose();
        setupRotations(state, pose, 0.0F, 1.0F);
        // Model space: y down, the feet 1.5 blocks below the model's origin.
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        if (!state.isInvisible) collector.submitModel(model, state, pose, getTextureLocation(state), 0xF000F0);
        for (RenderLayer<S, M> layer : layers) layer.submit(pose, collector, 0xF000F0, state, state.yRot, state.xRot);
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
