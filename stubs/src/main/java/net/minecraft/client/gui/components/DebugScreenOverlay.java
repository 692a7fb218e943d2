// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.gui.components;

/** The F3 overlay; with no window it is never shown. */
public class DebugScreenOverlay {
    public boolean showDebugScreen() { return false; }
}
