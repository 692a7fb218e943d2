/*
 * Drives the class-choice flow through a State machine: the current State decides which buttons
 * rebuildButtons creates, what extractRenderState draws and how Escape, Enter, Space and the
 * arrows behave. Player actions send ClassNet choose-path or choose-spec requests through Network
 * and set awaitingServer. The public callbacks onClassState, onChoiceDenied and onRollResult take
 * the server's answers and move to the next state, while tickState gives up on a wait after 5000
 * ms. A roll result seeds a Random, so the carousel pool and the stopping offset both follow from
 * the message seed; the reel then eases out over ROLL_MS before the reveal. Card hit boxes are
 * rebuilt on every render, and mouse clicks test against the boxes from the last frame.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.ClassNet;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.Rarity;
import ru.elnofen.forge.Network;

/**
 * Class selection screen: path and spec rolls on a card carousel, manual picking from a
 * card grid, and an overview of the current class.
 *
 * <p>Keyboard: arrows move the grid selection, Enter confirms, Space rolls, Escape goes
 * back one step. Escape never closes the screen on its own and the game is not paused.
 */
public final class ClassPickScreen extends Screen {

    // === Card geometry (pixels) ===
    static final int CARD_W = 72;
    static final int CARD_H = 100;
    /**
     * With CARD_W 72 this leaves a 6 px gap; the row, the grid and the carousel all step cards by
     * this value, and gridCols divides the usable width by it.
     */
    static final int PITCH = 78; // card pitch incl. gap
    /**
     * The shadow is filled before this lift is applied, so a selected card appears 4 px above its
     * own shadow.
     */
    private static final int RAISE = 4; // selection rise
    private static final int SHADOW_COLOR = 0x80000000;
    /**
     * Added to TINT_ALPHA, so a hovered card's tint alpha is 100 instead of 70.
     */
    private static final int HOVER_TINT_BONUS = 30;
    // Highlight block: small lines at 0.75x starting at card y 70.
    private static final int HIGHLIGHT_Y = 70;
    private static final int HIGHLIGHT_STEP = 9;
    private static final float HIGHLIGHT_SCALE = 0.75f;
    /**
     * Keyed by entry identity, so two entries with equal contents still get separate slots. init
     * clears it, so a resize retrims the lines against the current font.
     */
    private final Map<ClientClassCards.Entry, List<String>> highlightCache = new IdentityHashMap<>();
    // Card-local text rows (the card paints in a scaled pose, so these are
    // offsets from the card top, not screen-space positions):
    // name -> caption -> highlights -> locked banner -> rarity bar.
    private static final int TITLE_Y_CARD = 42;
    private static final int CAPTION_Y_CARD = 61;
    /**
     * The rarity bar runs from 95 to 98, inside the 100 px card.
     */
    private static final int RARITY_Y_CARD = 95;

    // Carousel window geometry (centered).
    static final int WIN_Y = 30;
    static final int WIN_H = 112;

    /**
     * Caps the carousel width at 7 * 78 = 546 px; narrower screens get width - 24 instead.
     */
    private static final int WIN_CARDS = 7;

    // Buttons.
    private static final int BUTTON_W = 96;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_GAP = 6;

    // Manual grid layout + description panel.
    private static final int GRID_ROW_GAP = 8;
    private static final int DESC_LINES = 3;
    // Below this height the description panel is dropped and hover tooltips take its place.
    private static final int DESC_PANEL_MIN_HEIGHT = 300;

    private static final int TITLE_Y = 6;
    private static final int SUBTITLE_Y = 16;

    // Carousel timing.
    private static final long ROLL_MS = 4500L;
    private static final long RESULT_TIMEOUT_MS = 3000L;
    /**
     * Over this span the full-screen flash fades and the revealed card swells and shrinks back.
     */
    private static final long REVEAL_FLASH_MS = 400L;

    /**
     * demoNotice doubles this for its longer message.
     */
    private static final long STATUS_MS = 3000L;
    // Minimum number of cells the reel travels before the winner.
    private static final int ROLL_MIN_CARDS = 40;
    /**
     * A fraction of PITCH: 0.35 * 78 gives at most about 27 px either side of a cell centre.
     */
    private static final float JITTER = 0.35f;
    // Hover/selection emphasis.
    private static final float HOVER_SCALE = 1.06f;

    private static final int LOCK_OVERLAY = 0xA0000000;
    private static final int MARKER_COLOR = 0x60FFC83C;
    private static final int TINT_ALPHA = 70;

    // Server denial reason ordinal -> status message; unknown ordinals use the last key.
    private static final String[] DENY_KEYS = {
            "elnofen.class.denied.has_path",
            "elnofen.class.denied.wait",
            "elnofen.class.denied.no_path",
            "elnofen.class.denied.has_spec",
            "elnofen.class.denied.locked",
            "elnofen.class.denied.nothing",
            "elnofen.class.denied.busy",
            "elnofen.class.denied.error",
    };

    /** Screen phases. */
    enum State { INFO, CONFIRM_RESET, INTRO, ROLLING, REVEAL, PATH_MANUAL, SPEC_INTRO, SPEC_MANUAL }

    /**
     * Null until the first init; init uses the null check to tell a first open apart from a
     * resize.
     */
    private State state;
    /** Set once the player confirmed a class reset; sent along with the path choice.
     *  Cleared once a path lands. */
    private boolean resetConfirmed;
    /** True between sending a C2S and the matching class-state evidence arriving. */
    private boolean awaitingServer;
    /**
     * Start time for the 5000 ms timeouts in tickState.
     */
    private long awaitingSinceMs;
    /**
     * Kept so onClassState can check whether the path or spec that arrived is the one picked.
     */
    private ClientClassCards.@Nullable Entry chosen; // a manual pick in flight

