// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.blaze3d.pipeline;

/** A named way of drawing; nothing is drawn here. */
public record RenderPipeline(String name) {
}
