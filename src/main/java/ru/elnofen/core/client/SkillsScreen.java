package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Books;
import ru.elnofen.core.player.BuildNodes;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.EffectText;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.Progression;
import ru.elnofen.core.player.SkillNode;
import ru.elnofen.core.player.Skills;
import ru.elnofen.forge.Network;

/**
 * The skill screen: header, the web, tree or team view, and the selection in the side panel.
 * Clicks reach vanilla widgets here, so the Buy button is a real Button.
 */
public final class SkillsScreen extends Screen {

    private static final int PAD = 6;
    private static final int PANEL_MIN_WIDTH = 420;
    private static final int SCROLL_STEP = 12;
    private static final int TREE_SCROLL_STEP = 24;
    private static final int PAN_STEP = 16;
    private static final int CLASS_BUTTON_W = 96;
    private static final int CLASS_BUTTON_H = 16;
    private static final int MODE_BUTTON_W = 72;
    /** Height of a text line. */
    private static final int LINE_H = 9;
    private static final int HEADER_H = 30;
    private static final int XP_BAR_W = 140;
    private static final int XP_BAR_H = 7;
    /** Hover card layout. */
    private static final int CARD_W = 190;
    private static final int CARD_PAD = 6;
    private static final int CARD_STRIPE = 3;
    private static final int CARD_GLOSS_ALPHA = 70;
    /** Period of the unspent-points badge blink. */
    private static final double BADGE_BLINK_MS = 420.0;
    private static final int BADGE_TEXT_DARK = 0xFF1A1200;
    private static final int BADGE_IDLE_BG = 0xFF2A2E34;

    private final SkillWeb web = new SkillWeb();
    private final SkillTree tree = new SkillTree();
    private final TeamPanel team = new TeamPanel();
    /** The open view; static, so it persists for the session. */
    private static View view = View.WEB;

    public enum View {
        WEB, TREE, TEAM;

        View next() {
            // Cycles WEB, TREE, TEAM, then back to WEB.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private static boolean treeMode() {
        return view == View.TREE;
    }

    private Button mode;
    private Button classButton;
    private int selected = -1;
    private int hovered = -1;
    private int headerH;
    private int footerH;
    private boolean panelShown;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int panelScroll;
    /** Full laid-out height of the side-panel content from the last draw; bounds the scroll. */
    private int panelContentH;
    private Button buy;
    private boolean focusPathOnOpen;

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public boolean isInGameUi() {
        return true;
    }

    public SkillsScreen() {
        super(Component.translatable("elnofen.screen.skills"));
    }

    /** Frames the class nodes when the screen opens. Consumed by {@link #init}. */
    public void focusPathOnOpen() {
        this.focusPathOnOpen = true;
    }

    /** The header button names the class - a new class has to show immediately. */
    public void onClassState() {
        if (classButton != null) {
            classButton.setMessage(classLabel());
        }
    }

    /** The roster pushed in while the team view is open - rebuild so it repopulates. */
    public void onTeamState() {
        if (view == View.TEAM) rebuildWidgets();
    }

    /** Ticked while open: the team view rebuilds only when its content went stale. */
    @Override
    public void tick() {
        if (view == View.TEAM && team.stale()) rebuildWidgets();
    }

    @Override
    protected void init() {
        // Layout runs first: the Done button is centred on web.x and web.w.
        layout();
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(web.x + web.w / 2 - 50, height - PAD - 20, 100, 20).build());
        this.buy = addRenderableWidget(Button.builder(Component.translatable("elnofen.screen.skills.buy"),
                b -> buySelected()).bounds(0, 0, 80, 20).build());
        // The button stays hidden until panel() places it on a selected node.
        buy.visible = false;
        this.mode = addRenderableWidget(Button.builder(modeLabel(), b -> switchView())
                .bounds(width - PAD - MODE_BUTTON_W, PAD - 1, MODE_BUTTON_W, CLASS_BUTTON_H).build());
        if (view == View.TEAM) {
            team.build(w -> addRenderableWidget(w));
        }
        // The class entry joins the sheet: class and skills in one place.
        this.classButton = addRenderableWidget(Button.builder(classLabel(),
                b -> minecraft.gui.setScreen(new ClassPickScreen(true))).bounds(PAD, PAD - 1,
                CLASS_BUTTON_W, CLASS_BUTTON_H).build());
        // The flag is consumed once, so later rebuilds keep the user's view.
        if (focusPathOnOpen) {
            focusPathOnOpen = false;
            web.focusPath();
            tree.focusClassLane();
        }
    }

    /** Names the view the button switches to. */
    private Component modeLabel() {
        // Locale.ROOT keeps the key lowercase the same on every system locale.
        return Component.translatable("elnofen.screen.skills.mode."
                + view.next().name().toLowerCase(Locale.ROOT));
    }

    private void switchView() {
        view = view.next();
        rebuildWidgets();
    }

    /** Class name, with the specialization appended when there is one. */
    private static String className(PlayerPath path, @Nullable PlayerSpec spec) {
        String name = Component.translatable(path.nameKey()).getString();
        return spec == null ? name : name + " \u00b7 " + Component.translatable(spec.nameKey()).getString();
    }

    private Component classLabel() {
        PlayerPath path = ClientClassState.path;
        // The label is trimmed to 88 px, the button width minus 8.
        return path == null
                ? Component.translatable("elnofen.class.button.none")
                : Component.literal(TownDraw.trim(font, Component.translatable("elnofen.class.button",
                className(path, ClientClassState.spec)), CLASS_BUTTON_W - 8));
    }

