// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment kind (data-driven in the game): its name and highest level. */
public record Enchantment(Component description, int maxLevel) {
}
