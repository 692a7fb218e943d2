// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import org.jspecify.annotations.Nullable;

/**
 * The in-game GUI: the open screen, the HUD layers and the toasts. Setting a screen runs its init
 * at the window's GUI size (427x240); {@link #extract} builds one frame's text.
 */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager;
    private final ForgeLayeredDraw layers = new ForgeLayeredDraw();
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.toastManager = new ToastManager(minecraft);
    }

    public @Nullable Screen screen() { return screen; }

    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            var w = minecraft.getWindow();
            next.init(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        }
    }

    public ToastManager toastManager() { return toastManager; }

    /** The HUD layers; AddGuiOverlayLayersEvent hands this out. */
    public ForgeLayeredDraw layers() { return layers; }

    public void tick() {
        if (screen != null) screen.tick();
    }

    /** One frame: HUD layers (unless hidden), then the screen, then the toasts. */
    public GuiGraphicsExtractor extract(int mouseX, int mouseY, DeltaTracker delta) {
        var w = minecraft.getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        if (!hud.isHidden()) layers.extract(g, delta);
        if (screen != null) screen.extractRenderState(g, mouseX, mouseY, delta.getGameTimeDeltaPartialTick(false));
        toastManager.extract(g);
        return g;
    }
}
