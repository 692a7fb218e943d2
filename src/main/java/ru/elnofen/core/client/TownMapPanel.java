/*
 * Draws a top-down map of a colony view centred on its altar: wall and town rings, building
 * rectangles coloured by category and framed by state, the player, war-target and rally markers, a
 * box of buildings lacking a footprint, and compass letters. World X maps to screen x and world Z
 * to screen y, each taken relative to the altar and divided by a scale in blocks per pixel. Pan
 * and zoom live in the instance, and render records the scale it used so a later drag converts
 * pixels back into blocks. The static helpers building, ring, type and state are also called by
 * the plan panel. A hovered building gets a tooltip built from the same view.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyView;

public final class TownMapPanel {
    private static final Component NONE = Component.translatable("elnofen.cmd.map.none");
    private static final Component RUMOURED = Component.translatable("elnofen.screen.town.rumoured");
    private static final Component DIR_N = Component.translatable("elnofen.dir.short.n");
    private static final Component DIR_S = Component.translatable("elnofen.dir.short.s");
    private static final Component DIR_W = Component.translatable("elnofen.dir.short.w");
    private static final Component DIR_E = Component.translatable("elnofen.dir.short.e");

    /**
     * Cache of translated map labels shared by every instance, keyed by level and type ordinal;
     * label clears it when the active Language instance changes or it holds more than 512 entries.
     */
    private static final Map<Integer, String> LABELS = new HashMap<>();
    private static @Nullable Language labelLanguage;

    /**
     * Zoom multiplies the fitted scale, while the offsets are kept in blocks rather than pixels,
     * so they stay put when the panel is resized.
     */
    private float zoom = 1.0f;
    private float offsetX = 0;
    private float offsetZ = 0;
    /**
     * Scale used by the most recent render, read by drag; before the first render it is 1.0.
     */
    private float lastScale = 1.0f;

    public void reset() {
        zoom = 1.0f;
        offsetX = 0;
        offsetZ = 0;
    }

    public void zoom(double scroll) {
        // Scrolling up multiplies blocks-per-pixel by 0.8, which zooms in, and scrolling down
        // zooms out; from 1.0, seven scrolls up give about 0.21, which the clamp raises to 0.25.
        zoom = Mth.clamp(zoom * (scroll > 0 ? 0.8f : 1.25f), 0.25f, 4.0f);
    }

    public void drag(double dx, double dy) {
        // Pixels times the last scale gives blocks, and render divides by the same scale, so at an
        // unchanged zoom the map follows the mouse exactly.
        offsetX += (float) dx * lastScale;
        offsetZ += (float) dy * lastScale;
    }

    public void onClick(boolean doubleClick) {
        if (doubleClick) reset();
    }

    public void render(GuiGraphicsExtractor gg, Font font, ColonyView v,
                int x, int y, int w, int h, int mouseX, int mouseY, boolean stale) {
        // Without an altar there is no origin to place anything, so only the placeholder text is
        // drawn.
        if (v.altar() == null) {
            gg.centeredText(font, NONE, x + w / 2, y + Math.max(4, h / 2), 0xFF9AA0A8);
            return;
        }
        // The scale fits the larger radius plus an 8-block margin across the smaller panel side;
        // wall 40, town 56 and a 200x160 panel give (56+8)*2/160 = 0.8 blocks per pixel, and 0.05
        // is the floor.
        float baseScale = Math.max(0.05f,
                (Math.max(v.wallRadius(), v.townRadius()) + 8) * 2.0f / Math.max(1, Math.min(w, h)));
        float scale = baseScale * zoom;
        lastScale = scale;
        // The altar's screen position: the panel centre shifted by the pan offset converted from
        // blocks to pixels.
        int cx = x + w / 2 + (int) (offsetX / scale);
        int cy = y + h / 2 + (int) (offsetZ / scale);
        BlockPos altar = v.altar();

        ring(gg, cx, cy, v.wallRadius(), scale, x, y, w, h, 0xFF8FA2B8);
        ring(gg, cx, cy, v.townRadius(), scale, x, y, w, h, 0x60FFFFFF);

        ColonyView.Bld hovered = null;
        var unlocated = new ArrayList<ColonyView.Bld>();
        for (var b : v.buildings()) {
            var type = type(b);
            // Buildings whose type reports isRing are not drawn as rectangles here.
            if (type.isRing()) continue;
            // A building with no positive footprint has no known size or place, so it goes into
            // the rumoured list instead of onto the map.
            if (b.footprintX() <= 0 || b.footprintZ() <= 0) {
                unlocated.add(b);
                continue;
            }
            int bx = cx + Math.round((b.origin().getX() - altar.getX()) / scale);
            int bz = cy + Math.round((b.origin().getZ() - altar.getZ()) / scale);
            // Rectangles are at least 2 pixels wide and tall, so small buildings stay visible when
            // zoomed out.
            int bw = Math.max(2, Math.round(b.footprintX() / scale));
            int bh = Math.max(2, Math.round(b.footprintZ() / scale));
            // Rectangles lying wholly outside the panel are skipped, and those skipped can never
            // be hovered.
            if (bx + bw < x || bz + bh < y || bx > x + w || bz > y + h) continue;
            building(gg, font, b, type, bx, bz, bw, bh, stale);
            // Later buildings are drawn on top, so when rectangles overlap the last one under the
            // mouse wins.
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= bz && mouseY < bz + bh) hovered = b;
        }

        player(gg, v, cx, cy, scale, x, y, w, h);
        marker(gg, font, v.warTarget(), altar, cx, cy, scale, x, y, w, h, 0xFFFF6A4D, "elnofen.screen.town.war_target");
        marker(gg, font, v.rally(), altar, cx, cy, scale, x, y, w, h, 0xFF4FB8FF, "elnofen.screen.town.rally");

        unlocated(gg, font, unlocated, x, y, w, h);
        compass(gg, font, x, y, w, h);

        // The tooltip is shown only when the mouse also lies inside the current scissor area.
        if (hovered != null && gg.containsPointInScissor(mouseX, mouseY)) {
            gg.setComponentTooltipForNextFrame(font, tooltip(v, hovered), mouseX, mouseY);
        }
    }

    /** Buildings without a footprint, listed in a box at the bottom-left. */
    private void unlocated(GuiGraphicsExtractor gg, Font font, List<ColonyView.Bld> list,
                           int x, int y, int w, int h) {
        if (list.isEmpty()) return;
        List<Component> lines = rumouredLines(list);
        int lh = 10;
        // Rows are limited to what fits in the panel height less 24 pixels at 10 pixels each, with
        // at least one; h=100 allows 7 rows and any further lines are not shown.
        int rows = Math.max(1, Math.min(lines.size(), (h - 24) / lh));
        // The list is anchored to the panel's bottom edge and grows upward, with 12 more pixels
        // above it for the heading.
        int top = y + h - 4 - rows * lh;
        int boxW = Math.min(w - 8, 150);
        gg.fill(x + 2, top - 12, x + 2 + boxW, y + h - 2, 0xB00E1014);
        TownDraw.trimmed(gg, font, RUMOURED, x + 5, top - 10, boxW - 6, 0xFF6A7078);
        for (int i = 0; i < rows; i++) {
            TownDraw.trimmed(gg, font, lines.get(i), x + 5, top + i * lh, boxW - 6, 0xFF9AA0A8);
        }
    }

    private static List<Component> rumouredLines(List<ColonyView.Bld> list) {
        var lines = new ArrayList<Component>();
        // If any listed building has a known integrity (zero or more), every building gets its own
        // line with type, state and integrity, negatives shown as 0; otherwise the lines only
        // group buildings by type.
        boolean scouted = list.stream().anyMatch(b -> b.integrity() >= 0);
        if (scouted) {
            for (var b : list) {
                lines.add(Component.translatable("elnofen.screen.town.rumoured_line",
                        Component.translatable(type(b).translationKey()),
                        Component.translatable("elnofen.state." + state(b).name().toLowerCase(Locale.ROOT)),
                        Math.max(0, b.integrity())));
            }
            return lines;
        }
        // LinkedHashMap keeps types in first-seen order; two huts and one other type give a
        // counted huts line followed by the other type's plain name.
        var counts = new LinkedHashMap<BuildingType, Integer>();
        for (var b : list) counts.merge(type(b), 1, Integer::sum);
        counts.forEach((type, n) -> lines.add(n > 1
                ? Component.translatable("elnofen.screen.town.rumoured_count",
                Component.translatable(type.translationKey()), n)
                : Component.translatable(type.translationKey())));
        return lines;
    }

    static void building(GuiGraphicsExtractor gg, Font font, ColonyView.Bld b, BuildingType type,
                         int bx, int bz, int bw, int bh, boolean stale) {
        var state = state(b);
        int color = TownDraw.categoryColor(type);
        int frame = switch (state) {
            case INTACT -> 0xFFD8E0E8;
            case DAMAGED -> 0xFFFF9A4D;
            case DESTROYED -> 0xFF8A2020;
            case BUILDING -> 0xFFFFC83C;
            default -> 0xFF6A7078;
        };
        // Planned buildings are faint at alpha 64, stale data draws at 96 and current data at 192,
        // while the RGB always comes from the category colour.
        int fillAlpha = state == Building.State.PLANNED ? 64 : (stale ? 96 : 192);
        gg.fill(bx, bz, bx + bw, bz + bh, (fillAlpha << 24) | (color & 0x00FFFFFF));
        gg.outline(bx, bz, bw, bh, frame);

        // The progress bar appears only in the BUILDING state, when progress is known and the
        // rectangle is at least 4 pixels tall; it is a 1-pixel strip one pixel above the bottom
        // edge.
        if (state == Building.State.BUILDING && b.progress() >= 0 && bh >= 4) {
            // Progress is clamped to 0..100 and scaled by integer division, so width 30 at 45%
            // gives 13 pixels, never less than 1.
            int fillW = Math.max(1, bw * Mth.clamp(b.progress(), 0, 100) / 100);
            gg.fill(bx, bz + bh - 2, bx + fillW, bz + bh - 1, 0xFFFFC83C);
        }

        // At 26x14 or larger a text label is added, and the icon, which needs at least 14x14,
        // moves up 5 pixels to make room for it.
        boolean wide = bw >= 26 && bh >= 14;
        if (bw >= 14 && bh >= 14) {
            // The glyph is centred as if it were 18 pixels wide and 16 tall.
            int iy = bz + (bh - 16) / 2 - (wide ? 5 : 0);
            TownDraw.icon(gg, font, TownDraw.glyph(type), bx + (bw - 18) / 2, iy, 0xFFFFFFFF);
        }
        if (wide) {
            String label = label(type, b.level());
            // Rectangles 22 or more pixels tall hold the label just below their centre; shorter
            // ones put it directly under their bottom edge.
            int ty = bh >= 22 ? bz + bh / 2 + 4 : bz + bh + 1;
            gg.centeredText(font, TownDraw.trim(font, label, bw - 4), bx + bw / 2, ty, 0xFFF2F5F8);
        }
    }

    private static String label(BuildingType type, int level) {
        var language = Language.getInstance();
        if (labelLanguage != language || LABELS.size() > 512) {
            labelLanguage = language;
            LABELS.clear();
        }
        // The level is clamped to zero and multiplied by 256, so level 3 with ordinal 5 gives key
        // 773; every level of zero or less shares the unlevelled name.
        int key = Math.max(0, level) * 256 + type.ordinal();
        var text = LABELS.get(key);
        if (text == null) {
            text = level > 0
                    ? Component.translatable("elnofen.screen.town.map_label",
                    Component.translatable(type.translationKey()), level).getString()
                    : Component.translatable(type.translationKey()).getString();
            LABELS.put(key, text);
        }
        return text;
    }

    static void ring(GuiGraphicsExtractor gg, int cx, int cy, int radius, float scale,
                     int x, int y, int w, int h, int color) {
        // A radius of zero or less draws no ring at all.
        if (radius <= 0) return;
        // The circle is drawn as 48 separate 2x2 dots, 7.5 degrees apart, starting on the +X side
        // and turning toward +Z; only dots inside the panel are drawn.
        int segments = 48;
        for (int s = 0; s < segments; s++) {
            double a = s * 2.0 * Math.PI / segments;
            int px = cx + (int) Math.round(Math.cos(a) * radius / scale);
            int py = cy + (int) Math.round(Math.sin(a) * radius / scale);
            if (px >= x && px < x + w && py >= y && py < y + h) {
                gg.fill(px, py, px + 2, py + 2, color);
            }
        }
    }

    private void player(GuiGraphicsExtractor gg, ColonyView v, int cx, int cy, float scale,
                        int x, int y, int w, int h) {
        var mc = Minecraft.getInstance();
        // Nothing is drawn without a local player or an altar to measure from.
        if (mc.player == null || v.altar() == null) return;
        BlockPos pos = mc.player.blockPosition();
        int px = cx + Math.round((pos.getX() - v.altar().getX()) / scale);
        int py = cy + Math.round((pos.getZ() - v.altar().getZ()) / scale);
        // A player outside the visible area is not drawn at all, not pinned to the edge.
        if (px < x || px >= x + w || py < y || py >= y + h) return;
        // A 5x5 white square with a 3x3 blue centre.
        gg.fill(px - 2, py - 2, px + 3, py + 3, 0xFFFFFFFF);
        gg.fill(px - 1, py - 1, px + 2, py + 2, 0xFF1D6FD6);
    }

    private void marker(GuiGraphicsExtractor gg, Font font, BlockPos pos, BlockPos altar,
                        int cx, int cy, float scale, int x, int y, int w, int h, int color, String key) {
        // A null target or altar draws nothing, so an unset war target or rally point simply does
        // not appear.
        if (pos == null || altar == null) return;
        int px = cx + Math.round((pos.getX() - altar.getX()) / scale);
        int py = cy + Math.round((pos.getZ() - altar.getZ()) / scale);
        if (px < x || px >= x + w || py < y || py >= y + h) return;
        // Two crossing 7x3 bars form a plus sign centred on the point.
        gg.fill(px - 3, py - 1, px + 4, py + 2, color);
        gg.fill(px - 1, py - 3, px + 2, py + 4, color);
        // The label can use the space up to the panel's right edge, but never less than 20 pixels.
        TownDraw.trimmed(gg, font, Component.translatable(key), px + 5, py - 4,
                Math.max(20, x + w - px - 6), color);
    }

    private void compass(GuiGraphicsExtractor gg, Font font, int x, int y, int w, int h) {
        gg.centeredText(font, DIR_N, x + w / 2, y + 2, 0xFF6A7078);
        gg.centeredText(font, DIR_S, x + w / 2, y + h - 10, 0xFF6A7078);
        gg.text(font, DIR_W, x + 2, y + h / 2, 0xFF6A7078, false);
        gg.text(font, DIR_E, x + w - 2 - font.width(DIR_E), y + h / 2, 0xFF6A7078, false);
    }

    private static List<Component> tooltip(ColonyView v, ColonyView.Bld b) {
        var type = type(b);
        var list = new ArrayList<Component>();
        list.add(Component.translatable(type.translationKey()));
        // Shown as current level against the higher of current and target, so a target below the
        // current level never shows as a downgrade.
        list.add(Component.translatable("elnofen.screen.town.level", b.level(),
                Math.max(b.level(), b.targetLevel())).withColor(0xFF9AA0A8));
        list.add(Component.translatable("elnofen.state." + state(b).name().toLowerCase(Locale.ROOT))
                .withColor(stateColor(state(b))));
        if (b.integrity() >= 0) {
            // Integrity of 80 or more is green, anything lower amber.
            list.add(Component.translatable("elnofen.screen.town.integrity", b.integrity())
                    .withColor(b.integrity() >= 80 ? 0xFF5FD37A : 0xFFFFC83C));
        } else {
            // A negative integrity means it is not known, shown as a locked line.
            list.add(Component.translatable("elnofen.screen.town.integrity.locked").withColor(0xFF6A7078));
        }
        if (b.progress() >= 0) {
            list.add(Component.translatable("elnofen.screen.town.progress", b.progress())
                    .withColor(0xFFFFC83C));
        }
        // Job slots are listed for the building's level, treating a level below 1 as 1.
        for (var en : type.jobSlots(Math.max(1, b.level())).entrySet()) {
            list.add(Component.translatable("elnofen.screen.town.slot",
                    Component.translatable(en.getKey().translationKey()), en.getValue()).withColor(0xFF9AA0A8));
        }
        for (var p : v.people()) {
            // Workers are matched by the building id each person reports.
            if (p.building() == b.id()) {
                list.add(Component.translatable("elnofen.screen.town.worker", p.name(), p.level())
                        .withColor(0xFFE6E9EC));
            }
        }
        if (v.altar() != null) {
            // Distance is horizontal only and truncated to whole blocks; dx 30 and dz 40 give 50.
            int dx = b.origin().getX() - v.altar().getX();
            int dz = b.origin().getZ() - v.altar().getZ();
            list.add(Component.translatable("elnofen.screen.town.from_altar",
                    (int) Math.sqrt(dx * dx + dz * dz)).withColor(0xFF6A7078));
        }
        return list;
    }

    /**
     * Text colours for the tooltip; these differ from the frame colours used in building.
     */
    private static int stateColor(Building.State s) {
        return switch (s) {
            case INTACT -> 0xFF5FD37A;
            case DAMAGED -> 0xFFFF9A4D;
            case DESTROYED -> 0xFFFF6A4D;
            case BUILDING -> 0xFFFFC83C;
            default -> 0xFF6A7078;
        };
    }

    // An unknown ordinal falls back to HUT instead of throwing.
    static BuildingType type(ColonyView.Bld b) {
        var all = BuildingType.values();
        return b.type() >= 0 && b.type() < all.length ? all[b.type()] : BuildingType.HUT;
    }

    /**
     * A state ordinal outside the enum's range falls back to PLANNED, as type falls back to HUT.
     */
    static Building.State state(ColonyView.Bld b) {
        var all = Building.State.values();
        return b.state() >= 0 && b.state() < all.length ? all[b.state()] : Building.State.PLANNED;
    }
}
