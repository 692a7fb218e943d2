/*
 * Draws the dungeon instance overlay from packets the server sends to this client. hud() and
 * event() store the latest packets and their arrival times in static fields, and event() also
 * plays a UI sound for some event kinds. Each frame, extract() skips drawing unless a HUD packet
 * with a positive id arrived recently. It rebuilds the cached line texts only when the packet, the
 * event or the event's visibility changes. Colours are worked out again on every frame so that
 * blinking keeps going. clear() resets this shared state.
 */
package ru.elnofen.core.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;
import net.minecraftforge.client.gui.overlay.ForgeLayer;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.dungeon.DungeonNet;
import ru.elnofen.core.dungeon.DungeonState;

/**
 * CLIENT-ONLY. Draws the small instance HUD: room name + tier, mobs left,
 * chests opened, plus boss, challenge, collapse and event-flash lines.
 * State is static and dropped via {@link #clear}.
 */
public final class DungeonHud implements DungeonNet.ClientSink, ForgeLayer {

    public static final Identifier LAYER_ID =
            Identifier.fromNamespaceAndPath("elnofen", "dungeon");
    public static final DungeonHud INSTANCE = new DungeonHud();

    private static final int MARGIN = 6;
    private static final int PAD = 3;
    private static final int LINE_H = 10;

    private static final int MAX_LINES = 5;
    /**
     * Telegraph events flash for 1100 ms; sealed events flash for 2500 ms (EVENT_FLASH_MS).
     */
    private static final long TELEGRAPH_MS = 1100;
    private static final long EVENT_FLASH_MS = 2500;
    /** No HUD packet for this long ⇒ the overlay is hidden. */
    private static final long HUD_STALE_MS = 6000;
    /**
     * Once a collapse or challenge countdown reaches this many seconds or fewer, its line switches
     * to warning colours.
     */
    private static final int COLLAPSE_BLINK_SECONDS = 30;
    private static final int EVENT_BOSS_TELEGRAPH = 11;
    private static final int EVENT_SEALED = 12;

    /**
     * Never null, because hud() maps a null packet to NONE; extract() depends on this to read
     * id().
     */
    private static DungeonNet.S2CDungeonHud current =
            DungeonNet.S2CDungeonHud.NONE;
    private static long lastEventMs;
    private static DungeonNet.@Nullable S2CDungeonEvent lastEvent;
    private static long lastHudMs;
    /**
     * Cache keys for LINES, compared by reference, so any new packet object triggers a rebuild
     * even if its values are equal.
     */
    private static DungeonNet.@Nullable S2CDungeonHud linesFor;
    private static DungeonNet.@Nullable S2CDungeonEvent linesEvent;
    private static boolean linesEventShown;
    /**
     * Fixed capacity of five: the main, boss, challenge and collapse lines, plus one event flash.
     */
    private static final Component[] LINES = new Component[MAX_LINES];
    private static final int[] LINE_KIND = new int[MAX_LINES];
    private static int lineCount;
    private static int linesWidth;

    /**
     * Line kinds pick the colour rule in lineColor; KIND_MAIN falls through to the phase colour.
     */
    private static final int KIND_MAIN = 0;
    private static final int KIND_BOSS = 1;
    private static final int KIND_CHALLENGE = 2;
    private static final int KIND_COLLAPSE = 3;
    private static final int KIND_TELEGRAPH = 4;
    private static final int KIND_SEALED = 5;

    private DungeonHud() {
    }

    public static DungeonNet.S2CDungeonHud current() {
        return current;
    }

    public static DungeonNet.@Nullable S2CDungeonEvent lastEvent() {
        return lastEvent;
    }

    /** True while THIS client last heard the server say it's inside. */
    public static boolean inside() {
        return current.id() > 0;
    }

    /** Drop all state (client disconnect / world change). */
    public static void clear() {
        current = DungeonNet.S2CDungeonHud.NONE;
        lastEvent = null;
        lastEventMs = 0;
        lastHudMs = 0;
        // A null linesFor never matches current, so the next drawn frame rebuilds the lines.
        linesFor = null;
        linesEvent = null;
        lineCount = 0;
    }

    @Override
    public void hud(DungeonNet.S2CDungeonHud msg) {
        current = msg == null ? DungeonNet.S2CDungeonHud.NONE : msg;
        // Staleness in extract() is measured from this timestamp, so each packet keeps the overlay
        // visible for another six seconds.
        lastHudMs = Util.getMillis();
    }

