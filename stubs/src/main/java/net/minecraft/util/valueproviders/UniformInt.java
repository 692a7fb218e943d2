// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** An int drawn evenly from [min, max]. */
public class UniformInt {
    private final int min, max;

    private UniformInt(int min, int max) { this.min = min; this.max = max; }
    public static UniformInt of(int min, int max) {
        if (max < min) throw new IllegalArgumentException("max must be >= min");
        return new UniformInt(min, max);
    }

    public int sample(RandomSource random) { return min + random.nextInt(max - min + 1); }
}
