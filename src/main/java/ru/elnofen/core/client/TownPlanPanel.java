/*
 * Draws every lot relative to the altar, either filled with its building's category colour when
 * built or outlined when free, then draws footprinted buildings over them through the map panel's
 * building helper, along with the wall and town rings and a footer counting built lots. Pan and
 * zoom work as on the town map, except that the scale comes from extent, which grows to take in
 * every lot, and the offsets are clamped to that extent on each render. Nothing past the early
 * checks is drawn when TownPanels.gate returns true, or when the view has no altar or no lots.
 * Hovering a lot shows a tooltip about the lot and its building.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyView;

/**
 * Map of every lot and the building on it, with its own pan and zoom.
 */
public final class TownPlanPanel {
    private float zoom = 1.0f;
    private float offsetX = 0;
    private float offsetZ = 0;
    private float lastScale = 1.0f;

    public void reset() {
        zoom = 1.0f;
        offsetX = 0;
        offsetZ = 0;
    }

    public void zoom(double scroll) {
        zoom = Mth.clamp(zoom * (scroll > 0 ? 0.8f : 1.25f), 0.25f, 4.0f);
    }

    public void drag(double dx, double dy) {
        offsetX += (float) dx * lastScale;
        offsetZ += (float) dy * lastScale;
    }

    public void onClick(boolean doubleClick) {
        if (doubleClick) reset();
    }

    public void render(GuiGraphicsExtractor gg, Font font, ColonyView v,
                int x, int y, int w, int h, int mouseX, int mouseY, boolean stale) {
        if (TownPanels.gate(gg, font, v, 2, x, y, w, h)) return;
        if (v.altar() == null || v.lots().isEmpty()) {
            gg.centeredText(font,
                    Component.literal(TownDraw.trim(font,
                            Component.translatable("elnofen.screen.town.plan.none"), Math.max(20, w - 8))),
                    x + w / 2, y + Math.max(4, h / 2 - 4), 0xFF9AA0A8);
            return;
        }
        // The bottom 12 pixels are kept for the count line, and the map area is never shorter than
        // 20 pixels.
        int viewH = Math.max(20, h - 12);
        BlockPos altar = v.altar();
        int extent = extent(v, altar);
        float baseScale = Math.max(0.05f, extent * 2.0f / Math.max(1, Math.min(w, viewH)));
        float scale = baseScale * zoom;
        lastScale = scale;
        // Offsets are in blocks, so clamping to the extent keeps the altar from being dragged
        // further than the plan's own radius; a drag past the limit is pulled back on the next
        // render.
        offsetX = Mth.clamp(offsetX, -extent, extent);
        offsetZ = Mth.clamp(offsetZ, -extent, extent);
        int cx = x + w / 2 + (int) (offsetX / scale);
        int cy = y + viewH / 2 + (int) (offsetZ / scale);

        TownMapPanel.ring(gg, cx, cy, v.wallRadius(), scale, x, y, w, viewH, 0xFF8FA2B8);
        TownMapPanel.ring(gg, cx, cy, v.townRadius(), scale, x, y, w, viewH, 0x60FFFFFF);

        ColonyView.Lot hovered = null;
        int placed = 0;
        for (var l : v.lots()) {
            // Built lots are counted before culling, so the footer covers lots that are off screen
            // too.
            boolean built = l.buildingId() >= 0;
            if (built) placed++;
            int lx = cx + Math.round((l.x() - altar.getX()) / scale);
            int lz = cy + Math.round((l.z() - altar.getZ()) / scale);
            int lw = Math.max(2, Math.round(l.w() / scale));
            int lh = Math.max(2, Math.round(l.d() / scale));
            if (lx + lw < x || lz + lh < y || lx > x + w || lz > y + viewH) continue;
            if (built) {
                var b = building(v, l.buildingId());
                // A lot whose building id is not found among the view's buildings is filled blue.
                int color = b == null ? 0xFF4FB8FF : TownDraw.categoryColor(TownMapPanel.type(b));
                gg.fill(lx, lz, lx + lw, lz + lh, ((stale ? 48 : 80) << 24) | (color & 0x00FFFFFF));
                gg.outline(lx, lz, lw, lh, 0xFF3A4450);
            } else {
                // A free lot with a non-empty type string is treated as reserved and framed amber;
                // one without a type is framed grey.
                int frame = l.type().isEmpty() ? 0xFF6A7078 : 0xFFFFC83C;
                gg.outline(lx, lz, lw, lh, frame);            // empty plot, optionally reserved
            }
            // Lot ids are written only on lots at least 22 pixels on both sides.
            if (lw >= 22 && lh >= 22) {
                gg.centeredText(font, String.valueOf(l.id()), lx + lw / 2, lz + lh / 2 - 4, 0xFF6A7078);
            }
            if (mouseX >= lx && mouseX < lx + lw && mouseY >= lz && mouseY < lz + lh) hovered = l;
        }

        // Buildings with a footprint, drawn over their lots.
        for (var b : v.buildings()) {
            var type = TownMapPanel.type(b);
            if (type.isRing()) continue;
            // Buildings without a footprint are left out entirely; this panel has no rumoured
            // list.
            if (b.footprintX() <= 0 || b.footprintZ() <= 0) continue;
            int bx = cx + Math.round((b.origin().getX() - altar.getX()) / scale);
            int bz = cy + Math.round((b.origin().getZ() - altar.getZ()) / scale);
            int bw = Math.max(2, Math.round(b.footprintX() / scale));
            int bh = Math.max(2, Math.round(b.footprintZ() / scale));
            if (bx + bw < x || bz + bh < y || bx > x + w || bz > y + viewH) continue;
            TownMapPanel.building(gg, font, b, type, bx, bz, bw, bh, stale);
        }

        TownDraw.trimmed(gg, font,
                Component.translatable("elnofen.screen.town.plan.count", placed, v.lots().size()),
                x, y + h - 12 + 2, w, 0xFF9AA0A8);
        if (hovered != null && gg.containsPointInScissor(mouseX, mouseY)) {
            gg.setComponentTooltipForNextFrame(font, tooltip(v, hovered), mouseX, mouseY);
        }
    }

