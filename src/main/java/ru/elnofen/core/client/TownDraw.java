package ru.elnofen.core.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Strategy;
import ru.elnofen.core.entity.Mood;

/**
 * Shared drawing helpers for the colony screens: panels, tabs, buttons, bars, rows,
 * scrollbars, icons and tooltips.
 *
 * <p>When the {@code widgets.png} art kit is resolvable through the client resource
 * manager, panels, tabs, buttons and the map frame are drawn from it via nine-slice. The
 * probe is cached and only repeated every few seconds.
 *
 * <p>Without the kit everything falls back to flat-coloured panels drawn with the
 * palette below.
 */
public final class TownDraw {

    public static final int PANEL_FRAME = 0xFF3A4450; //panel border
    public static final int TEXT = 0xFFE6E9EC; //primary readable text on dark panels
    public static final int TEXT_DIM = 0xFF9AA0A8; //secondary text
    public static final int TEXT_OFF = 0xFF6A7078; //disabled text
    public static final int GOOD = 0xFF5FD37A; //ok values
    public static final int WARN = 0xFFFFC83C; //warnings
    public static final int BAD = 0xFFFF6A4D; //war, critical values
    public static final int ACCENT = 0xFF4FB8FF; //the accent colour (focus ring, active tab)
    public static final int TEXT_INK = 0xFF2B2016; //text on the kit's active tab
    public static final int ROW_ALT = 0x13FFFFFF; //zebra stripe
    public static final int ROW_HOVER = 0x1AFFFFFF; //hovered row
    public static final int ROW_SELECTED = 0x40FFFFFF; //selected row
    public static final int RULE = 0x33FFFFFF; //separator lines between sections
    private static final int PANEL_FILL = 0xE00E1014; //panel background
    private static final int BAR_BG = 0xFF1A1E24; //bar track
    private static final int BUTTON_FILL = 0xFF1B2430; //button background (no-kit fallback)
    private static final int BUTTON_HOVER = 0xFF333333; //button background, hovered (no-kit fallback)
    private static final int TAB_OFF_FILL = 0xC00E1014; //inactive tab (no-kit fallback)

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The art kit. Samples are read with this declared texture size. */
    static final Identifier WIDGETS =
        Identifier.fromNamespaceAndPath("elnofen", "textures/gui/widgets.png");
    private static final int KIT_TEX = 256;

    /** Side of the panel patches; smaller panels use the flat fallback. */
    private static final int KIT_PANEL_SIZE = 24;
    private static final int KIT_BUTTON_CORNER = 3;
    /** Cap height of the scrollbar plates. */
    private static final int KIT_SCROLL_CAP = 4;
    /** How long a probe result survives before the kit is looked for again. */
    private static final long RECHECK_MS = 10_000L;

    private static long kitCheckedMs = Long.MIN_VALUE;
    private static boolean kitPresent;

    /** Slices of the sheet. u/v is the top-left corner; sw/sh the full patch; c the corner
     * depth of the 9-slice. A new entry here must also be added to {@link #ALL_SLICES} so
     * its tiles get built with the rest. */
    private static final Slices KIT_PANEL_PLAIN  = new Slices("panel_plain",  0,  0, 24, 24, 8, true);
    private static final Slices KIT_PANEL_HEADER = new Slices("panel_header", 24, 0, 24, 24, 8, true);
    private static final Slices KIT_PANEL_DARK   = new Slices("panel_dark",   48, 0, 24, 24, 8, true);
    private static final Slices KIT_BUTTON         = new Slices("button",         0,  24, 48, 16, KIT_BUTTON_CORNER, true);
    private static final Slices KIT_BUTTON_HOVER   = new Slices("button_hover",   0,  40, 48, 16, KIT_BUTTON_CORNER, true);
    private static final Slices KIT_BUTTON_PRESSED = new Slices("button_pressed", 0, 56, 48, 16, KIT_BUTTON_CORNER, true);
    private static final Slices KIT_TAB_ON  = new Slices("tab_on",  48, 24, 48, 18, KIT_BUTTON_CORNER, true);
    private static final Slices KIT_TAB_OFF = new Slices("tab_off", 48, 42, 48, 18, KIT_BUTTON_CORNER, true);
    /** No centre patch: the map shows through the frame. */
    private static final Slices KIT_MAP_FRAME = new Slices("map_frame", 112, 24, 16, 16, 4, false);

    private static final Slices[] ALL_SLICES = {
        KIT_PANEL_PLAIN, KIT_PANEL_HEADER, KIT_PANEL_DARK,
        KIT_BUTTON, KIT_BUTTON_HOVER, KIT_BUTTON_PRESSED,
        KIT_TAB_ON, KIT_TAB_OFF, KIT_MAP_FRAME,
    };

