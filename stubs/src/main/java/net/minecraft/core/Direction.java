// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
    ;
    public enum Axis implements net.minecraft.util.StringRepresentable {
        ;
    }
    public enum Plane {
        ;
    }
}
