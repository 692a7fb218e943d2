// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A mouse button event at a GUI position; button 0 left, 1 right, 2 middle. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, button, 0); }

    public boolean hasShiftDown() { return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0; }
}
