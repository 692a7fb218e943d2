// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.brigadier;

/** A plain-string message. */
public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