    private void layout() {
        this.headerH = HEADER_H;
        // The footer holds the 20 px Done button with PAD above and below.
        this.footerH = PAD + 20 + PAD;
        // The side panel only shows on wide enough screens; otherwise the view takes the full width.
        this.panelShown = width >= PANEL_MIN_WIDTH;
        // The panel takes 32% of the width, kept within 150..230. Width 420 gives 134, raised to
        // 150. Width 640 gives 205. Width 900 gives 288, capped at 230.
        this.panelW = panelShown ? Mth.clamp(Math.round(width * 0.32f), 150, 230) : 0;
        // Example: width 640 with a 205 panel gives 640 - 12 - 211 = 417 for the view.
        int viewW = width - PAD * 2 - (panelShown ? panelW + PAD : 0);
        web.layout(PAD, headerH, viewW, height - headerH - footerH);
        tree.layout(PAD, headerH, viewW, height - headerH - footerH);
        // The team view ignores the side panel and spans the full width.
        team.layout(PAD, headerH, width - PAD * 2, height - headerH - footerH);
        this.panelX = width - PAD - panelW;
        this.panelY = headerH;
        // The panel is as tall as the view area: height minus the 30 px header and the 32 px
        // footer.
        this.panelH = web.h;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Rects are recomputed each frame, so the click and scroll handlers test what was just
        // drawn.
        layout();
        if (view == View.TEAM) {
            team.draw(g, font);
            header(g);
            headerTooltip(g, mx, my);
            footer(g);
            // The team view draws no panel, so the buy button must not stay visible from the other
            // views.
            buy.visible = false;
            super.extractRenderState(g, mx, my, pt);
            return;
        }
        // Hover outranks selection: the node under the mouse decides what the view highlights.
        SkillNode hoverNode = treeMode() ? tree.nodeAt(mx, my)
                : web.inside(mx, my) ? web.nodeAt(mx, my) : null;
        hovered = hoverNode == null ? -1 : hoverNode.id();
        SkillNode shown = hoverNode != null ? hoverNode : Skills.byId(selected);
        if (treeMode()) {
            tree.draw(g, font, hovered, selected,
                    0.5f + 0.5f * Mth.sin(Util.getMillis() / 300.0));
        } else {
            web.draw(g, font, hovered, selected, chain(shown),
                    shown == null || shown.classNode() ? null : shown.branch());
        }
        header(g);
        // The header tooltip yields to a hovered node and waits until a class is chosen.
        if (hoverNode == null && ClientClassState.received && ClientClassState.path != null) {
            headerTooltip(g, mx, my);
        }
        footer(g);
        if (panelShown) {
            panel(g);
        } else {
            // Without the panel, the buy button would otherwise remain at its last position.
            buy.visible = false;
        }
        if (!ClientClassState.received || ClientClassState.path == null) pathPrompt(g);
        // The hub tooltip appears only in the web view, with no node under the cursor.
        if (!treeMode() && hoverNode == null && web.overHub(mx, my) && web.inside(mx, my)) {
            g.setTooltipForNextFrame(font, today(), Optional.empty(), mx, my);
        }
        super.extractRenderState(g, mx, my, pt);
        // The card after the widgets: it overlays the panel and the buy button.
        if (hoverNode != null) nodeCard(g, hoverNode, mx, my);
    }

    /** Id-guarded like {@link #paragraphs}: the chain walk runs every frame otherwise. */
    private int chainId = Integer.MIN_VALUE;
    private final Set<Integer> chainSet = new HashSet<>();

    /**
     * Depth-first walk from the shown node over all its prerequisites. The set's add() guard stops
     * revisits, so shared prerequisites and cycles still end. The returned set is reused and
     * refilled on the next change, so callers must not keep it.
     */
    private Set<Integer> chain(@Nullable SkillNode shown) {
        int want = shown == null ? -1 : shown.id();
        // chainId starts at MIN_VALUE, so the first call computes even for "nothing shown" (-1).
        if (want == chainId) return chainSet;
        this.chainId = want;
        chainSet.clear();
        List<SkillNode> stack = new ArrayList<>();
        if (shown != null) stack.add(shown);
        while (!stack.isEmpty()) {
            SkillNode n = stack.remove(stack.size() - 1);
            if (chainSet.add(n.id())) {
                for (int pre : n.prereqs()) {
                    SkillNode p = Skills.byId(pre);
                    // Unknown prerequisite ids are skipped.
                    if (p != null) stack.add(p);
                }
            }
        }
        return chainSet;
    }

    /** Class icon for the header, cached until the class changes. */
    private @Nullable ItemStack headerIcon;
    private @Nullable PlayerPath headerIconPath;
    private @Nullable PlayerSpec headerIconSpec;

    private void ensureHeaderIcon(@Nullable PlayerPath path, @Nullable PlayerSpec spec) {
        if (headerIconPath == path && headerIconSpec == spec) return;
        headerIconPath = path;
        headerIconSpec = spec;
        // Specialization before class.
        headerIcon = path == null ? null : new ItemStack(spec != null ? spec.icon : path.icon);
    }

