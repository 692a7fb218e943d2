// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.brigadier.context;

/** An argument's parsed value and where it was in the text. */
public record ParsedArgument<S, T>(StringRange getRange, T getResult) {
}
