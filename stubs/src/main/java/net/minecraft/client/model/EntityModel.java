// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class EntityModel<S extends net.minecraft.client.renderer.entity.state.EntityRenderState> extends Model<S> {
    protected EntityModel(ModelPart root) { super(root); }
}
