// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    /**
     * Scale is stored as given, while Minecraft clamps it to the range 0.01 to 4.
     */
    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }

    public int getColor() { return color; }

    public float getScale() { return scale; }

    @Override
    public String toString() { return "minecraft:dust #" + Integer.toHexString(color) + " x" + scale; }
}
