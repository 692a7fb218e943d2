/*
 * Shows one colony's view in a single screen that does not pause the game, reading the latest
 * ColonyView from ClientColonyView on every frame and asking the server for a fresh one about once
 * a second. Each frame, layout() recomputes the geometry. Then the header, the optional place
 * rail, the tab strip and the scissored body are drawn. The body goes to the map, plan or council
 * panel, or to a TownPanels list renderer, and the list and council scroll offsets it returns are
 * stored per tab. The input handlers hit-test against the geometry fields from the last layout.
 * Picking another colony from the rail or with the arrow keys changes colonyId, resets the map and
 * plan panels, and sends a request at once.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Chronicle;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Epoch;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.forge.Network;

/**
 * One window for everything you know about a settlement: a header, a place
 * rail on wide windows, and a row of tabs over a scissored body drawn with
 * {@link TownDraw}:
 * <ul>
 *   <li><b>Town</b> — the aerial map panel. Always open.</li>
 *   <li><b>Plan</b> — the blueprint board, from intel 2.</li>
 *   <li><b>Research / Jobs / Stock / Folk</b> — list panels, from intel 3.</li>
 *   <li><b>Annals</b> — always open.</li>
 *   <li><b>Council</b> — shown only for a hero's view.</li>
 * </ul>
 */
public final class TownScreen extends Screen {
    /**
     * Outer padding around the header, rail, body and hint line.
     */
    private static final int MARGIN = 6;
    /**
     * Height of the header panel. It also fixes where the intel bar sits inside it (HEADER_H - 8
     * from its top).
     */
    private static final int HEADER_H = 34;
    /**
     * Height of the tab strip. The body starts TAB_H + 2 below the strip's top.
     */
    private static final int TAB_H = 18;
    /**
     * Vertical pitch of one place row in the rail. Rail hit-testing and railRows() divide by it.
     */
    private static final int RAIL_ROW = 14;
    /**
     * Offset from the rail's top to its first place row, which leaves room for the PLACES label.
     */
    private static final int RAIL_TOP = 18;
    /**
     * Width of one header status tile. headerTiles() divides the free half of the header by it to
     * decide how many tiles fit.
     */
    private static final int TILE_W = 62;
    /** Highest intel rung; the ladder runs from 0 to 4. */
    private static final int INTEL_MAX = 4;
    /**
     * Height of the Done button. layout() reserves it plus two pixels at the bottom when hints are
     * shown.
     */
    private static final int DONE_H = 20;

    /**
     * Raw key codes compared with KeyEvent.key() in keyPressed().
     */
    private static final int KEY_TAB = 258;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;

    /** Relation stage names by ordinal, for the {@code elnofen.rel.stage.*} keys. */
    private static final String[] STAGES =
            {"friend", "neutral", "wary", "hostile", "enemy", "war"};
    /** The war states by their wire ordinal, for the header's readout line. */
    private static final ColonyState.WarState[] WAR_STATES = ColonyState.WarState.values();

    private static final Component WAITING = Component.translatable("elnofen.screen.town.waiting");
    private static final Component NONE = Component.translatable("elnofen.cmd.map.none");
    private static final Component PLACES = Component.translatable("elnofen.screen.town.places");
    private static final Component PLACES_NONE = Component.translatable("elnofen.screen.town.places.none");
    private static final Component HINT =
            Component.translatable("elnofen.screen.town.hint");
    private static final Component HINT_LIST =
            Component.translatable("elnofen.screen.town.hint_list");

    /** The header's status tiles: POP, THREAT, WAR. */
    private static final Component TILE_POP = Component.translatable("elnofen.screen.town.pop");
    private static final Component TILE_THREAT = Component.translatable("elnofen.screen.town.threat");
    private static final Component TILE_WAR = Component.translatable("elnofen.screen.town.war");
    /** Colour of an unlit notch on the intel bar. */
    private static final int C_INTEL_OFF = 0xFF2A3038;

    /**
     * Cached so the tab count and index lookups don't allocate a new array each time.
     */
    private static final Tab[] TABS = Tab.values();

    private final TownMapPanel map = new TownMapPanel();
    private final TownPlanPanel plan = new TownPlanPanel();
    private final TownCouncilPanel council = new TownCouncilPanel();
    /**
     * Scroll offset per tab, indexed by Tab ordinal. Only the list tabs and the council tab use
     * it. The offsets survive tab switches and colony switches, because selectColony resets only
     * the map and plan.
     */
    private final int[] scroll = new int[TABS.length];

