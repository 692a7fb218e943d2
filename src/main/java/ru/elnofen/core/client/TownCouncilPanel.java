package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Focus;
import ru.elnofen.core.player.Council;
import ru.elnofen.forge.Network;

/**
 * The Town Council card: a scrollable list of advice the player can give the colony -
 * attack another colony, raid a dungeon, research a branch or raise a building. Clicking
 * a row sends the choice to the server; the card then waits until advice can be given
 * again.
 */
final class TownCouncilPanel {

    /** A list row; {@code kind} is the advice sent on click, negative for plain text rows. */
    private record Row(int kind, int arg, Component label, int color) {
        /**
         * Negative kinds mark headings, blanks and "none" rows, which never take a click.
         */
        boolean clickable() {
            return kind >= 0;
        }
    }

    /** Height of one list row. */
    private static final int ROW_H = 14;

    private static final int SECTION_GAP = 4;
    /** Translucent white wash behind the hovered row. */
    private static final int HOVER_BG = 0x30FFFFFF;
    /** Width of the colour stripe beside a clickable row. */
    private static final int ROW_MARK_W = 3;

    private final List<Row> rows = new ArrayList<>();
    // Where the rows were drawn last frame, so a click maps onto the row it landed on.
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int shownScroll;
    /** Whether advice can be given right now; rows only take clicks while this is set. */
    private boolean armed;
    /** The colony view the rows were built for; a new view rebuilds them. */
    private @Nullable ColonyView rowsFor;

    /** Paints the card and returns the scroll offset, clamped to the rows. */
    int render(GuiGraphicsExtractor g, Font font, ColonyView v, int cx, int cy, int w, int h,
               int smx, int smy, int scroll) {
        // Re-read every frame, which also re-arms the card after a click.
        armed = v.adviceWait() <= 0;
        int y = cy;
        TownDraw.trimmed(g, font, Component.translatable("elnofen.screen.town.council.title"), cx, y, w, 0xFF6A7078);
        y += 11;
        Component status = armed
                ? Component.translatable("elnofen.screen.town.council.ready")
                : Component.translatable("elnofen.screen.town.council.wait",
                (v.adviceWait() + 59) / 60);
        TownDraw.trimmed(g, font, status, cx, y, w, armed ? 0xFF5FD37A : 0xFFFFC83C);
        y += 15;

        // Rebuild the rows only when a different view arrives.
        if (v != rowsFor) {
            rowsFor = v;
            rows.clear();
            collect(v);
        }
        // Rows that fit above the 12 pixels kept for the hint, at least one. For example, h = 200
        // with the list 26 below cy gives 11.
        int visible = Math.max(1, (cy + h - 12 - y) / ROW_H);
        scroll = TownDraw.clampScroll(scroll, rows.size(), visible);
        // Six pixels are taken off for the scrollbar only when the rows overflow.
        int cardW = w - (rows.size() > visible ? 6 : 0);
        listX = cx;
        listY = y;
        listW = cardW;
        // Covers every visible slot even when fewer rows remain. onClick bounds-checks the index
        // separately.
        listH = visible * ROW_H;
        shownScroll = scroll;
        for (int i = scroll; i < rows.size() && i - scroll < visible; i++) {
            Row row = rows.get(i);
            int ry = y + (i - scroll) * ROW_H;
            // Hover shows only on clickable rows while advice can be given.
            boolean hot = row.clickable() && armed
                    && smx >= cx && smx < cx + cardW && smy >= ry && smy < ry + ROW_H;
            if (hot) g.fill(cx, ry - 1, cx + cardW, ry + ROW_H - 2, HOVER_BG);
            if (row.clickable()) {
                // Clickable rows get a stripe in their own colour and an indented label.
                g.fill(cx + 2, ry + 1, cx + 2 + ROW_MARK_W, ry + 1 + 8, armed ? row.color : 0xFF6A7078);
                TownDraw.trimmed(g, font, row.label, cx + ROW_MARK_W + 5, ry + 1, cardW - ROW_MARK_W - 7,
                        armed ? (hot ? 0xFFFFC83C : 0xFFE6E9EC) : 0xFF6A7078);
            } else {
                TownDraw.trimmed(g, font, row.label, cx, ry + 1, cardW, row.color);
            }
        }
        TownDraw.trimmed(g, font, Component.translatable("elnofen.screen.town.council.hint"), cx, cy + h - 10, w, 0xFF6A7078);
        if (rows.size() > visible) {
            TownDraw.scrollbar(g, cx + w - 4, y, 4, listH, scroll, rows.size(), visible);
        }
        return scroll;
    }