    // Card hit boxes (rebuilt every frame) and the manual grid.
    private final List<CardRect> cards = new ArrayList<>();
    /**
     * Filled only by enter for PATH_MANUAL and SPEC_MANUAL, and cleared on every transition.
     */
    private final List<ClientClassCards.Entry> grid = new ArrayList<>();
    /**
     * Selected grid cell, -1 = nothing selected. A click on an unselected card selects
     * it; a click on the selected card or the confirmation key picks it. Arrow keys
     * move the selection.
     */
    private int selected = -1;
    /**
     * Reset to null at the start of each frame; drawRow and drawGrid set it when the mouse is over
     * a card.
     */
    private ClientClassCards.@Nullable Entry hovered;
    @Nullable private Component status;
    private long statusUntilMs;

    // The change-class button; greyed out while a wait is pending.
    private Button.@Nullable Builder changeBuilder;
    // Carousel.
    /** 0 = path spin, 1 = spec spin. */
    private int rollKind;

    /**
     * Carousel cells in reel order; indexed modulo its size, so the reel repeats endlessly.
     */
    private List<ClientClassCards.Entry> pool = List.of();
    private ClientClassCards.@Nullable Entry result;
    private Rarity resultRarity = Rarity.COMMON;
    private int bonusPoints;
    /**
     * Total pixel distance the reel travels, reached when the ease-out completes.
     */
    private float rollTotal;
    /**
     * 0 means no roll result yet; tickState and drawCarousel both treat that as still waiting.
     */
    private long rollStartMs;
    /**
     * Index of the cell last seen under the centre line, so exactly one tick sound plays per
     * passing cell.
     */
    private int lastIdx = -1;
    private long revealMs;
    private boolean revealSoundPlayed;
    /** Centered carousel-window width and x; refreshed each frame from the current screen width. */
    private int winW;
    private int winX;
    /**
     * Y just below the last grid row; rewritten by drawGrid on every frame.
     */
    private int gridBottom;

    // Card art is used only when the resource pack actually ships a PNG:
    // key -> texture id, or null = no art, paint the procedural plate.
    private static final Map<String, Identifier> ART = new HashMap<>();

    /**
     * @param fromSkills true when opened from the skills screen: finishing returns there
     *                   instead of closing.
     */
    public ClassPickScreen(boolean fromSkills) {
        super(Component.translatable("elnofen.class.title"));
        this.fromSkills = fromSkills;
    }

    private final boolean fromSkills;

    /**
     * Runs on first open and on every resize; layout comes first because button placement depends
     * on width.
     */
    @Override
    protected void init() {
        layout();
        highlightCache.clear();
        // On a resize the current phase is kept, and only the buttons are recreated at their new
        // positions.
        if (state == null) {
            enter(initialState());
        } else {
            rebuildButtons();
        }
    }

    /**
     * No path gives INTRO, a path without a spec gives SPEC_INTRO, and both give INFO.
     */
    private State initialState() {
        if (ClientClassState.path == null) return State.INTRO;
        return ClientClassState.spec == null ? State.SPEC_INTRO : State.INFO;
    }

    /**
     * Example: width 400 gives winW = min(376, 546) = 376 and winX = 200 - 188 = 12.
     */
    private void layout() {
        winW = Math.min(width - 24, WIN_CARDS * PITCH);
        winX = width / 2 - winW / 2;
    }

    /**
     * Every transition passes through here and clears awaitingServer and the selection. A caller
     * that must keep a pending flag has to set it again afterwards, as startWaiting does.
     */
    private void enter(State next) {
        state = next;
        awaitingServer = false;
        grid.clear();
        selected = -1;
        switch (next) {
            case PATH_MANUAL -> grid.addAll(ClientClassCards.paths());
            case SPEC_MANUAL -> {
                // Without a known path the spec grid stays empty and drawGrid draws nothing.
                if (ClientClassState.path != null) grid.addAll(ClientClassCards.specs(ClientClassState.path));
            }
            default -> { }
        }
        rebuildButtons();
    }

    private void rebuildButtons() {
        // Removing all widgets and focus first lets each state start from an empty button row.
        clearWidgets();
        setFocused(null);
        List<Button.Builder> defs = new ArrayList<>();
        switch (state) {
            case INTRO -> {
                defs.add(button("elnofen.class.btn.roll", b -> rollPath()));
                defs.add(button("elnofen.class.btn.manual", b -> enter(State.PATH_MANUAL)));
                defs.add(button("elnofen.class.btn.cancel", b -> cancelIntro()));
            }
            case PATH_MANUAL -> {
                defs.add(button("elnofen.class.btn.accept", b -> confirmSelection()));
                defs.add(button("elnofen.class.btn.back", b -> enter(State.INTRO)));
            }
            // No buttons while spinning; Escape is the only way to skip.
            case ROLLING -> { }
            case REVEAL -> defs.add(button("elnofen.class.btn.accept", b -> acceptReveal()));
            case INFO -> {
                defs.add(changeButton());
                defs.add(button("elnofen.class.btn.close", b -> finish()));
            }
            case CONFIRM_RESET -> {
                defs.add(button("elnofen.class.btn.yes_reset", b -> {
                    resetConfirmed = true;
                    enter(State.INTRO);
                }));
                defs.add(button("elnofen.class.btn.no", b -> enter(State.INFO)));
            }
            case SPEC_INTRO -> {
                defs.add(button("elnofen.class.btn.roll_spec", b -> rollSpec()));
                defs.add(button("elnofen.class.btn.manual_spec", b -> enter(State.SPEC_MANUAL)));
                defs.add(button("elnofen.class.btn.later", b -> specLater()));
                defs.add(changeButton());
            }
            case SPEC_MANUAL -> {
                defs.add(button("elnofen.class.btn.accept", b -> confirmSelection()));
                defs.add(button("elnofen.class.btn.back", b -> enter(State.SPEC_INTRO)));
            }
        }
        int n = defs.size();
        // Only ROLLING reaches here with an empty list.
        if (n == 0) return;
        // Shrinks buttons to fit narrow screens: width 300 with 3 buttons gives (300 - 24 - 12) /
        // 3 = 88, which is below 96, so 88 is used.
        int bw = Math.min(BUTTON_W, (width - 24 - BUTTON_GAP * (n - 1)) / n);
        int totalW = n * bw + (n - 1) * BUTTON_GAP;
        // Centres the whole row, gaps included.
        int x = width / 2 - totalW / 2;
        int y = buttonRowY();
        for (Button.Builder def : defs) {
            Button btn = addRenderableWidget(def.bounds(x, y, bw, BUTTON_H).build());
            // The change button (whichever state carries it) greys out while days remain.
            btn.active = def != changeBuilder || ClientClassState.changeWaitDays == 0;
            x += bw + BUTTON_GAP;
        }
    }

