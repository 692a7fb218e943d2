package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Focus;
import ru.elnofen.core.colony.Focus.Branch;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.Mood;

/**
 * Research tree tab of the Town screen: one lane per {@link Focus.Branch}, one column per
 * tier, one disc node per {@link Research}.
 *
 * <p>Node state is read from the {@link ColonyView}: DONE off the {@code researched} list,
 * NOW off {@code researching}, the rest derived from prerequisites, excludes, doctrine and
 * required buildings.</p>
 *
 * <p>{@link #render} returns the scroll offset actually shown (one unit = one 16px row,
 * clamped).</p>
 */
public final class ResearchTree {
    private static final int UNIT = 16;        // vertical scroll grain, px
    private static final int NODE_H = 18;
    private static final int R = 8;            // node disc radius, px
    private static final int ROW = NODE_H + 4;
    private static final int COL_GAP = 12;
    private static final int LANE_HEAD = 13;   // lane header band height
    private static final int LANE_PAD = 5;     // bottom pad inside a lane box

    private static final int C_LOCKED_FRAME = 0xFF3A3F47;
    private static final int C_LOCKED_BG = 0xE0181A1E;
    private static final int C_OPEN_BG = 0xE020262E;
    private static final int C_DONE_BG = 0xE01E3A22;
    private static final int C_NOW_BG = 0xE03A3010;
    private static final int C_LINE_DIM = 0xFF33383F;
    private static final int C_EXCLUDED_FRAME = 0xFF8A3A3A;
    private static final int C_EXCLUDED_LINE = 0xFFB04A4A;
    private static final float EXCLUDED_DASH = 3f;

    private enum State { DONE, NOW, OPEN, LOCKED, EXCLUDED }

    /** One graph node: which lane + tier it sits at, plus the colony-dependent state. */
    private static final class Node {
        final Research r;
        final Branch b;
        int col;
        int row;
        int x;
        int y;
        State state;
        String label = "";
        @Nullable String pct;

        Node(Research r) {
            this.r = r;
            this.b = Focus.branch(r);
        }
    }

    /** Cached layout geometry; rebuilt when the view, panel width, column origin or language change. */
    private record Layout(
            ColonyView view, int x, int w, Language lang, boolean[] done, int cols,
            EnumMap<Branch, List<Node>> byBranch, Node[] nodes,
            int colW, int[] laneTop, int[] laneRows, int contentH,
            String[] tierTitle, String[] branchTitle, String[] branchDone,
            @Nullable String militaryExtra) {
    }

    private static @Nullable Layout cache;

    private ResearchTree() {
    }

    /** Colony-dependent state of one research node, from the view. */
    private static State state(final ColonyView v, final Research r, final boolean[] done) {
        if (done[r.ordinal()]) {
            return State.DONE;
        }
        if (v.researching() == r.ordinal()) {
            return State.NOW;
        }
        // Exclusion is tested before prerequisites, so a research shut out by a rival shows
        // EXCLUDED even when its own prerequisites are missing. DONE and NOW are tested first, so
        // a finished or running research is never shown as excluded.
        if (excludedBy(r, done) != null) {
            return State.EXCLUDED;
        }
        for (final Research req : r.requires) {
            if (!done[req.ordinal()]) {
                return State.LOCKED;
            }
        }
        if (r.requiresDoctrine() != Doctrine.NONE && Doctrine.byOrdinal(v.doctrine()) != r.requiresDoctrine()) {
            return State.LOCKED;
        }
        return hasBuilding(v, r.requiresBuilding) ? State.OPEN : State.LOCKED;
    }

    /** First excluded-by research already done, or null. */
    private static @Nullable Research excludedBy(final Research r, final boolean[] done) {
        for (final Research e : r.excludes()) {
            if (done[e.ordinal()]) {
                return e;
            }
        }
        return null;
    }

