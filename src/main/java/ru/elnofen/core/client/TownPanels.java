package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Chronicle;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Epoch;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.Mood;

/**
 * The content panels of the town screen: research, jobs, stock &amp; the chronicle, the standing
 * of the folk who come and go, and the annals.
 *
 * <p>Each panel lays out in steady rows: a long list scrolls behind a bar, narrow space trims its
 * columns, and an empty list shows a short caption instead. Stock bars carry a colour ramp by
 * fill; full detail lives in a hovered tooltip. Every panel draws only from the given view data.
 */
public final class TownPanels {
    /** Standing keys indexed by {@code Standing} ordinal (colors, icons and labels follow it). */
    private static final String[] STANDINGS = {"guest", "suspect", "enemy", "outlaw", "citizen", "banished"};

    /** Height of one row in the scrolling lists. */
    private static final int ROW = 16;
    /**
     * Width of the scrollbar strip drawn at the panel's right edge.
     */
    private static final int SCROLL_W = 4;

    private static final int EPOCH_BAR_H = 16;
    /** Epoch cell fills: current / completed / locked. */
    private static final int C_EPOCH_NOW = 0xFF2A4A2A;
    private static final int C_EPOCH_DONE = 0xFF1E2A22;
    private static final int C_EPOCH_LOCKED = 0xFF181C22;
    /**
     * Shared by the outlaw and banished standings.
     */
    private static final int C_OUTLAW = 0xFFFF3030;

    /** Research legend swatch colours, in the order of {@link #LEGEND_KEYS}. */
    private static final int[] LEGEND_COLORS = {0xFF5FD37A, 0xFFFFC83C, 0xFFE6E9EC, 0xFF6A7078};
    /**
     * Parallel to LEGEND_COLORS and LEGEND_TEXT; all three must keep the same length and order.
     */
    private static final String[] LEGEND_KEYS = {"done", "now", "open", "locked"};

    // The enum constant tables never change; caching them keeps the hot path free of array copies.
    private static final Epoch[] EPOCHS = Epoch.values();
    private static final Research[] RESEARCHES = Research.values();
    private static final Resource[] RESOURCES = Resource.values();

    private static final Component SLOTS = Component.translatable("elnofen.screen.town.slots");
    private static final Component SLOTS_NONE = Component.translatable("elnofen.screen.town.slots.none");
    private static final Component PEOPLE = Component.translatable("elnofen.screen.town.people");
    private static final Component PEOPLE_NONE = Component.translatable("elnofen.screen.town.people.none");
    private static final Component CHRONICLE = Component.translatable("elnofen.screen.town.chronicle");
    private static final Component ANNALS_NONE = Component.translatable("elnofen.screen.town.annals.none");
    private static final Component ANNALS_HINT = Component.translatable("elnofen.screen.town.annals.hint");
    /** Height of one annals line: the day, then the text after it. */
    private static final int ANNALS_ROW = 12;
    /** Height of the name and motto header above the annals. */
    private static final int ANNALS_HEAD = 24;
    /**
     * Used for the second header line and for the motto in the header tooltip.
     */
    private static final int C_MOTTO = 0xFFB3C2D1;
    private static final Component FOLK_NONE = Component.translatable("elnofen.screen.town.folk.none");
    private static final Component RESEARCH_IDLE = Component.translatable("elnofen.screen.town.research.idle");
    private static final Component NEXT_EPOCH = Component.translatable("elnofen.screen.town.next_epoch");
    private static final Component IN_TOWN = Component.translatable("elnofen.screen.town.folk.intown");
    private static final Component OFFLINE = Component.translatable("elnofen.screen.town.folk.offline");

    /** Cached research legend labels — rebuilt only on a language change to avoid per-frame allocs. */
    private static final String[] LEGEND_TEXT = new String[LEGEND_KEYS.length];
    private static @Nullable Language legendLanguage;

    /** Cached "next epoch" requirement line — keyed by the view and language. */
    private static @Nullable ColonyView needsFor;
    private static @Nullable Language needsLanguage;
    private static String needsText = "";

    /** Cached science-stock line — keyed by the view and language. */
    private static @Nullable ColonyView scienceFor;
    private static @Nullable Language scienceLanguage;
    private static String scienceText = "";

    private TownPanels() {
    }

    private static String[] legend() {
        Language language = Language.getInstance();
        // Identity check on the language instance. It is null before the first call, so the labels
        // are always filled on first use.
        if (legendLanguage != language) {
            legendLanguage = language;
            for (int i = 0; i < LEGEND_KEYS.length; i++) {
                LEGEND_TEXT[i] = Component
                    .translatable("elnofen.screen.town.research.legend." + LEGEND_KEYS[i])
                    .getString();
            }
        }
        // Returns the shared cache array itself; callers read it and must not write into it.
        return LEGEND_TEXT;
    }

