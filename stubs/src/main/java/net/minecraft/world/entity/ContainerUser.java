// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

/** Something that opens containers (a player). */
public interface ContainerUser {
    LivingEntity getLivingEntity();
}
