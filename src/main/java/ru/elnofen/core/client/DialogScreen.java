package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.player.Quests;
import ru.elnofen.forge.Network;

/**
 * The conversation screen: a {@link DialogCloud} card with a header, a wrapped line, then one
 * vertical menu of options where option i answers key i+1 (with a [Mood] glyph). Everything shown
 * comes from the server, so the screen only draws the newest snapshot for its entity.
 */
public final class DialogScreen extends Screen {

    private static final Identifier HEART_FULL = Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_HALF = Identifier.withDefaultNamespace("hud/heart/half");

    private static final Component GONE = Component.translatable("elnofen.dialog.gone");
    private static final Component KEYS =
            Component.translatable("elnofen.dialog.keys");

    private static final int CLOUD_MAX_W = 360;
    private static final int PAD = 8;
    private static final int LINE_H = 9;
    private static final int OPTION_H = 18;
    private static final int ICON_W = 18;
    /**
     * Header band height: the title sits at +1 and the rank line at +13 from the content top, and
     * the rule is drawn just below the band.
     */
    private static final int HEAD_H = 3 + 10 + 10;

    /** Grow-in time of the card. */
    private static final long GROW_MS = 220;
    /** Length of the break slide; {@link #tick} closes the screen once it has played. */
    private static final long BREAK_MS = 700;

    /**
     * GLFW key code for the digit 1; subtracting it maps keys 1..9 to option indices 0..8.
     */
    private static final int KEY_1 = 49;

    private static final int C_INK = 0xFF2B2016;
    private static final int C_INK_DIM = 0xFF6B5A46;
    private static final int C_LINE = 0xFF221A12;
    private static final int C_RULE = 0x50382A1A;
    private static final int C_OPTION_HOVER = 0x66382A1A;
    private static final int C_OPTION = 0x26382A1A;
    private static final int C_OPTION_OFF = 0x14382A1A;
    private static final int C_OPTION_FRAME = 0xB0382A1A;
    private static final int C_OFF_TEXT = 0xFF9A8C78;
    private static final int C_OFF_ICON = 0xFFB0A898;
    /**
     * RGB only; breakOverlay ORs a fading alpha into the top byte, e.g. flash 80 gives 0x50FF2020.
     */
    private static final int C_HURT_FLASH = 0xFF2020;

    private final int entityId;
    private final long openedMs;

    /** Latest server truth for this entity; re-read every frame in case a refreshed snapshot arrived. */
    private Network.@Nullable S2CDialog snap;
    /** Nonce of the latest snapshot for this entity, sent with the close packet. */
    private int nonce;
    /** 0 = open; otherwise the {@code Util} millis when the break slide started. */
    private long breakAtMs;
    private int breakReason;
    private float hpLost;

    private int cx;
    private int cy;
    private int cw;
    private int ch;
    private int listY;
    /**
     * Unlimited until the first layout, which always runs before content is drawn.
     */
    private int lineRows = Integer.MAX_VALUE;

    /** Wrapped-line cache keyed by snapshot identity and wrap width, so animation frames do not
     *  re-run the splitter. */
    private Network.@Nullable S2CDialog linesFor;
    /**
     * -1 forces a split on first use, since no real wrap width is below 20.
     */
    private int linesWidth = -1;
    private List<FormattedCharSequence> lines = List.of();

    /** Memoized rank line, rebuilt only when the snapshot or the skills version changes. */
    private Network.@Nullable S2CDialog rankFor;
    /**
     * -1 forces the rank line to be built on first use.
     */
    private int rankVersion = -1;
    private Component rankLine = Component.empty();

    public DialogScreen(int entityId) {
        super(titleOf(entityId));
        this.entityId = entityId;
        this.openedMs = Util.getMillis();
        // Captures the nonce now, so closing before the first frame still sends a close packet.
        snapshot();
    }

    private static Component titleOf(int entityId) {
        Network.S2CDialog cur = ClientDialogState.view();
        return (cur != null && cur.entityId() == entityId) ? cur.title() : Component.empty();
    }

    public int entityId() {
        return entityId;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gg, int mouseX, int mouseY, float a) {
        // No dim, no blur: the card stands over the live world; deferred subtitles still draw.
        minecraft.gui.hud.extractDeferredSubtitles();
    }

    /** Wrapped line, cached by snapshot identity and wrap width. */
    private List<FormattedCharSequence> lines(Network.@Nullable S2CDialog dialog, int textW) {
        if (dialog == null) return List.of();
        if (dialog != linesFor || textW != linesWidth) {
            linesFor = dialog;
            linesWidth = textW;
            // The splitter needs a positive width.
            lines = font.split(dialog.line(), Math.max(1, textW));
        }
        return lines;
    }

