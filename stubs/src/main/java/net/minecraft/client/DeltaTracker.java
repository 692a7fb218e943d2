// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client;

/** The fraction of a tick a frame lies at. */
@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ZERO = runsNormally -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
