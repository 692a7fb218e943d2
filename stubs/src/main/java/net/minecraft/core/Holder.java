// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

public interface Holder<T> {
    public static class Reference<T> implements Holder<T> {
    }
}