    private void collect(ColonyView v) {
        section("war", Focus.Branch.MILITARY.color());
        // Set once any colony other than the player's own is listed.
        boolean json = false;
        for (ColonyView.Place place : v.places()) {
            if (place.id() == v.colonyId()) continue;
            rows.add(new Row(0, place.id(), Component.translatable(
                    "elnofen.screen.town.council.war.row", place.name()),
                    TownDraw.stageColor(place.stage())));
            json = true;
        }
        if (!json) {
            rows.add(new Row(-1, 0,
                    Component.translatable("elnofen.screen.town.council.war.none"),
                    0xFF9AA0A8));
        }

        section("dungeon", Focus.Branch.EXPANSION.color());
        if (v.dungeons().isEmpty()) {
            rows.add(new Row(-1, 0,
                    Component.translatable("elnofen.screen.town.council.dungeon.none"),
                    0xFF9AA0A8));
        }
        for (ColonyView.Dung dung : v.dungeons()) {
            rows.add(new Row(1, dung.id(), Component.translatable(
                    "elnofen.screen.town.council.dungeon.row",
                    dung.name(), dung.tier(), dung.distance()),
                    0xFFFF6A4D));
        }

        section("research", Focus.Branch.PEOPLE.color());
        for (Focus.Branch b : Focus.Branch.values()) {
            // adviceBranch counts from 1, so 0 matches no branch.
            boolean now = v.adviceBranch() == b.ordinal() + 1;
            Component name = Component.translatable(b.translationKey());
            // The ordinal is sent as the argument, so reordering Focus.Branch or BuildingType
            // changes what a click asks for.
            rows.add(new Row(2, b.ordinal(), now
                    ? Component.translatable("elnofen.screen.town.council.research.now", name)
                    : Component.translatable("elnofen.screen.town.council.research.row", name),
                    b.color()));
        }

        section("build", Focus.Branch.BUILDING.color());
        for (BuildingType type : Council.BUILD_CHOICES) {
            rows.add(new Row(3, type.ordinal(), Component.translatable(
                    "elnofen.screen.town.council.build.row",
                    Component.translatable(type.translationKey())),
                    Focus.Branch.BUILDING.color()));
        }
    }

    /** Adds a section heading, preceded by a blank row unless it is the first. */
    private void section(String key, int color) {
        // A blank, unclickable row spaces the sections.
        if (!rows.isEmpty()) rows.add(new Row(-1, 0, Component.empty(), 0));
        // The heading takes its branch colour at full alpha.
        rows.add(new Row(-1, 0, Component.translatable("elnofen.screen.town.council." + key),
                ARGB.color(255, color & 0xFFFFFF)));
    }

    void onClick(@Nullable ColonyView v, int mx, int my) {
        if (v == null || !armed) return;
        // Uses the bounds from the last render, so a click maps onto the rows as they were last
        // drawn.
        if (mx < listX || mx >= listX + listW || my < listY || my >= listY + listH) return;
        // Row slot plus the scroll shown then. For example, 30 pixels into the list is slot 2.
        int i = (my - listY) / ROW_H + shownScroll;
        if (i < 0 || i >= rows.size()) return;
        Row row = rows.get(i);
        if (!row.clickable()) return;
        Network.sendToServer(new Council.C2SAdvice(v.colonyId(), row.kind, row.arg));
        // Ignore further clicks until the next frame checks the wait again.
        armed = false;
    }
}
