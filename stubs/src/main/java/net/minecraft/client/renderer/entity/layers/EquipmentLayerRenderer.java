// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/** Draws worn equipment: the model with the asset's texture for the layer (no dyed or trim layers here). */
public class EquipmentLayerRenderer {
    /** {@code layerType} is the texture folder: humanoid, or humanoid_leggings for leggings. */
    public <S> void renderLayers(String layerType, Identifier assetId, Model<? super S> model, S state, PoseStack pose,
                                 SubmitNodeCollector collector, int lightCoords) {
        Identifier texture = Identifier.fromNamespaceAndPath(assetId.getNamespace(),
                "textures/entity/equipment/" + layerType + "/" + assetId.getPath() + ".png");
        collector.submitModel(model, state, pose, texture, lightCoords);
    }
}
