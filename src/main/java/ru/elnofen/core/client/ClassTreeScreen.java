/*
 * Draws and drives a paged client screen for a player's class: a skill page for the chosen path,
 * one for the spec, and one listing cast-key abilities, or a single prompt page while no path
 * exists. Each render pass lays out the panel and eases the animated page position toward the
 * target page. It refreshes cached translated text when the class version, skills version or
 * language changes, then draws the visible pages side by side under one scissor clip. Mouse, wheel
 * and key handlers share the same layout fields, target page and scroll offset, so their hit tests
 * match what was drawn. Clicking an affordable skill card sends a buy request to the server, and
 * the prompt button opens the class picker.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.EffectText;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SkillNode;
import ru.elnofen.core.player.Skills;
import ru.elnofen.forge.Network;

public final class ClassTreeScreen extends Screen {
    /**
     * Layout metrics in GUI pixels; HEADER_ROWS is the space under the panel top kept for the page
     * title, so card lists and hit tests start at cy + HEADER_ROWS.
     */
    private static final int PAD = 8, HEADER_H = 30, FOOTER_H = 30, LINE_H = 9, HEADER_ROWS = 22;
    /**
     * Skill cards are NODE_H tall and placed every NODE_ROW pixels, leaving a 4 pixel gap;
     * nodeRow, nodeAt and scrollMaxFor all use this same pitch.
     */
    private static final int NODE_ROW = 44, NODE_H = 40;
    /**
     * Ability cards follow the same scheme with a 53 pixel pitch and a 49 pixel height.
     */
    private static final int ABILITY_ROW = 53, ABILITY_H = 49;
    /** how many effect lines a skill card may show */
    private static final int MAX_EFFECT_LINES = 3;
    /**
     * R is the card icon radius; ARROW is the pager arrow size and also the width kept for the
     * header icon; DOT and DOT_STEP set the pager dot size and spacing; SCROLL_STEP is pixels per
     * wheel notch.
     */
    private static final int R = 9, ARROW = 18, DOT = 9, DOT_STEP = 13, SCROLL_STEP = 16;
    private static final int TOOLTIP_W = 220;
    private static final int PROMPT_W = 320, PROMPT_BTN_W = 200, PROMPT_BTN_H = 22;
    /**
     * Rate of the exponential page slide in animate; higher values settle faster.
     */
    private static final float ANIM_RATE = 14F;

    private static final int C_LOCKED_FRAME = 0xFF3A3F47;
    private static final int C_LOCKED_BG    = 0xE0181A1E;
    private static final int C_OPEN_BG      = 0xE020262E;
    private static final int C_OWNED_BG     = 0xE01E3A22;
    private static final int C_HOVER_BG     = 0xE62C3440;
    private static final int C_EFFECT       = 0xFFE6E6E6;
    private static final int C_PROMPT_BTN       = 0xFF2A2E34;
    private static final int C_PROMPT_BTN_HOVER = ARGB.color(230, 0xFFC83C);
    private static final int C_PROMPT_INK = 0xFF1A1200;
    private static final int C_ARROW_BG = 0xFF23272E;
    private static final int C_PULSE = 0xFFC83C;

    /**
     * Page indices; pageF moves between them as a float during a slide.
     */
    private static final int PAGE_PATH = 0, PAGE_SPEC = 1, PAGE_ABIL = 2;
    private static final int KEY_LEFT = 263, KEY_RIGHT = 262;
    /**
     * Cast slots shown on the ability page, in order; index i here is also the row index in
     * abilityText.
     */
    private static final int[] ABILITY_SLOTS = {1, 2, 3, 4};

    private static final String TIP_PREFIX = "elnofen.screen.classtree.tip.";
    private static final Component KEYS = Component.translatable("elnofen.screen.classtree.keys");
    private static final Component READY = Component.translatable("elnofen.ability.result.ok");
    private static final Component SLOT_LOCKED = Component.translatable("elnofen.screen.classtree.locked");
    private static final Component OWNED_MARK = Component.literal("✔");

    /**
     * Content panel rectangle, rewritten by layout before each render and click so it follows the
     * current screen size.
     */
    private int cx, cy, cw, ch;
    /**
     * The target page index, set by goTo and clamped in init; pageF below is the drawn position
     * that animate eases toward it.
     */
    private int page;
    private float pageF;
    /**
     * Zero until the first animated frame, which then uses a fixed 16 ms step.
     */
    private long lastAnimMs;
    /**
     * Scroll offset in pixels applied to the card list of the current page; goTo resets it to
     * zero.
     */
    private int scroll, scrollMax;
    /**
     * Id of the skill node under the mouse on the target page, or -1.
     */
    private int hovered = -1;
    /**
     * Unshifted mouse position from the last render, used for tooltips because drawPage receives
     * page-shifted coordinates.
     */
    private int mouseScreenX, mouseScreenY;

    private @Nullable ItemStack headerIcon;
    private String headerName = "", headerMeta = "";
    private int headerColor = 0xFFE6E9EC;
    /**
     * Versions and language seen at the last header rebuild; the -1 and null starting values make
     * the first refreshHeader call build the text.
     */
    private int headerClassVersion = -1, headerSkillsVersion = -1;
    private @Nullable Language headerLanguage;

    /**
     * Translated name, cost label and effect lines for one skill card.
     */
    private record NodeText(String name, String cost, List<Component> lines) {}
    /** keyed by node id; cleared when the skills version or language changes */
    private final Map<Integer, NodeText> nodeText = new HashMap<>();
    /**
     * Skills version and language the nodeText map was built under.
     */
    private int nodeTextVersion = -1;
    private @Nullable Language nodeTextLanguage;

    /**
     * Translated and resolved data for one ability card, rebuilt by refreshAbilities; art holds
     * what AbilityHud.abilityArt returned, and the item icon is drawn when it is null.
     */
    private record AbilityText(Ability ability, boolean unlocked, ItemStack icon, @Nullable Identifier art,
                               String head, String desc, String stats, Component key) {}
    /** one row per cast key */
    private final AbilityText[] abilityText = new AbilityText[ABILITY_SLOTS.length];
    private int abilityClassVersion = -1, abilitySkillsVersion = -1;
    private @Nullable Language abilityLanguage;

    /** cooldown ceils, so the seconds only change once a second */
    private int cooldownSeconds = -1;
    /**
     * Last formatted cooldown label, reused while the rounded seconds stay equal.
     */
    private String cooldownText = "";

    /**
     * Wrapped prompt cache, keyed on the text key and wrap width used by centrePrompt.
     */
    private @Nullable String promptKey;
    private int promptWidth = -1;
    private List<FormattedCharSequence> promptLines = List.of();
    private String promptTitle = "", promptButton = "";

    public ClassTreeScreen() {
        super(Component.translatable("elnofen.screen.classtree"));
    }

    /**
     * Clears the cached header icon so the next header draw builds it from the current spec or
     * path.
     */
    public void onClassState() {
        headerIcon = null;
    }

    /**
     * The panel spans the screen width less PAD on each side and the height between header and
     * footer, never shorter than 40 pixels.
     */
    private void layout() {
        cx = PAD;
        cy = HEADER_H;
        cw = width - PAD * 2;
        ch = Math.max(40, height - HEADER_H - FOOTER_H);
    }

    /** one page before a path is taken, then path, spec and abilities */
    private static int pageCount() {
        return ClientClassState.path == null ? 1 : 3;
    }

    @Override
    protected void init() {
        layout();
        // Keeps a page held from earlier within range, e.g. page 2 drops to 0 once no path exists
        // and only one page remains.
        page = Mth.clamp(page, 0, pageCount() - 1);
        addRenderableWidget(
                Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                        .bounds(width - PAD - 70, height - 24, 70, 20)
                        .build());
    }

    // @formatter:off
    /**
     * Draws the panel and header, then the visible pages inside one scissor
     * clip, each shifted horizontally by its distance from the animated page.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
        // Layout runs first so the panel matches the current size; animate then moves pageF before
        // any page offset is computed from it.
        layout();
        animate();
        mouseScreenX = mouseX;
        mouseScreenY = mouseY;

        TownDraw.panel(gg, cx, cy, cw, ch);
        header(gg);

        if (ClientClassState.path == null) {
            hovered = -1;
            centrePrompt(gg, mouseX, mouseY, "elnofen.class.pick_here.title", "elnofen.class.pick_here.text");
        } else {
            // Hover is found on the target page in screen coordinates; only the card drawn on that
            // page reacts to it, in nodeRow.
            hovered = nodeAt(mouseX, mouseY);
            gg.enableScissor(cx + 1, cy + 1, cx + cw - 1, cy + ch - 1);
            // Draws the pages that straddle pageF: at pageF 0.4, pages 0 and 1 are drawn at
            // offsets -0.4·cw and 0.6·cw, and the mouse x is shifted back by the same offset so
            // each page hit tests in its own frame.
            int lo = Math.max(0, (int) Math.floor(pageF));
            int hi = Math.min(pageCount() - 1, (int) Math.ceil(pageF));
            for (int p = lo; p <= hi; p++) {
                float dx = (p - pageF) * cw;
                gg.pose().pushMatrix();
                gg.pose().translate(dx, 0F);
                drawPage(gg, p, mouseX - (int) dx, mouseY);
                gg.pose().popMatrix();
            }
            gg.disableScissor();
        }

        pager(gg, mouseX, mouseY);
        // Key hints stop short of the left pager arrow at width/2 - 70 - ARROW, with a floor of 20
        // pixels.
        TownDraw.keyHints(gg, font, KEYS, PAD, height - 24 + 6,
                Math.max(20, width / 2 - 70 - ARROW - PAD - 6));
        // Super draws the Done button added in init, on top of the custom content.
        super.extractRenderState(gg, mouseX, mouseY, partialTick);
    }
    // @formatter:on

    /** exponential ease toward the current page */
    private void animate() {
        long now = Util.getMillis();
        // Elapsed seconds since the last frame, capped at 0.1 so a stall does not jump the slide;
        // with k = 1 - e^(-dt·14), a 16 ms frame closes about 20% of the remaining gap.
        float dt = lastAnimMs == 0 ? 0.016F : Math.min(0.1F, (now - lastAnimMs) / 1000F);
        lastAnimMs = now;
        float k = 1F - (float) Math.exp(-dt * ANIM_RATE);
        pageF += (page - pageF) * k;
        // Snaps once within 0.001 so pageF equals page exactly and floor and ceil in the render
        // then pick a single page.
        if (Math.abs(page - pageF) < 0.001F)
            pageF = page;
    }

    private void refreshHeader() {
        final Language language = Language.getInstance();
        // Rebuilds only when either version or the language instance differs; level and points are
        // read only here, so the meta line changes only when such a rebuild runs.
        if (headerClassVersion == ClientClassState.version && headerSkillsVersion == ClientSkillsState.version
                && headerLanguage == language)
            return;
        headerClassVersion = ClientClassState.version;
        headerSkillsVersion = ClientSkillsState.version;
        headerLanguage = language;

        final PlayerPath path = ClientClassState.path;
        final PlayerSpec spec = ClientClassState.spec;
        if (path == null) {
            headerName = Component.translatable("elnofen.class.button.none").getString();
            headerColor = 0xFFE6E9EC;
        } else {
            String pathName = Component.translatable(path.nameKey()).getString();
            // With a spec the name joins path and spec by a middle dot and takes the spec colour;
            // otherwise it is the path name in the path colour.
            headerName = spec != null ? pathName + " · " + Component.translatable(spec.nameKey()).getString()
                    : pathName;
            headerColor = spec != null ? spec.color : path.color;
        }
        headerMeta = Component
                .translatable("elnofen.screen.classtree.meta", ClientSkillsState.level, ClientSkillsState.points)
                .getString();
    }

    private NodeText nodeText(SkillNode node) {
        final Language language = Language.getInstance();
        // The whole map is dropped on a skills version or language change, since effect lines read
        // the unlocked skill set; otherwise entries stay per node id.
        if (nodeTextVersion != ClientSkillsState.version || nodeTextLanguage != language) {
            nodeTextVersion = ClientSkillsState.version;
            nodeTextLanguage = language;
            nodeText.clear();
        }
        NodeText it = nodeText.get(node.id());
        if (it == null) {
            it = new NodeText(
                    Component.translatable(node.nameKey()).getString(),
                    Component.translatable("elnofen.screen.classtree.cost", node.cost()).getString(),
                    EffectText.lines(node, ClientSkillsState.UNLOCKED, ClientKeys::keyName));
            nodeText.put(node.id(), it);
        }
        return it;
    }

    /** Rebuilds the cached ability rows when class, skills or language change. */
    private void refreshAbilities() {
        final Language language = Language.getInstance();
        if (abilityClassVersion == ClientClassState.version && abilitySkillsVersion == ClientSkillsState.version
                && abilityLanguage == language)
            return;
        abilityClassVersion = ClientClassState.version;
        abilitySkillsVersion = ClientSkillsState.version;
        abilityLanguage = language;

        final PlayerSpec spec = ClientClassState.spec;
        for (int it = 0; it < ABILITY_SLOTS.length; ++it) {
            final int slot = ABILITY_SLOTS[it];
            // Slot 4 is resolved without a spec so it appears before one is chosen; slots 1 to 3
            // need a spec, and a slot with no ability leaves a null row that drawAbilities skips.
            final Ability ability = slot == 4 ? Abilities.bySlot(null, slot)
                    : spec == null ? null : Abilities.bySlot(spec, slot);
            if (ability == null) {
                abilityText[it] = null;
                continue;
            }
            final Component key = ClientKeys.keyName(slot);
            // The head joins the ability name and its key name in brackets, and the slot's
            // unlocked flag is captured here, so both change only on a version or language
            // rebuild.
            abilityText[it] = new AbilityText(
                    ability,
                    ClientClassState.unlocked(slot),
                    new ItemStack(ability.icon()),
                    AbilityHud.abilityArt(ability.id()),
                    Component.translatable(ability.nameKey()).getString() + "  [" + key.getString() + "]",
                    Component.translatable(ability.descKey()).getString(),
                    EffectText.abilityStats(ability, ClientSkillsState.UNLOCKED).getString(),
                    key);
        }
    }

    private String cooldownText(int ticksLeft) {
        // Ceiling division of ticks into seconds at 20 ticks per second: 21 ticks give 2, 20 give
        // 1, 1 gives 1.
        final int seconds = (ticksLeft + 19) / 20;
        // One cache serves every ability card, so the string is rebuilt whenever the seconds
        // differ from the previous call.
        if (seconds != cooldownSeconds) {
            cooldownSeconds = seconds;
            cooldownText = Component
                    .translatable("elnofen.screen.classtree.seconds", seconds).getString();
        }
        return this.cooldownText;
    }

    private void header(GuiGraphicsExtractor gg) {
        refreshHeader();
        final PlayerPath path = ClientClassState.path;
        final PlayerSpec spec = ClientClassState.spec;
        // Local cx is the screen centre and hides the panel field here.
        final int cx = width / 2;

        /* built lazily; onClassState clears it */
        if (headerIcon == null && path != null)
            headerIcon = new ItemStack(spec != null ? spec.icon : path.icon);
        final int nameW = font.width(headerName);
        final int iconW = headerIcon != null ? ARROW : 0;
        // Icon and name are centred as one block: the icon takes ARROW pixels on the left, and the
        // name starts after it.
        final int x0 = cx - (nameW + iconW) / 2;
        if (headerIcon != null)
            gg.item(headerIcon, x0, 4);
        gg.text(font, headerName, x0 + iconW, 8, headerColor, false);
        // The level and points line is centred on its own under the name.
        gg.text(font, headerMeta, cx - font.width(headerMeta) / 2, 19, 0xFF9AA0A8, false);
    }

    // @formatter:off
    /**
     * Draws one page; the caller translates the pose and shifts the mouse by
     * the page offset, so coordinates here stay page local.
     */
    private void drawPage(GuiGraphicsExtractor gg, int p, int mouseX, int mouseY) {
        final PlayerSpec spec = ClientClassState.spec;
        final String title = p == PAGE_ABIL ? Component.translatable("elnofen.class.abilities_page").getString()
                : p == PAGE_PATH ? Component
                        .translatable("elnofen.class.path_page", Component.translatable(ClientClassState.path.nameKey())).getString()
                : Component.translatable("elnofen.class.spec_page",
                        spec == null ? Component.translatable("elnofen.cmd.class.none")
                                : Component.translatable(spec.nameKey())).getString();
        // The spec page uses the spec colour, the path page the path colour, otherwise a neutral
        // grey; path is read without a null check because drawPage runs only when a path exists.
        final int titleColor = p == PAGE_SPEC && spec != null ? spec.color
                : p == PAGE_PATH ? ClientClassState.path.color : 0xFFE6E9EC;
        gg.text(font, TownDraw.trim(font, title, cw - 12), cx + 6, cy + 6, titleColor, false);

        if (p == PAGE_SPEC && spec == null) {
            centrePrompt(gg, mouseX, mouseY, "elnofen.class.pick_spec.title", "elnofen.class.pick_spec.text");
        } else if (p == PAGE_ABIL) {
            // Hover is live only on the target page and only while the page-shifted mouse x is not
            // negative.
            drawAbilities(gg, p == page && mouseX >= 0, mouseX, mouseY);
        } else {
            final List<SkillNode> nodes = p == PAGE_PATH ? Skills.pathNodes(ClientClassState.path) : Skills.specNodes(spec);
            // Card tops start under the title rows and move up with scroll; rows outside the panel
            // are culled inside nodeRow.
            final int y0 = cy + HEADER_ROWS - scroll;
            for (int i = 0; i < nodes.size(); ++i)
                nodeRow(gg, nodes.get(i), cx + 6, y0 + i * NODE_ROW, cw - 12, p == page && mouseX >= 0);
        }
    }

    /**
     * One skill card: state colours, icon, cost, name and up to
     * MAX_EFFECT_LINES effect lines.
     */
    private void nodeRow(GuiGraphicsExtractor gg, SkillNode node, int x, int y, int w, boolean liveHover) {
        final int h = NODE_H;
        // Skips cards wholly above or below the panel; partly visible ones are drawn and cut by
        // the scissor.
        if (y + h < cy || y > cy + ch)
            return; /* off the viewport */

        final boolean has = ClientSkillsState.has(node.id());
        // Three states: owned, open (not owned but available), and purchasable, which is open with
        // enough points for the cost.
        final boolean open = !has && ClientSkillsState.available(node);
        final boolean canBuy = open && ClientSkillsState.points >= node.cost();
        final boolean hover = liveHover && node.id() == hovered;
        final int color = SkillWeb.nodeColor(node);
        final int rgb = color & 0xFFFFFF;
        // Hover wins over owned, owned over open, open over locked.
        final int bg = hover ? C_HOVER_BG : has ? C_OWNED_BG : open ? C_OPEN_BG : C_LOCKED_BG;

        gg.fill(x, y, x + w, y + h, bg);
        gg.outline(x, y, w, h, has ? 0xFF5FD37A : open ? 0xAA000000 | rgb : C_LOCKED_FRAME);

        // Local cx and cy are the icon centre, R plus 6 pixels in from the card edge and centred
        // vertically.
        final int cx = x + 6 + R;
        final int cy = y + h / 2;
        /* shared clock, so all purchasable cards pulse in step */
        final float pulse = 0.5F + 0.5F * Mth.sin(Util.getMillis() / 300.0);
        if (has)
            SkillWeb.glow(gg, cx, cy, R + 6F, 0x3C000000 | rgb);
        else if (canBuy)
            SkillWeb.glow(gg, cx, cy, R + 7F, ARGB.color(60 + (int) (60.0F * pulse), rgb));
        SkillWeb.discSprite(gg, cx, cy, R, has ? C_OWNED_BG : C_OPEN_BG);
        SkillWeb.ringSprite(gg, cx, cy, R, has ? 0xFF5FD37A : open ? 0xC8000000 | rgb : C_LOCKED_FRAME);
        // A second ring grows from R+2 to R+3 while its alpha goes from 60 to 180.
        if (canBuy)
            SkillWeb.ringSprite(gg, cx, cy, R + 2F + pulse,
                    ARGB.color(60 + (int) (120.0F * pulse), C_PULSE));
        /* locked cards draw their icon greyed */
        SkillWeb.nodeIcon(gg, font, SkillWeb.texOf(node), SkillWeb.iconOf(node), node.glyph(), cx, cy, R,
                !open && !has);

        final NodeText it = nodeText(node);
        // Text starts right of the icon at x + 30 and keeps PAD clear of the right edge.
        final int textX = x + 12 + R * 2;
        final int textW = w - (textX - x) - PAD;
        /* the name yields width to the cost or owned mark */
        if (has)
            gg.text(font, OWNED_MARK, x + w - 12, y + 5, 0xFF5FD37A, false);
        else
            gg.text(font, it.cost, x + w - 6 - font.width(it.cost), y + 5,
                    canBuy ? 0xFFFFC83C : 0xFF6A7078, false);
        // Name width leaves room for the cost text plus 2 pixels, or PAD for the owned mark, and
        // never drops below PAD; e.g. textW 200 and a 30 pixel cost leave 168.
        int nameW = Math.max(PAD, textW - (has ? PAD : font.width(it.cost) + 2));
        gg.text(font, TownDraw.trim(font, it.name, nameW), textX, y + 5, has ? 0xFFE6E9EC : color, false);

        int ey = y + 5 + LINE_H;
        int shown = 0;
        for (Component line : it.lines) {
            // Both limits apply: with NODE_H 40, lines sit at y+14 and y+23, and a third at y+32
            // would end at y+41, past the card, so the height check ends the loop there.
            if (shown >= MAX_EFFECT_LINES || ey + LINE_H > y + h)
                break;
            gg.text(font, TownDraw.trim(font, line, textW), textX, ey, has ? 0xFF9AA0A8 : C_EFFECT, false);
            ey += LINE_H;
            shown++;
        }

        // Only the hovered card queues a tooltip, so at most one is set per frame.
        if (hover)
            nodeTooltip(gg, node, it, has, open, canBuy, color);
    }
    // @formatter:on

    private void nodeTooltip(GuiGraphicsExtractor gg, SkillNode node, NodeText it, boolean has, boolean open,
                             boolean canBuy, int color) {
        final List<Component> tip = new ArrayList<>();
        // The tooltip starts with the name in the node colour and its effect lines, then adds one
        // status line chosen in the same order as the card state.
        tip.add(Component.literal(it.name).withColor(color & 0xFFFFFF));
        tip.addAll(it.lines);
        if (has)
            tip.add(Component.translatable(TIP_PREFIX + "owned").withColor(0x5FD37A));
        else if (canBuy)
            tip.add(Component.translatable(TIP_PREFIX + "buy", node.cost(), ClientSkillsState.points)
                    .withColor(C_PULSE));
        else if (open)
            tip.add(Component.translatable(TIP_PREFIX + "points", node.cost(), ClientSkillsState.points)
                    .withColor(0xFF6A4D));
        else {
            // For locked nodes, builds a comma-separated list of prerequisite names not yet owned;
            // ids with no node are skipped, and if none remain no status line is added.
            final StringBuilder need = new StringBuilder();
            for (int prereq : node.prereqs()) {
                final SkillNode parent = Skills.byId(prereq);
                if (parent != null && !ClientSkillsState.has(prereq)) {
                    if (need.length() > 0)
                        need.append(", ");
                    need.append(nodeText(parent).name);
                }
            }
            if (need.length() > 0)
                tip.add(Component.translatable(TIP_PREFIX + "locked", need.toString())
                        .withColor(0xFF6A4D));
        }
        tooltip(gg, tip);
    }

    private void tooltip(GuiGraphicsExtractor gg, List<Component> lines) {
        final List<FormattedCharSequence> tip = new ArrayList<>();
        // Each line is wrapped to TOOLTIP_W pixels before queueing.
        for (Component line : lines)
            tip.addAll(font.split(line, TOOLTIP_W));
        // Nothing is queued when wrapping yields no lines; the position uses the unshifted screen
        // mouse, not the page-local one.
        if (!tip.isEmpty())
            gg.setTooltipForNextFrame(tip, mouseScreenX, mouseScreenY);
    }

    /**
     * One card per ability slot; the slot-4 ability is shown even without a
     * spec.
     */
    private void drawAbilities(GuiGraphicsExtractor gg, boolean liveHover, int mouseX, int mouseY) {
        refreshAbilities();
        // Cards stack from under the title; null rows are skipped without advancing y, so present
        // abilities pack together, while culled cards still advance it.
        int y = cy + HEADER_ROWS - scroll;
        final int x = cx + 6, w = cw - 12;
        for (final AbilityText it : abilityText) {
            if (it == null)
                continue;
            final int h = ABILITY_H;
            if (y + h < cy || y > cy + ch) {
                y += ABILITY_ROW;
                continue;
            }

            final Ability ability = it.ability;
            final boolean unlocked = it.unlocked;
            final int rgb = ability.color() & 0xFFFFFF;
            // Hover also needs the mouse inside the list area, so a card scrolled under the title
            // rows or past the panel does not react.
            final boolean hover = liveHover && TownDraw.hover(mouseX, mouseY, x, y, w, h)
                    && mouseY >= cy + HEADER_ROWS && mouseY < cy + ch;

            gg.fill(x, y, x + w, y + h, hover ? C_HOVER_BG : unlocked ? C_OPEN_BG : C_LOCKED_BG);
            gg.outline(x, y, w, h, unlocked ? 0xB4000000 | rgb : C_LOCKED_FRAME);

            /* the ability's art when there is any, else its item icon */
            if (it.art != null)
                gg.blit(RenderPipelines.GUI_TEXTURED, it.art, x + 5, y + h / 2 - 8, 0F, 0F, 16, 16, 16, 16, 16,
                        16, 0xFFFFFFFF);
            else
                gg.item(it.icon, x + 5, y + h / 2 - 8);
            final int textX = x + 26;
            final int textW = w - (textX - x) - PAD / 2;
            final int dim = unlocked ? 0xFF9AA0A8 : 0xFF6A7078;
            final int left = ClientClassState.cooldownLeft(ability.id());
            final int total = ClientClassState.cooldownTotal(ability.id());
            // A cooldown label exists only for unlocked abilities with both remaining and total
            // ticks positive; otherwise the locked or ready text is drawn.
            final @Nullable String cd = unlocked && left > 0 && total > 0 ? cooldownText(left) : null;
            /* the name yields width to the cooldown or ready text */
            final int rightW = !unlocked ? 0 : cd != null ? font.width(cd) : font.width(READY);
            // Head width gives up the right-hand label width plus 6 pixels, never below PAD.
            final int headW = Math.max(PAD, textW - (rightW > 0 ? rightW + 6 : 0));
            gg.text(font, TownDraw.trim(font, it.head, headW), textX, y + 5,
                    unlocked ? ability.color() : 0xFF6A7078, false);
            gg.text(font, TownDraw.trim(font, it.desc, textW), textX, y + 5 + LINE_H, dim, false);
            gg.text(font, TownDraw.trim(font, it.stats, textW), textX, y + 5 + LINE_H * 2, dim, false);
            if (!unlocked)
                gg.text(font, SLOT_LOCKED, textX, y + 5 + LINE_H * 3, 0xFFFF6A4D, false);
            else if (cd != null) {
                // The bar shows elapsed over total: total 100 and left 25 fill 75 of 100.
                TownDraw.bar(gg, textX, y + h - PAD, textW, PAD / 2, total - left, total, 0xFF4FB8FF);
                gg.text(font, cd, x + w - 6 - font.width(cd), y + 5, 0xFF9AA0A8, false);
            } else
                gg.text(font, READY, x + w - 6 - font.width(READY), y + 5, 0xFF5FD37A, false);

            if (hover)
                abilityTooltip(gg, it, left, total);
            y += ABILITY_ROW;
        }
    }

    private void abilityTooltip(GuiGraphicsExtractor gg, AbilityText it, int left, int total) {
        final List<Component> tip = new ArrayList<>();
        // The tooltip title uses the bare ability name, without the key suffix carried in head.
        tip.add(Component.literal(Component.translatable(it.ability.nameKey()).getString())
                .withColor(it.ability.color() & 0xFFFFFF));
        tip.add(Component.literal(it.desc));
        if (!it.stats.isEmpty())
            tip.add(Component.literal(it.stats).withColor(0x9AA0A8));
        tip.add(Component.translatable(TIP_PREFIX + "key", it.key).withColor(0x9AA0A8));
        if (!it.unlocked)
            tip.add(SLOT_LOCKED.copy().withColor(0xFF6A4D));
        else if (left > 0 && total > 0)
            tip.add(Component.translatable(TIP_PREFIX + "cooldown", (left + 19) / 20, (total + 19) / 20)
                    .withColor(C_PULSE));
        else
            tip.add(Component.translatable(TIP_PREFIX + "ready").withColor(0x5FD37A));
        tooltip(gg, tip);
    }

    /**
     * A title, wrapped text and a button that opens the class picker, centred
     * in the content panel.
     */
    private void centrePrompt(GuiGraphicsExtractor gg, int mouseX, int mouseY, String titleKey, String textKey) {
        // Prompt content is centred on the panel, not the screen.
        final int cx = this.cx + cw / 2;
        final int cy = this.cy + ch / 2;
        final int textW = Math.min(PROMPT_W, cw - PAD * 3);
        // Rewraps only when the text key or wrap width changes; title and button strings are
        // refreshed together with it.
        if (!textKey.equals(promptKey) || textW != promptWidth) {
            promptKey = textKey;
            promptWidth = textW;
            promptLines = font.split(Component.translatable(textKey), Math.max(1, textW));
            promptTitle = Component.translatable(titleKey).getString();
            promptButton = Component.translatable("elnofen.class.btn.open_pick").getString();
        }
        gg.pose().pushMatrix();
        // The title is drawn at 1.6 scale about a point 34 pixels above centre, offset by half its
        // unscaled width so it stays centred after scaling.
        gg.pose().translate(cx, cy - 34);
        gg.pose().scale(1.6F, 1.6F);
        gg.text(font, promptTitle, -font.width(promptTitle) / 2, -4, 0xFFFFC83C, true);
        gg.pose().popMatrix();

        int ty = cy - 6;
        for (FormattedCharSequence line : promptLines) {
            gg.text(font, line, cx - font.width(line) / 2, ty, 0xFF9AA0A8, false);
            ty += LINE_H;
        }
        // The button sits PAD under the last text line; promptButtonRect repeats this arithmetic
        // for clicks, so both must change together.
        final int bx = cx - PROMPT_BTN_W / 2, by = ty + PAD;
        final boolean hover = TownDraw.hover(mouseX, mouseY, bx, by, PROMPT_BTN_W, PROMPT_BTN_H);
        gg.fill(bx, by, bx + PROMPT_BTN_W, by + PROMPT_BTN_H, hover ? C_PROMPT_BTN_HOVER : C_PROMPT_BTN);
        gg.outline(bx, by, PROMPT_BTN_W, PROMPT_BTN_H, 0xFFFFC83C);
        gg.text(font, promptButton, cx - font.width(promptButton) / 2, by + 7, hover ? C_PROMPT_INK : 0xFFE6E9EC,
                false);
    }

    private void pager(GuiGraphicsExtractor gg, int mouseX, int mouseY) {
        final int count = pageCount();
        // No arrows or dots while only the prompt page exists.
        if (count <= 1)
            return;
        final int cx = width / 2;
        final int y = height - 24;

        arrow(gg, leftArrow(), "‹", page > 0, mouseX, mouseY);
        arrow(gg, rightArrow(), "›", page < count - 1, mouseX, mouseY);

        // The dot row is count steps wide less the trailing gap: 3 pages give 3·13 - 4 = 35
        // pixels, centred on the screen.
        final int dotsW = count * DOT_STEP - (DOT_STEP - DOT);
        int dx = cx - dotsW / 2;
        for (int it = 0; it < count; ++it) {
            final boolean active = it == page;
            gg.fill(dx, y + 6, dx + DOT, y + 6 + DOT, active ? 0xFFFFC83C : C_LOCKED_FRAME);
            gg.outline(dx, y + 6, DOT, DOT, active ? 0xFFFFC83C : 0xFF3A4450);
            dx += DOT_STEP;
        }
    }

    private void arrow(GuiGraphicsExtractor gg, int[] r, String glyph, boolean on, int mouseX, int mouseY) {
        // Disabled arrows are still drawn, dimmed, but never show hover.
        final boolean hover = on && TownDraw.hover(mouseX, mouseY, r[0], r[1], r[2], r[3]);
        gg.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hover ? C_HOVER_BG : C_ARROW_BG);
        gg.outline(r[0], r[1], r[2], r[3], on ? 0xFF3A4450 : C_LOCKED_FRAME);
        gg.text(font, glyph, r[0] + r[2] / 2 - font.width(glyph) / 2, r[1] + 5,
                on ? 0xFFE6E9EC : 0xFF6A7078, false);
    }

    private int[] leftArrow() {
        // The arrows sit 70 pixels either side of the screen centre, flanking the dot row, and the
        // key-hint width in extractRenderState stops before this one.
        return new int[]{width / 2 - 70 - ARROW, height - 24 + 2, ARROW, ARROW};
    }

    private int[] rightArrow() {
        return new int[]{width / 2 + 70, height - 24 + 2, ARROW, ARROW};
    }

    /**
     * Maps the mouse to a node id on the target page with the same top and pitch as drawPage;
     * inside the panel width only the vertical band of each row is tested, and the abilities page
     * yields no nodes.
     */
    private int nodeAt(int mouseX, int mouseY) {
        if (ClientClassState.path == null || mouseX < cx || mouseX >= cx + cw || mouseY < cy + HEADER_ROWS
                || mouseY >= cy + ch)
            return -1;
        final List<SkillNode> nodes = page == PAGE_PATH ? Skills.pathNodes(ClientClassState.path)
                : page == PAGE_SPEC && ClientClassState.spec != null ? Skills.specNodes(ClientClassState.spec)
                        : List.of();
        final int y0 = cy + HEADER_ROWS - scroll;
        for (int it = 0; it < nodes.size(); ++it) {
            final int y = y0 + it * NODE_ROW;
            if (mouseY >= y && mouseY < y + NODE_H)
                return nodes.get(it).id();
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Recomputes the panel so hit tests use the current size.
        layout();
        final int mx = (int) event.x(), my = (int) event.y();
        // The prompt button is tested only where it is drawn: before a path exists, or on the spec
        // page without a spec.
        if (ClientClassState.path == null || page == PAGE_SPEC && ClientClassState.spec == null) {
            final int[] btn = promptButtonRect();
            if (TownDraw.hover(mx, my, btn[0], btn[1], btn[2], btn[3])) {
                this.minecraft.gui.setScreen(new ClassPickScreen(true));
                return true;
            }
        }
        final int count = pageCount();
        if (count > 1) {
            final int[] l = leftArrow(), r = rightArrow();
            // Arrow and dot clicks are consumed even when goTo's clamp leaves the page unchanged.
            if (TownDraw.hover(mx, my, l[0], l[1], l[2], l[3])) {
                goTo(page - 1);
                return true;
            }
            if (TownDraw.hover(mx, my, r[0], r[1], r[2], r[3])) {
                goTo(page + 1);
                return true;
            }
            final int dotsW = count * DOT_STEP - (DOT_STEP - DOT);
            int dx = width / 2 - dotsW / 2;
            final int y = height - 24;
            for (int it = 0; it < count; ++it) {
                final int hx = dx + it * DOT_STEP;
                if (TownDraw.hover(mx, my, hx, y + 6, DOT, DOT)) {
                    goTo(it);
                    return true;
                }
            }
        }
        // Hit testing uses the target page, so a click during a slide acts on the page being moved
        // to; only affordable nodes send a buy request, and nothing is changed locally here.
        final int id = nodeAt(mx, my);
        if (id >= 0) {
            final SkillNode node = Skills.byId(id);
            if (node != null && ClientSkillsState.affordable(node)) {
                Network.sendToServer(new Network.C2SBuySkill(node.id()));
                return true;
            }
        }
        // Unhandled clicks fall through to the widgets, such as the Done button.
        return super.mouseClicked(event, doubleClick);
    }

    /** mirrors {@link #centrePrompt}'s layout, since the button has no widget */
    private int[] promptButtonRect() {
        // Recomputes the prompt layout with the same key choice, width and offsets as
        // centrePrompt: two wrapped lines put the button top at cy - 6 + 18 + 8 = cy + 20.
        final int cx = this.cx + cw / 2;
        final int cy = this.cy + ch / 2;
        final String textKey = ClientClassState.path == null ? "elnofen.class.pick_here.text"
                : "elnofen.class.pick_spec.text";
        final List<FormattedCharSequence> lines = font.split(Component.translatable(textKey),
                Math.max(1, Math.min(PROMPT_W, cw - PAD * 3)));
        final int by = cy - 6 + lines.size() * LINE_H + PAD;
        return new int[]{cx - PROMPT_BTN_W / 2, by, PROMPT_BTN_W, PROMPT_BTN_H};
    }

    private void goTo(int target) {
        // Clamps to the pages that exist and resets scroll so a new page starts at its top.
        page = Mth.clamp(target, 0, pageCount() - 1);
        scroll = 0;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Wheel events outside the panel get the default handling.
        if (x < cx || x >= cx + cw || y < cy || y >= cy + ch)
            return super.mouseScrolled(x, y, scrollX, scrollY);
        // One notch moves SCROLL_STEP pixels, and scrolling up (positive) lowers the offset; the
        // upper bound is recomputed each time so it follows the current page.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY) * SCROLL_STEP, 0, scrollMaxFor());
        return true;
    }

    private int scrollMaxFor() {
        final int rows, pitch;
        if (page == PAGE_ABIL) {
            rows = ABILITY_SLOTS.length;
            pitch = ABILITY_ROW;
        } else {
            rows = page == PAGE_PATH && ClientClassState.path != null
                            ? Skills.pathNodes(ClientClassState.path).size()
                            : page == PAGE_SPEC && ClientClassState.spec != null ? Skills.specNodes(ClientClassState.spec).size()
                                    : 0;
            pitch = NODE_ROW;
        }
        // Content height is the title rows plus rows times pitch plus a 6 pixel margin, less the
        // panel height: 5 path nodes in a 200 pixel panel give 22 + 220 - 200 + 6 = 48; the
        // ability page counts all four slots, even empty ones.
        scrollMax = Math.max(0, HEADER_ROWS + rows * pitch - ch + 6);
        return scrollMax;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        final int key = event.key();
        // Left and right are consumed even at the first or last page.
        if (key == KEY_LEFT) {
            goTo(page - 1);
            return true;
        }
        if (key == KEY_RIGHT) {
            goTo(page + 1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
