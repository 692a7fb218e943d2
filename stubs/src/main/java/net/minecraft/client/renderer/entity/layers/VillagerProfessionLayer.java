// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.server.packs.resources.ResourceManager;

/** The villager's profession and biome overlay, on its own hatless models; draws nothing here. */
public class VillagerProfessionLayer<S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState & net.minecraft.client.renderer.entity.state.VillagerDataHolderRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    private final String path;
    private final M model;
    private final M babyModel;

    public VillagerProfessionLayer(RenderLayerParent<S, M> renderer, ResourceManager resourceManager, String path,
                                   M model, M babyModel) {
        super(renderer);
        this.path = path;
        this.model = model;
        this.babyModel = babyModel;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot) {}
}
