// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity.layers;

public class VillagerProfessionLayer<S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState & net.minecraft.client.renderer.entity.state.VillagerDataHolderRenderState, M extends net.minecraft.client.model.EntityModel<S>> extends RenderLayer<S, M> {
}
