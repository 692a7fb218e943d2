// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.component;

public record FireworkExplosion() {
    public enum Shape {
        ;
    }
}