    /**
     * Header: class name and level, then the XP of the current level as one bar with a number,
     * and the unspent-points badge.
     */
    private void header(GuiGraphicsExtractor g) {
        int wide = width / 2;
        int btnW = CLASS_BUTTON_W + 12;
        // The space between the two header buttons, at least 40. Example: width 400 gives 400 - 2
        // * 108 = 184.
        int avail = Math.max(40, width - 2 * btnW);
        PlayerPath path = ClientClassState.path;
        PlayerSpec spec = ClientClassState.spec;
        ensureHeaderIcon(path, spec);

        // Class name + level on one line, centred - so it never runs into the buttons.
        int level = ClientSkillsState.level;
        String lvl = Component.translatable("elnofen.screen.skills.level_short", level).getString();
        int lvlW = font.width(lvl);
        // The name gets what is left beside the level, at least 24 px.
        String name = TownDraw.trim(font, path == null
                ? title : Component.literal(className(path, spec)), Math.max(24, avail - lvlW - 30));
        // The name takes the class colour; the XP bar reuses it.
        int nameColor = path == null ? 0xFFE6E9EC : spec != null ? spec.color : path.color;
        int nameW = font.width(name);
        int iconW = headerIcon == null ? 0 : 18;
        int lineW = iconW + nameW + 8 + lvlW;
        int lx = wide - lineW / 2;
        if (headerIcon != null) {
            g.item(headerIcon, lx, 1);
        }
        g.text(font, name, lx + iconW, PAD - 1, nameColor, false);
        g.text(font, lvl, lx + iconW + nameW + 8, PAD - 1, 0xFFE6E9EC, false);

        int renown = ClientSkillsState.renown;
        int into;
        int span;
        String frac;
        // At level 160 and above, the bar is drawn full (1 of 1) and the text shows total renown.
        // headerTooltip uses the same 160 limit.
        if (level >= 160) {
            into = 1;
            span = 1;
            frac = Component.translatable("elnofen.screen.skills.xp_max", renown).getString();
        } else {
            int cur = Progression.xpForLevel(level);
            int next = Progression.xpForLevel(level + 1);
            // into is kept within 0..span, and span is at least 1 even when two levels need the
            // same XP. Example: cur 1000, next 1500, renown 1200 gives 200 of 500.
            into = Mth.clamp(renown - cur, 0, Math.max(1, next - cur));
            span = Math.max(1, next - cur);
            frac = Component.translatable("elnofen.screen.skills.xp_bar", into, span).getString();
        }
        int points = ClientSkillsState.points;
        String pts = Component.translatable("elnofen.screen.skills.points_badge", points).getString();
        int ptsW = font.width(pts) + 8;

        int fracW = font.width(frac);
        // The bar gets what is left after the numbers and the badge, kept within 40..140 px.
        int barW = Mth.clamp(avail - fracW - ptsW - 16, 40, XP_BAR_W);
        // Bar, a 4 px gap, the numbers, an 8 px gap, then the badge.
        int total = barW + 4 + fracW + 8 + ptsW;
        int x = wide - total / 2;
        int y = 16;
        // Hit box for the native tooltip over the bar, the numbers and the badge.
        this.headerTipX = x;
        this.headerTipY = y - 2;
        this.headerTipW = total;
        // The bar uses the path colour even when a specialization sets the name colour. It is blue
        // before a class is chosen.
        TownDraw.bar(g, x, y, barW, XP_BAR_H, into, span, path == null ? 0xFF4FB8FF : path.color);
        // A thin highlight over the bar: makes its boundary visible against any class colour.
        g.fill(x + 1, y + 1, x + barW - 1, y + 2, 0x30FFFFFF);
        g.text(font, frac, x + barW + 4, y - 1, 0xFF9AA0A8, false);
        int badgeX = x + barW + 4 + fracW + 8;
        if (points > 0) {
            // Unspent points blink in gold until spent.
            float wave = 0.5f + 0.5f * Mth.sin(Util.getMillis() / BADGE_BLINK_MS);
            // wave runs 0..1, so alpha runs 150..255.
            int alpha = 150 + Math.round(105f * wave);
            g.fill(badgeX, y - 2, badgeX + ptsW, y + XP_BAR_H + 2, ARGB.color(alpha, 0xFFC83C));
            g.text(font, pts, badgeX + 4, y - 1, BADGE_TEXT_DARK, false);
        } else {
            // With nothing to spend the badge stays visible, just dimmed.
            g.fill(badgeX, y - 2, badgeX + ptsW, y + XP_BAR_H + 2, BADGE_IDLE_BG);
            // An 11 px outline matches the fill height of XP_BAR_H + 4.
            g.outline(badgeX, y - 2, ptsW, 11, 0xFF3A4450);
            g.text(font, pts, badgeX + 4, y - 1, 0xFF9AA0A8, false);
        }
    }

    // Set by header(), read by headerTooltip.
    private int headerTipX;
    private int headerTipY;
    private int headerTipW;

    private void headerTooltip(GuiGraphicsExtractor g, int mx, int my) {
        if (!TownDraw.hover(mx, my, headerTipX, headerTipY, headerTipW, 11)) return;
        int level = ClientSkillsState.level;
        int renown = ClientSkillsState.renown;
        // How much XP is left until the next level.
        Object left = level >= 160 ? "—"
                : Math.max(0, Progression.xpForLevel(level + 1) - renown);
        Component stats = Component.translatable("elnofen.screen.skills.stats",
                renown, level, left, ClientSkillsState.points);
        g.setTooltipForNextFrame(font, font.split(stats, 240), mx, my);
    }

    private void footer(GuiGraphicsExtractor g) {
        // The hint ends 4 px left of the Done button, whose left edge is the web centre minus 50.
        int maxW = Math.max(20, web.x + web.w / 2 - 54 - PAD);
        String ns = view.name().toLowerCase(Locale.ROOT);
        int hintY = height - PAD - 20 + 1;
        TownDraw.trimmed(g, font, Component.translatable("elnofen.screen.skills.hint." + ns + "1"),
                PAD, hintY, maxW, 0xFF6A7078);
        TownDraw.trimmed(g, font, Component.translatable("elnofen.screen.skills.hint." + ns + "2"),
                PAD, hintY + LINE_H + 1, maxW, 0xFF6A7078);
    }

