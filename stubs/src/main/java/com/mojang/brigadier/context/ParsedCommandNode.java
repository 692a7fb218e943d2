// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node matched by the parse, and the text it matched. */
public record ParsedCommandNode<S>(CommandNode<S> getNode, StringRange getRange) {
}
