// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

/** A number tag. */
public interface NumericTag extends Tag {
    Number box();
}
