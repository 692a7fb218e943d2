// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

public class Item {
    public static class Properties {
    }
    public interface TooltipContext {
    }
}
