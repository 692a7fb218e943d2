// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity.layers;

/** A block or skull worn on the head. */
public class CustomHeadLayer {
    /** Where head items sit, in blocks, and how wide, for a model whose head differs from the humanoid one. */
    public record Transforms(float yOffset, float skullYOffset, float horizontalScale) {
        public static final Transforms DEFAULT = new Transforms(0.0F, 0.0F, 1.0F);
    }
}
