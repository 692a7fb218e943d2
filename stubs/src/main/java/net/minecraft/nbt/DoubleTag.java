// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

/** A double value. */
public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }

    @Override public Number box() { return value; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return String.valueOf(value); }
}
