// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.network;

/** Which way a message goes. */
public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT;
}
