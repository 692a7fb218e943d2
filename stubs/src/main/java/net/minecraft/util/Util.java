// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.util;

/** Small shared helpers. */
public class Util {
    /** Monotonic milliseconds. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
