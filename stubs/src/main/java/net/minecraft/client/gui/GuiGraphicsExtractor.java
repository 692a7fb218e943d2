// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects what a frame of GUI asks to draw. Nothing is drawn: the text is recorded, at its place
 * on screen after the pose (unless the scissor clips it), so a start can print what a screen
 * shows; fills, blits and items are accepted and dropped.
 */
public class GuiGraphicsExtractor {
    /** One piece of text, at screen coordinates. */
    public record Text(String text, int x, int y, int color) {}

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The text recorded so far, in drawing order. */
    public List<Text> texts() { return texts; }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void outline(int x, int y, int w, int h, int color) {}
    public void item(ItemStack stack, int x, int y) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texWidth, int texHeight, int color) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int uWidth, int vHeight, int texWidth, int texHeight) {}
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, int color) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        scissors.push(new int[] {(int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y)});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] r = scissors.peek();
        return r == null || (x >= r[0] && x < r[2] && y >= r[1] && y < r[3]);
    }

    /**
     * The font and shadow arguments are ignored here, and only the string and place are kept; the
     * game draws with the given font and, when shadow is true, adds a dark offset copy.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        int[] r = scissors.peek();
        // Text outside the scissor is clipped away: not recorded (its middle row decides).
        if (r != null && (p.x >= r[2] || p.y + 4 < r[1] || p.y + 4 >= r[3])) return;
        texts.add(new Text(text, Math.round(p.x), Math.round(p.y), color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text != null) text(font, plain(text), x, y, color, shadow);
    }

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** Tooltips are text as well: recorded below and right of the mouse. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        // Tooltip lines are recorded at once at a fixed offset here, while the game holds the
        // tooltip until the end of the frame and places it to stay on screen.
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x + 12, y - 12 + i * 10, -1, true);
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(null, lines, x, y);
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        // The optional image is dropped here, while the game draws it as one more part of the
        // tooltip.
        setComponentTooltipForNextFrame(font, lines, x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x + 12, y - 12 + i * 10, -1, true);
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