    /** Rank line, recomposed once per snapshot or skills version. */
    private Component rankLine(Network.S2CDialog dialog) {
        // Compared by reference, so every newly received snapshot rebuilds the line even if its
        // contents are equal.
        if (dialog != rankFor || rankVersion != ClientSkillsState.version) {
            rankFor = dialog;
            rankVersion = ClientSkillsState.version;
            // An out-of-range rank from the server picks the nearest existing rank key.
            int rank = Mth.clamp(dialog.rank(), 0, Quests.RANK_QUESTS.length - 1);
            rankLine = Component.translatable("elnofen.dialog.rank_line",
                    Component.translatable("elnofen.rank." + rank),
                    ClientSkillsState.stat("quests_done"));
        }
        return rankLine;
    }

    private void layout(Network.@Nullable S2CDialog dialog) {
        int rows = dialog == null ? 0 : dialog.options().size();
        // Natural height: header, rule, option rows, with the line wrapped into whatever is left.
        cw = Mth.clamp(Math.min(width - PAD * 4, CLOUD_MAX_W), 120, Math.max(120, width));
        int textW = Math.max(20, cw - PAD * 2);
        int maxH = Math.max(40, height - PAD * 5);
        // Example with 3 options: 8 + 23 + 4 + 6 + 54 + 8 = 103px before any text.
        int fixedH = PAD + HEAD_H + 4 + 6 + rows * OPTION_H + PAD;
        // The text only gets the height left after header and options, so options are never pushed
        // out by a long line. Example: maxH 200, fixedH 103, 20 lines gives 97px and 10 rows.
        int lineH = Math.min(lines(dialog, textW).size() * LINE_H, Math.max(0, maxH - fixedH));
        lineRows = lineH / LINE_H;
        ch = Mth.clamp(fixedH + lineH, 40, maxH);
        cx = (width - cw) / 2;
        // Card bottom settles 19px above screen centre; the tail reaches down from its lower edge.
        cy = Mth.clamp(height / 2 - 19 - ch, PAD, Math.max(PAD, height - ch - PAD));
        int contentTop = cy + PAD;
        int textY = contentTop + HEAD_H + 4;
        // mouseClicked re-runs layout, so hit tests use the same listY as drawing.
        listY = textY + lineH + 6;
    }

    /** Re-reads the feed; returns the latest snapshot seen for this entity (null if none yet). */
    private Network.@Nullable S2CDialog snapshot() {
        Network.S2CDialog cur = ClientDialogState.view();
        if (cur != null && cur.entityId() == entityId) {
            snap = cur;
            // Refreshes keep the latest nonce for the close packet.
            nonce = cur.nonce();
        }
        return snap;
    }

    private boolean grown() {
        return Util.getMillis() - openedMs >= GROW_MS;
    }

    private boolean live() {
        // Input counts only after the grow-in, before any break, and while the feed is not stale.
        return grown() && breakAtMs == 0 && !ClientDialogState.stale();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float a) {
        Network.S2CDialog dialog = snapshot();
        layout(dialog);

        long sinceNow = Util.getMillis();
        // Sine-eased grow-in around a pivot below the tail.
        float grow = Mth.clamp((sinceNow - openedMs) / (float) GROW_MS, 0f, 1f);
        // The scale runs from 0.35 to 1; at half time, sin(π/4) ≈ 0.707 gives about 0.81.
        float s = 0.35f + 0.65f * Mth.sin(grow * Mth.PI / 2);
        int pivotX = cx + cw / 2;
        // The pivot is at the tail tip, so the card appears to grow out of the tail.
        int pivotY = cy + ch - 1 + 19; // 19px below the card's lower edge

        gg.pose().pushMatrix();
        gg.pose().translate(pivotX, pivotY);
        gg.pose().scale(s, s);
        gg.pose().translate(-pivotX, -pivotY);

        DialogCloud.draw(gg, cx, cy, cw, ch);
        DialogCloud.tail(gg, pivotX, cy + ch - 1);
        gg.enableScissor(cx + 3, cy + 3, cx + cw - 3, cy + ch - 3);
        content(gg, dialog, mouseX, mouseY);
        gg.disableScissor();

        gg.pose().popMatrix();

        // Drawn outside the scaled pose; the key hint is hidden once a break starts.
        if (breakAtMs != 0) {
            breakOverlay(gg, sinceNow);
        } else if (dialog != null) {
            gg.text(font, KEYS, width / 2 - font.width(KEYS) / 2, height - PAD - 6, 0xFF9AA0A8, true);
        }
        super.extractRenderState(gg, mouseX, mouseY, a);
    }

