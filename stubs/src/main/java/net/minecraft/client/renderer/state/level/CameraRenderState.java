// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.state.level;

import org.joml.Quaternionf;

/** The camera as renderers see it this frame. */
public class CameraRenderState {
    public final Quaternionf orientation = new Quaternionf();
}
