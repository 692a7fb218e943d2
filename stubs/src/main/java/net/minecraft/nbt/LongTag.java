// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

/** A long value. */
public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long v) { return new LongTag(v); }

    @Override public Number box() { return value; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return String.valueOf(value); }
}