    /** One cut-out tile of the sheet, registered with the texture manager. */
    private record Tile(Identifier id, int w, int h) {}

    private static final class Slices {
        final String name;
        final int u, v, sw, sh, c;
        /** False when the sheet has the corners but no centre patch. */
        final boolean hasCenter;
        @Nullable Tile top, bottom, left, right, center;

        Slices(String name, int u, int v, int sw, int sh, int c, boolean hasCenter) {
            this.name = name;
            this.u = u;
            this.v = v;
            this.sw = sw;
            this.sh = sh;
            this.c = c;
            this.hasCenter = hasCenter;
        }

        /** Every piece of the frame has been cut. */
        boolean ready() {
            // The centre is required only for slices that have one.
            return top != null && bottom != null && left != null && right != null
                && (!hasCenter || center != null);
        }

        void clear() {
            top = bottom = left = right = center = null;
        }
    }

    /** Id of the pack the tiles were cut from; {@code null} until the kit is first found. */
    private static @Nullable String tilesPack;
    private static boolean tilesReady;

    private TownDraw() {}

    /**
     * Whether the art kit is usable right now.
     *
     * <p>Resolution goes through the client {@link ResourceManager}, and the result is
     * cached for {@link #RECHECK_MS}.
     *
     * <p>While the kit is usable the frame is also cut into tiles, so the edges stay sharp
     * at any panel size (see {@link #nineSlice}). The cut is redone whenever the providing
     * pack changes.
     */
    public static boolean kit() {
        long now = Util.getMillis();
        // At most one resource lookup per RECHECK_MS. In between, the cached answer stands even if
        // packs were added or removed.
        if (kitCheckedMs == Long.MIN_VALUE || now - kitCheckedMs > RECHECK_MS) {
            kitCheckedMs = now;
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(WIDGETS);
            kitPresent = resource.isPresent();
            if (kitPresent) {
                String pack = resource.get().sourcePackId();
                // tilesPack starts null, so the first pack found always triggers a cut. Afterwards
                // tiles are rebuilt only when the providing pack id differs from the last one, not
                // when the same pack comes back.
                if (!pack.equals(tilesPack)) {
                    tilesPack = pack;
                    tilesReady = buildTiles(resource.get());
                }
            }
        }
        // This can be true while tilesReady is false; nineSlice then stretches the sheet's middles
        // instead of using tiles.
        return kitPresent;
    }

    /**
     * Cuts every slice of the sheet into its edge and centre tiles. A too-small or unreadable
     * sheet returns false, and {@link #nineSlice} then stretches the sheet's patches instead.
     */
    private static boolean buildTiles(Resource resource) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // The sheet is closed when cutting ends; the tiles hold pixel copies and do not need it.
        try (InputStream in = resource.open(); NativeImage sheet = NativeImage.read(in)) {
            // Every slice is measured in pixels of the declared 256x256 sheet, so a sheet of any
            // other size would put tile reads outside it or on the wrong art.
            if (sheet.getWidth() != KIT_TEX || sheet.getHeight() != KIT_TEX) {
                LOGGER.warn("Villager War: {} is {}x{}, expected {}x{}; kit edges will stretch",
                    WIDGETS, sheet.getWidth(), sheet.getHeight(), KIT_TEX, KIT_TEX);
                return false;
            }
            for (Slices s : ALL_SLICES) {
                // 2 * c must stay below sw and sh so the middle tiles are non-empty. Examples:
                // panels 24 - 16 = 8, buttons 42x10, tabs 42x12, map frame 8x8.
                int midW = s.sw - 2 * s.c;
                int midH = s.sh - 2 * s.c;
                // Edge tiles are c deep and as long as the patch middle; left and right are c
                // wide.
                s.top = tile(textures, sheet, s.name + "_t", s.u + s.c, s.v, midW, s.c);
                s.bottom = tile(textures, sheet, s.name + "_b", s.u + s.c, s.v + s.sh - s.c, midW, s.c);
                s.left = tile(textures, sheet, s.name + "_l", s.u, s.v + s.c, s.c, midH);
                s.right = tile(textures, sheet, s.name + "_r", s.u + s.sw - s.c, s.v + s.c, s.c, midH);
                s.center = s.hasCenter
                    ? tile(textures, sheet, s.name + "_c", s.u + s.c, s.v + s.c, midW, midH)
                    : null;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            //a bad sheet falls back to stretching rather than breaking rendering
            LOGGER.warn("Villager War: could not cut {} into tiles, kit edges will stretch: {}",
                WIDGETS, e.toString());
            // Slices cut before the failure are dropped as well, so ready() never mixes pieces
            // from a failed cut.
            for (Slices s : ALL_SLICES) {
                s.clear();
            }
            return false;
        }
    }

