// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/** GLFW key codes under their Minecraft names. */
public class InputConstants {
    public static final int KEY_A = GLFW.GLFW_KEY_A, KEY_D = GLFW.GLFW_KEY_D, KEY_E = GLFW.GLFW_KEY_E,
            KEY_Q = GLFW.GLFW_KEY_Q, KEY_S = GLFW.GLFW_KEY_S, KEY_W = GLFW.GLFW_KEY_W,
            KEY_SPACE = GLFW.GLFW_KEY_SPACE, KEY_TAB = GLFW.GLFW_KEY_TAB, KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
