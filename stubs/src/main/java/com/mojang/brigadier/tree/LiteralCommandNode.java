// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<S> extends com.mojang.brigadier.tree.CommandNode<S> {
}
