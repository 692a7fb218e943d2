// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

/** A int value. */
public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int v) { return new IntTag(v); }

    @Override public Number box() { return value; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return String.valueOf(value); }
}
