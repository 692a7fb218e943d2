// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity.layers;

/** Draws worn equipment; here it draws nothing. */
public class EquipmentLayerRenderer {
}
