// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.protocol.game;

/** The client side that handles play packets (no client handles them in the stand-in). */
public interface ClientGamePacketListener {
}