    /**
     * Index of the selected tab in TABS. It can point at the hidden council tab only until the
     * next frame with a view, which switches it back to TOWN.
     */
    private int tab;
    /**
     * First visible rail row. mouseScrolled only floors it at zero, and rail() caps it with
     * clampScroll on the next frame.
     */
    private int railScroll;
    /**
     * Countdown for server polling. It starts at zero, so the first tick sends a request.
     */
    private int pollTick;
    /**
     * The colony requested from the server. The displayed view can lag behind it until the reply
     * arrives.
     */
    private int colonyId;

    // Re-derived every frame in layout(); read by clicks, drags and keys too.
    private int railX;
    private int railY;
    private int railW;
    private int railH;
    private int bodyX;
    private int bodyY;
    private int bodyW;
    private int bodyH;
    private int tabsY;
    private int tabW;

    /** Header fields cached for the {@code ColonyView} they were built from;
     *  rebuilt only when a different view arrives. */
    private @Nullable ColonyView headerFor;
    private String headerName = "—";
    private Component subtitle = WAITING;
    private String popText = "—";
    private String threatText = "—";
    private String warText = "—";
    /**
     * Same default colour as the no-data branch of refreshHeader.
     */
    private int threatColor = -1644052;
    private int warColor = -1644052;

    /**
     * Sends nothing here. The first tick() sends the request, because pollTick starts at zero.
     */
    public TownScreen(int colonyId) {
        super(Component.translatable("elnofen.screen.town"));
        this.colonyId = colonyId;
    }

