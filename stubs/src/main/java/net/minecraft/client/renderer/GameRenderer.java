// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** Holds the main camera; renders nothing. */
public class GameRenderer {
    private final Camera mainCamera;

    public GameRenderer(Minecraft minecraft) { mainCamera = new Camera(minecraft); }

    public Camera mainCamera() { return mainCamera; }
}
