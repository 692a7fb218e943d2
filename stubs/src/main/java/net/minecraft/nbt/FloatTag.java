// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

/** A float value. */
public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    @Override public Number box() { return value; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return String.valueOf(value); }
}
