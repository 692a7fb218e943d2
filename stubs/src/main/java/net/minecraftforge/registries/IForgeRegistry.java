// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** Forge's face of a vanilla registry: here just the key of the registry it stands for. */
public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();
}
