// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.protocol;

/** A packet for a listener of type T; the stand-in's connections record the packets sent. */
public interface Packet<T> {
}