    private Button.Builder button(String key, Button.OnPress press) {
        return Button.builder(Component.translatable(key), press);
    }

    /**
     * Both tooltip keys receive the wait in days as their argument; the builder is stored for the
     * greying check in rebuildButtons.
     */
    private Button.Builder changeButton() {
        int wait = ClientClassState.changeWaitDays;
        changeBuilder = button("elnofen.class.btn.change", b -> enter(State.CONFIRM_RESET))
                .tooltip(Tooltip.create(Component.translatable(wait > 0 ? "elnofen.class.change_wait"
                        : "elnofen.class.change_hint", wait)));
        return changeBuilder;
    }

    private boolean gridState() {
        return state == State.PATH_MANUAL || state == State.SPEC_MANUAL;
    }

    private int gridCols() {
        // At least two columns even on very narrow screens; width 424 gives 400 / 78 = 5.
        return Math.max(2, (width - 24) / PITCH);
    }

    private int gridRows() {
        if (grid.isEmpty()) return 0;
        int cols = gridCols();
        // Ceiling division: 7 entries in 5 columns give 2 rows.
        return (grid.size() + cols - 1) / cols;
    }

    private boolean descPanelShown() {
        return height >= DESC_PANEL_MIN_HEIGHT;
    }

    /**
     * In grid states the row sits 6 px below the last grid row, plus 38 px when the description
     * panel is shown. Otherwise it sits under the carousel window at 150, or 172 in REVEAL to
     * clear the rarity and bonus lines. Both are clamped so the row stays on screen.
     */
    private int buttonRowY() {
        if (gridState()) {
            int gridBot = WIN_Y + gridRows() * (CARD_H + GRID_ROW_GAP);
            if (descPanelShown()) gridBot += 38;
            return Math.min(height - BUTTON_H - 6, gridBot + 6);
        }
        return Math.min(height - BUTTON_H - 6, WIN_Y + WIN_H + 8 + (state == State.REVEAL ? 22 : 0));
    }

    /**
     * Replaces any current message; the render shows it until statusUntilMs.
     */
    private void setStatus(String key) {
        status = Component.translatable(key);
        statusUntilMs = Util.getMillis() + STATUS_MS;
    }

    /** A demo entry shows a longer notice when it gets selected. */
    private void demoNotice(ClientClassCards.@Nullable Entry entry) {
        // Overrides any ordinary status with the demo tip for twice the usual time.
        if (ClientClassCards.demo(entry)) {
            status = Component.translatable("elnofen.class.demo.tip");
            statusUntilMs = Util.getMillis() + 2 * STATUS_MS;
        }
    }

    // === Actions ===

    private void cancelIntro() {
        // resetConfirmed with an existing path means the player came here from the reset
        // confirmation.
        if (resetConfirmed && ClientClassState.path != null) {
            // Backed out of the reset flow: return to the current class view instead of closing.
            resetConfirmed = false;
            enter(ClientClassState.spec == null ? State.SPEC_INTRO : State.INFO);
        } else {
            finish();
        }
    }

    /**
     * Leave the class GUI: back to the skills screen when we came from it,
     * otherwise close.
     */
    private void finish() {
        // Returning to the skills screen needs a live player; without one the screen simply
        // closes.
        if (fromSkills && minecraft != null && minecraft.player != null) {
            SkillsScreen back = new SkillsScreen();
            back.focusPathOnOpen();
            minecraft.gui.setScreen(back);
        } else {
            onClose();
        }
    }

    private void rollPath() {
        if (awaitingServer) return;
        // Ordinal -1 asks the server to roll the path; the reset confirmation travels with the
        // request.
        Network.sendToServer(new ClassNet.C2SChoosePath(-1, resetConfirmed));
        startWaiting(0);
    }

    private void rollSpec() {
        if (awaitingServer) return;
        // -1 likewise asks the server to roll the spec.
        Network.sendToServer(new ClassNet.C2SChooseSpec(-1));
        startWaiting(1);
    }

    private void startWaiting(int kind) {
        // Clears the previous roll, so drawCarousel shows the waiting text until onRollResult
        // fills it in.
        rollKind = kind;
        result = null;
        rollStartMs = 0;
        lastIdx = -1;
        revealMs = 0;
        revealSoundPlayed = false;
        awaitingSinceMs = Util.getMillis();
        enter(State.ROLLING);
        // Set after enter(), which clears it; guards against duplicate requests
        // until the server answers.
        awaitingServer = true;
    }

    private void specLater() {
        // -2 is sent and the screen leaves at once, without waiting for an answer.
        Network.sendToServer(new ClassNet.C2SChooseSpec(-2));
        finish();
    }

    /**
     * Does nothing without a valid, unlocked selection or while a request is pending. The screen
     * stays in its manual state, and the answer arrives through onClassState or onChoiceDenied.
     */
    private void confirmSelection() {
        ClientClassCards.Entry e = selected >= 0 && selected < grid.size() ? grid.get(selected) : null;
        if (e == null || e.locked() || awaitingServer) return;
        chosen = e;
        awaitingServer = true;
        awaitingSinceMs = Util.getMillis();
        if (state == State.PATH_MANUAL) {
            Network.sendToServer(new ClassNet.C2SChoosePath(e.ordinal(), resetConfirmed));
        } else {
            Network.sendToServer(new ClassNet.C2SChooseSpec(e.ordinal()));
        }
    }

