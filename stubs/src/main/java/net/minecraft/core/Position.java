// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

/** A point in space with double coordinates. */
public interface Position {
    double x();
    double y();
    double z();
}
