// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
}