    /**
     * The "next epoch" requirement summary — {@code met/total} plus each need's {@code have/need} —
     * cached against the view and language so it is rebuilt only when either changes, not per frame.
     */
    private static String needsLine(ColonyView colony) {
        Language language = Language.getInstance();
        // The cache compares by reference, so only a different view instance or a language switch
        // rebuilds the text. Changing the needs inside the same view instance reuses the old line.
        if (colony != needsFor || language != needsLanguage) {
            needsFor = colony;
            needsLanguage = language;
            int met = 0;
            StringBuilder needs = new StringBuilder();
            for (ColonyView.Need need : colony.missing()) {
                // The missing list can hold needs that are already met. They still count toward
                // the total, and this counts how many are met, for example "2/3".
                if (need.have() >= need.need()) {
                    met++;
                }
                if (needs.length() > 0) {
                    needs.append(" · ");
                }
                needs.append(Component.translatable(need.key()).getString()).append(' ')
                    .append(need.have()).append('/').append(need.need());
            }
            needsText = Component.translatable("elnofen.screen.town.research.next_epoch",
                met, colony.missing().size(), needs.toString()).getString();
        }
        return needsText;
    }

    /**
     * The science stock line (stock and cap), cached against the view and language.
     */
    private static String scienceLine(ColonyView colony, int science, int scienceCap) {
        Language language = Language.getInstance();
        // Like the needs line, this is keyed only on the view instance and the language. The
        // science and scienceCap arguments are read only when the text is rebuilt; new numbers
        // passed for the same view are not shown.
        if (colony != scienceFor || language != scienceLanguage) {
            scienceFor = colony;
            scienceLanguage = language;
            scienceText = Component.translatable("elnofen.screen.town.research.science_stock",
                science, scienceCap).getString();
        }
        return scienceText;
    }

    /**
     * Draws the shared "intel too low" card when {@code colony}'s intel is below {@code need} and
     * returns {@code true} (the caller then skips its content); leaves the panel untouched and
     * returns {@code false} otherwise.
     */
    static boolean gate(GuiGraphicsExtractor graphics, Font font, ColonyView colony, int need, int x, int y, int w, int h) {
        // The unlocked case draws nothing. When locked, the caption key is built from the need
        // value, so each threshold used needs its own intel.N translation.
        if (colony.intel() >= need) {
            return false;
        }
        Component text = Component.translatable(
            "elnofen.screen.town.locked", Component.translatable("elnofen.screen.town.intel." + need));
        graphics.centeredText(font, TownDraw.trim(font, text, Math.max(20, w - 8)),
            x + w / 2, y + Math.max(4, h / 2 - 4), 0xFF9AA0A8);
        return true;
    }

    /** The usable width of a list of {@code rows} entries showing {@code visible}: leaves room for the scrollbar when it is needed. */
    private static int inner(int w, int rows, int visible) {
        // A scrollbar takes SCROLL_W plus a 2-pixel gap (6 pixels), with the width never below 20.
        // Lists that fit keep the full width.
        return rows > visible ? Math.max(20, w - SCROLL_W - 2) : w;
    }

    /** Whether the mouse is inside a row and inside the panel's scissor (so a clipped panel never reacts). */
    private static boolean rowHover(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int rowY, int w) {
        // The hit box matches the row background band, which starts 2 pixels above the text and is
        // ROW - 2 high. The scissor test keeps rows scrolled out of the clip from reacting.
        return TownDraw.hover(mouseX, mouseY, x, rowY - 2, w, ROW - 2)
            && graphics.containsPointInScissor(mouseX, mouseY);
    }

