// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;

public class VillagerRenderer {
    /** A villager head is 10 px tall against a humanoid's 8: head items sit 2 px higher. */
    public static final CustomHeadLayer.Transforms CUSTOM_HEAD_TRANSFORMS =
            new CustomHeadLayer.Transforms(-2.0F / 16.0F, -2.0F / 16.0F, 1.0F);
}
