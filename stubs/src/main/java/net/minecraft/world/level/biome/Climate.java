// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.biome;

public class Climate {
    /** Climate noise; the stand-in has one biome, so nothing to sample. */
    public record Sampler() {
    }
}
