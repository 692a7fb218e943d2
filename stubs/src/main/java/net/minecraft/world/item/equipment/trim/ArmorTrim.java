// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

/** A trim on an armour piece: material and pattern. */
public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
}
