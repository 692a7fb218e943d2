// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