    /** Single-column title + line + menu, laid out by {@link #layout}. */
    private void content(GuiGraphicsExtractor gg, Network.@Nullable S2CDialog dialog, int mouseX, int mouseY) {
        int x = cx + PAD;
        int w = Math.max(20, cw - PAD * 2);
        if (dialog == null) {
            gg.centeredText(font, GONE, cx + cw / 2, cy + ch / 2 - 4, C_INK_DIM);
            return;
        }
        boolean grown = grown();
        boolean live = live();

        int headX = x + ICON_W + 2;
        int headW = Math.max(20, w - ICON_W - 2);
        int contentTop = cy + PAD;
        TownDraw.icon(gg, font, Mood.byIndex(dialog.mood()), x, contentTop, 0xFFFFFFFF);
        TownDraw.trimmed(gg, font, dialog.title(), headX, contentTop + 1, headW, C_INK);
        TownDraw.trimmed(gg, font, rankLine(dialog), headX, contentTop + 13, headW, C_INK_DIM);
        int lineRule = contentTop + HEAD_H;
        gg.fill(x, lineRule + 1, x + w, lineRule + 2, C_RULE);

        int textY = lineRule + 4;
        // w equals layout's textW, so this hits the cache filled during layout.
        List<FormattedCharSequence> textLines = lines(dialog, w);
        // Overflow ends in an ellipsis; the full text goes to the tooltip.
        int shown = Math.min(textLines.size(), lineRows);
        for (int i = 0; i < shown; i++) {
            FormattedCharSequence ln = textLines.get(i);
            gg.text(font, ln, x, textY, C_LINE, false);
            if (i == shown - 1 && shown < textLines.size()) {
                // The ellipsis follows the last shown line but never starts past w minus its own
                // width.
                gg.text(font, "\u2026", x + Math.min(font.width(ln), Math.max(0, w - font.width("\u2026"))), textY, C_LINE, false);
            }
            textY += LINE_H;
        }
        if (shown < textLines.size() && grown
                && TownDraw.hover(mouseX, mouseY, x, lineRule + 4, w, shown * LINE_H)) {
            gg.setTooltipForNextFrame(font, font.split(dialog.line(), 260), mouseX, mouseY);
        }

        List<Network.DialogOption> options = dialog.options();
        for (int i = 0; i < options.size(); i++) {
            Network.DialogOption opt = options.get(i);
            int oy = listY + i * OPTION_H;
            // Whole-row hit box, including the 2px gutters on each side.
            boolean over = TownDraw.hover(mouseX, mouseY, x - 2, oy, w + 4, OPTION_H);
            boolean usable = live && opt.enabled();
            boolean hover = usable && over;

            // The fill stops 2px short of the row height to leave a gap, while the hit box covers
            // the full 18px.
            gg.fill(x - 2, oy, x + w + 2, oy + OPTION_H - 2,
                    hover ? C_OPTION_HOVER : (usable ? C_OPTION : C_OPTION_OFF));
            if (hover) {
                gg.outline(x - 2, oy, w + 4, OPTION_H - 2, C_OPTION_FRAME);
            }
            int color = !usable ? C_OFF_TEXT : (hover ? 0xFF000000 : C_INK);
            TownDraw.icon(gg, font, Mood.byIndex(opt.glyph()), x, oy + 1, usable ? 0xFFFFFFFF : C_OFF_ICON);

            int labelX = x + ICON_W + 4;
            int labelW = Math.max(20, x + w - labelX);
            TownDraw.trimmed(gg, font, opt.label(), labelX, oy + 5, labelW, color);

            // Full label for trimmed rows, plus the hint when the row has one.
            if (over && grown && breakAtMs == 0) {
                boolean cut = font.width(opt.label()) > labelW;
                boolean hint = !opt.hint().getString().isEmpty();
                if (cut || hint) {
                    List<Component> tip = new ArrayList<>(2);
                    if (cut) tip.add(opt.label());
                    if (hint) tip.add(opt.hint());
                    gg.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
                }
            }
        }
    }

