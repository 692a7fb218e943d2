// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.gui;

/** The HUD's state: hidden (F1) or not. */
public class Hud {
    private boolean hidden;

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /** Subtitles are sound captions; with no sound there are none to draw. */
    public void extractDeferredSubtitles() {}
}
