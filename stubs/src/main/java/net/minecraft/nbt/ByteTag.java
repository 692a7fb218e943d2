// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

/** A byte value. */
public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    @Override public Number box() { return value; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return String.valueOf(value); }
}
