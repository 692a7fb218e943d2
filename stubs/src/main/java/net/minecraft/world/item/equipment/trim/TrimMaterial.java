// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.network.chat.Component;

/** A trim material (data-driven in the game): its name. */
public record TrimMaterial(String assetName, Component description) {
}
