// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.util.datafix;

/** Kinds of saved data for upgrading; the stand-in does no upgrading. */
public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE;
}
