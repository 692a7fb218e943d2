// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model over a baked root part, posed from a render state before it is drawn; it draws nothing. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) { this.root = root; }

    public final ModelPart root() { return root; }

    /** Poses the parts for the state; here, back to their baked pose. */
    public void setupAnim(S state) { resetPose(); }

    public final void resetPose() { root.getAllParts().forEach(ModelPart::resetPose); }
}
