// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

public enum DyeColor implements net.minecraft.util.StringRepresentable {
    ;
}