    /** A usable (non-planned, non-destroyed) building of this type is present in the view. */
    static boolean hasBuilding(final ColonyView v, final @Nullable BuildingType type) {
        // A null type means the research needs no building.
        if (type == null) {
            return true;
        }
        for (final ColonyView.Bld b : v.buildings()) {
            if (b.type() != type.ordinal()) {
                continue;
            }
            final int state = b.state();
            // Planned and destroyed buildings do not count; a building in any other state does.
            if (state == Building.State.PLANNED.ordinal() || state == Building.State.DESTROYED.ordinal()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** Longest-prerequisite-chain + 1, with a floor of the node's declared minimum tier. */
    private static int column(final Research r, final int[] col0) {
        // Zero marks an unvisited entry, so only a positive column is memoized; a result of 0
        // would be recomputed on every call. The recursion assumes the requires graph has no
        // cycle, since a cycle would never bottom out. Example: tier 1 with prerequisites at
        // columns 2 and 3 gives column 4.
        final int memo = col0[r.ordinal()];
        if (memo > 0) {
            return memo;
        }
        int c = r.tier;
        for (final Research req : r.requires) {
            c = Math.max(c, column(req, col0) + 1);
        }
        col0[r.ordinal()] = c;
        return c;
    }

    /** Builds the layout for this view, or reuses the cached one. */
    private static Layout layout(final Font font, final ColonyView v, final int x, final int w) {
        final Language lang = Language.getInstance();
        Layout l = cache;
        // The view is compared by identity. A new ColonyView instance rebuilds everything, but
        // changes inside the same instance are picked up only when x, w, the language or the
        // instance changes. There is a single static slot, so two trees with different views would
        // rebuild each other every frame.
        if (l == null || l.view != v || l.x != x || l.w != w || l.lang != lang) {
            final Research[] all = Research.values();
            final boolean[] done = new boolean[all.length];
            for (final int id : v.researched()) {
                // Ids outside the Research range are ignored rather than failing.
                if (id >= 0 && id < done.length) {
                    done[id] = true;
                }
            }
            final int[] col0 = new int[all.length];
            int cols = 1;
            final EnumMap<Branch, List<Node>> byBranch = new EnumMap<>(Branch.class);
            for (final Research r : all) {
                final Node n = new Node(r);
                n.col = column(r, col0);
                n.state = state(v, r, done);
                cols = Math.max(cols, n.col);
                byBranch.computeIfAbsent(n.b, k -> new ArrayList<>()).add(n);
            }
            final Node[] nodes = new Node[all.length];
            for (final List<Node> lane : byBranch.values()) {
                for (final Node n : lane) {
                    nodes[n.r.ordinal()] = n;
                }
            }
            // Per (branch, column): sort by the lowest row of same-lane prerequisites so tree
            // levels follow their roots instead of scrambling in declaration order.
            final int colW = Math.max(56, (w - 2) / cols);
            // Columns are at least 56px wide, so with many tiers the tree can run past w. Example:
            // w = 400 and cols = 5 give colW = 79 and labelW = 67.
            final int labelW = colW - COL_GAP;
            int contentH = 0;
            final Branch[] branches = Branch.values();
            final int[] laneTop = new int[branches.length];
            final int[] laneRows = new int[branches.length];
            for (final Branch b : branches) {
                final List<Node> laneNodes = byBranch.getOrDefault(b, List.of());
                int maxRows = 0;
                // Columns are ranked left to right on purpose. anchorRow reads the rows of
                // prerequisites in earlier columns, which this loop has already assigned by then.
                // In any other order the sort would read rows still at their default 0.
                for (int c = 1; c <= cols; c++) {
                    final List<Node> colNodes = new ArrayList<>();
                    for (final Node n : laneNodes) {
                        if (n.col == c) {
                            colNodes.add(n);
                        }
                    }
                    // Nodes without a same-lane prerequisite in an earlier column sort last
                    // within their column.
                    colNodes.sort((a, p) -> {
                        final int ka = anchorRow(a, nodes);
                        final int kb = anchorRow(p, nodes);
                        return ka != kb ? Integer.compare(ka, kb) : Integer.compare(a.r.ordinal(), p.r.ordinal());
                    });
                    for (int i = 0; i < colNodes.size(); i++) {
                        colNodes.get(i).row = i;
                    }
                    maxRows = Math.max(maxRows, colNodes.size());
                }
                laneTop[b.ordinal()] = contentH;
                laneRows[b.ordinal()] = maxRows;
                // An empty lane takes no height, and render skips empty lanes too. render
                // recomputes the same height from laneRows, so the two formulas must stay in step.
                // Example: 3 rows give 13 + 66 + 5 = 84px.
                final int laneH = laneNodes.isEmpty() ? 0 : LANE_HEAD + maxRows * ROW + LANE_PAD;
                for (final Node n : laneNodes) {
                    n.x = x + (n.col - 1) * colW;
                    // n.y is relative to the top of the content; render adds the scroll origin sy.
                    n.y = contentH + LANE_HEAD + n.row * ROW;
                }
                contentH += laneH;
            }
            // Per-view title strings, extracted + trimmed once per layout instead of every frame.
            final String[] tierTitle = new String[cols + 1];
            // Index 0 stays unused so titles index directly by column, 1..cols.
            for (int c = 1; c <= cols; c++) {
                tierTitle[c] = TownDraw.trim(font, Component.translatable("elnofen.screen.town.research.tier", c), labelW - 6);
            }
            final String[] branchTitle = new String[branches.length];
            final String[] branchDone = new String[branches.length];
            String militaryExtra = null;
            for (final Branch b : branches) {
                final List<Node> laneNodes = byBranch.getOrDefault(b, List.of());
                int d = 0;
                for (final Node n : laneNodes) {
                    if (n.state == State.DONE) {
                        d++;
                    }
                }
                branchTitle[b.ordinal()] = Component.translatable(b.translationKey()).getString().toUpperCase(Locale.ROOT);
                branchDone[b.ordinal()] = d + "/" + laneNodes.size();
                if (b == Branch.MILITARY && v.doctrine() > 0) {
                    militaryExtra = Component.translatable("elnofen.screen.town.research.doctrine",
                            Component.translatable(Doctrine.byOrdinal(v.doctrine()).translationKey())).getString();
                }
            }
            // Node labels: NOW nodes shrink the title to share the row with the live percent,
            // so name and percent can never overlap.
            for (final Node n : nodes) {
                // The disc takes 2R px plus an 8px gap. Example: labelW 67 leaves 67 - 16 - 8 =
                // 43px. A NOW node also gives up the percent width plus 3px. The floor of 8 keeps
                // trim from getting a zero or negative width.
                int budget = labelW - 2 * R - 8;
                if (n.state == State.NOW) {
                    // The percent text is captured with the layout. Only the progress arc in
                    // render reads researchPercent every frame.
                    n.pct = Mth.clamp(v.researchPercent(), 0, 100) + "%";
                    budget -= font.width(n.pct) + 3;
                }
                n.label = TownDraw.trim(font, Component.translatable(n.r.translationKey()), Math.max(8, budget));
            }
            l = new Layout(v, x, w, lang, done, cols, byBranch, nodes,
                    colW, laneTop, laneRows, contentH, tierTitle, branchTitle, branchDone, militaryExtra);
            cache = l;
        }
        return l;
    }

    /**
     * Draws one frame of the tree inside the clip rect {@code (x, y)..(x+w, y+h)}.
     *
     * @param scroll requested scroll offset in {@link #UNIT}-px rows; the offset actually
     *               drawn (clamped to content) is returned so the caller can store it
     */
    public static int render(final GuiGraphicsExtractor gg, final Font font, final ColonyView v,
                             final int x, final int y, final int w, final int h, final int mx, final int my, int scroll) {
        final Layout l = layout(font, v, x, w);
        final boolean[] done = l.done;
        final int cols = l.cols;
        final EnumMap<Branch, List<Node>> byBranch = l.byBranch;
        final Node[] nodes = l.nodes;
        final int colW = l.colW;
        final int labelW = colW - COL_GAP;

        // Top of the scrolling body, below the tier headers.
        final int top = y + 11;
        final int contentH = l.contentH;
        final int[] laneTop = l.laneTop;
        final int[] laneRows = l.laneRows;
        // 11px is the frozen tier header band, a 9px strip plus a gap. The rest of h is split into
        // 16px units, with at least one. maxU rounds up: contentH 100 gives 7 units.
        final int vis = Math.max(1, (h - 11) / UNIT);
        final int maxU = (contentH + UNIT - 1) / UNIT;
        scroll = TownDraw.clampScroll(scroll, maxU, vis);
        // sy is the screen y of content offset 0; scrolling moves it up in whole 16px units.
        final int sy = top - scroll * UNIT;

        // --- Column headers (frozen: they never scroll away). ---
        for (int c = 1; c <= cols; c++) {
            final int cx = x + (c - 1) * colW;
            gg.fill(cx, y, cx + labelW, y + 9, 0x60000000);
            gg.text(font, l.tierTitle[c], cx + 3, y + 1, 0xFF6A7078, false);
        }

        // The scissor starts below the headers, which were drawn before it, so they stay fixed
        // while the body scrolls.
        gg.enableScissor(x, top, x + w, y + h);
        // pulse runs 0..1 with a period of about 1.9 s (2π × 300 ms), so the NOW frame alpha
        // swings between 160 and 255.
        final float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 300.0f);

        // --- Lane boxes with headers. ---
        for (final Branch b : Branch.values()) {
            final List<Node> laneNodes = byBranch.getOrDefault(b, List.of());
            if (laneNodes.isEmpty()) {
                continue;
            }
            final int ly = sy + laneTop[b.ordinal()];
            final int lh = LANE_HEAD + laneRows[b.ordinal()] * ROW + LANE_PAD;
            // Lanes wholly above or below the clip are skipped; lh must match laneH from the
            // layout.
            if (ly + lh < top || ly > y + h) {
                continue;
            }
            final int bc = b.color();
            gg.fill(x, ly, x + w, ly + lh - 2, ARGB.color(24, bc & 0xFFFFFF));
            gg.fill(x, ly, x + 2, ly + lh - 2, bc);
            final String title = l.branchTitle[b.ordinal()];
            gg.text(font, title, x + 6, ly + 2, bc, false);
            int right = x + 12 + font.width(title);
            if (b == Branch.MILITARY && l.militaryExtra != null) {
                gg.text(font, l.militaryExtra, right, ly + 2, 0xFF9AA0A8, false);
                right += 6 + font.width(l.militaryExtra);
            }
            // Done/total readout, right-aligned, plus a hairline after the title.
            final String count = l.branchDone[b.ordinal()];
            gg.text(font, count, x + w - 4 - font.width(count), ly + 2, 0xFF6A7078, false);
            // The hairline runs from just after the title, or the doctrine text, to 4px short of
            // the count.
            gg.fill(right - 4, ly + 6, x + w - 8 - font.width(count), ly + 7, ARGB.color(96, bc & 0xFFFFFF));
        }

        // --- Connectors and exclusion ties, drawn before the nodes so the discs sit on top. ---
        for (final Node n : nodes) {
            for (final Research req : n.r.requires) {
                final Node p = nodes[req.ordinal()];
                // p is never null, since layout gives every Research a node; the check only guards
                // the array read.
                if (p != null) {
                    connector(gg, p, n, sy, labelW, top, y + h);
                }
            }
            for (final Research on : n.r.excludes()) {
                final Node p = nodes[on.ordinal()];
                // Each exclusive pair is drawn once, from the lower-ordinal side. An exclusion
                // listed only on the higher-ordinal research gets no tie.
                if (p != null && n.r.ordinal() < on.ordinal()) {
                    exclusion(gg, n, p, sy, top, y + h);
                }
            }
        }

        // --- Node discs. ---
        Node hovered = null;
        for (final Node n : nodes) {
            final int nx = n.x;
            final int ny = sy + n.y;
            // Culling uses the node's own height, so partly visible nodes are still drawn and
            // clipped by the scissor.
            if (ny + NODE_H < top || ny > y + h) {
                continue;
            }
            final int bColor = n.b.color();
            final int bg;
            int frame;
            final int text;
            switch (n.state) {
                case DONE -> {
                    bg = C_DONE_BG;
                    frame = 0xFF5FD37A;
                    text = 0xFFE6E9EC;
                }
                case NOW -> {
                    bg = C_NOW_BG;
                    frame = ARGB.color(160 + (int) (95 * pulse), 0xFFC83C);
                    text = 0xFFFFC83C;
                }
                case OPEN -> {
                    bg = C_OPEN_BG;
                    frame = bColor;
                    text = 0xFFE6E9EC;
                }
                case EXCLUDED -> {
                    bg = C_LOCKED_BG;
                    frame = C_EXCLUDED_FRAME;
                    text = 0xFF6A7078;
                }
                default -> {
                    bg = C_LOCKED_BG;
                    frame = C_LOCKED_FRAME;
                    text = 0xFF6A7078;
                }
            }
            final int cx = nx + R + 1;
            final int cy = ny + R + 1;
            // Disc with a 1px ring.
            SkillWeb.disc(gg, cx, cy, R, bg);
            SkillWeb.outlineDisc(gg, cx, cy, R, frame);
            if (n.state == State.NOW) {
                // Live progress arc.
                final int pct = Mth.clamp(v.researchPercent(), 0, 100);
                SkillWeb.ringPoly(gg, cx, cy, R + 2f, 2, 0xFFFFC83C, pct / 100.0f);
            } else if (n.state == State.DONE) {
                // Unlock ring: a soft halo in the done-green marks the finished spine at a glance.
                SkillWeb.outlineDisc(gg, cx, cy, R + 2, ARGB.color(110, 0x5FD37A));
            }
            final Mood gm = n.r.requiresBuilding != null ? TownDraw.glyph(n.r.requiresBuilding) : branchGlyph(n.b);
            TownDraw.icon(gg, font, gm, cx - 6, cy - 4,
                    n.state == State.LOCKED || n.state == State.EXCLUDED ? 0xFF6A6F77 : 0xFFFFFFFF);

            // Label: checkmark for DONE, live percent for NOW; the title is shrunk to share
            // the row with the percent.
            final int lx = nx + 2 * R + 6;
            final String pct = n.pct;
            if (n.state == State.NOW && pct != null) {
                gg.text(font, pct, nx + labelW - 3 - font.width(pct), ny + (NODE_H - 8) / 2, 0xFFFFC83C, false);
            } else if (n.state == State.DONE) {
                gg.text(font, "\u2714", cx + R - 5, cy - 1, 0xFF5FD37A, false);
            }
            gg.text(font, n.label, lx, ny + (NODE_H - 8) / 2, text, false);

            // The first hit wins. my >= top keeps the frozen header strip from hovering nodes
            // scrolled under it.
            if (hovered == null && mx >= nx && mx < nx + labelW && my >= ny && my < ny + NODE_H
                    && my >= top && gg.containsPointInScissor(mx, my)) {
                hovered = n;
            }
        }
        gg.disableScissor();
        TownDraw.scrollbar(gg, x + w - 4, top, 4, h - 11, scroll, maxU, vis);
        // The tooltip is queued after the scissor is released, so it is not clipped to the body.
        if (hovered != null) {
            gg.setComponentTooltipForNextFrame(font, tooltip(v, hovered, done), mx, my);
        }
        return scroll;
    }

    /** Lowest lane-row among same-branch prerequisites; 99 = unrooted head, drawn last in its column. */
    private static int anchorRow(final Node n, final Node[] nodes) {
        // 99 means "unrooted" only while a column holds fewer than 99 rows. Ties between equal
        // keys fall back to declaration order.
        int key = 99;
        for (final Research req : n.r.requires) {
            final Node p = nodes[req.ordinal()];
            if (p != null && p.b == n.b && p.col < n.col) {
                key = Math.min(key, p.row);
            }
        }
        return key;
    }

    /** Straight line between node centers, colored by the target node's state. */
    private static void connector(final GuiGraphicsExtractor gg, final Node a, final Node b, final int sy,
                                  final int ncw, final int top, final int bottom) {
        final int ax = a.x + R + 1;
        final int ay = sy + a.y + NODE_H / 2;
        final int bx = b.x + R + 1;
        final int by = sy + b.y + NODE_H / 2;
        // Skip edges lying entirely outside the visible band.
        if (Math.max(ay, by) < top - 2 || Math.min(ay, by) > bottom + 2) {
            return;
        }
        final int color;
        final int width;
        if (b.state == State.DONE) {
            color = 0xFF5FD37A;
            width = 2;
        } else if (b.state == State.NOW) {
            // Edge into the research in progress.
            color = 0xFFFFC83C;
            width = 2;
        } else if (b.state == State.OPEN) {
            // Edge into an open research, so the path in reads at a glance.
            color = ARGB.color(200, b.b.color() & 0xFFFFFF);
            width = 1;
        } else {
            // A finished prerequisite tints the edge toward the next layer in its lane color.
            color = a.state == State.DONE ? ARGB.color(120, b.b.color() & 0xFFFFFF) : C_LINE_DIM;
            width = 1;
        }
        SkillWeb.line(gg, ax, ay, bx, by, width, color);
    }

    /** Dashed red tie: the two nodes are mutually exclusive -- taking one locks out the other. */
    private static void exclusion(final GuiGraphicsExtractor gg, final Node a, final Node b, final int sy,
                                  final int top, final int bottom) {
        final float ax = a.x + R + 1;
        final float ay = sy + a.y + NODE_H / 2f;
        final float bx = b.x + R + 1;
        final float by = sy + b.y + NODE_H / 2f;
        if (Math.max(ay, by) < top - 2 || Math.min(ay, by) > bottom + 2) {
            return;
        }
        // Once either side is taken the tie is drawn stronger.
        final boolean chosen = a.state == State.DONE || b.state == State.DONE;
        SkillWeb.dashedLine(gg, ax, ay, bx, by, EXCLUDED_DASH, ARGB.color(chosen ? 220 : 90, C_EXCLUDED_LINE & 0xFFFFFF));
    }

    /** Lane glyph for nodes that have no required building to borrow an icon from. */
    static Mood branchGlyph(final Branch b) {
        return switch (b) {
            case ECONOMY -> Mood.WHEAT;
            case MILITARY -> Mood.SWORD;
            case BUILDING -> Mood.BUILD;
            case FAITH -> Mood.STAR;
            case EXPANSION -> Mood.RUN;
            case PEOPLE -> Mood.HAPPY;
        };
    }

    private static List<Component> tooltip(final ColonyView v, final Node n, final boolean[] done) {
        final Research r = n.r;
        final List<Component> out = new ArrayList<>();
        out.add(Component.translatable(r.translationKey()).withColor(n.b.color()));
        out.add(Component.translatable(r.descriptionKey()).withColor(0xFF9AA0A8));
        out.add(Component.translatable("elnofen.screen.town.research.branch_tier",
                Component.translatable(n.b.translationKey()), r.tier).withColor(0xFF6A7078));

        final StringBuilder cost = new StringBuilder();
        for (final Map.Entry<Resource, Integer> e : Economy.researchCost(r).entrySet()) {
            if (cost.length() > 0) {
                cost.append(", ");
            }
            cost.append(Component.translatable(e.getKey().translationKey()).getString()).append(' ').append(e.getValue());
        }
        out.add(Component.translatable("elnofen.screen.town.research.cost",
                Economy.researchScience(r), cost.length() == 0 ? "\u2014" : cost.toString()).withColor(0xFF6A7078));

        if (r.requiresDoctrine() != Doctrine.NONE) {
            final boolean ok = Doctrine.byOrdinal(v.doctrine()) == r.requiresDoctrine();
            out.add(Component.translatable("elnofen.screen.town.research.doctrine",
                    Component.translatable(r.requiresDoctrine().translationKey()))
                    .withColor(ok ? 0xFF5FD37A : 0xFFFFC83C));
        }
        if (!r.requires.isEmpty()) {
            out.add(Component.translatable("elnofen.screen.town.research.requires").withColor(0xFF9AA0A8));
            for (final Research req : r.requires) {
                final boolean d = done[req.ordinal()];
                out.add(Component.literal((d ? "  \u2714 " : "  \u2718 ")
                        + Component.translatable(req.translationKey()).getString())
                        .withColor(d ? 0xFF5FD37A : 0xFFFF6A4D));
            }
        }
        if (r.requiresBuilding != null) {
            final boolean ok = hasBuilding(v, r.requiresBuilding);
            out.add(Component.literal((ok ? "  \u2714 " : "  \u2718 ")
                    + Component.translatable("elnofen.screen.town.research.building",
                    Component.translatable(r.requiresBuilding.translationKey())).getString())
                    .withColor(ok ? 0xFF5FD37A : 0xFFFF6A4D));
        }
        // An already excluded node skips this list, because the state line at the end names the
        // research that blocks it.
        if (!r.excludes().isEmpty() && n.state != State.EXCLUDED) {
            final StringBuilder ex = new StringBuilder();
            for (final Research e : r.excludes()) {
                if (ex.length() > 0) {
                    ex.append(", ");
                }
                ex.append(Component.translatable(e.translationKey()).getString());
            }
            out.add(Component.translatable("elnofen.screen.town.research.excludes", ex.toString()).withColor(0xFFFFC83C));
        }

        switch (n.state) {
            case DONE -> out.add(Component.translatable("elnofen.screen.town.research.state.done").withColor(0xFF5FD37A));
            case NOW -> {
                out.add(Component.translatable("elnofen.screen.town.progress",
                        v.researchPercent()).withColor(0xFFFFC83C));
                // waitingFor is an index into Resource; a negative or out-of-range value adds no
                // line.
                if (v.waitingFor() >= 0 && v.waitingFor() < Resource.values().length) {
                    out.add(Component.translatable("elnofen.screen.town.waiting_for",
                            Component.translatable(Resource.values()[v.waitingFor()].translationKey())).withColor(0xFFFF6A4D));
                }
            }
            case OPEN -> out.add(Component.translatable("elnofen.screen.town.research.state.open").withColor(0xFFE6E9EC));
            case EXCLUDED -> {
                // If no excluding research is done, the research's own name is shown instead.
                final Research e = excludedBy(r, done);
                out.add(Component.translatable("elnofen.screen.town.research.state.excluded",
                        Component.translatable(e == null ? r.translationKey() : e.translationKey()))
                        .withColor(0xFFFF6A4D));
            }
            default -> out.add(Component.translatable("elnofen.screen.town.research.state.locked").withColor(0xFF6A7078));
        }
        return out;
    }
}
