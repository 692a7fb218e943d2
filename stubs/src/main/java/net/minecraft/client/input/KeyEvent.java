// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key press or release: GLFW key code, scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public KeyEvent(int key) { this(key, 0, 0); }

    public boolean isEscape() { return key == GLFW.GLFW_KEY_ESCAPE; }
    public boolean isConfirmation() { return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER; }
    public boolean isLeft() { return key == GLFW.GLFW_KEY_LEFT; }
    public boolean isRight() { return key == GLFW.GLFW_KEY_RIGHT; }
    public boolean isUp() { return key == GLFW.GLFW_KEY_UP; }
    public boolean isDown() { return key == GLFW.GLFW_KEY_DOWN; }
    public boolean hasControlDown() { return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0; }
    public boolean hasShiftDown() { return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0; }
}
