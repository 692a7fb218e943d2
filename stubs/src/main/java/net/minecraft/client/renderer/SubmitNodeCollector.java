// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Receives what a renderer submits for drawing; a model is posed from its state when it is drawn. */
public interface SubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, Identifier texture, int lightCoords);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode mode, int lightCoords, int color, int backgroundColor, int outlineColor);
}