    // === Server answers ===

    public void onClassState() {
        // Called on every class-state update, whether or not this screen asked for it.
        if (!awaitingServer) {
            // A state update while nothing is pending: only react to a reset that
            // cleared the path, never touch a running carousel.
            if ((state == State.INFO || state == State.SPEC_INTRO)
                    && ClientClassState.path == null) {
                enter(State.INTRO); // our reset landed
            }
            return;
        }
        // The manual path pick landed: the reset flow ends and the spec step begins.
        if (state == State.PATH_MANUAL && chosen != null
                && ClientClassState.path == chosen.path) {
            resetConfirmed = false; // the path landed
            playPathSound(chosen.path);
            enter(State.SPEC_INTRO);
        } else if (state == State.SPEC_MANUAL && chosen != null
                && ClientClassState.spec == chosen.spec) {
            playSpecSound(chosen.spec);
            finish();
        } else if (state != State.ROLLING) {
            awaitingServer = false;
            setStatus("elnofen.class.no_result");
            enter(initialState());
        }
        // else: the state from our own roll arrived ahead of the result:
        // keep ROLLING and let the reel run out.
    }

    /**
     * Example: reason 12 or -1 falls outside 0..7 and shows the last key.
     */
    public void onChoiceDenied(ClassNet.S2CChoiceDenied msg) {
        awaitingServer = false;
        chosen = null;
        setStatus(DENY_KEYS[msg.reason() >= 0 && msg.reason() < DENY_KEYS.length
                ? msg.reason() : DENY_KEYS.length - 1]);
        enter(initialState());
    }

    public void onRollResult(ClassNet.S2CRollResult msg) {
        PlayerPath rolledPath = ClientClassState.path;
        ClientClassCards.Entry e;
        // Kind 0 is a path roll and any other value a spec roll. The spec pool is built for the
        // rolled spec's own path, while the path pool needs none.
        if (msg.kind() == 0) {
            PlayerPath p = PlayerPath.byOrdinal(msg.result());
            // An unknown ordinal is ignored; the screen keeps waiting until tickState times out.
            if (p == null) return;
            e = ClientClassCards.pathEntry(p);
            rolledPath = null; // the path pool needs no parent path
        } else {
            PlayerSpec s = PlayerSpec.byOrdinal(msg.result());
            e = ClientClassCards.specEntry(s);
            if (e == null) return;
            rolledPath = s.path;
        }
        rollKind = msg.kind();
        result = e;
        resultRarity = Rarity.byOrdinal(msg.rarity());
        bonusPoints = msg.bonusPoints();

        // The reel cycles the pool and stops at least ROLL_MIN_CARDS cells in, on a
        // cell holding the winner, offset by a jitter of up to +-0.35 cell so it
        // never lands on a boundary.
        Random rng = new Random(msg.seed());
        // The same seed yields the same pool, start cell and jitter.
        pool = ClientClassCards.carouselPool(msg.kind(), rolledPath, rng);
        int n = pool.size();
        // Example: a pool of 5 gives a start between 40 and 44.
        int targetK = ROLL_MIN_CARDS + rng.nextInt(n);
        // Advance targetK to the next cell holding the winner.
        int guard = 0;
        while (pool.get(targetK % n) != e && guard++ < n) targetK++;
        // Maps nextFloat's [0, 1) to [-1, 1), then scales it by 0.35 of a cell, about ±27 px.
        float jitter = (rng.nextFloat() * 2f - 1f) * JITTER * PITCH;
        // Continuing the example: 42 * 78 = 3276 px, plus or minus the jitter.
        rollTotal = targetK * PITCH + jitter;
        rollStartMs = Util.getMillis();
        lastIdx = -1;
        revealMs = 0;
        revealSoundPlayed = false;
        resetConfirmed = false;
        // The answer arrived; clear the in-flight flag.
        awaitingServer = false;

        // Only re-entered when needed, because enter also clears the selection and rebuilds the
        // buttons.
        if (state != State.ROLLING) enter(State.ROLLING);
    }

    private void acceptReveal() {
        // After a path roll the next step follows from whether a spec is already known; a spec
        // roll ends the flow.
        if (rollKind == 0) {
            enter(ClientClassState.spec == null ? State.SPEC_INTRO : State.INFO);
        } else {
            finish(); // the spec roll is the last step
        }
    }

    /** Escape skips the remainder of the spin. */
    private void skipRoll() {
        // Only once a result exists; while still waiting for the server, Escape does nothing.
        if (state == State.ROLLING && result != null && rollStartMs > 0) {
            rollStartMs = Util.getMillis() - ROLL_MS; // next frame reveals
        }
    }

    private void reveal() {
        // Recorded before enter so drawReveal's flash starts from this moment.
        revealMs = Util.getMillis();
        enter(State.REVEAL);
        // The flag makes the sounds and particle burst happen once per roll; startWaiting and
        // onRollResult reset it.
        if (!revealSoundPlayed) {
            revealSoundPlayed = true;
            playRevealSound(resultRarity);
            if (result != null && result.spec != null) playSpecSound(result.spec);
            if (minecraft != null && minecraft.player != null && result != null) {
                FxPlayer.burst(minecraft.player.position(), result.color(), 30);
            }
        }
    }
    // === Sounds ===

    private void play(SoundEvent sound, float pitch, float volume) {
        if (minecraft != null) {
            // forUI plays the sound as an interface sound rather than at a world position.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
        }
    }