    /** Break overlay: brief red flash, rising break title, lost-hearts line. Cosmetic only. */
    private void breakOverlay(GuiGraphicsExtractor gg, long sinceNow) {
        float t = Mth.clamp((sinceNow - breakAtMs) / (float) BREAK_MS, 0f, 1f);
        // The flash is stronger when hearts were lost, and it fades to zero over BREAK_MS.
        int flashStart = hpLost > 0.01f ? 80 : 40;
        int flash = (int) (flashStart * (1f - t));
        if (flash > 0) {
            gg.fill(0, 0, gg.guiWidth(), gg.guiHeight(), (flash << 24) | C_HURT_FLASH);
        }
        // Title rises and fades while the slide plays.
        int rise = (int) (t * 14f);
        int titleY = height / 2 - 30 - rise;
        // Only reasons 1..5 have a title; other values draw none.
        if (breakReason >= 1 && breakReason <= 5) {
            int alpha = (int) (255f * (1f - t * 0.5f));
            gg.centeredText(font,
                    Component.translatable("elnofen.dialog.break." + breakReason),
                    width / 2, titleY - 14, ARGB.color(alpha, 255, 106, 77));
        }
        if (hpLost > 0.01f) {
            int maxHearts = 10;
            // Example: 5 hp lost gives 2 full hearts plus a half (ceil 5 % 2 = 1).
            int full = Mth.ceil(hpLost) / 2;
            int half = Mth.ceil(hpLost) % 2;
            // More than 10 hearts is capped at 10 full hearts, with no half heart.
            if (full >= maxHearts) { full = maxHearts; half = 0; }
            int alpha = (int) (255f * (1f - t * 0.8f));
            int color = ARGB.color(alpha, 255, 255, 255);
            // Hearts run leftward from the right edge; the damage text sits left of them.
            int hx = width - PAD - 10;
            int drawn = 0;
            for (int i = 0; i < full; i++) {
                gg.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_FULL, hx - drawn * 10, titleY, 9, 9, color);
                drawn++;
            }
            if (half > 0 && drawn < maxHearts) {
                gg.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_HALF, hx - drawn * 10, titleY, 9, 9, color);
                drawn++;
            }
            // The true minus sign and the rounded-up loss, e.g. "−5".
            String dmg = "\u2212" + Mth.ceil(hpLost);
            gg.text(font, dmg, hx - drawn * 10 - font.width(dmg) - 4, titleY + 1, 0xFFFF6A4D, true);
        }
    }

    /** Starts the break slide; reason 0 closes the screen without an overlay. */
    public void onBreak(int reason, float hpLost) {
        // Later break calls are ignored, so the first reason and loss stay.
        if (breakAtMs != 0) return; // one break per open
        breakAtMs = Util.getMillis();
        breakReason = reason;
        // A negative loss counts as none, so no hearts are drawn.
        this.hpLost = Math.max(0f, hpLost);
        // breakAtMs is already set, so the removed() call this triggers sends no close packet.
        if (reason == 0) {
            // No overlay, quiet close.
            onClose();
        }
    }

    @Override
    public void tick() {
        // Close once the slide-out has played.
        if (breakAtMs != 0 && Util.getMillis() - breakAtMs >= BREAK_MS) {
            onClose();
        }
    }

    /** A broken dialog sends nothing here ({@link #breakAtMs} set); this is the walked-away path. */
    @Override
    public void removed() {
        // A close packet needs no break, some snapshot seen (nonce set) and a live connection.
        if (breakAtMs == 0 && nonce != 0 && Minecraft.getInstance().getConnection() != null) {
            Network.sendToServer(new Network.C2SDialogClose(entityId, nonce));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        Network.S2CDialog dialog = snapshot();
        layout(dialog);
        int mx = (int) click.x(), my = (int) click.y();
        // A click outside the card counts as walking away.
        if (!TownDraw.hover(mx, my, cx, cy, cw, ch)) {
            onClose();
            return true;
        }
        if (dialog != null && live()) {
            int x = cx + PAD;
            int w = Math.max(20, cw - PAD * 2);
            // The explicit -1 is needed because integer division truncates toward zero: 5px above
            // the list would otherwise give row 0.
            int row = my < listY ? -1 : (my - listY) / OPTION_H;
            if (row >= 0 && row < dialog.options().size() && mx >= x - 2 && mx < x + w + 2) {
                pick(dialog, row);
            }
        }
        // Every click is consumed, even one on no option.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Keys other than 1..9 fall through to the default handling.
        int idx = key.key() - KEY_1;
        if (idx >= 0 && idx < 9) {
            Network.S2CDialog dialog = snapshot();
            if (dialog != null && live() && idx < dialog.options().size()) {
                pick(dialog, idx);
                return true;
            }
        }
        return super.keyPressed(key);
    }

    private void pick(Network.S2CDialog dialog, int idx) {
        Network.DialogOption opt = dialog.options().get(idx);
        // Disabled options never send, whichever input chose them.
        if (!opt.enabled()) return;
        // Carries the nonce of the snapshot the choice was made on.
        Network.sendToServer(new Network.C2SDialogChoice(entityId, dialog.nonce(), opt.id()));
        // The card stays as drawn until the server answers; nothing changes optimistically.
    }
}
