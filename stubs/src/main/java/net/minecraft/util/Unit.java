// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.util;

/** The one-value type. */
public enum Unit {
    INSTANCE;
}