    /** A fresh character cannot read dead rings - point them at the class button. */
    private void pathPrompt(GuiGraphicsExtractor g) {
        int x0 = web.x;
        int y0 = headerH;
        int w = web.w;
        int h = web.h;
        int cx = x0 + w / 2;
        int cy = y0 + h / 2;
        // A scrim over the web: the rings read as locked.
        g.fill(x0 + 1, y0 + 1, x0 + w - 1, y0 + h - 1, 0xC0101216);
        // The title, enlarged.
        String title = Component.translatable("elnofen.class.pick_here.title").getString();
        g.pose().pushMatrix();
        // Scaling happens after the translate, so -width / 2 centres the title on cx in scaled
        // units.
        g.pose().translate(cx, cy - 22);
        g.pose().scale(1.8f, 1.8f);
        g.text(font, title, -font.width(title) / 2, -4, 0xFFFFC83C, true);
        g.pose().popMatrix();
        int ty = cy + 4;
        for (var line : font.split(Component.translatable("elnofen.class.pick_here.hint"),
                Math.min(360, w - 20))) {
            g.text(font, line, cx - font.width(line) / 2, ty, 0xFFE6E9EC, false);
            ty += LINE_H;
        }
        // A pulsing outline around the class button.
        if (classButton != null) {
            float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 320.0);
            // Alpha pulses between 120 and 240.
            int a = 120 + Math.round(120f * pulse);
            g.outline(classButton.getX() - 2, classButton.getY() - 2,
                    classButton.getWidth() + 4, classButton.getHeight() + 4,
                    ARGB.color(a, 0xFFC83C));
        }
    }

    private static Component where(SkillNode n) {
        BuildNodes.Group group = BuildNodes.group(n);
        if (group != null) {
            return Component.translatable("elnofen.screen.skills.where_build",
                    Component.translatable(group.nameKey()), n.cost());
        }
        if (n.character()) {
            // rank() is shown one-based.
            return Component.translatable("elnofen.screen.skills.where_char", n.rank() + 1, n.cost());
        }
        // Location precedence: build group, then character rank, then specialization, then class
        // path, then branch ring.
        return n.spec() != null
                ? Component.translatable("elnofen.class.node_spec", Component.translatable(n.spec().nameKey()), n.cost())
                : n.path() != null
                ? Component.translatable("elnofen.class.node_path", Component.translatable(n.path().nameKey()), n.cost())
                : Component.translatable("elnofen.screen.skills.where",
                Component.translatable(n.branch().nameKey()), n.ring(), n.cost());
    }

    private static Component about(SkillNode n) {
        Books.Book book = Books.byKey(n.grant());
        if (n.build()) {
            return Component.translatable("elnofen.screen.skills.build_about");
        }
        // A character node whose book is not read yet names the book instead.
        return !n.character() ? n.spec() != null ? Component.translatable(n.spec().descKey())
                : n.path() != null
                ? Component.translatable(n.path().descKey())
                : Component.translatable(n.branch().nameKey() + ".desc")
                : book != null && !ClientClassState.hasGrant(book.key)
                ? Component.translatable("elnofen.screen.skills.book_about",
                Component.translatable(book.sectorKey()), Component.translatable(book.nameKey()))
                : Component.translatable("elnofen.screen.skills.char_about");
    }

    /** Wrapped lines plus a colour, a left indent and an optional swatch colour. */
    private record Para(List<FormattedCharSequence> lines, int color, int indent, int swatch) {}

    // Cached: rebuilding these every frame would re-wrap every line.
    private int paraId = Integer.MIN_VALUE;
    private int paraWidth = -1;
    private int paraSkillsVersion = -1;
    private int paraClassVersion = -1;
    private View paraView = View.WEB;
    private final List<Para> paragraphs = new ArrayList<>();
    private int paraPoints = -1;

    /** Cached by node, width, state versions, view and points. */
    private List<Para> paragraphs(@Nullable SkillNode n, int innerW) {
        int id = n == null ? -1 : n.id();
        if (id == paraId && innerW == paraWidth && paraSkillsVersion == ClientSkillsState.version
                && paraClassVersion == ClientClassState.version && paraView == view
                && paraPoints == ClientSkillsState.points) {
            return paragraphs;
        }
        this.paraId = id;
        this.paraWidth = innerW;
        this.paraSkillsVersion = ClientSkillsState.version;
        this.paraClassVersion = ClientClassState.version;
        this.paraView = view;
        this.paraPoints = ClientSkillsState.points;
        paragraphs.clear();
        if (n == null) {
            para(Component.translatable(treeMode() ? "elnofen.screen.skills.pick_tree"
                    : "elnofen.screen.skills.pick"), innerW, 0xFF9AA0A8, 0, 0);
            para(Component.translatable("elnofen.screen.skills.branches"), innerW, 0xFF9AA0A8, 0, 0);
            for (Skills.Branch b : branchOrder()) {
                // withColor takes RGB, so the alpha byte is masked off. The swatch keeps the full
                // ARGB value.
                para(Component.translatable(b.nameKey()).withColor(b.color & 0xFFFFFF)
                        .append(Component.literal(" — ").withColor(0x9A9A9A))
                        .append(Component.translatable(b.nameKey() + ".desc").withColor(0xB0B0B0)),
                        innerW - LINE_H, 0xFFE6E9EC, LINE_H, b.color);
            }
        } else {
            int col = SkillWeb.nodeColor(n);
            para(Component.translatable(n.nameKey()), innerW, col, 0, 0);
            para(where(n), innerW, 0xFF6A7078, 0, 0);
            para(about(n), innerW, 0xFF9AA0A8, 0, 0);
            // details() is itself cached by node id, so the loop below does not rebuild it per frame.
            for (Component l : details(n)) para(l, innerW, 0xFFE6E9EC, 0, 0);
        }
        return paragraphs;
    }

    private void para(Component c, int innerW, int color, int indent, int swatch) {
        // The wrap width is at least 8 px, so a tiny panel still splits.
        paragraphs.add(new Para(font.split(c, Math.max(8, innerW)), color, indent, swatch));
    }

    /** A hover card line: wrapped once, drawn each frame, optionally with a rule above it. */
    private record CardLine(List<FormattedCharSequence> lines, int color, boolean ruleAbove) {}

    // Cached by node id like the panel - it is split and wrapped every frame otherwise.
    private int cardId = Integer.MIN_VALUE;
    private int cardWidth = -1;
    private int cardSkillsVersion = -1;
    private int cardClassVersion = -1;
    private final List<CardLine> cardLines = new ArrayList<>();

    private List<CardLine> cardLines(SkillNode n, int textW) {
        if (n.id() == cardId && textW == cardWidth && cardSkillsVersion == ClientSkillsState.version
                && cardClassVersion == ClientClassState.version) {
            return cardLines;
        }
        this.cardId = n.id();
        this.cardWidth = textW;
        this.cardSkillsVersion = ClientSkillsState.version;
        this.cardClassVersion = ClientClassState.version;
        cardLines.clear();
        int w = Math.max(8, textW);
        // The two header lines leave room for the icon.
        int nameW = Math.max(8, textW - 20);
        cardLines.add(new CardLine(font.split(Component.translatable(n.nameKey()), nameW), SkillWeb.nodeColor(n), false));
        cardLines.add(new CardLine(font.split(where(n), nameW), 0xFF6A7078, false));
        List<Component> details = details(n);
        for (int i = 0; i < details.size(); i++) {
            // Rules above the description and above the cost line.
            boolean ruleAbove = i == 0 || i == details.size() - 2;
            cardLines.add(new CardLine(font.split(details.get(i), w), 0xFFE6E9EC, ruleAbove));
        }
        return cardLines;
    }

    /** The hover card beside the cursor: icon, name, location and the node's details. */
    private void nodeCard(GuiGraphicsExtractor g, SkillNode n, int mx, int my) {
        // The card is at most CARD_W wide, leaves 8 px at each screen edge, and is skipped below
        // 60 px.
        int w = Math.min(CARD_W, width - 16);
        if (w < 60) return;
        int textLeft = CARD_PAD + CARD_STRIPE;
        int textW = w - textLeft - PAD;
        List<CardLine> lines = cardLines(n, textW);
        ItemStack icon = SkillWeb.iconOf(n);
        int col = SkillWeb.nodeColor(n);
        int h = CARD_PAD * 2;
        for (int i = 0; i < lines.size(); i++) {
            CardLine sub = lines.get(i);
            // The height sum must mirror the draw loop below: a rule adds 2 + 2 px and each
            // wrapped line adds LINE_H.
            h += sub.lines().size() * LINE_H + (sub.ruleAbove() ? 4 : 0);
            // The icon row sets the minimum height of the first two lines.
            if (i == 1) h = Math.max(h, CARD_PAD * 2 + 18);
        }
        // Beside the cursor, flipped to its left near the right edge.
        int x = mx + 12;
        // A card that would cross the right edge moves to the left of the cursor. It is then kept
        // at least 4 px from the left edge.
        if (x + w > width - 4) x = mx - 12 - w;
        x = Math.max(4, x);
        // The Math.max keeps the clamp's upper bound at or above 4 when the card is taller than
        // the screen.
        int y = Mth.clamp(my - 12, 4, Math.max(4, height - h - 4));
        TownDraw.panel(g, x, y, w, h);
        g.fill(x + 1, y + 1, x + 1 + CARD_STRIPE, y + h - 1, col);
        g.fill(x + 1 + CARD_STRIPE, y + 1, x + w - 1, y + 2, ARGB.color(CARD_GLOSS_ALPHA, col & 0xFFFFFF));
        int tx = x + textLeft;
        int cy = y + CARD_PAD;
        if (icon != null) g.item(icon, tx, cy);
        // The first two lines sit to the right of the icon.
        int headX = tx + (icon == null ? 0 : 20);
        for (int i = 0; i < lines.size(); i++) {
            CardLine sub = lines.get(i);
            int ix = i < 2 ? headX : tx;
            if (sub.ruleAbove()) {
                cy += 2;
                g.fill(tx, cy, x + w - PAD, cy + 1, 0xFF3A4450);
                cy += 2;
            }
            cy = lines(g, sub.lines(), ix, cy, sub.color());
            if (i == 1) cy = Math.max(cy, y + CARD_PAD + 18);
        }
    }

    private void panel(GuiGraphicsExtractor g) {
        TownDraw.panel(g, panelX, panelY, panelW, panelH);
        int innerW = panelW - PAD * 2 - 4;
        int x = panelX + PAD;
        // The upper bound uses panelContentH from the previous draw, so new content is scrolled
        // into range one frame late. Scrolling only clamps at zero, so this is the only upper
        // clamp.
        panelScroll = Mth.clamp(panelScroll, 0, Math.max(0, panelContentH - panelH));
        int y = panelY + PAD - panelScroll;
        int top = y;
        // The scissor keeps scrolled text from drawing over the edges.
        g.enableScissor(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1);
        SkillNode n = Skills.byId(selected);
        buy.visible = false;
        List<Para> paras = paragraphs(n, innerW);
        for (int i = 0; i < paras.size(); i++) {
            Para para = paras.get(i);
            // The colour sample, only on the branch list.
            if (para.swatch != 0) {
                g.fill(x, y + 2, x + 6, y + LINE_H - 1, para.swatch);
            }
            y = lines(g, para.lines, x + para.indent, y, para.color);
            // Extra spacing between entries of the pick list, with more after the first line.
            if (n == null) y += i == 0 ? 4 : 2;
        }
        if (n != null) {
            y += 3;
            boolean affordable = ClientSkillsState.affordable(n);
            buy.setX(x);
            buy.setY(y);
            buy.setWidth(innerW);
            // The button shows but stays inactive when the node cannot be afforded.
            buy.active = affordable;
            // Shown only for unowned nodes whose whole 20 px height lies inside the panel.
            // Otherwise a scrolled button would sit over the panel edges, outside the scissor.
            buy.visible = !ClientSkillsState.has(n.id()) && y >= panelY && y + 20 <= panelY + panelH;
            y += 24;
        }
        y += 2;
        g.fill(x, y, x + innerW, y + 1, 0xFF3A4450);
        y += 4;
        g.text(font, Component.translatable("elnofen.screen.skills.today"), x, y, 0xFF9AA0A8, false);
        y += LINE_H;
        for (Network.LedgerRow r : ClientSkillsState.LEDGER) {
            // Rows without a positive cap are not listed.
            if (r.cap() <= 0) continue;
            boolean full = r.today() >= r.cap();
            String count = r.today() + "/" + r.cap();
            // The name is trimmed to leave 40 px for the right-aligned count.
            g.text(font, TownDraw.trim(font, Component.translatable("elnofen.ledger." + r.tag()), innerW - 40), x, y,
                    0xFFE6E9EC, false);
            g.text(font, count, x + innerW - font.width(count), y, full ? 0xFFFF6A4D : 0xFF9AA0A8, false);
            y += LINE_H;
            TownDraw.bar(g, x, y, innerW, 4, r.today(), r.cap(), full ? 0xFFFF6A4D : 0xFF4FB8FF);
            y += 6;
        }
        y += 2;
        g.fill(x, y, x + innerW, y + 1, 0xFF3A4450);
        y += 4;
        for (String key : STAT_KEYS) {
            TownDraw.trimmed(g, font, Component.translatable(
                    "elnofen.stat." + key, ClientSkillsState.stat(key)), x, y, innerW, 0xFF9AA0A8);
            y += LINE_H;
        }
        g.disableScissor();
        // The laid-out height against the visible rect gives the scroll depth.
        this.panelContentH = y - top + PAD;
        TownDraw.scrollbar(g, panelX + panelW - 4, panelY + 1, 3, panelH - 2,
                panelScroll, panelContentH, panelH);
    }

    private int lines(GuiGraphicsExtractor g, List<FormattedCharSequence> cached, int x, int y, int color) {
        for (var line : cached) {
            g.text(font, line, x, y, color, false);
            y += LINE_H;
        }
        return y;
    }

    /** Nodes that touch traps get an extra hint line. */
    private static boolean trapish(SkillNode n) {
        return n.has(Effect.TRAP_DAMAGE) || n.has(Effect.TRAP_RADIUS) || n.has(Effect.TRAP_CREDIT);
    }

    private List<Component> details(SkillNode n) {
        // Returns the same list until the node or a state version changes. The panel and the card
        // both build on it.
        if (n.id() == detailsId && detailsSkillsVersion == ClientSkillsState.version
                && detailsClassVersion == ClientClassState.version) return detailsCache;
        this.detailsId = n.id();
        this.detailsSkillsVersion = ClientSkillsState.version;
        this.detailsClassVersion = ClientClassState.version;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(n.descKey()).withColor(0x9AA0A8));
        if (trapish(n)) {
            lines.add(Component.translatable("elnofen.screen.skills.traps_hint").withColor(0xC8A86A));
        }
        boolean has = ClientSkillsState.has(n.id());
        if (!n.effects().isEmpty()) {
            lines.add(Component.translatable("elnofen.screen.skills.effects").withColor(0x6A7078));
            for (Component line : EffectText.lines(n, ClientSkillsState.UNLOCKED, ClientKeys::keyName)) {
                lines.add(Component.literal("• ").append(line).withColor(has ? 0x5FD37A : 0xE6E6E6));
            }
            // An unowned single-effect rank also shows the total after buying it.
            if (n.character() && !has && n.effects().size() == 1) {
                Effect stat = n.effects().keySet().iterator().next();
                Set<Integer> after = new HashSet<>(ClientSkillsState.UNLOCKED);
                after.add(n.id());
                lines.add(Component.translatable("elnofen.screen.skills.rank_total",
                                EffectText.amount(stat, Skills.modifier(after, stat)))
                        .withColor(0xC8A86A));
            }
            // What a learned ability DOES in play.
            Ability ab = EffectText.abilityOf(n);
            if (ab != null) {
                lines.add(Component.translatable(ab.descKey()).withColor(0x9AA0A8));
                lines.add(EffectText.abilityStats(ab, ClientSkillsState.UNLOCKED)
                        .withColor(0xC8A86A));
            }
        }
        if (!n.prereqs().isEmpty()) {
            // Every prerequisite, all of them.
            lines.add(Component.translatable("elnofen.screen.skills.prereq_all", prereqNames(n)).withColor(0x6A7078));
        }
        if (!n.rivals().isEmpty()) {
            // Rivals by name.
            lines.add(Component.translatable("elnofen.screen.skills.excludes", rivalNames(n)).withColor(0xFF6A4D));
        }
        lines.add(Component.translatable("elnofen.screen.skills.cost", n.cost()));
        lines.add(state(n, has));
        // Stored as the cache and returned in one step.
        return detailsCache = lines;
    }

    private static MutableComponent rivalNames(SkillNode n) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (int rid : n.rivals()) {
            SkillNode r = Skills.byId(rid);
            // A separator goes before every name but the first. Unknown ids show as "?".
            if (!first) out.append(", ");
            out.append(r == null ? Component.literal("?") : Component.translatable(r.nameKey()));
            first = false;
        }
        return out;
    }

    /** Hub tooltip: the tally and today's daily limits. */
    private static List<Component> today() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("elnofen.screen.skills.tally",
                ClientSkillsState.stat("kills"), ClientSkillsState.stat("backstabs"),
                ClientSkillsState.stat("intimidated"), ClientSkillsState.stat("razed"),
                ClientSkillsState.stat("quests_done"), ClientSkillsState.stat("mobs"),
                ClientSkillsState.stat("repelled")));
        // Every daily limit: a full cap is where a player otherwise stops gaining silently.
        lines.add(Component.translatable("elnofen.screen.skills.today").withColor(0x6A7078));
        for (Network.LedgerRow row : ClientSkillsState.LEDGER) {
            if (row.cap() <= 0) continue;
            lines.add(Component.translatable("elnofen.ledger." + row.tag())
                    .append(": " + row.today() + "/" + row.cap())
                    .withColor((row.today() >= row.cap() ? 0xFFFF6A4D : 0xFF9AA0A8) & 0xFFFFFF));
        }
        return lines;
    }

    /** Stat keys listed in the side panel, in this order. */
    private static final List<String> STAT_KEYS = List.of("kills", "backstabs", "intimidated", "razed",
            "quests_done", "mobs", "repelled");

    private static Component state(SkillNode n, boolean has) {
        Books.Book book = Books.byKey(n.grant());
        // Checked in this order: owned, class lock, unread book, rival, unavailable, then points.
        // The first match decides the line.
        return has ? Component.translatable("elnofen.screen.skills.owned").withColor(0x5FD37A)
                : !ClientClassState.allows(n)
                ? n.spec() != null
                ? Component.translatable("elnofen.class.node_locked_spec", Component.translatable(n.spec().nameKey())).withColor(0xFF6A4D)
                : Component.translatable("elnofen.class.node_locked", Component.translatable(n.path().nameKey())).withColor(0xFF6A4D)
                : book != null && !ClientClassState.hasGrant(book.key)
                ? Component.translatable("elnofen.class.node_locked_book", Component.translatable(book.sectorKey())).withColor(0xC9A66B)
                : ClientSkillsState.blockedByRival(n) != null
                ? Component.translatable("elnofen.screen.skills.locked_by",
                Component.translatable(ClientSkillsState.blockedByRival(n).nameKey())).withColor(0xFF6A4D)
                : !ClientSkillsState.available(n) ? Component.translatable("elnofen.screen.skills.locked").withColor(0x6A7078)
                : ClientSkillsState.points < n.cost()
                ? Component.translatable("elnofen.screen.skills.no_points").withColor(0xFF6A4D)
                : Component.translatable("elnofen.screen.skills.click").withColor(0xFFC83C);
    }

    /** Id- and version-guarded cache for details(). */
    private int detailsId = Integer.MIN_VALUE;
    private int detailsSkillsVersion = -1;
    private int detailsClassVersion = -1;
    private List<Component> detailsCache = List.of();

    /** The full "A + B + C" list, each name coloured by whether it is owned. */
    private static MutableComponent prereqNames(SkillNode n) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (int id : n.prereqs()) {
            SkillNode p = Skills.byId(id);
            if (!first) out.append(" + ");
            out.append((p == null ? Component.literal("?") : Component.translatable(p.nameKey()))
                    .withColor((ClientSkillsState.has(id) ? 0xFF5FD37A : 0xFFFF6A4D) & 0xFFFFFF));
            first = false;
        }
        return out;
    }

    private void buySelected() {
        SkillNode n = Skills.byId(selected);
        if (n != null && ClientSkillsState.affordable(n)) {
            Network.sendToServer(new Network.C2SBuySkill(n.id()));
        }
    }

    private void select(SkillNode n) {
        // A second click on the selected node buys it.
        if (n.id() == selected) buySelected();
        else { selected = n.id(); panelScroll = 0; }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        int mx = (int) e.x();
        int my = (int) e.y();
        if (treeMode() && tree.inside(mx, my)) {
            SkillNode n = tree.nodeAt(mx, my);
            // A click on empty tree space falls through to the widgets.
            if (n != null) { select(n); return true; }
        }
        if (view == View.WEB && web.inside(mx, my)) {
            SkillNode n = web.nodeAt(mx, my);
            if (n != null) {
                select(n);
                return true;
            }
            // A double click on empty web resets the view.
            if (dbl) {
                web.reset();
                // Layout is redone after reset so the rects match the reset view.
                layout();
                return true;
            }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Dragging scrolls the tree or pans the web.
        if (treeMode() && tree.inside(e.x(), e.y())) {
            // Inverted, so dragging down scrolls the content up.
            tree.scrollBy(-(int) Math.round(dy));
            return true;
        }
        if (view == View.WEB && web.inside(e.x(), e.y())) {
            web.pan((float) dx, (float) dy);
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hs, double vs) {
        // The wheel belongs to whatever is under the cursor: view first, then the side panel.
        if (view == View.TEAM && team.inside(mx, my)) {
            // The team view scrolls one step per wheel notch; the tree scrolls TREE_SCROLL_STEP
            // px.
            team.scrollBy(-(int) Math.signum(vs));
            return true;
        }
        if (treeMode() && tree.inside(mx, my)) {
            tree.scrollBy(-(int) Math.signum(vs) * TREE_SCROLL_STEP);
            return true;
        }
        if (view == View.WEB && web.inside(mx, my)) {
            // The zoom is anchored at the cursor.
            web.zoomAt(vs > 0 ? ZOOM_IN : ZOOM_OUT, mx, my);
            return true;
        }
        if (panelShown && mx >= panelX && mx < panelX + panelW && my >= panelY && my < panelY + panelH) {
            // Only the lower bound is enforced here.
            panelScroll = Math.max(0, panelScroll - (int) Math.signum(vs) * SCROLL_STEP);
            return true;
        }
        return super.mouseScrolled(mx, my, hs, vs);
    }

    /** Screen-local hotkeys as raw key codes. Tab cycles branches. */
    private static final int KEY_MINUS = 45;
    private static final int KEY_EQUALS = 61;
    private static final int KEY_T = 84;
    private static final int KEY_TAB = 258;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;
    private static final int KEY_HOME = 268;
    // The keypad has its own codes for the zoom keys.
    private static final int KEY_KP_SUBTRACT = 333;
    private static final int KEY_KP_ADD = 334;
    /** One zoom notch, shared by the wheel and both key pairs. */
    private static final float ZOOM_IN = 1.15f;
    /**
     * 0.87 is close to 1 / 1.15 (1.15 * 0.87 = 1.0005), so zooming in and then out about returns
     * to the same scale.
     */
    private static final float ZOOM_OUT = 0.87f;

    @Override
    public boolean keyPressed(KeyEvent e) {
        int key = e.key();
        // Tab and T act only when no widget holds focus, so a focused widget keeps those keys.
        if (key == KEY_TAB && getFocused() == null) {
            nextBranch();
            return true;
        }
        if (key == KEY_T && getFocused() == null) {
            switchView();
            return true;
        }
        // The keys belong to the view on screen.
        if (view == View.TEAM) return super.keyPressed(e);
        // In the tree view only Up, Down and Home are taken here. Other keys still reach the
        // switch below, which acts on the web.
        if (treeMode()) {
            if (key == KEY_DOWN) {
                tree.scrollBy(TREE_SCROLL_STEP);
                return true;
            }
            if (key == KEY_UP) {
                tree.scrollBy(-TREE_SCROLL_STEP);
                return true;
            }
            if (key == KEY_HOME) {
                tree.scrollTo(0);
                return true;
            }
        }
        switch (key) {
            case KEY_MINUS, KEY_KP_SUBTRACT -> web.zoom(ZOOM_OUT);
            case KEY_EQUALS, KEY_KP_ADD -> web.zoom(ZOOM_IN);
            case KEY_LEFT -> web.pan(PAN_STEP, 0);
            case KEY_RIGHT -> web.pan(-PAN_STEP, 0);
            case KEY_UP -> web.pan(0, PAN_STEP);
            case KEY_DOWN -> web.pan(0, -PAN_STEP);
            case KEY_HOME -> { web.reset(); layout(); }
            default -> {
                // Confirmation buys the selected node.
                if (e.isConfirmation()) {
                    buySelected();
                    return true;
                }
                return super.keyPressed(e);
            }
        }
        // Every key matched in the switch is consumed.
        return true;
    }

    /** The class's home branches first, then the rest. */
    private List<Skills.Branch> branchOrder() {
        List<Skills.Branch> out = new ArrayList<>();
        PlayerPath mine = ClientClassState.path;
        if (mine != null) {
            // Home branches keep enum order, and the second loop skips them, so no branch appears
            // twice.
            for (Skills.Branch b : Skills.Branch.values()) {
                if (mine.home.contains(b)) out.add(b);
            }
        }
        for (Skills.Branch b : Skills.Branch.values()) {
            if (!out.contains(b)) out.add(b);
        }
        return out;
    }

    /** Tab: select the next branch and focus both views on it. */
    private void nextBranch() {
        SkillNode cur = Skills.byId(selected);
        List<Skills.Branch> order = branchOrder();
        // Class nodes belong to no branch cycle.
        int at = cur == null || cur.classNode() ? -1 : order.indexOf(cur.branch());
        // The modulo wraps past the last branch. With no selection or a class node, at is -1 and
        // the first branch in order is picked.
        Skills.Branch next = order.get((at + 1) % order.size());
        // A node on the branch axis, preferring one not yet owned.
        SkillNode inner = null;
        for (SkillNode n : Skills.ALL) {
            // Only axis nodes (angle 0) of plain branches qualify.
            if (n.classNode() || n.character() || n.build() || n.branch() != next
                    || n.angle() != 0f) continue;
            // Keeps the first node seen unless a later one is unowned while the kept one is owned.
            // The result is the first unowned axis node, or the first axis node when all are
            // owned.
            if (inner == null || (!ClientSkillsState.has(n.id()) && ClientSkillsState.has(inner.id()))) inner = n;
        }
        // -1 clears the selection when the branch has no axis node.
        selected = inner == null ? -1 : inner.id();
        panelScroll = 0;
        web.focus(next);
        tree.focus(next);
    }
}