    @Override
    protected void init() {
        // Geometry is set up here so that input arriving before the first frame hits the right
        // regions. The Done button's position depends only on width and height.
        layout();
        int doneY = this.height - MARGIN - DONE_H;
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(this.width / 2 - 50, doneY, 100, DONE_H)
                .build());
    }

    private void layout() {
        // The rail appears only on windows at least 400 wide, and railW = 0 turns off its drawing,
        // clicks and scrolling. Example at 600x300: railW = max(84, 100) = 100, bodyX = 112, bodyW
        // = 482, railY = tabsY = 46, bodyY = 66, bodyBottom = 300 - 22 - 6 - 24 = 248, bodyH =
        // 182, railH = 202, and tabW = max(36, min(110, 482 / 8)) = 60.
        boolean wide = this.width >= 400;
        this.railW = wide ? Math.max(84, this.width / 6) : 0;
        this.railX = MARGIN;
        this.railY = MARGIN + HEADER_H + 6;
        // The tab strip starts level with the rail, above the body.
        this.tabsY = this.railY;
        this.bodyX = MARGIN + (wide ? railW + 6 : 0);
        this.bodyY = tabsY + TAB_H + 2;
        this.bodyW = Math.max(40, this.width - this.bodyX - MARGIN);
        // Must match the height test in extractRenderState, so the bottom space is reserved
        // exactly when hints and the Done row are laid out.
        boolean hints = this.height >= 200;
        int bodyBottom = this.height - (hints ? DONE_H + 2 : 0) - MARGIN - 24;
        this.bodyH = Math.max(40, bodyBottom - this.bodyY);
        this.railH = Math.max(20, (this.bodyY + bodyH) - this.railY);
        // Tab i spans bodyX + i * tabW. mouseClicked reverses this with an integer division.
        this.tabW = Math.max(36, Math.min(110, bodyW / TABS.length));
    }

    @Override
    public void tick() {
        // The post-decrement sends on the first tick, then skips ticks while the counter runs from
        // 20 down to 1. That is one request every 21 ticks.
        if (pollTick-- <= 0) {
            pollTick = 20; // once a second
            Network.sendToServer(new Network.C2SOpenMap(colonyId, false));
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the window is open.
        return false;
    }

    /** Reported as in-game UI rather than a menu. */
    @Override
    public boolean isInGameUi() {
        return true;
    }

    private Tab current() {
        // byIndex falls back to TOWN for an out-of-range index.
        return Tab.byIndex(tab);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Layout runs every frame so window resizes take effect without waiting for init.
        layout();
        ColonyView v = ClientColonyView.view();
        // When the view stops being a hero's view, a selected council tab falls back to TOWN. With
        // no view at all, the selection is left as it is.
        if (v != null && hidden(current(), v)) {
            this.tab = Tab.TOWN.ordinal();
        }
        // Fetched once per frame and passed to the header and panels so they dim their text alike.
        boolean stale = ClientColonyView.stale();

        header(g, v, stale, mouseX, mouseY);
        if (railW > 0) {
            rail(g, v, mouseX, mouseY);
        }
        tabs(g, v, mouseX, mouseY);

        TownDraw.panel(g, bodyX, bodyY, bodyW, bodyH);
        int x = bodyX + 4;
        int y = bodyY + 4;
        int w = bodyW - 8;
        int h = bodyH - 8;
        // No view yet and an invalid view each take over the whole body with a single line, and no
        // panel is drawn.
        if (v == null) {
            notice(g, x, y, w, h, WAITING);
        } else if (!v.valid()) {
            notice(g, x, y, w, h, NONE);
        } else {
            // Clips every panel to the body's inner rectangle, which is inset 4 pixels from the
            // frame.
            g.enableScissor(x, y, x + w, y + h);
            Tab t = current();
            int i = t.ordinal();
            switch (t) {
                case TOWN -> map.render(g, font, v, x, y, w, h, mouseX, mouseY, stale);
                case PLAN -> plan.render(g, font, v, x, y, w, h, mouseX, mouseY, stale);
                // The offset the renderer returns replaces the stored one, so the next wheel step
                // starts from whatever the panel kept.
                case RESEARCH -> scroll[i] =
                        TownPanels.research(g, font, v, x, y, w, h, mouseX, mouseY, scroll[i]);
                case JOBS -> scroll[i] =
                        TownPanels.jobs(g, font, v, x, y, w, h, mouseX, mouseY, scroll[i]);
                case STOCK -> scroll[i] =
                        TownPanels.stock(g, font, v, x, y, w, h, mouseX, mouseY, scroll[i]);
                case FOLK -> scroll[i] =
                        TownPanels.folk(g, font, v, x, y, w, h, mouseX, mouseY, scroll[i]);
                case ANNALS -> scroll[i] =
                        TownPanels.annals(g, font, v, x, y, w, h, mouseX, mouseY, scroll[i]);
                case COUNCIL -> scroll[i] =
                        council.render(g, font, v, x, y, w, h, mouseX, mouseY, scroll[i]);
            }
            g.disableScissor();
        }

        // Same 200-pixel threshold that layout() uses to reserve the bottom row.
        if (this.height >= 200) {
            // Key hints sit left of the Done button; the list tabs get their own text.
            Tab t = current();
            // TOWN and PLAN share one hint text. Every other tab gets the list hint.
            Component hint = t == Tab.TOWN || t == Tab.PLAN ? HINT : HINT_LIST;
            int cancelW = 100;
            // The hint's width ends 10 pixels short of the Done button's left edge. At width 600
            // it gets 300 - 50 - 10 - 6 = 234 pixels.
            TownDraw.keyHints(g, font, hint, MARGIN, this.height - MARGIN - DONE_H + 6,
                    Math.max(20, this.width / 2 - cancelW / 2 - 10 - MARGIN));
        }
        // The superclass draws the registered widgets, including Done, after the panels.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** A centred one-line report in the body, for the states that own the whole pane. */
    private void notice(GuiGraphicsExtractor g, int x, int y, int w, int h, Component message) {
        // The text is trimmed to the body width minus 8. It sits about at mid-height, but at least
        // 4 pixels below the top.
        g.centeredText(font, TownDraw.trim(font, message, Math.max(20, w - 8)),
                x + w / 2, y + Math.max(4, h / 2 - 4), -6643544);
    }

    /** Rebuild the header's cached fields when a different colony view arrives. */
    private void refreshHeader(@Nullable ColonyView v) {
        // The check compares object identity. A new view object rebuilds everything even if its
        // contents are equal, and the same object skips the work. At startup both sides are null,
        // so the defaults, which match the no-view branch, stay in place.
        if (v == headerFor) {
            return;
        }
        headerFor = v;
        // An invalid view is shown like no view, except that the subtitle says NONE instead of
        // WAITING.
        ColonyView h = v != null && v.valid() ? v : null;
        if (h == null) {
            headerName = "—";
            subtitle = v == null ? WAITING : NONE;
            popText = "—";
            threatText = "—";
            warText = "—";
            threatColor = -1644052;
            warColor = -1644052;
        } else {
            headerName = h.name().isEmpty() ? "—" : h.name();
            subtitle = Component.translatable("elnofen.screen.town.subtitle",
                    Component.translatable(Epoch.byOrdinal(h.epoch()).translationKey()),
                    h.day(),
                    Component.translatable("elnofen.rel.stage." + stageName(h.relationStage())));
            // With a cap of 20 and 12 alive this gives "12/20". Without a positive cap it gives
            // "~12".
            popText = h.popCap() > 0 ? h.alive() + "/" + h.popCap() : "~" + h.alive();
            // The threat number is shown only at the top intel rung (4). Otherwise it is "?". The
            // colour is still chosen from the threat value at the 40 threshold.
            threatText = h.intel() >= 4 ? h.threat() + "%" : "?";
            threatColor = h.threat() >= 40 ? -14276 : -1644052;
            // A destroyed state wins over asleep, and both replace the war-state text. warState 0
            // counts as peace, so any other state or a raised alarm gets the alert colour.
            if (h.destroyed() || h.asleep()) {
                warText = Component.translatable(h.destroyed()
                        ? "elnofen.screen.town.ruins" : "elnofen.screen.town.asleep").getString();
                warColor = h.destroyed() ? -38323 : -9801608;
            } else {
                warText = Component.translatable(
                        "elnofen.war." + warName(h.warState())).getString();
                warColor = h.alarm() || h.warState() != 0 ? -38323 : -1644052;
            }
        }
    }

    /**
     * The header: the colony's banner, its name (big), a readout line, and the
     * status tiles. Stale data is drawn in a faint colour.
     */
    private void header(GuiGraphicsExtractor g, @Nullable ColonyView raw, boolean stale, int mouseX, int mouseY) {
        // The cached text fields are brought up to date before anything reads them. v is narrowed
        // to a valid view for the banner, tooltip and tiles.
        refreshHeader(raw);
        ColonyView v = raw != null && raw.valid() ? raw : null;
        int x = MARGIN;
        int y = MARGIN;
        int w = this.width - MARGIN * 2;
        TownDraw.panel(g, x, y, w, HEADER_H);

        // The colony's banner if it can be drawn, otherwise a star (capital) or house icon.
        boolean capital = v != null && v.kind() == ColonyState.Kind.CAPITAL.ordinal();
        // inked is true only when ClientHeraldry reports that it drew the banner. That also
        // guarantees v is non-null wherever inked is tested.
        boolean inked = v != null && ClientHeraldry.draw(g, v.heraldry(), x + 4, y + 8);
        if (!inked) {
            TownDraw.icon(g, font, capital ? Mood.STAR : Mood.HOUSE, x + 4, y + 8, -1);
        }
        // The text starts after the 4-pixel inset, an 18-pixel icon slot and a 4-pixel gap.
        int textX = x + 4 + 18 + 4;

        // The stale colour wins over the banner-derived colour. Otherwise the heraldry text colour
        // is used only when the banner was drawn.
        int nameColor = stale ? -9801608
                : inked ? ClientHeraldry.textColor(v.heraldry(), -1644052) : -1644052;
        // The name at one and a half times the normal size.
        g.pose().pushMatrix();
        g.pose().translate(textX, y + 4);
        g.pose().scale(1.5F, 1.5F);
        // The trim width is divided by 1.5 because the text is scaled up afterwards, so the name
        // covers at most 45% of the window. At width 600 that is 270 screen pixels, or 180
        // unscaled.
        g.text(font, TownDraw.trim(font, headerName, (int) ((width * 0.45) / 1.5)),
                0, 0, nameColor, false);
        g.pose().popMatrix();

        // Epoch, day and relation stage under the name.
        TownDraw.trimmed(g, font, subtitle, textX, y + 20,
                Math.max(20, w / 2 - 18 - 4 - 4), stale ? -9801608 : -6643544);

        // Banner tooltip: name, motto, style and temper.
        if (inked && TownDraw.hover(mouseX, mouseY, x + 4, y + 8, 16, 16)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(headerName).withColor(nameColor));
            // The motto is treated as a translation key, not as literal text.
            if (v.motto() != null && !v.motto().isEmpty()) {
                lines.add(Component.translatable(v.motto()).withColor(-6643544));
            }
            // A null key from Chronicle leaves that line out. The temper line below follows the
            // same rule.
            String style = Chronicle.styleKey(v.style());
            if (style != null) {
                lines.add(Component.translatable("elnofen.screen.town.annals.style",
                        Component.translatable(style)).withColor(-6643544));
            }
            String temper = Chronicle.temperKey(v.temper());
            if (temper != null) {
                lines.add(Component.translatable("elnofen.screen.town.annals.temper",
                        Component.translatable(temper)).withColor(-6643544));
            }
            lines.add(Component.translatable("elnofen.screen.town.annals.banner")
                    .withColor(-9801608));
            TownDraw.tooltip(g, font, mouseX, mouseY, lines);
        }

        headerTiles(g, v, stale, x, y, w, mouseX, mouseY);
    }

    /**
     * The right half of the header: POP / THREAT / WAR tiles and the intel bar.
     * Narrow windows shed tiles instead of colliding with the name.
     */
    private void headerTiles(GuiGraphicsExtractor g, @Nullable ColonyView v, boolean stale,
                             int x, int y, int w, int mouseX, int mouseY) {
        // Tiles are counted in whole TILE_W units from the right half of the header minus 20, at
        // most three, and are right-aligned. At w = 588, avail is 274, so all three fit. At w =
        // 288, avail is 124, so only POP and THREAT are drawn and WAR is dropped first.
        int avail = w / 2 - 20;
        int tiles = Math.min(3, Math.max(0, avail / TILE_W));
        int left = x + w - 4 - tiles * TILE_W;
        int ty = y + 4;
        int valueColor = stale ? -9801608 : -1644052;
        for (int i = 0; i < tiles; i++) {
            int tx = left + i * TILE_W;
            Component label;
            String value;
            int color;
            if (i == 0) {
                label = TILE_POP;
                value = popText;
                color = valueColor;
            } else if (i == 1) {
                label = TILE_THREAT;
                value = threatText;
                // Stale data overrides the threat and war highlight colours with the dim value
                // colour.
                color = stale ? valueColor : threatColor;
            } else {
                label = TILE_WAR;
                value = warText;
                color = stale ? valueColor : warColor;
            }
            TownDraw.trimmed(g, font, label, tx, ty, TILE_W - 4, -9801608);
            TownDraw.trimmed(g, font, value, tx, ty + 10, TILE_W - 4, color);
            // Tile tooltips need a valid view. The hover box covers the label and value rows.
            if (v != null && TownDraw.hover(mouseX, mouseY, tx, ty, TILE_W - 4, 20)) {
                tileTooltip(g, v, i, mouseX, mouseY);
            }
        }

        // Intel as a five-notch bar in the header's corner; the rungs line up
        // in the tooltip.
        int barX = x + w - 4 - 40;
        int barY = y + HEADER_H - 8;
        int intel = v == null ? 0 : v.intel();
        for (int i = 0; i <= INTEL_MAX; i++) {
            g.fill(barX + i * 8, barY, barX + i * 8 + 6, barY + 4,
                    i <= intel ? -11552513 : C_INTEL_OFF);
        }
        // The hover box reaches 2 pixels above and below the 4-pixel bar to make it easier to hit.
        if (mouseX >= barX && mouseX <= barX + 40 && mouseY >= barY - 2 && mouseY <= barY + 6) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("elnofen.screen.town.intel", intel, INTEL_MAX));
            for (int i = 0; i <= INTEL_MAX; i++) {
                // One line per rung. Rungs already reached take the brighter colour.
                lines.add(Component.translatable("elnofen.screen.town.intel." + i)
                        .withColor(i <= intel ? -10497158 : -9801608));
            }
            g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }

    /** Breakdown tooltip for one status tile; the population one needs intel 1. */
    private void tileTooltip(GuiGraphicsExtractor g, ColonyView v, int tile, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        // Below intel 1 the population tile shows no tooltip at all, because the method returns
        // before drawing.
        if (tile == 0) {
            if (v.intel() < 1) {
                return;
            }
            lines.add(Component.translatable("elnofen.screen.town.pop_awake",
                    v.awake(), v.alive()).withColor(-1644052));
            lines.add(Component.translatable("elnofen.screen.town.pop_dead", v.deaths())
                    .withColor(-9801608));
            // The cap line is added only when there is a positive cap and TownDraw.has accepts its
            // key.
            if (v.popCap() > 0 && TownDraw.has("elnofen.screen.town.tip.pop_cap")) {
                lines.add(Component.translatable("elnofen.screen.town.tip.pop_cap", v.popCap())
                        .withColor(-6643544));
            }
        } else if (tile == 1) {
            if (v.intel() >= 4) {
                lines.add(Component.translatable("elnofen.screen.town.tip.threat", v.threat())
                        .withColor(v.threat() >= 40 ? -14276 : -1644052));
            } else {
                lines.add(Component.translatable("elnofen.screen.town.tip.threat_hidden")
                        .withColor(-9801608));
            }
        } else {
            // Reuses the text and colour that refreshHeader cached earlier in this frame from the
            // same view.
            lines.add(Component.translatable("elnofen.screen.town.tip.war", warText)
                    .withColor(warColor));
            if (v.destroyed()) {
                lines.add(Component.translatable("elnofen.screen.town.tip.ruins")
                        .withColor(-6643544));
            } else if (v.asleep()) {
                lines.add(Component.translatable("elnofen.screen.town.tip.asleep")
                        .withColor(-6643544));
            } else {
                lines.add(Component.translatable(v.warState() == 0
                        ? "elnofen.screen.town.tip.war.peace"
                        : "elnofen.screen.town.tip.war.active").withColor(-6643544));
                if (v.alarm()) {
                    lines.add(Component.translatable("elnofen.screen.town.tip.alarm")
                            .withColor(-38323));
                }
            }
        }
        TownDraw.tooltip(g, font, mouseX, mouseY, lines);
    }

    /**
     * The place list on the left: click a name to switch this window to that
     * colony; ←/→ step through the list.
     */
    private void rail(GuiGraphicsExtractor g, @Nullable ColonyView v, int mouseX, int mouseY) {
        // With no view, the rail still shows its frame and the empty-list message.
        TownDraw.panel(g, railX, railY, railW, railH);
        TownDraw.trimmed(g, font, PLACES, railX + 4, railY + 4, railW - 8, -9801608);
        List<ColonyView.Place> places = v == null ? List.of() : v.places();
        // Returns before enabling the scissor, so no disable call is needed on this path.
        if (places.isEmpty()) {
            TownDraw.trimmed(g, font, PLACES_NONE, railX + 4, railY + RAIL_TOP, railW - 8, -6643544);
            return;
        }
        int rows = railRows();
        // The clamp also caps any overshoot left by mouseScrolled, which only floors the value at
        // zero.
        railScroll = TownDraw.clampScroll(railScroll, places.size(), rows);
        int rowTop = railY + RAIL_TOP - 2;
        // Clips rows to the inside of the rail's border, so a partly visible last row is cut off.
        g.enableScissor(railX + 1, railY + RAIL_TOP - 2, railX + railW - 1, railY + railH - 1);
        for (int r = 0; r < rows && r + railScroll < places.size(); r++) {
            ColonyView.Place p = places.get(r + railScroll);
            int ry = railY + RAIL_TOP + r * RAIL_ROW;
            // The current row follows the received view's colonyId, not the requested one. The
            // highlight moves only after the server answers.
            boolean current = v != null && p.id() == v.colonyId();
            // The extra vertical test keeps clipped parts of rows from reacting to the mouse.
            boolean hover = TownDraw.hover(mouseX, mouseY, railX + 2, ry - 2, railW - 4, RAIL_ROW - 1)
                    && mouseY >= rowTop && mouseY < railY + railH - 1;
            if (current || hover) {
                g.fill(railX + 2, ry - 2, railX + railW - 2, ry + RAIL_ROW - 3,
                        current ? 0x40FFFFFF : 0x1AFFFFFF);
            }
            // A 2x8 colour strip at the row's left shows the relation stage.
            g.fill(railX + 3, ry, railX + 5, ry + 8, TownDraw.stageColor(p.stage()));
            TownDraw.trimmed(g, font, p.name(), railX + 8, ry, railW - 12,
                    current ? -1644052 : -6643544);
            if (hover) {
                TownDraw.tooltip(g, font, mouseX, mouseY,
                        Component.literal(p.name()),
                        Component.translatable("elnofen.rel.stage." + stageName(p.stage()))
                                .withColor(TownDraw.stageColor(p.stage())),
                        Component.translatable("elnofen.screen.town.tip.place_click")
                                .withColor(-9801608));
            }
        }
        g.disableScissor();
        // The scrollbar is drawn only when the places outnumber the visible rows.
        if (places.size() > rows) {
            TownDraw.scrollbar(g, railX + railW - 6, railY + RAIL_TOP - 2, 4, railH - RAIL_TOP, railScroll,
                    places.size(), rows);
        }
    }

    // ===== tabs ===================================================================

    private void tabs(GuiGraphicsExtractor g, @Nullable ColonyView v, int mouseX, int mouseY) {
        // Hidden tabs are skipped but keep their index, so every other tab stays in its slot and
        // matches the click arithmetic.
        for (int i = 0; i < TABS.length; i++) {
            Tab t = TABS[i];
            if (hidden(t, v)) {
                continue;
            }
            int x = bodyX + i * tabW;
            int w = tabW - 2; // two-pixel gap between tabs
            boolean on = i == tab;
            // A locked tab only changes its text colour and shows a tooltip. mouseClicked still
            // lets it be selected.
            boolean locked = v != null && v.intel() < t.intel;
            boolean hover = TownDraw.hover(mouseX, mouseY, x, tabsY, w, TAB_H);
            TownDraw.tab(g, x, tabsY, w, TAB_H, on);
            if (hover && !on) {
                g.fill(x + 1, tabsY + 1, x + w - 1, tabsY + TAB_H - 1, 0x1AFFFFFF);
            }
            // The label is inset 5 pixels and trimmed to tabW - 12.
            TownDraw.trimmed(g, font, t.label, x + 5, tabsY + 5, tabW - 12,
                    TownDraw.tabText(on, locked));
            if (locked && hover) {
                g.setComponentTooltipForNextFrame(font,
                        List.of(Component.translatable("elnofen.screen.town.locked",
                                Component.translatable("elnofen.screen.town.intel." + t.intel))),
                        mouseX, mouseY);
            }
        }
    }

    /**
     * Map and plan view state is cleared for the new colony, and the request goes out at once
     * instead of waiting for the next poll. pollTick is left alone.
     */
    private void selectColony(int id) {
        this.colonyId = id;
        map.reset();
        plan.reset();
        Network.sendToServer(new Network.C2SOpenMap(colonyId, false));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x();
        int my = (int) event.y();

        // Integer division maps the two-pixel gap after a tab to that tab. With tabW 60, a click
        // at bodyX + 125 gives i = 2, which is RESEARCH. Indexes past the last tab are ignored.
        if (my >= tabsY && my < tabsY + TAB_H && mx >= bodyX) {
            int i = (mx - bodyX) / Math.max(1, tabW);
            if (i >= 0 && i < TABS.length && !hidden(Tab.byIndex(i), ClientColonyView.view())) {
                this.tab = i;
                return true;
            }
        }

        // The clickable area starts at the first row's top, so clicking the PLACES label does
        // nothing.
        if (railW > 0 && mx >= railX && mx < railX + railW
                && my >= railY + RAIL_TOP - 2 && my < railY + railH) {
            ColonyView v = ClientColonyView.view();
            List<ColonyView.Place> places = v == null ? List.of() : v.places();
            int rows = railRows();
            // With railY 46, rows start at 62. A click at y = 90 gives 28 / 14 = 2, plus
            // railScroll.
            int idx = (my - (railY + RAIL_TOP - 2)) / RAIL_ROW + railScroll;
            // Rejects clicks below the last whole visible row and past the end of the list.
            if (idx >= 0 && idx < places.size() && idx - railScroll < rows) {
                selectColony(places.get(idx).id());
                return true;
            }
        }

        // Only map, plan and council take clicks in the body. List tabs pass the click on to the
        // superclass.
        if (inBody(mx, my)) {
            switch (current()) {
                case TOWN -> {
                    map.onClick(doubleClick);
                    return true;
                }
                case PLAN -> {
                    plan.onClick(doubleClick);
                    return true;
                }
                case COUNCIL -> {
                    council.onClick(ClientColonyView.view(), mx, my);
                    return true;
                }
                default -> { /* lists don't click */ }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // A drag is claimed only while the pointer is over the body on the map or plan tab.
        if (inBody((int) event.x(), (int) event.y())) {
            if (current() == Tab.TOWN) {
                map.drag(dragX, dragY);
                return true;
            }
            if (current() == Tab.PLAN) {
                plan.drag(dragX, dragY);
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The rail takes the wheel by bounds before the body does.
        if (railW > 0 && mouseX >= railX && mouseX < railX + railW
                && mouseY >= railY && mouseY < railY + railH) {
            railScroll = Math.max(0, railScroll - (int) Math.signum(scrollY));
            return true;
        }
        if (inBody((int) mouseX, (int) mouseY)) {
            Tab t = current();
            if (t == Tab.TOWN) {
                map.zoom(scrollY);
            } else if (t == Tab.PLAN) {
                plan.zoom(scrollY);
            } else {
                // Each wheel notch moves the list by one unit, floored at zero. The panel receives
                // the new value on the next frame.
                scroll[t.ordinal()] = Math.max(0, scroll[t.ordinal()] - (int) Math.signum(scrollY));
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Tab cycles only when no widget has focus, so a focused Done button keeps normal focus
        // handling. It skips one hidden tab. Only COUNCIL can be hidden and it is last, so from
        // ANNALS it wraps to TOWN.
        if (event.key() == KEY_TAB && getFocused() == null) {
            this.tab = (tab + 1) % TABS.length;
            if (hidden(current(), ClientColonyView.view())) {
                this.tab = (tab + 1) % TABS.length;
            }
            return true;
        }
        // The arrow keys are consumed even when the place list is empty.
        if (event.key() == KEY_LEFT || event.key() == KEY_RIGHT) {
            ColonyView v = ClientColonyView.view();
            List<ColonyView.Place> places = v == null ? List.of() : v.places();
            if (!places.isEmpty()) {
                // The current position is counted from the received view's colony. If that colony
                // isn't in the list, stepping starts from index 0, so → goes to index 1.
                int current = 0;
                for (int i = 0; i < places.size(); i++) {
                    if (v != null && places.get(i).id() == v.colonyId()) {
                        current = i;
                    }
                }
                // ← steps back through the list, → forward, wrapping around both ends.
                int step = event.key() == KEY_LEFT ? -1 : 1;
                // Keeps the rail offset inside the list's range. rail() applies the row-based
                // clamp on the next frame.
                railScroll = Math.max(0, Math.min(railScroll, places.size() - 1));
                // floorMod wraps the list: ← from index 0 of five places selects index 4.
                selectColony(places.get(Math.floorMod(current + step, places.size())).id());
            }
            return true;
        }
        return super.keyPressed(event);
    }

    private int railRows() {
        // At least one row. With railH 202 there are (202 - 20) / 14 = 13 rows.
        return Math.max(1, (railH - RAIL_TOP - 2) / RAIL_ROW);
    }

    private boolean inBody(int x, int y) {
        // Half-open bounds, so the right and bottom edges fall outside the body.
        return x >= bodyX && x < bodyX + bodyW && y >= bodyY && y < bodyY + bodyH;
    }

    /** The council tab is shown only for a hero's view. */
    private static boolean hidden(Tab t, @Nullable ColonyView v) {
        // With no view, the council tab is hidden as well.
        return t == Tab.COUNCIL && (v == null || !v.hero());
    }

    private static String stageName(int ordinal) {
        // Out-of-range ordinals fall back to the second stage name for the translation key.
        return ordinal >= 0 && ordinal < STAGES.length ? STAGES[ordinal] : STAGES[1];
    }

    private static String warName(int ordinal) {
        // Out-of-range ordinals fall back to the first war state. The lower-cased constant name
        // becomes the key suffix.
        return (ordinal >= 0 && ordinal < WAR_STATES.length ? WAR_STATES[ordinal]
                : WAR_STATES[0]).name().toLowerCase(Locale.ROOT);
    }

    // ===== tab enum ===============================================================

    /** The tabs, in order, each with the intel rung it needs. */
    private enum Tab {
        /**
         * The declaration order is the strip order. Ordinals index TABS, the scroll array and the
         * tab field.
         */
        TOWN("elnofen.screen.town.tab.town", 0),
        PLAN("elnofen.screen.town.tab.plan", 2),
        RESEARCH("elnofen.screen.town.tab.research", 3),
        JOBS("elnofen.screen.town.tab.jobs", 3),
        STOCK("elnofen.screen.town.tab.stock", 3),
        FOLK("elnofen.screen.town.tab.folk", 3),
        ANNALS("elnofen.screen.town.tab.annals", 0),
        COUNCIL("elnofen.screen.town.tab.council", 0);

        /**
         * Translated label drawn on the tab.
         */
        final Component label;
        /**
         * Intel rung below which the tab is drawn as locked.
         */
        final int intel;

        Tab(String key, int intel) {
            this.label = Component.translatable(key);
            this.intel = intel;
        }

        /**
         * Any index outside the enum maps to TOWN.
         */
        static Tab byIndex(int i) {
            Tab[] all = values();
            return i >= 0 && i < all.length ? all[i] : TOWN;
        }
    }
}
