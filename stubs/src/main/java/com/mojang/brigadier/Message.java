// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.brigadier;

/** Text shown to a command user. */
public interface Message {
    String getString();
}
