// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core.particles;

/** A kind of particle by name; particles are recorded by the host, not drawn. */
public class ParticleType<T extends ParticleOptions> {
    private final String name;

    protected ParticleType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
