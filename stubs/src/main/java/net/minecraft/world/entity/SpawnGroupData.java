// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

/** Data shared by mobs spawned as a group. */
public interface SpawnGroupData {
}
