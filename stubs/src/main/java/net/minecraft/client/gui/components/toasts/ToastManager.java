// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The shown toasts, stacked down the right edge; each frame updates them and drops the hidden ones. */
public class ToastManager {
    private record Shown(Toast toast, long sinceMs) {}

    private final Minecraft minecraft;
    private final List<Shown> shown = new ArrayList<>();

    public ToastManager(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Every toast shows at once here, with no slide-in and no queue, while the game holds toasts
     * back until a slot is free.
     */
    public synchronized void addToast(Toast toast) { shown.add(new Shown(toast, System.currentTimeMillis())); }

    /**
     * This is fixed at 1.0 here, while the game returns the player's notification time option.
     */
    public double getNotificationDisplayTimeMultiplier() { return 1.0; }

    public synchronized List<Toast> toasts() { return shown.stream().map(Shown::toast).toList(); }

    public synchronized void extract(GuiGraphicsExtractor g) {
        long now = System.currentTimeMillis();
        int y = 0;
        for (Shown s : List.copyOf(shown)) {
            long ms = now - s.sinceMs();
            s.toast().update(this, ms);
            if (s.toast().getWantedVisibility() == Toast.Visibility.HIDE) {
                shown.remove(s);
                continue;
            }
            g.pose().pushMatrix();
            g.pose().translate(g.guiWidth() - s.toast().width(), y);
            s.toast().extractRenderState(g, minecraft.font, ms);
            g.pose().popMatrix();
            y += s.toast().height();
        }
    }
}