    /** Radius that always frames the whole plan, however far the districts spread out. */
    private int extent(ColonyView v, BlockPos altar) {
        // The radius starts from the rings plus 8 and grows to each lot's farthest edge plus 4;
        // rings 40 and 56 give 64, and a lot starting 70 blocks east with width 10 raises it to
        // 84.
        int r = Math.max(v.wallRadius(), v.townRadius()) + 8;
        for (var l : v.lots()) {
            int dx = Math.max(Math.abs(l.x() - altar.getX()), Math.abs(l.x() + l.w() - altar.getX()));
            int dz = Math.max(Math.abs(l.z() - altar.getZ()), Math.abs(l.z() + l.d() - altar.getZ()));
            r = Math.max(r, Math.max(dx, dz) + 4);
        }
        return r;
    }

    private static List<Component> tooltip(ColonyView v, ColonyView.Lot l) {
        var list = new ArrayList<Component>();
        list.add(Component.translatable("elnofen.screen.town.plan.lot", l.id(), l.w(), l.d()));
        boolean built = l.buildingId() >= 0;
        // Built wins over reserved, so a built lot that still carries a type string is reported as
        // built.
        boolean reserved = !built && !l.type().isEmpty();
        list.add(Component.translatable(built ? "elnofen.screen.town.plan.built"
                        : reserved ? "elnofen.screen.town.plan.reserved" : "elnofen.screen.town.plan.free")
                .withColor(built ? 0xFF5FD37A : reserved ? 0xFFFFC83C : 0xFF6A7078));
        // The lot's type string must exactly match an enum constant's name; an empty or unknown
        // name adds no type line.
        var type = type(l.type());
        if (type != null) {
            list.add(Component.translatable(type.translationKey()).withColor(0xFFE6E9EC));
        }
        var b = building(v, l.buildingId());
        if (b != null) {
            list.add(Component.translatable("elnofen.screen.town.level",
                    b.level(), Math.max(b.level(), b.targetLevel())).withColor(0xFF9AA0A8));
            list.add(Component.translatable("elnofen.state."
                    + TownMapPanel.state(b).name().toLowerCase(Locale.ROOT)).withColor(0xFF9AA0A8));
        }
        return list;
    }

    /**
     * A linear scan over the view's buildings; a negative id or no match returns null.
     */
    private static ColonyView.Bld building(ColonyView v, int id) {
        if (id < 0) return null;
        for (var b : v.buildings()) {
            if (b.id() == id) return b;
        }
        return null;
    }

    private static BuildingType type(String name) {
        if (name == null || name.isEmpty()) return null;
        for (var t : BuildingType.values()) {
            if (t.name().equals(name)) return t;
        }
        return null;
    }
}
