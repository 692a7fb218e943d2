package ru.elnofen.core.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Client-only blit for the 112x96 nine-slice bubble texture ({@code textures/font/bubble.png}). */
public final class DialogCloud {
	private static final Identifier TEX = Identifier.fromNamespaceAndPath(
			"elnofen", "textures/font/bubble.png");

	private DialogCloud() {}

	/** Cloud with 16-px source corners and stretched edges/center at {@code w x h} (min 34x34);
	 smaller sizes fall back to a flat panel with an outline. */
	public static void draw(GuiGraphicsExtractor gg, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) return;
		// 34 is two 16-px caps plus 2 px of middle. Anything smaller falls back to the flat panel.
		if (w < 34 || h < 34) {
			gg.fill(x, y, x + w, y + h, 0xCD10101A); // translucent dark panel
			gg.outline(x, y, w, h, 0xFFF5F5FF);
			return;
		}
		int cw = 32, ch = 32;               // two 16-px caps per axis
		// The source layout is 16+80+16 = 112 wide and 16+43+16 = 75 tall, with the tail below it.
		int sw = 80, sh = 43;               // source size of the stretchable center region
		// ru is 16+80 and rv is 16+43.
		int ru = 96, rv = 59;               // right/bottom 16-px cap regions' u/v
		int innerW = w - cw;
		int innerH = h - ch;
		// corners: exact 16-px source (never stretched)
		piece(gg, x, y, 16, 16, 0, 0, 16, 16);
		piece(gg, x + w - 16, y, 16, 16, ru, 0, 16, 16);
		piece(gg, x, y + h - 16, 16, 16, 0, rv, 16, 16);
		piece(gg, x + w - 16, y + h - 16, 16, 16, ru, rv, 16, 16);
		// top/bottom bars: stretched horizontally from the 80-px source band
		piece(gg, x + 16, y, innerW, 16, 16, 0, sw, 16);
		piece(gg, x + 16, y + h - 16, innerW, 16, 16, rv, sw, 16);
		// left/right bars: stretched vertically from the 43-px source band
		piece(gg, x, y + 16, 16, innerH, 0, 16, 16, sh);
		piece(gg, x + w - 16, y + 16, 16, innerH, ru, 16, 16, sh);
		// center: fully stretched
		piece(gg, x + 16, y + 16, innerW, innerH, 16, 16, sw, sh);
	}

	/** The 18x19 tail, centered at {@code cx}. */
	public static void tail(GuiGraphicsExtractor gg, int cx, int y) {
		// The tail sits at v 75, right under the bottom caps, and ends at 94, which is within the
		// 96-px texture.
		piece(gg, cx - 9, y, 18, 19, 44, 75, 18, 19);
	}

	private static void piece(GuiGraphicsExtractor gg, int x, int y, int w, int h,
			int u, int v, int srcW, int srcH) {
		// Zero or negative sizes are skipped.
		if (w <= 0 || h <= 0) return;
		// 112x96 is the full texture size, so u and v are in pixels.
		gg.blit(RenderPipelines.GUI_TEXTURED, TEX, x, y, u, v,
				w, h, srcW, srcH, 112, 96, 0xFFFFFFFF);
	}
}