    private void playTick(float pitch) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT, pitch));
        }
    }

    /** Rarity-scaled reveal cue. */
    private void playRevealSound(Rarity rarity) {
        // Rarities beyond EPIC fall to the default branch and stay silent.
        switch (rarity) {
            case COMMON -> play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 0.6f);
            case UNCOMMON -> play(SoundEvents.PLAYER_LEVELUP, 1.1f, 0.6f);
            case RARE -> play(SoundEvents.TOTEM_USE, 1.0f, 0.6f);
            case EPIC -> {
                play(SoundEvents.TOTEM_USE, 0.8f, 0.6f);
                play(SoundEvents.BEACON_ACTIVATE, 1.4f, 0.6f);
            }
            default -> { }
        }
    }

    /** Per-spec accent sound, capped in volume. */
    private void playSpecSound(PlayerSpec spec) {
        Fx.Sound fx = Fx.specSoundOf(spec);
        // The spec's own sound volume is kept, but never above 0.6.
        play(fx.sound(), fx.pitch(), Math.min(0.6f, fx.volume()));
    }

    /**
     * Used only when a manual path pick lands; rolled results get the rarity cue instead.
     */
    private void playPathSound(PlayerPath path) {
        switch (path) {
            case MAGE -> play(SoundEvents.EVOKER_CAST_SPELL, 1f, 0.5f);
            case WARRIOR -> play(SoundEvents.ANVIL_USE, 1.1f, 0.4f);
            case SHADOW -> play(SoundEvents.ENDERMAN_TELEPORT, 0.7f, 0.4f);
            case RANGER -> play(SoundEvents.ARROW_SHOOT, 0.9f, 0.5f);
            case RULER -> play(SoundEvents.BELL_BLOCK, 1f, 0.4f);
            default -> { }
        }
    }

    // === Rendering ===

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        layout();
        long now = Util.getMillis();
        cards.clear();
        hovered = null;

        tickState(now);

        g.centeredText(font, TownDraw.trim(font, title, width - 12),
                width / 2, TITLE_Y, 0xFFE6E9EC);
        // Example: SPEC_MANUAL gives the key "elnofen.class.subtitle.spec_manual".
        Component subtitle = Component.translatable(
                "elnofen.class.subtitle." + state.name().toLowerCase(Locale.ROOT));
        g.centeredText(font, TownDraw.trim(font, subtitle, width - 12),
                width / 2, SUBTITLE_Y, 0xFF9AA0A8);

        switch (state) {
            case INFO, CONFIRM_RESET -> drawInfo(g, mx, my);
            case INTRO -> drawRow(g, ClientClassCards.paths(), mx, my);
            case ROLLING -> drawCarousel(g, now);
            case REVEAL -> drawReveal(g, now);
            case PATH_MANUAL, SPEC_MANUAL -> drawGrid(g, mx, my);
            case SPEC_INTRO -> drawRow(g, ClientClassState.path == null ? List.of()
                    : ClientClassCards.specs(ClientClassState.path), mx, my);
        }

        // The grid handles its own description/tooltip.
        if (hovered != null && !gridState()) {
            g.setTooltipForNextFrame(font, tooltip(hovered), Optional.empty(), mx, my);
        }

        // Status line above the buttons.
        if (status != null && now < statusUntilMs) {
            g.centeredText(font, TownDraw.trim(font, status, width - 12),
                    width / 2, height - 10 - BUTTON_H - 6, 0xFFFFC83C);
        }

        super.extractRenderState(g, mx, my, partial);
    }

    /**
     * ROLLING with a result reveals once ROLL_MS has passed. ROLLING without one gives up after
     * 5000 ms and returns to the intro that started the roll. Any other pending request also gives
     * up after 5000 ms but keeps the current phase.
     */
    private void tickState(long now) {
        if (state == State.ROLLING) {
            if (result != null && rollStartMs > 0) {
                if (now - rollStartMs >= ROLL_MS) reveal();
            } else if (now - awaitingSinceMs > 5000L) {
                // No roll result in time: go back to where the roll was started.
                awaitingServer = false;
                setStatus("elnofen.class.no_result");
                enter(rollKind == 0 ? State.INTRO : State.SPEC_INTRO);
            }
        } else if (awaitingServer && now - awaitingSinceMs > 5000L) {
            awaitingServer = false;
            setStatus("elnofen.class.no_result");
        }
    }

    private List<Component> tooltip(ClientClassCards.Entry e) {
        List<Component> lines = new ArrayList<>();
        // The rarity colour is masked to RGB because withColor takes a colour without alpha.
        lines.add(e.name().withColor(e.rarity().color & 0xFFFFFF));
        lines.add(Component.translatable("elnofen.class.rarity_line",
                Component.translatable(e.rarity().nameKey()), e.caption())
                .withColor(0x9AA0A8));
        lines.addAll(ClientClassCards.lines(e));
        return lines;
    }

    /** Cards centered in a row, scaled down to fit winW. */
    private void drawRow(GuiGraphicsExtractor g, List<ClientClassCards.Entry> entries, int mx, int my) {
        if (entries.isEmpty()) return;
        float scale = Math.min(1f, (float) winW / (entries.size() * PITCH));
        float pitch = PITCH * scale;
        float rowW = entries.size() * pitch;
        float x0 = width / 2f - rowW / 2f + (pitch - CARD_W * scale) / 2f;
        int y = WIN_Y + (WIN_H - Math.round(CARD_H * scale)) / 2;
        for (int i = 0; i < entries.size(); i++) {
            ClientClassCards.Entry e = entries.get(i);
            int x = Math.round(x0 + i * pitch);
            CardRect rect = new CardRect(x, y, Math.round(CARD_W * scale), Math.round(CARD_H * scale), e);
            cards.add(rect);
            boolean hover = rect.contains(mx, my);
            // The last card under the mouse wins, though the hit boxes do not overlap.
            if (hover) hovered = e;
            drawCard(g, x, y, e, hover, false, scale * (hover ? HOVER_SCALE : 1f));
        }
    }

    private void drawInfo(GuiGraphicsExtractor g, int mx, int my) {
        // The path card comes first and the spec card, when one is set, second.
        List<ClientClassCards.Entry> entries = new ArrayList<>();
        if (ClientClassState.path != null) {
            entries.add(ClientClassCards.pathEntry(ClientClassState.path));
            ClientClassCards.Entry spec = ClientClassCards.specEntry(ClientClassState.spec);
            if (spec != null) entries.add(spec);
        }
        drawRow(g, entries, mx, my);
        // The description is shown only in INFO, with nothing hovered, so a tooltip never overlaps
        // it.
        if (state != State.INFO || hovered != null || entries.isEmpty()) return;
        // Description of the most specific card, below the button row.
        int y = WIN_Y + WIN_H + 8 + BUTTON_H + 8;
        int maxW = width - 24;
        ClientClassCards.Entry e = entries.get(entries.size() - 1);
        for (Component line : ClientClassCards.lines(e)) {
            // Stops as soon as another 10 px line would pass 6 px above the bottom.
            if (y + 10 > height - 6) return;
            List<FormattedCharSequence> split = font.split(line, maxW);
            if (!split.isEmpty()) {
                // Only the first wrapped line of each description line is drawn.
                g.centeredText(font, split.get(0), width / 2, y, 0xFFE6E9EC);
                y += 10;
            }
        }
    }

    private void drawGrid(GuiGraphicsExtractor g, int mx, int my) {
        // Cells are filled row by row: with 5 columns, index 7 sits in column 2 of row 1, at x0 +
        // 156 and y 30 + 108.
        int cols = gridCols();
        int rows = gridRows();
        // Uses min so a single short row is centred by its real width rather than by the full
        // column count.
        int gridW = Math.min(cols, grid.size()) * PITCH;
        int x0 = width / 2 - gridW / 2 + (PITCH - CARD_W) / 2;
        int hoverIndex = -1;
        for (int i = 0; i < grid.size(); i++) {
            ClientClassCards.Entry e = grid.get(i);
            int x = x0 + i % cols * PITCH;
            int y = WIN_Y + i / cols * (CARD_H + GRID_ROW_GAP);
            CardRect rect = new CardRect(x, y, CARD_W, CARD_H, e);
            cards.add(rect);
            boolean hover = rect.contains(mx, my);
            if (hover) {
                hovered = e;
                hoverIndex = i;
            }
            drawCard(g, x, y, e, hover, i == selected, hover ? HOVER_SCALE : 1f);
        }
        gridBottom = WIN_Y + rows * (CARD_H + GRID_ROW_GAP);
        // The hovered card is described in preference to the selected one.
        ClientClassCards.Entry described = hoverIndex >= 0 ? grid.get(hoverIndex)
                : selected >= 0 && selected < grid.size() ? grid.get(selected) : null;
        if (described == null) return;
        // Tall screens get a fixed panel under the grid; short ones get a tooltip instead.
        if (descPanelShown()) {
            // Header line plus up to DESC_LINES - 1 description lines.
            int y = gridBottom + 2;
            int maxW = width - 24;
            int shown = 0;
            g.centeredText(font, Component.translatable("elnofen.class.rarity_line",
                    Component.translatable(described.rarity().nameKey()), described.name()),
                    width / 2, y, described.rarity().color);
            y += 10;
            for (Component line : ClientClassCards.lines(described)) {
                // With DESC_LINES 3 this means the header plus two description lines.
                if (shown >= DESC_LINES - 1) return;
                List<FormattedCharSequence> split = font.split(line, maxW);
                if (!split.isEmpty()) {
                    g.centeredText(font, split.get(0), width / 2, y, 0xFFE6E9EC);
                    y += 10;
                    shown++;
                }
            }
            return;
        }
        // In tooltip mode a selection without hover shows no description.
        if (hoverIndex >= 0) {
            g.setTooltipForNextFrame(font, tooltip(described), Optional.empty(), mx, my);
        }
    }

    /** Center line through the carousel window with a small triangle above and below. */
    private void drawMarkers(GuiGraphicsExtractor g) {
        int cx = width / 2;
        g.fill(cx - 1, WIN_Y, cx + 1, WIN_Y + WIN_H, MARKER_COLOR);
        // Three rows 5, 3 and 1 px wide form a triangle pointing into the window at each end.
        for (int i = 0; i < 3; i++) {
            g.fill(cx - 2 + i, WIN_Y - 6 + i, cx + 3 - i, WIN_Y - 5 + i, 0xFFFFC83C);
            g.fill(cx - 2 + i, WIN_Y + WIN_H + 5 - i, cx + 3 - i, WIN_Y + WIN_H + 6 - i, 0xFFFFC83C);
        }
    }

    private void drawCarousel(GuiGraphicsExtractor g, long now) {
        TownDraw.panel(g, winX, WIN_Y, winW, WIN_H);
        // Until a result and pool exist, only the waiting text and the markers are drawn.
        if (result == null || rollStartMs == 0 || pool.isEmpty()) {
            // Still waiting for the server's roll.
            g.centeredText(font, Component.translatable("elnofen.class.subtitle.rolling"),
                    width / 2, WIN_Y + WIN_H / 2 - 4, 0xFF9AA0A8);
            drawMarkers(g);
            return;
        }
        float u = Mth.clamp((now - rollStartMs) / (float) ROLL_MS, 0f, 1f);
        // Example: halfway through the time, u = 0.5 gives 1 - 0.125 = 0.875, so the reel has
        // covered 87.5% of its distance and then slows down.
        float eased = 1f - (1f - u) * (1f - u) * (1f - u); // cubic ease-out
        float pos = rollTotal * eased;
        int n = pool.size();
        int cx = width / 2;
        int cardY = WIN_Y + (WIN_H - CARD_H) / 2;
        // Cells from one beyond the left edge to one beyond the right edge are drawn; the scissor
        // clips their overhang.
        int first = Mth.floor((pos - winW / 2f) / PITCH) - 1;
        int last = Mth.ceil((pos + winW / 2f) / PITCH) + 1;
        g.enableScissor(winX + 1, WIN_Y + 1, winX + winW - 1, WIN_Y + WIN_H - 1);
        for (int k = first; k <= last; k++) {
            // Cell k is centred at cx + k * PITCH - pos, so when pos reaches rollTotal cell
            // targetK sits within the jitter of the centre line.
            float cardX = cx + k * PITCH - pos - CARD_W / 2f;
            // floorMod keeps negative k, left of the start, inside the pool.
            ClientClassCards.Entry e = pool.get(Math.floorMod(k, n));
            drawCard(g, Math.round(cardX), cardY, e, false, false, 1f);
        }
        g.disableScissor();
        drawMarkers(g);
        // Tick each time a new cell passes the center; pitch drops as the reel slows.
        int idx = Math.round(pos / PITCH);
        if (idx != lastIdx) {
            lastIdx = idx;
            // Example: at the start u = 0 gives pitch 1.6, and near the end it approaches 0.9.
            playTick(0.9f + 0.7f * (1f - u));
        }
    }

    private void drawReveal(GuiGraphicsExtractor g, long now) {
        if (result == null) return;
        // f rises from 0 to 1 over REVEAL_FLASH_MS; the flash alpha falls from 180 to 0 over the
        // same span.
        float f = Mth.clamp((now - revealMs) / (float) REVEAL_FLASH_MS, 0f, 1f);
        int flashAlpha = Math.round(180f * (1f - f));
        if (flashAlpha > 0) {
            g.fill(0, 0, width, height, ARGB.color(flashAlpha, resultRarity.color & 0xFFFFFF));
        }
        // The sine peaks at f = 0.5, giving scale 1.25, and returns to 1 when the flash ends.
        float scale = 1f + 0.25f * Mth.sin(f * Math.PI);
        int x = width / 2 - CARD_W / 2;
        int y = WIN_Y + (WIN_H - CARD_H) / 2;
        drawCard(g, x, y, result, true, false, scale);
        int textY = WIN_Y + WIN_H + 4;
        Component rarityLine = Component.translatable("elnofen.class.rarity_line",
                Component.translatable(resultRarity.nameKey()), result.name());
        g.centeredText(font, rarityLine, width / 2, textY, resultRarity.color);
        // The bonus line appears only for a positive bonus; its key depends on whether a path or a
        // spec was rolled.
        if (bonusPoints > 0) {
            Component bonus = Component.translatable(rollKind == 0 ? "elnofen.class.bonus"
                    : "elnofen.class.bonus_spec", bonusPoints);
            g.centeredText(font, TownDraw.trim(font, bonus, width - 12), width / 2, textY + 10, 0xFFFFC83C);
        }
    }

    private List<String> highlights(ClientClassCards.Entry e) {
        List<String> cached = highlightCache.get(e);
        if (cached != null) return cached;
        List<String> list = new ArrayList<>();
        // 64 px on the card, drawn at HIGHLIGHT_SCALE.
        int maxW = Math.round(64 / HIGHLIGHT_SCALE);
        for (Component line : ClientClassCards.highlights(e)) {
            list.add(TownDraw.trim(font, line, maxW));
        }
        highlightCache.put(e, list);
        return list;
    }

    static Identifier cardArt(ClientClassCards.Entry e) {
        // Only spec entries can have art; path entries always get the procedural plate.
        if (e == null || e.spec == null) return null;
        String key = e.spec.key;
        if (!ART.containsKey(key)) {
            Identifier id = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/class/" + key + ".png");
            // The resource manager is queried once per key, and later calls read the cached
            // result.
            boolean present = Minecraft.getInstance().getResourceManager().getResource(id).isPresent();
            ART.put(key, present ? id : null);
        }
        return ART.get(key);
    }

    /**
     * All drawing uses card-local coordinates. The pose moves to the card centre, scales, then
     * moves back, so scaling grows the card about its centre. Every push here is matched by a pop
     * before returning.
     */
    private void drawCard(GuiGraphicsExtractor g, int x, int y, ClientClassCards.Entry e, boolean hover,
            boolean selected, float scale) {
        if (e == null) return;
        float cx = x + CARD_W / 2f;
        float cy = y + CARD_H / 2f;
        int rgb = e.color() & 0xFFFFFF;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        g.pose().translate(-CARD_W / 2f, -CARD_H / 2f);
        if (selected) {
            // The shadow is filled before the lift, so it stays in place while the card moves up.
            g.fill(2, 3, CARD_W + 2, CARD_H + 3, SHADOW_COLOR);
            g.pose().translate(0f, -RAISE);
        }
        if (hover || selected) {
            SkillWeb.glow(g, CARD_W / 2f, CARD_H / 2f, 70f, ARGB.color(hover ? 80 : 50, rgb));
        }
        TownDraw.panel(g, 0, 0, CARD_W, CARD_H);
        g.fill(1, 1, CARD_W - 1, CARD_H - 1, ARGB.color(hover ? TINT_ALPHA + HOVER_TINT_BONUS : TINT_ALPHA,
                SkillWeb.darken(e.color(), 25) & 0xFFFFFF));
        Identifier art = cardArt(e);
        if (art != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, art, 1, 1, 0f, 0f, 70, 94, 96, 128, 96, 128, -1);
        } else {
            // Procedural plate: color strip and a 2x item icon.
            g.fill(1, 1, CARD_W - 1, 4, e.color());
            g.fill(1, 4, CARD_W - 1, 5, ARGB.color(90, rgb));
            g.pose().pushMatrix();
            g.pose().translate(CARD_W / 2f, 24f);
            g.pose().scale(2f, 2f);
            // The 16 px item is shifted by half its size, so the 2x icon is centred at (36, 24).
            g.pose().translate(-8f, -8f);
            g.item(e.icon, 0, 0);
            g.pose().popMatrix();
        }
        List<FormattedCharSequence> name = font.split(e.name(), CARD_W - 4);
        // Cards with art show one name line at 74 under the picture; plates show up to two lines
        // at 42.
        int textY = art != null ? 74 : TITLE_Y_CARD;
        for (int i = 0; i < Math.min(art != null ? 1 : 2, name.size()); i++) {
            g.centeredText(font, name.get(i), CARD_W / 2, textY, e.rarity().color);
            textY += 10;
        }
        if (art != null) {
            g.centeredText(font, TownDraw.trim(font, e.caption(), CARD_W - 4), CARD_W / 2, 85, 0xFF9AA0A8);
        } else {
            g.centeredText(font, TownDraw.trim(font, e.caption(), CARD_W - 4), CARD_W / 2, CAPTION_Y_CARD,
                    0xFF9AA0A8);
        }
        List<String> hl = highlights(e);
        // Highlights are drawn only on plates, where the space below the caption is free.
        if (art == null && !hl.isEmpty()) {
            g.pose().pushMatrix();
            g.pose().translate(4f, HIGHLIGHT_Y);
            g.pose().scale(HIGHLIGHT_SCALE, HIGHLIGHT_SCALE);
            for (int i = 0; i < hl.size(); i++) {
                g.text(font, hl.get(i), 0, i * HIGHLIGHT_STEP, e.color(), false);
            }
            g.pose().popMatrix();
        }
        g.fill(2, RARITY_Y_CARD, CARD_W - 2, RARITY_Y_CARD + 3, e.rarity().color);
        if (e.locked()) {
            // The overlay darkens everything drawn so far, leaving the locked text, demo badge and
            // outlines drawn after it at full strength.
            g.fill(1, 1, CARD_W - 1, CARD_H - 1, LOCK_OVERLAY);
            List<FormattedCharSequence> locked = font.split(Component.translatable("elnofen.class.locked"),
                    CARD_W - 4);
            // Centres the text around 74: two lines start at 69 and three at 64.
            int lockedY = 74 - Math.max(0, locked.size() - 1) * 5;
            for (FormattedCharSequence line : locked) {
                g.centeredText(font, line, CARD_W / 2, lockedY, 0xFFFFC83C);
                lockedY += 10;
            }
        }
        if (ClientClassCards.demo(e)) demoBadge(g);
        if (hover || selected) {
            // Gold outline for the selected card, blue for a card that is only hovered.
            g.outline(0, 0, CARD_W, CARD_H, selected ? 0xFFFFC83C : 0xFF4FB8FF);
        }
        if (selected) {
            g.outline(-1, -1, CARD_W + 2, CARD_H + 2, ARGB.color(120, 0xFFC83C));
        }
        g.pose().popMatrix();
    }

    /** Small "demo" tag in the card's top-right corner. */
    private void demoBadge(GuiGraphicsExtractor g) {
        Component label = Component.translatable("elnofen.class.demo");
        // The label width plus 3 px padding on each side, right-aligned 1 px in from the card
        // edge.
        int w = font.width(label) + 6;
        int x = CARD_W - 1 - w;
        g.fill(x, 2, x + w, 13, 0x40FFC000);
        g.outline(x, 2, w, 11, 0xFFFFC83C);
        g.text(font, label, x + 3, 4, 0xFFFFC83C, false);
    }

    private ClientClassCards.@Nullable Entry cardAt(double mx, double my) {
        // Tests the boxes recorded by the last render, in draw order.
        for (CardRect rect : cards) {
            if (rect.contains(mx, my)) return rect.entry();
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only left clicks in the grid states are handled here; everything else goes to the
        // default widget handling.
        if (gridState() && event.button() == 0) {
            ClientClassCards.Entry e = cardAt(event.x(), event.y());
            if (e != null) {
                int index = grid.indexOf(e);
                // Locked cards only show a status and never become selected.
                if (e.locked()) {
                    setStatus("elnofen.class.locked");
                    return true;
                }
                // The first click selects a card, and a second click on the same card confirms it.
                if (index == selected) {
                    confirmSelection();
                } else {
                    selected = index;
                    demoNotice(e);
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Escape is always consumed and steps back one phase.
        if (event.isEscape()) {
            switch (state) {
                case CONFIRM_RESET -> enter(State.INFO);
                case INTRO -> cancelIntro();
                case ROLLING -> skipRoll();
                case REVEAL -> acceptReveal();
                case PATH_MANUAL -> enter(State.INTRO);
                case SPEC_MANUAL -> enter(State.SPEC_INTRO);
                // INFO and SPEC_INTRO leave the screen.
                default -> finish();
            }
            return true;
        }
        if (event.isConfirmation()) {
            switch (state) {
                case REVEAL -> acceptReveal();
                case PATH_MANUAL, SPEC_MANUAL -> confirmSelection();
                default -> {
                    // Other states let Screen handle the key, for example to press a focused
                    // button.
                    return super.keyPressed(event);
                }
            }
            return true;
        }
        if (key == 32) { // space
            // Space rolls only in the two intro phases; elsewhere it falls through.
            if (state == State.INTRO) {
                rollPath();
                return true;
            }
            if (state == State.SPEC_INTRO) {
                rollSpec();
                return true;
            }
        }
        if (gridState() && !grid.isEmpty()) {
            int cols = gridCols();
            int next = selected;
            // With nothing selected any arrow selects cell 0. Movement is clamped at the ends
            // rather than wrapped, and Up/Down move by the same column count drawGrid uses.
            // Example: 5 columns with cell 7 selected: Up goes to 2, Down to min(size - 1, 12).
            if (event.isLeft()) {
                next = selected < 0 ? 0 : Math.max(0, selected - 1);
            } else if (event.isRight()) {
                next = selected < 0 ? 0 : Math.min(grid.size() - 1, selected + 1);
            } else if (event.isUp()) {
                next = selected < 0 ? 0 : Math.max(0, selected - cols);
            } else if (event.isDown()) {
                next = selected < 0 ? 0 : Math.min(grid.size() - 1, selected + cols);
            }
            // At an edge the selection does not change and the key goes on to Screen.
            if (next != selected) {
                selected = next;
                demoNotice(grid.get(next));
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * Escape is handled in keyPressed, so the screen never closes on Escape by itself.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /**
     * The game keeps running while the screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    public boolean isInGameUi() {
        return true;
    }

    /**
     * Half-open bounds: the right and bottom edges are excluded, so adjacent boxes never both
     * match one point.
     */
    private record CardRect(int x, int y, int w, int h, ClientClassCards.Entry entry) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
