// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.network.chat.Component;

/** A trim pattern (data-driven in the game): its name. */
public record TrimPattern(String assetName, Component description) {
}
