// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 px wide, a line 9 px high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) { return width(text.getVisualOrderText()); }

    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((i, style, cp) -> { n[0]++; return true; });
        return n[0] * CHAR_WIDTH;
    }

    /** The longest head of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / CHAR_WIDTH);
        int end = text.offsetByCodePoints(0, Math.min(fit, text.codePointCount(0, text.length())));
        return text.substring(0, end);
    }

    /** Wraps styled text into lines of at most maxWidth, breaking at spaces where it can and at line feeds. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<Style> styles = new ArrayList<>();
        List<Integer> cps = new ArrayList<>();
        text.getVisualOrderText().accept((i, style, cp) -> { styles.add(style); cps.add(cp); return true; });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < cps.size() || lines.isEmpty()) {
            int end = start, space = -1;
            while (end < cps.size() && cps.get(end) != '\n' && end - start < perLine) {
                if (cps.get(end) == ' ') space = end;
                end++;
            }
            int next = end;
            if (end < cps.size() && cps.get(end) == '\n') next = end + 1;
            else if (end < cps.size() && space > start) { end = space; next = space + 1; }
            else if (end < cps.size() && cps.get(end) == ' ') next = end + 1;
            lines.add(line(styles.subList(start, end), cps.subList(start, end)));
            start = next;
            if (start >= cps.size()) break;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Style> styles, List<Integer> cps) {
        List<Style> s = List.copyOf(styles);
        List<Integer> c = List.copyOf(cps);
        return sink -> {
            for (int i = 0; i < c.size(); i++) if (!sink.accept(i, s.get(i), c.get(i))) return false;
            return true;
        };
    }
}