    /** Copies a region of the sheet into its own registered texture. */
    private static Tile tile(TextureManager textures, NativeImage sheet, String name, int sx, int sy, int w, int h) {
        NativeImage image = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setPixel(x, y, sheet.getPixel(sx + x, sy + y));
            }
        }
        Identifier id = Identifier.fromNamespaceAndPath("elnofen", "kit/" + name);
        textures.register(id, new DynamicTexture(() -> "elnofen kit " + name, image));
        return new Tile(id, w, h);
    }

    /** One patch of the kit sheet, drawn into a destination rectangle. */
    private static void blit(GuiGraphicsExtractor gg, int x, int y, int w, int h, int u, int v, int srcW, int srcH) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Every kit UV is measured against the declared 256x256 size. When the destination is
        // larger than srcW x srcH, the patch is stretched.
        gg.blit(RenderPipelines.GUI_TEXTURED, WIDGETS, x, y, u, v, w, h, srcW, srcH, KIT_TEX, KIT_TEX, 0xFFFFFFFF);
    }

    /** One pre-cut tile drawn 1:1 over a destination rectangle, starting at uOff/vOff in the tile. */
    private static void tile(GuiGraphicsExtractor gg, Tile t, int x, int y, int w, int h, int uOff, int vOff) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Source and destination sizes are equal, so tile pixels map 1:1. The UVs are measured
        // against the tile's own size, not the sheet's.
        gg.blit(RenderPipelines.GUI_TEXTURED, t.id(), x, y, uOff, vOff, w, h, w, h, t.w(), t.h(), 0xFFFFFFFF);
    }

    /**
     * Fills the rectangle with a slice drawn as nine parts: corners untouched, edges and
     * centre from the pre-cut tiles, so the frame keeps its nominal pixel size at any panel
     * size. Without pre-cut tiles (see {@link #buildTiles}) the edges come out stretched;
     * with the centre absent the frame has a hole.
     */
    private static void nineSlice(GuiGraphicsExtractor gg, int x, int y, int w, int h, Slices s) {
        // Corners shrink to half the rectangle when it is smaller than two corners. A 9x5 button
        // (c = 3) gets cw = 3 and ch = 2, leaving a 3x1 middle.
        int cw = Math.min(s.c, w / 2);
        int ch = Math.min(s.c, h / 2);
        int midW = w - 2 * cw;
        int midH = h - 2 * ch;
        //corners, straight from the sheet
        blit(gg, x, y, cw, ch, s.u, s.v, cw, ch);
        // Right and bottom corners are taken from the far side of the patch, so a shrunken corner
        // keeps the outer pixels of the frame.
        blit(gg, x + w - cw, y, cw, ch, s.u + s.sw - cw, s.v, cw, ch);
        blit(gg, x, y + h - ch, cw, ch, s.u, s.v + s.sh - ch, cw, ch);
        blit(gg, x + w - cw, y + h - ch, cw, ch, s.u + s.sw - cw, s.v + s.sh - ch, cw, ch);
        // Both checks are needed: tilesReady covers the whole cut, and ready() covers this slice,
        // including its centre only when it has one.
        if (tilesReady && s.ready()) {
            //edges and centre from the pre-cut tiles
            tile(gg, s.top, x + cw, y, midW, ch, 0, 0);
            // The bottom tile is read from row c - ch so a shrunken edge keeps its outermost rows
            // and lines up with the shrunken corners. With c = 3 and ch = 2 that is row 1 onward.
            tile(gg, s.bottom, x + cw, y + h - ch, midW, ch, 0, s.c - ch);
            tile(gg, s.left, x, y + ch, cw, midH, 0, 0);
            // Same as the bottom edge, but by column: a narrowed right edge starts at column c -
            // cw of its tile, so the outer columns stay.
            tile(gg, s.right, x + w - cw, y + ch, cw, midH, s.c - cw, 0);
            if (s.center != null) {
                tile(gg, s.center, x + cw, y + ch, midW, midH, 0, 0);
            }
        } else {
            //no pre-cut tiles: stretch the sheet's middles
            int srcMidW = s.sw - 2 * s.c;
            int srcMidH = s.sh - 2 * s.c;
            blit(gg, x + cw, y, midW, ch, s.u + s.c, s.v, srcMidW, ch);
            blit(gg, x + cw, y + h - ch, midW, ch, s.u + s.c, s.v + s.sh - ch, srcMidW, ch);
            blit(gg, x, y + ch, cw, midH, s.u, s.v + s.c, cw, srcMidH);
            blit(gg, x + w - cw, y + ch, cw, midH, s.u + s.sw - cw, s.v + s.c, cw, srcMidH);
            if (s.hasCenter) {
                blit(gg, x + cw, y + ch, midW, midH, s.u + s.c, s.v + s.c, srcMidW, srcMidH);
            }
        }
    }

    /** The plain panel, the default variant. */
    public static void panel(GuiGraphicsExtractor gg, int x, int y, int w, int h) {
        panel(gg, x, y, w, h, Panel.PLAIN);
    }

    /**
     * A panel frame. Pass a {@link Panel} to pick the kit variant. The variant is ignored
     * (the fallback frame is drawn) below the kit's minimum size or when the kit is
     * unavailable.
     */
    public static void panel(GuiGraphicsExtractor gg, int x, int y, int w, int h, Panel kind) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The size check comes first, so panels below the kit minimum never trigger a probe.
        if (w >= KIT_PANEL_SIZE && h >= KIT_PANEL_SIZE && kit()) {
            nineSlice(gg, x, y, w, h, kind.slices());
            return;
        }
        gg.fill(x, y, x + w, y + h, PANEL_FILL);
        gg.outline(x, y, w, h, PANEL_FRAME);
    }

    /**
     * A button. Drawn as the 9-sliced button (idle / hover / pressed are separate art) when
     * the kit is available, else a flat rect: hover brightens the fill, and an ACCENT border
     * marks hover or press.
     */
    public static void button(GuiGraphicsExtractor gg, int x, int y, int w, int h, boolean hover, boolean pressed) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Below 8 px on either side the flat fallback is used even with the kit.
        if (w >= 8 && h >= 8 && kit()) {
            nineSlice(gg, x, y, w, h, pressed ? KIT_BUTTON_PRESSED : hover ? KIT_BUTTON_HOVER : KIT_BUTTON);
            return;
        }
        gg.fill(x, y, x + w, y + h, hover ? BUTTON_HOVER : BUTTON_FILL);
        gg.outline(x, y, w, h, hover || pressed ? ACCENT : PANEL_FRAME);
    }

    /**
     * A tab, drawn from the kit's on/off tab art. Without the kit the fallback is a button
     * fill with an accent border when active, a dim plate otherwise.
     */
    public static void tab(GuiGraphicsExtractor gg, int x, int y, int w, int h, boolean active) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (w >= 8 && h >= 8 && kit()) {
            nineSlice(gg, x, y, w, h, active ? KIT_TAB_ON : KIT_TAB_OFF);
            return;
        }
        gg.fill(x, y, x + w, y + h, active ? BUTTON_FILL : TAB_OFF_FILL);
        gg.outline(x, y, w, h, active ? ACCENT : PANEL_FRAME);
    }

    /** Text colour for a tab: ink on the kit's active tab; bright / dim otherwise. */
    public static int tabText(boolean active, boolean dimmed) {
        if (kit()) {
            // With the kit, active takes precedence over dimmed (ink on the active tab art).
            // Without it, dimmed takes precedence over active.
            return active ? TEXT_INK : dimmed ? TEXT_OFF : TEXT_DIM;
        }
        return dimmed ? TEXT_OFF : active ? TEXT : TEXT_DIM;
    }

    /** A progress bar: dark track, filled part, 1px frame. */
    public static void bar(GuiGraphicsExtractor gg, int x, int y, int w, int h, int value, int max, int color) {
        // The inner width is w - 2, so a bar 2 px wide or less has no room for a fill.
        if (w <= 2 || h <= 0) {
            return;
        }
        gg.fill(x, y, x + w, y + h, BAR_BG);
        // The value is clamped to 0..max and scaled to the inner width w - 2. The long cast keeps
        // value * width from overflowing int. Example: value 30, max 120, w 102 gives 30 * 100 /
        // 120 = 25 px. A max of 0 or less divides by 1, so any positive value fills the whole bar.
        int fill = (int) ((long) Math.max(0, Math.min(value, Math.max(1, max))) * (w - 2) / Math.max(1, max));
        if (fill > 0) {
            gg.fill(x + 1, y + 1, x + 1 + fill, y + h - 1, color);
        }
        gg.outline(x, y, w, h, PANEL_FRAME);
    }

    /** Draws a label that always fits its slot: too-wide text is cut and closed with an ellipsis. */
    public static void trimmed(GuiGraphicsExtractor gg, Font font, Component text, int x, int y, int maxWidth, int color) {
        gg.text(font, trim(font, text, maxWidth), x, y, color, false);
    }

    /** A label that always fits its slot — see {@link #trimmed}. */
    public static void trimmed(GuiGraphicsExtractor gg, Font font, String text, int x, int y, int maxWidth, int color) {
        gg.text(font, trim(font, text, maxWidth), x, y, color, false);
    }

    /** The label that fits {@code maxWidth}; the full text if it already does. */
    public static String trim(Font font, Component text, int maxWidth) {
        return trim(font, text == null ? "" : text.getString(), maxWidth);
    }

    public static String trim(Font font, String text, int maxWidth) {
        String s = text == null ? "" : text;
        // A zero or negative width yields an empty label.
        if (maxWidth <= 0) {
            return "";
        }
        if (font.width(s) <= maxWidth) {
            return s;
        }
        // When the ellipsis alone uses up the width, only the ellipsis is returned.
        int budget = maxWidth - font.width("…");
        return budget <= 0 ? "…" : font.plainSubstrByWidth(s, budget) + "…";
    }

    /**
     * Draws the first wrapped line of a styled component within {@code maxWidth}, followed
     * by an ellipsis if there is more.
     */
    public static void trimmedSeq(GuiGraphicsExtractor gg, Font font, Component text, int x, int y, int maxWidth, int color) {
        if (text == null || maxWidth <= 0) {
            return;
        }
        // A width of at least 1 is passed to split.
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, maxWidth));
        if (lines.isEmpty()) {
            return;
        }
        FormattedCharSequence line = lines.get(0);
        gg.text(font, line, x, y, color, false);
        if (lines.size() > 1) {
            // The ellipsis follows the first line but is pulled left so it still ends within
            // maxWidth. With a 48 px line, a 6 px ellipsis and a 50 px slot it is drawn at x + 44,
            // over the line's tail.
            gg.text(font, "…", x + Math.min(font.width(line), Math.max(0, maxWidth - font.width("…"))), y, color, false);
        }
    }

    /** Cache for {@link #dayWidth}: the list and language it was measured for, and the result. */
    private static @Nullable List<ColonyView.ChronicleLine> dayWidthFor;
    private static @Nullable Language dayWidthLanguage;
    private static int dayWidthValue;

    /**
     * The widest day cell the chronicle can draw, measured from the largest day in the list.
     * Cached per list and language because it walks every line.
     */
    public static int dayWidth(Font font, List<ColonyView.ChronicleLine> lines) {
        Language language = Language.getInstance(); //the day label changes with the language
        // The cache is keyed by list identity, not contents. The same list instance keeps its
        // cached width even after its lines change.
        if (lines != dayWidthFor || language != dayWidthLanguage) {
            dayWidthFor = lines;
            dayWidthLanguage = language;
            int max = 0;
            for (ColonyView.ChronicleLine line : lines) {
                max = Math.max(max, line.day());
            }
            // The cell is at least three digits wide plus 6 px of padding. An empty list measures
            // day 0.
            dayWidthValue = Math.max(font.width("000"),
                font.width(Component.translatable("elnofen.chronicle.day_short", max))) + 6;
        }
        return dayWidthValue;
    }

    /** Clamp a scroll offset into range. */
    public static int clampScroll(int scroll, int rows, int visible) {
        // The result lies in 0..rows - visible, and is 0 whenever everything fits. With 30 rows
        // and 10 visible it is 0..20.
        return Math.max(0, Math.min(scroll, Math.max(0, rows - visible)));
    }

    /** A thin vertical scrollbar. Draws nothing when everything fits. */
    public static void scrollbar(GuiGraphicsExtractor gg, int x, int y, int w, int h, int scroll, int rows, int visible) {
        if (w <= 0 || h <= 0 || rows <= visible || visible <= 0) {
            return;
        }
        // The thumb is proportional to visible / rows, with a floor of 8 px. With h = 100, visible
        // 10 and rows 40 it is 25 px. At scroll 30 its top lands at 75, the last position that
        // keeps it inside the track.
        int thumb = Math.max(8, h * visible / Math.max(1, rows));
        int thumbY = y + Math.min(h - thumb, h * Math.max(0, scroll) / Math.max(1, rows));
        // The kit plates need at least 9 px of height; smaller tracks use the flat fallback.
        if (h >= 9 && kit()) {
            //kit track at u=96, thumb at u=100
            verticalSlice(gg, x, y, w, h, 96);
            // Track and thumb are separate 4 px columns on the sheet, at u = 96 and u = 100.
            verticalSlice(gg, x, thumbY, w, thumb, 100);
            return;
        }
        gg.fill(x, y, x + w, y + h, 0x40000000);
        gg.fill(x, thumbY, x + w, thumbY + thumb, PANEL_FRAME);
    }

    /** A stretchable vertical plate (the kit scrollbar): caps top and bottom, stretched middle. */
    private static void verticalSlice(GuiGraphicsExtractor gg, int x, int y, int w, int h, int u) {
        int cap = Math.min(KIT_SCROLL_CAP, h / 2);
        blit(gg, x, y, w, cap, u, 24, KIT_SCROLL_CAP, cap);
        // The bottom cap ends at row 40, so a cap shorter than 4 rows takes the lowest rows of the
        // plate.
        blit(gg, x, y + h - cap, w, cap, u, 40 - cap, KIT_SCROLL_CAP, cap);
        // The middle is the 8 rows from v = 28 stretched to fit. KIT_SCROLL_CAP also serves as the
        // source width: the plate is 4 columns wide on the sheet and stretched to w.
        blit(gg, x, y + cap, w, h - 2 * cap, u, 28, KIT_SCROLL_CAP, 8);
    }

    /**
     * The frame for a view into the world map. Without the kit it is the 1px
     * {@link #PANEL_FRAME} outline.
     */
    public static void mapFrame(GuiGraphicsExtractor gg, int x, int y, int w, int h) {
        if (w >= 8 && h >= 8 && kit()) {
            nineSlice(gg, x, y, w, h, KIT_MAP_FRAME);
            return;
        }
        gg.outline(x, y, w, h, PANEL_FRAME);
    }

    /** The map's compass. The fallback is an "N" on a dark square. */
    public static void compass(GuiGraphicsExtractor gg, Font font, int x, int y) {
        if (kit()) {
            blit(gg, x, y, 16, 16, 128, 24, 16, 16);
            return;
        }
        gg.fill(x, y, x + 10, y + 10, 0x90000000);
        gg.text(font, "N", x + 2, y + 1, TEXT, false);
    }

    /**
     * A tiny 8px status glyph from the kit; {@code state} is clamped to 0..4. The fallback is
     * a dot in {@code fallbackColor}.
     */
    public static void stateIcon(GuiGraphicsExtractor gg, int state, int x, int y, int fallbackColor) {
        if (kit()) {
            // Five 8 px cells on row v = 80; out-of-range states draw the nearest end cell.
            blit(gg, x, y, 8, 8, Math.max(0, Math.min(4, state)) * 8, 80, 8, 8);
            return;
        }
        gg.fill(x + 1, y + 1, x + 6, y + 6, fallbackColor);
    }

    // ── Colony chrome ────────────────────────────────────────────────────────
    //
    // These draw from the kit when it is present and fall back to mood glyphs otherwise.

    /** A stockpile resource icon, indexed by the resource's ordinal on the kit sheet. */
    public static void resourceIcon(GuiGraphicsExtractor gg, Font font, ru.elnofen.core.colony.Resource resource, int x, int y) {
        if (kit()) {
            // Icons sit on row v = 96 in resource declaration order. Reordering or adding
            // resources moves or extends that row.
            blit(gg, x, y, 16, 16, resource.ordinal() * 16, 96, 16, 16);
            return;
        }
        icon(gg, font, resourceGlyph(resource), x, y + 4, 0xFFFFFFFF);
    }

    /** The mood glyph standing in for a resource when the kit is missing. */
    public static Mood resourceGlyph(ru.elnofen.core.colony.Resource r) {
        // The switch has no default, so a new resource constant fails to compile until it gets a
        // glyph.
        return switch (r) {
            case WOOD -> Mood.TREE;
            case STONE -> Mood.PICK;
            case FOOD -> Mood.WHEAT;
            case IRON -> Mood.GEAR;
            case SCIENCE -> Mood.BOOK;
            case GEMS -> Mood.COIN;
        };
    }

    /** Draws the stance icon from the kit; false without the kit. */
    public static boolean stanceIcon(GuiGraphicsExtractor gg, Strategy.Stance stance, int x, int y) {
        if (kit()) {
            // Stance icons follow stance declaration order on row v = 144.
            blit(gg, x, y, 16, 16, stance.ordinal() * 16, 144, 16, 16);
            return true;
        }
        return false;
    }

    /** Draws a toast icon from the kit, {@code kind} clamped to 0..3; false without the kit. */
    public static boolean toastIcon(GuiGraphicsExtractor gg, int kind, int x, int y) {
        if (kit()) {
            blit(gg, x, y, 16, 16, Math.max(0, Math.min(3, kind)) * 16, 160, 16, 16);
            return true;
        }
        return false;
    }

    /** Draws a map marker centred on {@code cx,cy}, {@code kind} clamped to 0..3; false without the kit. */
    public static boolean mapMark(GuiGraphicsExtractor gg, int kind, int cx, int cy) {
        if (kit()) {
            // The marker is 16x16, so -8 on both axes centres it.
            blit(gg, cx - 8, cy - 8, 16, 16, Math.max(0, Math.min(3, kind)) * 16, 176, 16, 16);
            return true;
        }
        return false;
    }

    // ── Per-job icons ────────────────────────────────────────────────────────
    //
    // Per-job 16×16 artwork is looked up at textures/gui/job/<job>.png in the
    // elnofen namespace through the client ResourceManager. A missing icon
    // makes the draw methods return false so the caller can draw a fallback.

    /** When the job icons were last probed. */
    private static long jobsCheckedMs = Long.MIN_VALUE;
    /**
     * These arrays are sized once from Job.values() and indexed by ordinal.
     */
    private static final Identifier[] JOB_ICON = new Identifier[Job.values().length];
    private static final boolean[] JOB_ICON_PRESENT = new boolean[Job.values().length];
    /** Job names are cached per language and dropped when the language changes. */
    private static @Nullable Language jobLanguage;
    private static final String[] JOB_NAME = new String[Job.values().length];

    /** The job for an ordinal; an ordinal out of range gives {@link Job#NONE}. */
    public static Job job(int ordinal) {
        Job[] jobs = Job.values();
        // Negative ordinals map to NONE as well.
        return ordinal >= 0 && ordinal < jobs.length ? jobs[ordinal] : Job.NONE;
    }

    /** The translated job name, resolved lazily and cached per language. */
    public static String jobName(Job job) {
        Language language = Language.getInstance();
        // A language change clears every cached name; entries refill lazily on the next lookup.
        if (jobLanguage != language) {
            jobLanguage = language;
            Arrays.fill(JOB_NAME, null);
        }
        String name = JOB_NAME[job.ordinal()];
        if (name == null) {
            name = Component.translatable(job.translationKey()).getString();
            JOB_NAME[job.ordinal()] = name;
        }
        return name;
    }

    /** Raw-index convenience; out-of-range ordinals name {@link Job#NONE}, as in {@link #job}. */
    public static String jobName(int ordinal) {
        return jobName(job(ordinal));
    }

    /**
     * The icon for a job, or null if its asset is absent.
     *
     * <p>Probes the whole set at most every {@link #RECHECK_MS} and keeps the answers, so a
     * lookup is usually just an array read.
     */
    public static @Nullable Identifier jobIcon(Job job) {
        long now = Util.getMillis();
        if (jobsCheckedMs == Long.MIN_VALUE || now - jobsCheckedMs > RECHECK_MS) {
            jobsCheckedMs = now;
            ResourceManager manager = Minecraft.getInstance().getResourceManager();
            for (Job j : Job.values()) {
                Identifier id = JOB_ICON[j.ordinal()];
                if (id == null) {
                    // Locale.ROOT keeps the lowercased file name independent of the user's locale.
                    // The id is built once; only its presence is re-probed.
                    id = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/job/" + j.name().toLowerCase(Locale.ROOT) + ".png");
                    JOB_ICON[j.ordinal()] = id;
                }
                JOB_ICON_PRESENT[j.ordinal()] = manager.getResource(id).isPresent();
            }
        }
        return JOB_ICON_PRESENT[job.ordinal()] ? JOB_ICON[job.ordinal()] : null;
    }

    public static boolean jobIcon(GuiGraphicsExtractor gg, Job job, int x, int y) {
        return jobIcon(gg, job, x, y, 16);
    }

    /**
     * Draws the job icon at {@code x,y} scaled to {@code size}×{@code size} and returns true
     * iff it was drawn; false means there is no icon for this job.
     */
    public static boolean jobIcon(GuiGraphicsExtractor gg, Job job, int x, int y, int size) {
        Identifier id = jobIcon(job);
        if (id == null || size <= 0) {
            return false;
        }
        // The whole 16x16 texture is scaled to size, so job art is expected to be 16x16.
        gg.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0.0F, 0.0F, size, size, 16, 16, 16, 16, 0xFFFFFFFF);
        return true;
    }

    public static boolean jobIconSmall(GuiGraphicsExtractor gg, Job job, int x, int y) {
        return jobIcon(gg, job, x, y, 14);
    }

    /** Job accent colour: war party → {@link #BAD}, otherwise {@link #GOOD}. */
    public static int jobColor(Job job) {
        return job.isWarParty() ? BAD : GOOD;
    }

    /** Whether the mouse is inside a rectangle. */
    public static boolean hover(int mx, int my, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * The fill behind a list row: selection, hover, or a zebra stripe on even
     * {@code index} values.
     */
    public static void rowBg(GuiGraphicsExtractor gg, int x, int y, int w, int h, int index, boolean selected, boolean hover) {
        // Selection takes precedence over hover; the stripe falls on even indexes, starting with
        // row 0.
        if (selected || hover) {
            gg.fill(x, y, x + w, y + h, selected ? ROW_SELECTED : ROW_HOVER);
        } else if (index % 2 == 0) {
            gg.fill(x, y, x + w, y + h, ROW_ALT);
        }
    }

    // ── Tooltips ─────────────────────────────────────────────────────────────

    /** Whether the current language has a translation for {@code key}. */
    public static boolean has(String key) {
        return Language.getInstance().has(key);
    }

    /** Sets a tooltip from component lines. */
    public static void tooltip(GuiGraphicsExtractor gg, Font font, int mx, int my, Component... lines) {
        // Unlike the list overload, this one does not skip an empty set of lines.
        gg.setComponentTooltipForNextFrame(font, List.of(lines), mx, my);
    }

    public static void tooltip(GuiGraphicsExtractor gg, Font font, int mx, int my, List<Component> lines) {
        if (!lines.isEmpty()) {
            gg.setComponentTooltipForNextFrame(font, lines, mx, my);
        }
    }

    /** Translation-key sugar over {@link #tooltip}; nothing is shown for an unknown key. */
    public static void tooltipKey(GuiGraphicsExtractor gg, Font font, int mx, int my, String key, Object... args) {
        // Only a key present in the current language gets a tooltip.
        if (has(key)) {
            gg.setComponentTooltipForNextFrame(font, List.of(Component.translatable(key, args)), mx, my);
        }
    }

    /** A one-line key hint, trimmed to fit and drawn in {@link #TEXT_OFF}. */
    public static void keyHints(GuiGraphicsExtractor gg, Font font, Component text, int x, int y, int maxWidth) {
        trimmed(gg, font, text, x, y, maxWidth, TEXT_OFF);
    }

    // ── Mood icons on screens ────────────────────────────────────────────────

    /** One mood glyph, drawn as text in the emoji font. */
    public static void icon(GuiGraphicsExtractor gg, Font font, @Nullable Mood glyph, int x, int y, int color) {
        if (glyph != null) {
            gg.text(font, Component.literal(glyph.glyph()).withStyle(Style.EMPTY.withFont(WarVillagerRenderer.EMOJI_FONT)), x + 1, y, color, false);
        }
    }

    /** The kind of a building, as the glyph drawn before its name. */
    public static Mood glyph(BuildingType type) {
        return switch (type) {
            case WAREHOUSE, STOREHOUSE -> Mood.BUILD;
            case MINE -> Mood.PICK;
            case QUARRY -> Mood.PICK;
            case HUT -> Mood.HOUSE;
            case LONGHOUSE -> Mood.HOUSE;
            case FARM, ANIMAL_PEN -> Mood.WHEAT;
            case LUMBER_CAMP -> Mood.TREE;
            case TREE_FARM -> Mood.TREE;
            case TAVERN -> Mood.MUSIC;
            case LIBRARY -> Mood.BOOK;
            case FORGE -> Mood.GEAR;
            case MARKET -> Mood.COIN;
            case INFIRMARY -> Mood.HEAL;
            case BARRACKS, ARCHERY_RANGE, CASTLE -> Mood.SWORD;
            case KEEP -> Mood.SWORD;
            case ADVENTURERS_GUILD, GUILD_HALL -> Mood.QUESTION;
            case WATCHTOWER, CAMP -> Mood.SWORD;
            case WALL -> Mood.SWORD;
            case ALTAR -> Mood.STAR;
            case PYRAMID -> Mood.PARTY;
            case TOTEM -> Mood.STAR;
            // Building types not listed get the BUILD glyph.
            default -> Mood.BUILD;
        };
    }

    /** One hue per building category. */
    public static int categoryColor(BuildingType type) {
        return switch (type) {
            case ALTAR, TOTEM -> 0xFFB08CFF; //shrines
            case HUT, LONGHOUSE -> 0xFF4FD07F; //housing
            case BARRACKS, ARCHERY_RANGE, KEEP, CASTLE, WATCHTOWER, CAMP, WALL -> BAD; //military
            case LIBRARY, MARKET, INFIRMARY, TAVERN, ADVENTURERS_GUILD, GUILD_HALL -> ACCENT; //services
            // Types not listed get the production hue.
            default -> 0xFFE0B33C; //production and everything else
        };
    }

    /** Colour for a stage index 0..4; anything else gets {@link #BAD}. */
    public static int stageColor(int stage) {
        return switch (stage) {
            case 0 -> GOOD;
            case 1 -> 0xFFB8C0C8;
            case 2 -> WARN;
            case 3 -> 0xFFFF9A4D;
            case 4 -> 0xFFFF5A3A;
            // Negative stages also get BAD.
            default -> BAD;
        };
    }

    public enum Panel {
        /** The plain panel, the default. */
        PLAIN,
        /** The header variant. */
        HEADER,
        /** The dark variant. */
        DARK;

        Slices slices() {
            return switch (this) {
                case HEADER -> KIT_PANEL_HEADER;
                case DARK -> KIT_PANEL_DARK;
                // PLAIN is the fallback for any other variant.
                default -> KIT_PANEL_PLAIN;
            };
        }
    }
}
