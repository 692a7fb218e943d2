// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One HUD layer. */
@FunctionalInterface
public interface ForgeLayer {
    void extract(GuiGraphicsExtractor g, DeltaTracker delta);
}
