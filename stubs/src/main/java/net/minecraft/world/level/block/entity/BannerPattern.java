// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.Identifier;

/** A banner motif: its texture id and the translation key of its name. */
public record BannerPattern(Identifier assetId, String translationKey) {
}