    /** The research-tree view: header strip, stats line and the dependency graph. */
    public static int research(GuiGraphicsExtractor graphics, Font font, ColonyView colony,
                               int x, int y, int w, int h, int mouseX, int mouseY, int scroll) {
        if (gate(graphics, font, colony, 3, x, y, w, h)) {
            // A gated panel returns 0, so the caller's scroll resets while the card is shown.
            return 0;
        }
        // Cells split the width evenly and are at least 8 pixels wide. For example, w = 300 with
        // five epochs gives 60-pixel cells, each drawn 2 pixels narrower to leave a gap.
        int cellW = Math.max(8, w / EPOCHS.length);
        List<Component> tooltip = null;
        for (int i = 0; i < EPOCHS.length; i++) {
            int cellX = x + i * cellW;
            // The larger of the current and the highest reached epoch decides the lit cells. An
            // epoch reached before stays lit even when the current index is lower.
            boolean reached = i <= Math.max(colony.epoch(), colony.epochReached());
            boolean current = i == colony.epoch();
            graphics.fill(cellX, y, cellX + cellW - 2, y + EPOCH_BAR_H,
                reached ? (current ? C_EPOCH_NOW : C_EPOCH_DONE) : C_EPOCH_LOCKED);
            // The current epoch's cell is edged in green.
            graphics.outline(cellX, y, cellW - 2, EPOCH_BAR_H, current ? 0xFF5FD37A : 0xFF3A4450);
            TownDraw.trimmed(graphics, font, Component.translatable(EPOCHS[i].translationKey()),
                cellX + 4, y + 4, cellW - 8, reached ? 0xFFE6E9EC : 0xFF6A7078);
            boolean cellHover = TownDraw.hover(mouseX, mouseY, cellX, y, cellW - 2, EPOCH_BAR_H);
            // Only the current cell, and only while needs remain, gets the requirement list. Every
            // other hovered cell gets its name and description instead.
            if (current && !colony.missing().isEmpty() && cellHover) {
                tooltip = new ArrayList<>();
                tooltip.add(NEXT_EPOCH);
                for (ColonyView.Need need : colony.missing()) {
                    boolean met = need.have() >= need.need();
                    tooltip.add(Component.translatable("elnofen.screen.town.need",
                        Component.translatable(need.key()), need.have(), need.need())
                        .withColor(met ? 0xFF5FD37A : 0xFFFFC83C));
                }
            } else if (tooltip == null && cellHover) {
                tooltip = List.of(Component.translatable(EPOCHS[i].translationKey()).withColor(reached ? 0xFFE6E9EC : 0xFF6A7078),
                    Component.translatable(EPOCHS[i].descriptionKey()).withColor(0xFF9AA0A8));
            }
        }
        int lineY = y + EPOCH_BAR_H + 3;
        // What the colony still lacks for the next epoch.
        if (!colony.missing().isEmpty()) {
            TownDraw.trimmed(graphics, font, needsLine(colony), x, lineY, w, 0xFF6A7078);
            lineY += 11;
        }
        // Science stock and cap, read from the resources list.
        int science = -1;
        int scienceCap = 0;
        for (ColonyView.Res res : colony.resources()) {
            if (res.resource() == Resource.SCIENCE.ordinal()) {
                science = res.have();
                scienceCap = res.cap();
            }
        }
        // Any index outside the research table, such as a negative one, means nothing is being
        // researched and the idle caption is shown.
        Research research = colony.researching() >= 0 && colony.researching() < RESEARCHES.length
            ? RESEARCHES[colony.researching()] : null;
        if (research != null) {
            // The percent is clamped so both the label and the bar stay within 0 to 100.
            int percent = Mth.clamp(colony.researchPercent(), 0, 100);
            // The progress bar takes a third of the width, at most 80 pixels, and the label is
            // trimmed to the space left of it.
            int barW = Math.min(w / 3, 80);
            TownDraw.trimmed(graphics, font, Component.translatable("elnofen.screen.town.research.now",
                Component.translatable(research.translationKey()), percent), x, lineY + 1, w - barW - 8, 0xFFFFC83C);
            TownDraw.bar(graphics, x + w - barW - 4, lineY, barW, 9, percent, 100, 0xFFFFC83C);
            if (tooltip == null && TownDraw.hover(mouseX, mouseY, x, lineY, w, 10)) {
                tooltip = new ArrayList<>();
                tooltip.add(Component.translatable(research.translationKey()).withColor(0xFFFFC83C));
                tooltip.add(Component.translatable(research.descriptionKey()).withColor(0xFF9AA0A8));
                tooltip.add(Component.translatable("elnofen.screen.town.science", Economy.researchScience(research))
                    .withColor(0xFF6A7078));
                if (colony.waitingFor() >= 0 && colony.waitingFor() < RESOURCES.length) {
                    tooltip.add(Component.translatable("elnofen.screen.town.waiting_for",
                        Component.translatable(RESOURCES[colony.waitingFor()].translationKey())).withColor(0xFFFF6A4D));
                }
            }
        } else {
            TownDraw.trimmed(graphics, font, RESEARCH_IDLE, x, lineY + 1, w - 8, 0xFF6A7078);
        }
        lineY += 12;
        // The science stock, then the node legend in the room left on the line.
        int legendX = x;
        if (science >= 0) {
            String stock = scienceLine(colony, science, scienceCap);
            graphics.text(font, stock, x, lineY + 1, 0xFF4FB8FF, false);
            legendX = x + font.width(stock) + 10;
            if (tooltip == null && TownDraw.hover(mouseX, mouseY, x, lineY, font.width(stock), 10)) {
                tooltip = List.of(Component.translatable("elnofen.screen.town.tip.science", science, scienceCap));
            }
        }
        String[] legend = legend();
        for (int i = 0; i < LEGEND_KEYS.length; i++) {
            String label = legend[i];
            int itemW = font.width(label) + 12;
            // The legend stops at the first item that doesn't fit, so later items are dropped even
            // if they are shorter. Each item is its text plus 12 pixels (a 6-pixel swatch, a
            // 3-pixel gap and slack), and items advance by that plus 4.
            if (legendX + itemW > x + w) {
                break;
            }
            graphics.fill(legendX, lineY + 2, legendX + 6, lineY + 8, LEGEND_COLORS[i]);
            graphics.text(font, label, legendX + 9, lineY + 1, 0xFF6A7078, false);
            legendX += itemW + 4;
        }
        lineY += 12;
        // The tree gets whatever height is left, but at least 24 pixels, and its return value is
        // passed back to the caller as this panel's result.
        int result = ResearchTree.render(graphics, font, colony, x, lineY, w, Math.max(24, y + h - lineY), mouseX, mouseY, scroll);
        // Tooltips are gathered above with the first match winning: epoch bar, then research line,
        // then science stock. The one that wins is set after the tree is drawn.
        if (tooltip != null) {
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
        return result;
    }

    /**
     * The jobs view — two roster columns (wide panel): slots on the left, townsfolk on the
     * right; a single-column panel shows slots only, scrolling.
     */
    public static int jobs(GuiGraphicsExtractor graphics, Font font, ColonyView colony,
                           int x, int y, int w, int h, int mouseX, int mouseY, int scroll) {
        if (gate(graphics, font, colony, 3, x, y, w, h)) {
            return 0;
        }
        // Both columns share one scroll value, so the row count is the longer of the two lists.
        // The shorter column simply runs out of rows early.
        int rows = Math.max(colony.jobs().size(), colony.people().size());
        // One ROW is kept for the column header above the list. With h = 100, (100 - 16) / 16
        // gives 5 visible rows, and never fewer than 1.
        int visible = Math.max(1, (h - ROW) / ROW);
        // The panel splits into two columns only from 260 pixels of inner width. At innerW = 300
        // each column is 300 / 2 - 4 = 146 wide, and the gap between the columns is 8 pixels.
        boolean twoColumns = inner(w, rows, visible) >= 260;
        // A single column draws only the slots, so only they count toward its rows.
        if (!twoColumns) {
            rows = colony.jobs().size();
        }
        scroll = TownDraw.clampScroll(scroll, rows, visible);
        int innerW = inner(w, rows, visible);
        int colW = twoColumns ? innerW / 2 - 4 : innerW;
        TownDraw.trimmed(graphics, font, SLOTS, x, y, colW, 0xFF6A7078);
        int listY = y + ROW;
        for (int i = scroll; i < colony.jobs().size() && i - scroll < visible; i++) {
            ColonyView.JobSlot slot = colony.jobs().get(i);
            int rowY = listY + (i - scroll) * ROW;
            Job job = TownDraw.job(slot.job());
            boolean hover = rowHover(graphics, mouseX, mouseY, x, rowY, colW);
            TownDraw.rowBg(graphics, x, rowY - 2, colW, ROW - 2, i, false, hover);
            // Full is tested first, so a slot with 0 of 0 filled reads green, not red. Empty is
            // red and partial is amber.
            int fillColor = slot.filled() >= slot.slots() ? 0xFF5FD37A
                : slot.filled() == 0 ? 0xFFFF6A4D : 0xFFFFC83C;
            int textX = x + 2;
            // jobIcon reports whether it drew anything, and only then is the name shifted past the
            // 18-pixel icon slot.
            if (TownDraw.jobIcon(graphics, job, x + 1, rowY - 4)) {
                textX = x + 18;
            }
            // 46 pixels at the right are kept for the filled/slots count.
            TownDraw.trimmed(graphics, font, TownDraw.jobName(job), textX, rowY, x + colW - 46 - textX, 0xFFE6E9EC);
            TownDraw.trimmed(graphics, font, slot.filled() + "/" + slot.slots(), x + colW - 42, rowY, 40, fillColor);
            // full status on hover only (the row stays clean)
            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(TownDraw.jobName(job)));
                lines.add(Component.translatable("elnofen.screen.town.tip.job",
                    slot.filled(), slot.slots()).withColor(fillColor));
                if (slot.filled() == 0) {
                    lines.add(Component.translatable("elnofen.screen.town.tip.job.empty").withColor(0xFF9AA0A8));
                } else if (slot.filled() >= slot.slots()) {
                    lines.add(Component.translatable("elnofen.screen.town.tip.job.full").withColor(0xFF9AA0A8));
                }
                TownDraw.tooltip(graphics, font, mouseX, mouseY, lines);
            }
        }
        if (colony.jobs().isEmpty()) {
            TownDraw.trimmed(graphics, font, SLOTS_NONE, x + 2, listY, colW - 4, 0xFF9AA0A8);
        }
        if (twoColumns) {
            // A single-column panel never draws the townsfolk, and their count does not set its
            // rows or scrollbar.
            people(graphics, font, colony, x + innerW / 2 + 4, y, colW, mouseX, mouseY, scroll, visible);
        }
        TownDraw.scrollbar(graphics, x + w - SCROLL_W, y, SCROLL_W, h, scroll, rows, visible);
        return scroll;
    }

    private static void people(GuiGraphicsExtractor graphics, Font font, ColonyView colony,
                               int x, int y, int colW, int mouseX, int mouseY, int scroll, int visible) {
        TownDraw.trimmed(graphics, font, PEOPLE, x, y, colW, 0xFF6A7078);
        int listY = y + ROW;
        for (int i = scroll; i < colony.people().size() && i - scroll < visible; i++) {
            ColonyView.Person person = colony.people().get(i);
            int rowY = listY + (i - scroll) * ROW;
            Job job = TownDraw.job(person.job());
            boolean hover = rowHover(graphics, mouseX, mouseY, x, rowY, colW);
            TownDraw.rowBg(graphics, x, rowY - 2, colW, ROW - 2, i, false, hover);
            // Dormant outranks leader for the text colour, while the fallback icon gives leader
            // priority.
            int color = person.dormant() ? 0xFF6A7078 : person.leader() ? 0xFFFFC83C : 0xFFE6E9EC;
            // The mood glyph is only a fallback when no job icon is drawn. The text always starts
            // 18 pixels in either way.
            if (!TownDraw.jobIcon(graphics, job, x + 1, rowY - 4)) {
                TownDraw.icon(graphics, font,
                    person.leader() ? Mood.STAR : person.dormant() ? Mood.SLEEP : Mood.WORK,
                    x, rowY - 4, 0xFFFFFFFF);
            }
            // the person's building by name when they have one; otherwise plain job + level.
            Component at = building(colony, person.building());
            Component line = at == null
                ? Component.translatable("elnofen.screen.town.person",
                person.name(), TownDraw.jobName(job), person.level())
                : Component.translatable("elnofen.screen.town.person_at",
                person.name(), TownDraw.jobName(job), person.level(), at);
            TownDraw.trimmed(graphics, font, line, x + 18, rowY, colW - 18 - 26, color);
            // health pip
            int health = person.health();
            // Health is drawn against a fixed scale of 100 and turns red below 60.
            TownDraw.bar(graphics, x + colW - 24, rowY, 22, 7, health, 100, health >= 60 ? 0xFF5FD37A : 0xFFFF6A4D);
            // full roster entry on hover only (kept clean by default)
            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(person.name()).withColor(color));
                lines.add(Component.translatable("elnofen.screen.town.tip.person.job",
                    TownDraw.jobName(job), person.level()).withColor(0xFF9AA0A8));
                if (at != null) {
                    lines.add(Component.translatable("elnofen.screen.town.tip.person.at", at).withColor(0xFF9AA0A8));
                }
                lines.add(Component.translatable("elnofen.screen.town.tip.person.health", health)
                    .withColor(health >= 60 ? 0xFF5FD37A : 0xFFFF6A4D));
                if (person.leader()) {
                    lines.add(Component.translatable("elnofen.screen.town.tip.person.leader").withColor(0xFFFFC83C));
                }
                if (person.dormant()) {
                    lines.add(Component.translatable("elnofen.screen.town.tip.person.dormant").withColor(0xFF6A7078));
                }
                TownDraw.tooltip(graphics, font, mouseX, mouseY, lines);
            }
        }
        if (colony.people().isEmpty()) {
            TownDraw.trimmed(graphics, font, PEOPLE_NONE, x, listY, colW, 0xFF9AA0A8);
        }
    }

    /** The stock view — resource bars coloured by fill (a full bin turns green, a near-empty one amber), then the chronicle. */
    public static int stock(GuiGraphicsExtractor graphics, Font font, ColonyView colony,
                            int x, int y, int w, int h, int mouseX, int mouseY, int scroll) {
        if (gate(graphics, font, colony, 3, x, y, w, h)) {
            return 0;
        }
        int resources = colony.resources().size();
        boolean chronicle = !colony.chronicle().isEmpty();
        // The chronicle adds a header row plus one row per line, and only when it is non-empty.
        // For example, 6 resources and 3 chronicle lines give 6 + 1 + 3 = 10 rows.
        int rows = resources + (chronicle ? 1 + colony.chronicle().size() : 0);
        if (rows == 0) {
            // A panel with neither resources nor chronicle shows the caption and resets the scroll
            // to 0.
            TownDraw.trimmed(graphics, font, SLOTS_NONE, x, y, w, 0xFF9AA0A8);
            return 0;
        }
        // Unlike the jobs panel, no header row is reserved here; the chronicle header is an
        // ordinary list row.
        int visible = Math.max(1, h / ROW);
        scroll = TownDraw.clampScroll(scroll, rows, visible);
        int innerW = inner(w, rows, visible);
        int barW = Math.max(24, Math.min(140, innerW / 3));
        int barX = x + innerW - barW - 46;
        for (int i = scroll; i < rows && i - scroll < visible; i++) {
            int rowY = y + (i - scroll) * ROW;
            if (i < resources) {
                ColonyView.Res res = colony.resources().get(i);
                Resource resource = resource(res.resource());
                boolean hover = rowHover(graphics, mouseX, mouseY, x, rowY, innerW);
                TownDraw.rowBg(graphics, x, rowY - 2, innerW, ROW - 2, i, false, hover);
                TownDraw.resourceIcon(graphics, font, resource, x, rowY - 4);
                TownDraw.trimmed(graphics, font, Component.translatable(resource.translationKey()), x + 18, rowY,
                    Math.max(20, barX - x - 18 - 4), 0xFFE6E9EC);
                // The cap is floored at 1 so an empty cap still draws the bar without dividing by
                // zero.
                TownDraw.bar(graphics, barX, rowY, barW, 8, res.have(), Math.max(1, res.cap()), stockColor(res));
                TownDraw.trimmed(graphics, font, res.have() + "/" + res.cap(), x + innerW - 44, rowY, 44, 0xFF9AA0A8);
                // the bare number says levels; the tooltip adds the fill percentage and a low/full note
                if (hover) {
                    // Integer percent with the cap floored at 1, so a zero cap cannot divide by
                    // zero. For example, have 30 and cap 120 gives 25, which is not "low".
                    int percent = res.have() * 100 / Math.max(1, res.cap());
                    List<Component> lines = new ArrayList<>();
                    lines.add(Component.translatable(resource.translationKey()));
                    lines.add(Component.translatable("elnofen.screen.town.tip.stock",
                        res.have(), res.cap(), percent).withColor(stockColor(res)));
                    if (percent < 25) {
                        lines.add(Component.translatable("elnofen.screen.town.tip.stock.low").withColor(0xFF9AA0A8));
                    } else if (percent >= 100) {
                        lines.add(Component.translatable("elnofen.screen.town.tip.stock.full").withColor(0xFF9AA0A8));
                    }
                    TownDraw.tooltip(graphics, font, mouseX, mouseY, lines);
                }
            } else if (i == resources) {
                TownDraw.trimmed(graphics, font, CHRONICLE, x, rowY, innerW, 0xFF6A7078);
            } else {
                TownDraw.icon(graphics, font, Mood.SKULL, x, rowY - 4, 0xFFFFFFFF);
                // Subtracting resources and one more skips the resource rows and the header row.
                // Row resources + 1 maps to chronicle line 0.
                TownDraw.trimmed(graphics, font, colony.chronicle().get(i - resources - 1), x + 18, rowY, innerW - 18, 0xFF9AA0A8);
            }
        }
        TownDraw.scrollbar(graphics, x + w - SCROLL_W, y, SCROLL_W, h, scroll, rows, visible);
        return scroll;
    }

    /** The standing of each known guest, with their presence and dislike; offline guests are labelled as such. */
    public static int folk(GuiGraphicsExtractor graphics, Font font, ColonyView colony,
                           int x, int y, int w, int h, int mouseX, int mouseY, int scroll) {
        if (gate(graphics, font, colony, 3, x, y, w, h)) {
            return 0;
        }
        if (colony.guests().isEmpty()) {
            graphics.centeredText(font, TownDraw.trim(font, FOLK_NONE, Math.max(20, w - 8)),
                x + w / 2, y + Math.max(4, h / 2 - 4), 0xFF9AA0A8);
            return 0;
        }
        int rows = colony.guests().size();
        int visible = Math.max(1, h / ROW);
        scroll = TownDraw.clampScroll(scroll, rows, visible);
        int innerW = inner(w, rows, visible);
        // The dislike bar is a quarter of the inner width, kept between 20 and 60 pixels, and 30
        // pixels are kept right of it for the percent text.
        int barW = Math.max(20, Math.min(60, innerW / 4));
        int barX = x + innerW - 30 - barW;
        for (int i = scroll; i < rows && i - scroll < visible; i++) {
            ColonyView.Guest guest = colony.guests().get(i);
            int rowY = y + (i - scroll) * ROW;
            // An out-of-range standing is clamped into the table: a negative value shows as guest
            // and a value above the table shows as banished.
            int standing = Mth.clamp(guest.standing(), 0, STANDINGS.length - 1);
            // Dislike is clamped to 0 to 100 so the bar and the percent text agree.
            int dislike = Mth.clamp(guest.dislike(), 0, 100);
            // A guest with an empty name is shown as "?".
            String name = guest.name().isEmpty() ? "?" : guest.name();
            boolean hover = rowHover(graphics, mouseX, mouseY, x, rowY, innerW);
            TownDraw.rowBg(graphics, x, rowY - 2, innerW, ROW - 2, i, false, hover);
            // the standing's glyph
            TownDraw.icon(graphics, font, standingGlyph(standing), x, rowY - 4, 0xFFFFFFFF);
            // presence at a glance, capped at a quarter of the row so the name keeps its room;
            // a guest in town reads brighter than one who is offline.
            Component presence = guest.inTown() ? IN_TOWN : guest.online() ? null : OFFLINE;
            // The presence label takes at most a quarter of the inner width. At innerW = 200 that
            // is 50 pixels. A guest who is online but not in town gets no label and width 0.
            int presenceW = presence == null ? 0 : Math.min(font.width(presence), Math.max(0, innerW / 4));
            if (presence != null) {
                TownDraw.trimmed(graphics, font, presence, barX - 4 - presenceW, rowY, presenceW,
                    guest.inTown() ? 0xFF9AA0A8 : 0xFF6A7078);
            }
            Component standingName = Component.translatable("elnofen.rel.standing." + STANDINGS[standing])
                .withColor(standingColor(standing));
            Component row = Component.translatable("elnofen.screen.town.folk.row", name, standingName);
            TownDraw.trimmedSeq(graphics, font, row, x + 18, rowY,
                Math.max(20, barX - 8 - presenceW - x - 18), 0xFFE6E9EC);
            TownDraw.bar(graphics, barX, rowY, barW, 8, dislike, 100, 0xFFFF6A4D);
            TownDraw.trimmed(graphics, font, dislike + "%", barX + barW + 4, rowY, 26, 0xFF9AA0A8);
            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(name));
                lines.add(standingName);
                lines.add(Component.translatable("elnofen.screen.town.folk.rep", guest.reputation())
                    .withColor(guest.reputation() >= 0 ? 0xFF5FD37A : 0xFFFFC83C));
                lines.add(Component.translatable("elnofen.screen.town.folk.dislike", dislike).withColor(0xFF9AA0A8));
                graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            }
        }
        TownDraw.scrollbar(graphics, x + w - SCROLL_W, y, SCROLL_W, h, scroll, rows, visible);
        return scroll;
    }

    /** A standing's glyph: enemy/outlaw = skull, suspect = eye,
     *  citizen = star, banished = no-sign, else wave. */
    private static Mood standingGlyph(int standing) {
        // The case numbers are STANDINGS indices: 1 suspect, 2 enemy, 3 outlaw, 4 citizen, 5
        // banished, with 0 (guest) falling to the default.
        return switch (standing) {
            case 2, 3 -> Mood.SKULL;
            case 1 -> Mood.EYE;
            case 4 -> Mood.STAR;
            case 5 -> Mood.NO;
            default -> Mood.WAVE;
        };
    }

    /**
     * Uses the same index order as STANDINGS; outlaw and banished share the outlaw red.
     */
    private static int standingColor(int standing) {
        return switch (standing) {
            case 2 -> 0xFFFF6A4D;
            case 3 -> C_OUTLAW;
            case 1 -> 0xFFFFC83C;
            case 4 -> 0xFF4FB8FF;
            case 5 -> C_OUTLAW;
            default -> 0xFF5FD37A;
        };
    }

    /**
     * The annals — the tab about the colony itself. Pinned at the top: the banner, the name, and a
     * line with the motto, style and temper. Below, the chronicle in reverse (newest first): the
     * day in a muted column, the text after it, with a faint alternate-row tint and a hover strip
     * whose tooltip shows the full line.
     *
     * <p>An empty log shows a short caption and the hint instead of the list.
     */
    public static int annals(GuiGraphicsExtractor graphics, Font font, ColonyView colony,
                             int x, int y, int w, int h, int mouseX, int mouseY, int scroll) {
        // ── header: the colony's banner, its name and motto.
        // Without a drawn banner the name starts at the panel's left edge.
        int textX = x;
        // The name shifts right by 20 pixels only when a banner was actually drawn.
        if (ClientHeraldry.draw(graphics, colony.heraldry(), x, y)) {
            textX = x + 20;
        }
        // An empty colony name shows a dash instead of a blank header.
        String name = colony.name().isEmpty() ? "—" : colony.name();
        TownDraw.trimmed(graphics, font, name, textX, y, w - (textX - x),
            ClientHeraldry.textColor(colony.heraldry(), 0xFFE6E9EC));
        // motto, then the colony's style and temper where they are known.
        Component motto = colony.motto() != null && !colony.motto().isEmpty()
            ? Component.translatable(colony.motto()) : null;
        String styleKey = Chronicle.styleKey(colony.style());
        String temperKey = Chronicle.temperKey(colony.temper());
        // The motto is wrapped in guillemets, and style and temper follow it separated by " · ".
        Component second = motto == null ? null : Component.literal("«").append(motto).append("»");
        if (styleKey != null) {
            Component style = Component.translatable(styleKey);
            // The value is typed as Component, which has no append, so copy() yields a mutable
            // component to extend.
            second = second == null ? style : second.copy().append(" · ").append(style);
        }
        if (temperKey != null) {
            Component temper = Component.translatable(temperKey);
            second = second == null ? temper : second.copy().append(" · ").append(temper);
        }
        // all of it on the second header line
        if (second != null) {
            TownDraw.trimmedSeq(graphics, font, second, textX, y + 11, w - (textX - x), C_MOTTO);
        }
        // header tooltip: the name, motto, style and temper in full
        if (TownDraw.hover(mouseX, mouseY, x, y, Math.min(w, 160), ANNALS_HEAD - 4)
            && graphics.containsPointInScissor(mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(name).withColor(ClientHeraldry.textColor(colony.heraldry(), 0xFFE6E9EC)));
            if (motto != null) {
                lines.add(motto.copy().withColor(C_MOTTO));
            }
            if (styleKey != null) {
                lines.add(Component.translatable("elnofen.screen.town.annals.style",
                    Component.translatable(styleKey)).withColor(0xFF9AA0A8));
            }
            if (temperKey != null) {
                lines.add(Component.translatable("elnofen.screen.town.annals.temper",
                    Component.translatable(temperKey)).withColor(0xFF9AA0A8));
            }
            lines.add(Component.translatable("elnofen.screen.town.annals.banner").withColor(0xFF6A7078));
            TownDraw.tooltip(graphics, font, mouseX, mouseY, lines);
        }
        int listY = y + ANNALS_HEAD;
        // Ten pixels under the list are kept for the hint line, and the list is never shorter than
        // one row.
        int listH = Math.max(ANNALS_ROW, h - ANNALS_HEAD - 10);
        List<ColonyView.ChronicleLine> annals = colony.annals();
        if (annals.isEmpty()) {
            // an empty book shows a caption and the hint, not an empty list
            TownDraw.trimmed(graphics, font, ANNALS_NONE, x, listY, w, 0xFF9AA0A8);
            TownDraw.trimmed(graphics, font, ANNALS_HINT, x, y + h - 10, w, 0xFF6A7078);
            return 0;
        }
        int rows = annals.size();
        int visible = Math.max(1, listH / ANNALS_ROW);
        scroll = TownDraw.clampScroll(scroll, rows, visible);
        int innerW = inner(w, rows, visible);
        // The day column width is measured over all lines, not just the visible ones, so the text
        // column does not shift while scrolling.
        int dayW = TownDraw.dayWidth(font, annals);
        List<Component> tooltip = null;
        for (int i = scroll; i < rows && i - scroll < visible; i++) {
            // Newest first: display row 0 reads the last element. With 5 lines, row i shows
            // annals[4 - i].
            ColonyView.ChronicleLine line = annals.get(rows - 1 - i); // newest first
            int rowY = listY + (i - scroll) * ANNALS_ROW;
            // the whole line's bounds — if the prose is cut, the tooltip shows it intact
            boolean hover = TownDraw.hover(mouseX, mouseY, x, rowY - 1, innerW, ANNALS_ROW - 1)
                && graphics.containsPointInScissor(mouseX, mouseY);
            // The tint follows the absolute row index, so a line keeps its shade while the list
            // scrolls.
            if (i % 2 == 1 || hover) { // a barely-there book ruling / a soft lift under the cursor
                graphics.fill(x, rowY - 1, x + innerW, rowY + ANNALS_ROW - 2, hover ? 0x1AFFFFFF : 0x13FFFFFF);
            }
            // the day, dim and steady
            graphics.text(font,
                Component.translatable("elnofen.chronicle.day_short", line.day()).getString(),
                x + 2, rowY, 0xFF6A7078, false);
            Component text = line.text();
            // freshest line a shade brighter
            TownDraw.trimmedSeq(graphics, font, text, x + dayW, rowY, innerW - dayW - 2,
                i == 0 ? 0xFFE6E9EC : 0xFF9AA0A8);
            // Only the first hovered line sets the tooltip.
            if (hover && tooltip == null) {
                tooltip = new ArrayList<>();
                tooltip.add(Component.translatable("elnofen.chronicle.line", line.day(), text));
            }
        }
        // The scrollbar spans only the list area below the pinned header, not the whole panel.
        TownDraw.scrollbar(graphics, x + w - SCROLL_W, listY, SCROLL_W, listH, scroll, rows, visible);
        // the hint line at the bottom of the panel
        TownDraw.trimmed(graphics, font, ANNALS_HINT, x, y + h - 10, w, 0xFF6A7078);
        if (tooltip != null) {
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
        return scroll;
    }

    /** Bar colour ramp: green when well stocked, blue in between, amber when running dry. */
    private static int stockColor(ColonyView.Res res) {
        int percent = res.have() * 100 / Math.max(1, res.cap());
        // The amber threshold of 25 matches the "low" tooltip note. For example, 20 of 100 is
        // amber and 80 of 100 is green.
        return percent >= 80 ? 0xFF5FD37A : percent >= 25 ? 0xFF4FB8FF : 0xFFFFC83C;
    }

    /**
     * An unknown resource ordinal falls back to WOOD, so a row always has an icon and name.
     */
    private static Resource resource(int ordinal) {
        return ordinal >= 0 && ordinal < RESOURCES.length ? RESOURCES[ordinal] : Resource.WOOD;
    }

    /**
     * The display name of the building with id {@code id}, or {@code null} when the id is negative
     * or no such building exists — named by the same building type the map uses.
     */
    private static @Nullable Component building(ColonyView colony, int id) {
        // A negative id means the person has no building.
        if (id < 0) {
            return null;
        }
        for (ColonyView.Bld bld : colony.buildings()) {
            if (bld.id() == id) {
                // The first building with a matching id wins.
                return Component.translatable(TownMapPanel.type(bld).translationKey());
            }
        }
        return null;
    }
}
