// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

/** A named-binary-tag value: a number, a string, an array, a list or a compound. */
public interface Tag {
    Tag copy();
}
