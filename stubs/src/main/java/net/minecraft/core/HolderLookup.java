// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

public interface HolderLookup {
    public interface Provider {
    }
    public interface RegistryLookup<T> {
    }
}
