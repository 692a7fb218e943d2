// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

/** A kind of damage: its registry key, death-message id and the tags it belongs to. */
public record DamageType(ResourceKey<DamageType> key, String msgId, java.util.Set<String> tags) {
}