    @Override
    public void event(DungeonNet.S2CDungeonEvent msg) {
        // The event is recorded whatever its kind; only the kinds listed below play a sound, and
        // the rest are silent.
        lastEvent = msg;
        lastEventMs = Util.getMillis();
        // UI sound cue per event kind.
        Minecraft minecraft = Minecraft.getInstance();
        switch (msg.kind()) {
            case DungeonNet.EVENT_BOSS_PHASE ->
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL, 0.5f));
            // The same bell as a boss phase, but at pitch 0.6 instead of 0.5, so the two cues
            // sound different.
            case EVENT_BOSS_TELEGRAPH ->
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL, 0.6f));
            case DungeonNet.EVENT_COLLAPSED ->
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.ANVIL_LAND, 0.5f));
            case DungeonNet.EVENT_CHALLENGE_WON ->
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f));
            case DungeonNet.EVENT_COLLAPSE ->
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASEDRUM, 0.5f));
            default -> {
            }
        }
    }

    public void extract(GuiGraphicsExtractor gg, DeltaTracker dt) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn without a player and level, while the HUD is hidden, or while the debug
        // screen is open.
        if (minecraft.player == null || minecraft.level == null
                || minecraft.gui.hud.isHidden()
                || minecraft.getDebugOverlay().showDebugScreen()) {
            return;
        }
        DungeonNet.S2CDungeonHud h = current;
        long ms = Util.getMillis();
        // For example, a packet arrives at 10000 ms; at 16001 ms the gap is 6001, more than 6000,
        // so the overlay disappears until the next packet.
        if (h.id() <= 0 || ms - lastHudMs > HUD_STALE_MS) return;

        Font font = minecraft.font;
        // Worked out before the cache check because a flash can expire with no new packet; when
        // visibility flips, the rebuild drops the event line.
        boolean eventShown = eventShown(ms);
        if (linesFor != h || linesEvent != lastEvent
                || linesEventShown != eventShown) {
            rebuildLines(font, h, eventShown);
        }

        int x = MARGIN;
        int y = MARGIN;
        int panelHeight = lineCount * LINE_H;
        // Translucent black panel (alpha 120). With two lines it spans y 3 to 28 (6 + 20 + 3 - 1)
        // and x 3 to 9 plus the widest text.
        gg.fill(x - PAD, y - PAD, x + linesWidth + PAD,
                y + panelHeight + PAD - 1, ARGB.color(120, 0));
        for (int i = 0; i < lineCount; i++) {
            // Each line is offset by LINE_H and drawn with a shadow.
            gg.text(font, LINES[i], x, y + i * LINE_H,
                    lineColor(h, LINE_KIND[i], ms), true);
        }
    }

    private static boolean eventShown(long ms) {
        if (lastEvent == null) return false;
        // A telegraph stays visible for 1100 ms after it arrives, and a sealed event for 2500 ms;
        // no other kind is ever flashed. For example, sealed at 5000 is shown at 7400 but not at
        // 7500.
        return lastEvent.kind() == EVENT_BOSS_TELEGRAPH
                ? ms - lastEventMs < TELEGRAPH_MS
                : lastEvent.kind() == EVENT_SEALED
                        && ms - lastEventMs < EVENT_FLASH_MS;
    }

    /** Builds the visible line set, in priority order (level, boss, challenge,
     *  collapse, event flash). Runs only when the HUD packet, the event or
     *  the event visibility changes. */
    private static void rebuildLines(Font font, DungeonNet.S2CDungeonHud h,
                                     boolean eventShown) {
        linesFor = h;
        linesEvent = lastEvent;
        linesEventShown = eventShown;
        int n = 0;
        // The main line always comes first, showing room name, tier, mobs left of total and chests
        // opened of total.
        LINES[n] = Component.translatable("elnofen.dungeon.hud.line",
                h.name(), h.tier(), h.mobsLeft(), h.mobsTotal(),
                h.chestsOpened(), h.chestsTotal());
        LINE_KIND[n++] = KIND_MAIN;

        if (h.bossAlive()) {
            LINES[n] = Component.translatable("elnofen.dungeon.hud.boss",
                    Math.round(h.bossHealth() * 100));
            LINE_KIND[n++] = KIND_BOSS;
        }

        Component challenge = challengeLine(h);
        if (challenge != null) {
            LINES[n] = challenge;
            LINE_KIND[n++] = KIND_CHALLENGE;
        }

        if (h.closeSeconds() > 0) {
            LINES[n] = Component.translatable("elnofen.dungeon.hud.collapse",
                    clock(h.closeSeconds())).withStyle(ChatFormatting.BOLD);
            LINE_KIND[n++] = KIND_COLLAPSE;
        }

        // At most four lines come before this one, so the n < MAX_LINES check never drops the
        // flash.
        if (eventShown && lastEvent != null && n < MAX_LINES) {
            boolean telegraph = lastEvent.kind() == EVENT_BOSS_TELEGRAPH;
            LINES[n] = Component.translatable(telegraph
                    ? "elnofen.dungeon.hud.boss.telegraph"
                    : "elnofen.dungeon.toast.sealed.text");
            LINE_KIND[n++] = telegraph ? KIND_TELEGRAPH : KIND_SEALED;
        }

        lineCount = n;
        // The panel width follows the widest line, measured once per rebuild rather than every
        // frame.
        linesWidth = 0;
        for (int i = 0; i < n; i++) {
            linesWidth = Math.max(linesWidth, font.width(LINES[i]));
        }
    }

    /** Kind colour, recomputed every frame so blinking and state changes
     *  show without rebuilding the lines. */
    private static int lineColor(DungeonNet.S2CDungeonHud h, int kind, long ms) {
        return switch (kind) {
            // For example, health 0.30 is red, 0.50 orange and 0.80 grey.
            case KIND_BOSS -> h.bossHealth() <= 0.33f ? 0xFFFF5050
                    : h.bossHealth() <= 0.66f ? 0xFFFFA040 : 0xFFE0E0E0;
            // State 2 (the won text) is green and state 3 (failed) red; state 1 turns amber at 30
            // seconds left or fewer, and is pale yellow otherwise.
            case KIND_CHALLENGE -> h.challengeState() == 2 ? 0xFF80FF80
                    : h.challengeState() == 3 ? 0xFFFF6060
                    : h.secondsLeft() <= COLLAPSE_BLINK_SECONDS
                    && h.challengeState() == 1 ? 0xFFFFC040 : 0xFFFFE080;
            case KIND_COLLAPSE -> {
                boolean soon = h.closeSeconds() <= COLLAPSE_BLINK_SECONDS;
                // ms / 250 switches parity every 250 ms; for example, 1000 gives 4 (red) and 1250
                // gives 5 (orange).
                boolean blink = soon && (ms / 250L % 2L == 0L);
                yield blink ? 0xFFFF3030 : soon ? 0xFFFFA060 : 0xFFFFC080;
            }
            // Flicker is timed from the event's arrival, so it starts red and swaps every 150 ms.
            case KIND_TELEGRAPH -> (ms - lastEventMs) / 150 % 2 == 0
                    ? 0xFFFF4040 : 0xFFFFB040;
            case KIND_SEALED -> 0xFFB0B0FF;
            default -> phaseColor(h.phase());
        };
    }

    private static @Nullable Component challengeLine(DungeonNet.S2CDungeonHud h) {
        // Type 0 gives no line, as does any state other than 1, 2 or 3.
        if (h.challengeType() == 0) return null;
        if (h.challengeState() == 2) {
            return Component.translatable("elnofen.dungeon.hud.challenge.won")
                    .withStyle(ChatFormatting.BOLD);
        }
        if (h.challengeState() == 3) {
            return Component.translatable("elnofen.dungeon.hud.challenge.failed");
        }
        if (h.challengeState() != 1) return null;
        String clock = clock(h.secondsLeft());
        // Type 1 shows a plain countdown; any other non-zero type shows gather text at wave 0, or
        // wave progress with the count of live mobs.
        if (h.challengeType() == 1) {
            return Component.translatable(
                    "elnofen.dungeon.hud.challenge.timed", clock);
        }
        return h.wave() == 0
                ? Component.translatable(
                        "elnofen.dungeon.hud.challenge.gather", clock)
                : Component.translatable(
                        "elnofen.dungeon.hud.challenge.waves", h.wave(),
                        h.wavesTotal(), h.waveAlive(), clock);
    }

    private static String clock(int seconds) {
        // Negative values clamp to 0:00; for example, 125 gives "2:05", and minutes are not
        // wrapped, so 3600 gives "60:00".
        int s = Math.max(0, seconds);
        int sec = s % 60;
        return (s / 60) + ":" + (sec < 10 ? "0" : "") + sec;
    }

    /** Accent colour of the main line by dungeon phase; an unknown ordinal
     *  falls back to ACTIVE. */
    private static int phaseColor(int ordinal) {
        DungeonState.Phase[] all = DungeonState.Phase.values();
        // Phases other than the three listed below get grey.
        DungeonState.Phase p = ordinal >= 0 && ordinal < all.length
                ? all[ordinal] : DungeonState.Phase.ACTIVE;
        return switch (p) {
            case CLEARED -> 0xFF90E090;
            case ACTIVE -> 0xFFFFD0D0;
            case COLLAPSING -> 0xFFFFB060;
            default -> 0xFFC0C0C0;
        };
    }
}
