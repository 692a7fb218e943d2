/*
 * Draws an in-game admin console for colonies from the latest snapshot in ClientOverseerState, and
 * turns clicks, drags, wheel steps and key presses into C2SOverseer packets that carry the chosen
 * colony id, an action code and two arguments. Each frame, layout() recomputes every rectangle,
 * the hit list and tooltip are cleared, and Texts.refresh reuses its cached strings unless the
 * snapshot, colony or language changed. The header, rail, tab strip and active tab then draw and
 * record Hit rectangles, which mouseClicked walks on the next click, so input always acts on the
 * last drawn frame. tick() polls the server with action -1 and, on the map tab, re-requests the
 * map raster on a countdown.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Overseer;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Strategy;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.forge.Network;

/**
 * Overseer console for managing every colony.
 * <p>
 * Layout is recomputed from the window size every frame: a header, a colony rail on the left and
 * six tabs (Villagers, Control, Jobs, Map, Players, Annals). Tabs switch by click or by <b>Tab</b>;
 * <b>Left/Right</b> switch the selected colony. Clicking a villager expands a detail strip under
 * the list. Destructive actions (destroy colony, purge dungeon) need a second click within 3 s.
 * The map tab zooms with buttons or the wheel, pans by dragging and can fill the window. All text
 * is translatable ({@code elnofen.overseer.*} / {@code elnofen.war/resource.*}).
 * <p>
 * Poll cadence: twice a second on the map tab, once a second elsewhere.
 */
public final class OverseerScreen extends Screen {

	/**
	 * Height of a plain text row; the players tab steps by it and the control tab counts its
	 * scroll in units of it.
	 */
	private static final int ROW = 13;
	/**
	 * Height of a row that carries a 16-pixel icon (villagers, jobs, resources, job grid).
	 */
	private static final int ICON_ROW = 17;
	private static final int BTN_H = 15;
	private static final int SMALL_BTN_H = 14;
	private static final int STANCE_BTN_H = 18;
	private static final int GAP = 4;
	/**
	 * Each rail entry holds three text lines at offsets 2, 12 and 21, plus a 2-pixel gap before
	 * the next entry.
	 */
	private static final int RAIL_ROW = 32;
	private static final int TAB_H = 18;
	private static final int HEADER_H = 30;
	private static final int DONE_H = 26;
	private static final int SCROLL_W = 4;

	/**
	 * Tab indices select the body renderer, index scroll[] and TAB_KEYS; TAB_JOBS has no case of
	 * its own in the render switch and is drawn by its default branch.
	 */
	private static final int TAB_VILLAGERS = 0;
	private static final int TAB_CONTROL = 1;
	private static final int TAB_JOBS = 2;
	private static final int TAB_MAP = 3;
	private static final int TAB_PLAYERS = 4;
	private static final int TAB_ANNALS = 5;
	/**
	 * Size of scroll[] and the modulus switchTab wraps with, so Tab from the last tab returns to
	 * the first.
	 */
	private static final int TABS = 6;
	private static final String[] TAB_KEYS = {
			"tab.villagers", "tab.control", "tab.jobs", "tab.map", "tab.players", "tab.annals"
	};
	/**
	 * Row height of the annals list, slightly tighter than ROW.
	 */
	private static final int ANNALS_ROW = 12;

	/** Map zoom levels: each shows 128 × scale blocks. */
	private static final int[] MAP_SCALES = {1, 2, 4, 8};

	/** How long a destructive button stays armed after the first click. */
	private static final int ARM_TICKS = 60;

	/**
	 * Raw key codes compared with KeyEvent.key() in keyPressed.
	 */
	private static final int KEY_ESC = 256;
	private static final int KEY_TAB = 258;
	private static final int KEY_RIGHT = 262;
	private static final int KEY_LEFT = 263;

	/**
	 * The values() arrays are cached once because each call would build a new array; positions in
	 * them are the ordinals sent to the server as arguments.
	 */
	private static final Job[] JOBS = Job.values();
	private static final Strategy.Stance[] STANCES = Strategy.Stance.values();
	private static final Resource[] RESOURCES = Resource.values();
	private static final ColonyState.WarState[] WAR_STATES = ColonyState.WarState.values();

	/**
	 * Prefix shared by every lookup through t(), tipKey and tipLine.
	 */
	private static final String KEY_PREFIX = "elnofen.overseer.";

	private static final Component TITLE = Component.translatable("elnofen.overseer");
	private static final Component KEYS = Component.translatable("elnofen.overseer.keys");

	// Palette (ARGB).
	private static final int C_TEXT = 0xFFE6E9EC;
	/**
	 * Dim, muted and accent tones separate primary text from secondary text and from the current
	 * selection.
	 */
	private static final int C_DIM = 0xFF9AA0A8;
	private static final int C_MUTED = 0xFF6A7078;
	private static final int C_ACCENT = 0xFF4FB8FF;
	private static final int C_RED = 0xFFFF6A4D;
	private static final int C_YELLOW = 0xFFFFC83C;
	private static final int C_GREEN = 0xFF5FD37A;
	private static final int C_ORANGE = 0xFFFFAC60;

	/**
	 * Marks the local player on the map, in the legend and in the players tab.
	 */
	private static final int C_WHITE = 0xFFFFFFFF;

	/**
	 * Map colours: C_GRID has a low alpha so chunk lines stay faint over the terrain, and
	 * C_LABEL_BG is a translucent plate behind map names.
	 */
	private static final int C_MAP_BG = 0xFF171717;
	private static final int C_LABEL_BG = 0x90000000;
	private static final int C_GRID = 0x13FFFFFF;
	private static final int C_BETA_BG = 0x40FFC000;

	/** Memo for translation text, cleared when the language changes. */
	private static final Map<String, String> TEXT_CACHE = new HashMap<>();
	/**
	 * Language instance the TEXT_CACHE was filled for; compared by identity with
	 * Language.getInstance() to notice a language switch.
	 */
	private static @Nullable Language textLanguage;
	/** Memo for distance strings, cleared on language change or when it grows past 512 entries. */
	private static final Map<Integer, String> DIST_CACHE = new HashMap<>();
	/**
	 * Language instance the DIST_CACHE was filled for.
	 */
	private static @Nullable Language distLanguage;

	/**
	 * Clickable rectangles recorded while drawing; cleared at the start of every frame, and
	 * mouseClicked runs the first one in insertion order that contains the cursor.
	 */
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Tooltip lines for this frame; a non-empty list means some element already claimed the
	 * tooltip.
	 */
	private final List<Component> tip = new ArrayList<>();
	private int tipX;
	private int tipY;

	/**
	 * Per-snapshot string cache; its arrays are indexed in parallel with the snapshot lists.
	 */
	private final Texts texts = new Texts();

	/**
	 * Scroll offset in rows for each tab; the rail keeps its own offset in railScroll.
	 */
	private final int[] scroll = new int[TABS];

	/**
	 * Current clip rectangle for hovering() and hit(); outside the scissored body it is widened so
	 * nothing is clipped.
	 */
	private int clipX;
	private int clipY;
	/**
	 * 0x3FFFFFFF is wide enough to cover any window while clipX + clipW stays inside int range.
	 */
	private int clipW = 0x3FFFFFFF;
	private int clipH = 0x3FFFFFFF;

	/**
	 * Action code of the destructive button waiting for confirmation, or -1 for none; armedTick
	 * records the tick it was armed.
	 */
	private int armedAction = -1;
	private int armedTick;

	/**
	 * Active tab, one of the TAB_* indices.
	 */
	private int tab;
	private int railScroll;
	/**
	 * Countdown to the next poll; it starts at 0, so the first tick polls at once.
	 */
	private int pollTick;
	/** Selected colony id; taken from the server's selection when the screen opens. */
	private int colonyId;
	/**
	 * Entity id (not list index) of the expanded villager, or -1; villagerIndex finds its row
	 * again in each new snapshot, so reordering does not change the pick.
	 */
	private int selectedVillager = -1;

	/**
	 * Rail rectangle; layout() sets its width and height to 0 in full-map mode.
	 */
	private int railX;
	private int railY;
	private int railW;
	private int railH;
	/**
	 * Panel rectangle that holds the active tab's content.
	 */
	private int bodyX;
	private int bodyY;
	private int bodyW;
	private int bodyH;
	/**
	 * Top of the tab strip and the width of each tab.
	 */
	private int tabsY;
	private int tabW;

	/** Full-map mode: the map tab fills the window. */
	private boolean mapFull;

	/**
	 * One of MAP_SCALES; 2 starts the map at 256 blocks across.
	 */
	private int mapScale = 2;
	/** View mode: 0 = centered on the colony altar, 1 = centered on the player, 2 = free drag. */
	private int viewMode;
	/**
	 * Centre of the free-drag view in world blocks; kept as doubles so sub-block drag steps
	 * accumulate instead of rounding away.
	 */
	private double viewX;
	private double viewZ;
	/**
	 * Set by drags and wheel zoom so tick() can send one map request once input pauses, measured
	 * from lastDragTick.
	 */
	private boolean mapDirty;
	private int lastDragTick;

	/**
	 * Tick counter for the arming timeout, the drag settle delay and nothing else.
	 */
	private int ticks;
	/**
	 * Ticks left until the map is re-requested; requestMap resets it to 100, and a double-click
	 * lowers it to 5.
	 */
	private int mapTick;
	/**
	 * Map rectangle written by map() during drawing and read by the mouse handlers, which hold
	 * values from the last frame the map tab was drawn.
	 */
	private int mapX;
	private int mapY;
	private int mapW;
	private int mapH;
	/**
	 * Player block position captured once per frame; distTo returns 0 while hasPlayer is false.
	 */
	private boolean hasPlayer;
	private int playerX;
	private int playerY;
	private int playerZ;

	/**
	 * The Done widget; layout() hides it in full-map mode.
	 */
	private @Nullable Button doneButton;

	public OverseerScreen() {
		super(TITLE);
	}

	@Override
	protected void init() {
		// A colonyId of 0 means nothing is picked yet, so the server's selection is taken only
		// then and an existing pick survives a repeat init.
		Overseer.Snapshot s = ClientOverseerState.snapshot();

		if (s != null && this.colonyId == 0) {
			this.colonyId = s.selected();
		}
		// Centred in the bottom strip reserved by DONE_H; the other elements leave that strip
		// free.
		this.doneButton = addRenderableWidget(
				Button.builder(CommonComponents.GUI_DONE, b -> onClose())
						.bounds(this.width / 2 - 50, this.height - DONE_H, 100, 20)
						.build());
		layout();
	}

	/** Full-map mode hides the chrome and fills the window. */
	private boolean fullMap() {
		// Full-map mode only holds while the map tab is active; switching tabs leaves mapFull set
		// but brings the normal chrome back.
		return this.tab == TAB_MAP && this.mapFull;
	}

	/** Recompute every rectangle from the current window size (called per frame, cheap arithmetic). */
	private void layout() {
		// The rail collapses to width 0, which also makes mouseScrolled skip its rail branch, and
		// the tabs move to the top edge.
		if (fullMap()) {
			this.railW = 0;
			this.railX = 0;
			this.railY = 0;
			this.railH = 0;
			this.tabsY = 4;
			this.bodyX = 4;
			this.bodyY = this.tabsY + TAB_H + 2;
			this.bodyW = this.width - 8;
			this.bodyH = this.height - this.bodyY - 4;
		} else {
			// The rail takes a sixth of the window, clamped to 92–150 px; for example width 854
			// gives 142, and width 480 gives 80, raised to 92.
			this.railW = Math.max(92, Math.min(150, this.width / 6));
			this.railX = GAP;
			this.railY = 4 + HEADER_H + GAP;
			this.tabsY = this.railY;
			this.bodyX = this.railX + this.railW + GAP;
			this.bodyY = this.tabsY + TAB_H + 2;
			// Body width and height are floored at 40 so very small windows still get a drawable
			// area.
			this.bodyW = Math.max(40, this.width - this.bodyX - GAP);
			this.bodyH = Math.max(40, this.height - this.bodyY - GAP - DONE_H);
			// The rail's height is matched to the body's bottom edge so both panels end level.
			this.railH = Math.max(20, (this.bodyY + this.bodyH) - this.railY);
		}
		// Six tabs share the body width, clamped to 36–110 px; a body 600 px wide gives 100-px
		// tabs.
		this.tabW = Math.max(36, Math.min(110, this.bodyW / TABS));
		if (this.doneButton != null) {
			this.doneButton.visible = !fullMap();
		}
	}

	@Override
	public void tick() {
		// Counted once per client tick and used as the clock for arming and drag settling.
		this.ticks++;
		// Drag / scroll-zoom settle: one re-center request after 3 quiet ticks.
		if (this.mapDirty && this.ticks - this.lastDragTick >= 3) {
			this.mapDirty = false;
			requestMap();
		}
		// The post-decrement tests the old value, so with a reload of 20 the poll fires every 21
		// ticks (11 on the map tab); action -1 carries no arguments.
		if (this.pollTick-- <= 0) {
			this.pollTick = this.tab == TAB_MAP ? 10 : 20;
			send(-1, 0, 0);
		}
		// Also post-decremented, so with mapTick reset to 100 the raster is refreshed every 101
		// ticks while the map tab is open.
		if (this.tab == TAB_MAP && this.mapTick-- <= 0) {
			requestMap();
		}
	}

	/** (Re)asks for the map bitmap at the current scale and view center — refresh cadence 5 s. */
	private void requestMap() {
		// Restarts the refresh countdown before sending, whichever path runs.
		this.mapTick = 100;
		// Free mode sends action 16 with the dragged centre rounded to whole blocks through the
		// five-argument packet; the other modes send action 14 with the scale and the view mode.
		if (this.viewMode == 2) {
			Network.sendToServer(
					new Network.C2SOverseer(this.colonyId, 16, this.mapScale,
							(int) Math.round(this.viewX), (int) Math.round(this.viewZ)));
		} else {
			send(14, this.mapScale, this.viewMode);
		}
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false keeps the game running while the console is open.
		return false;
	}

	@Override
	public boolean isInGameUi() {
		return true;
	}

	/**
	 * Reads colonyId when the packet is built, so button lambdas created in an earlier frame still
	 * target the colony selected at click time.
	 */
	private void send(int action, int arg, int arg2) {
		Network.sendToServer(new Network.C2SOverseer(this.colonyId, action, arg, arg2));
	}

	/** Reusable {@code elnofen.overseer.<key>} text (cached per language). */
	private static String t(String key) {
		Language language = Language.getInstance();

		if (textLanguage != language) {
			textLanguage = language;
			TEXT_CACHE.clear();
		}

		String s = TEXT_CACHE.get(key);

		if (s == null) {
			s = Component.translatable(KEY_PREFIX + key).getString();
			TEXT_CACHE.put(key, s);
		}
		return s;
	}

	/** {@code elnofen.overseer.<key>} with arguments — not cached. */
	private static String t(String key, Object... args) {
		return Component.translatable(KEY_PREFIX + key, args).getString();
	}

	/** Memoized distance string. */
	private static String distText(int dist) {
		Language language = Language.getInstance();

		// The size test runs before the insert, so the map can hold 513 entries before the next
		// call clears it and starts over.
		if (distLanguage != language || DIST_CACHE.size() > 512) {
			distLanguage = language;
			DIST_CACHE.clear();
		}

		String s = DIST_CACHE.get(dist);

		if (s == null) {
			s = t("dist", dist);
			DIST_CACHE.put(dist, s);
		}
		return s;
	}

	/**
	 * An ordinal outside WAR_STATES falls back to the first constant instead of throwing.
	 */
	private static String warName(int ordinal) {
		ColonyState.WarState st = ordinal >= 0 && ordinal < WAR_STATES.length
				? WAR_STATES[ordinal] : WAR_STATES[0];

		// Peace uses the overseer's own key; every other state uses elnofen.war.<lower-case
		// constant name>.
		return st == ColonyState.WarState.PEACE
				? t("state.peace")
				: Component.translatable("elnofen.war." + st.name().toLowerCase(Locale.ROOT)).getString();
	}

	/**
	 * Ruins take precedence over sleep, and sleep over the war state.
	 */
	private static String stateName(Overseer.ColonyRow r) {
		return r.destroyed() ? t("ruins")
				: r.asleep() ? t("asleep")
				: warName(r.warState());
	}

	/**
	 * Checks run in the same order as stateIcon so colour and icon agree: peace with threat 40 is
	 * yellow, threat 39 is green, and any non-zero war state is red whatever the threat.
	 */
	private static int stateColor(Overseer.ColonyRow r) {
		return r.destroyed() ? C_RED
				: r.asleep() ? C_MUTED
				: (r.warState() != 0) ? C_RED
				: r.threat() >= 40 ? C_YELLOW
				: C_GREEN;
	}

	/** The rail's icon group of a row (0 ok / 1 elevated / 2 at war / 3 asleep / 4 ruins). */
	private static int stateIcon(Overseer.ColonyRow r) {
		// The group indices are stored in Texts.railIcon and handed to TownDraw.stateIcon.
		return r.destroyed() ? 4
				: r.asleep() ? 3
				: r.warState() != 0 ? 2
				: r.threat() >= 40 ? 1
				: 0;
	}

	/** Localised stance name (from the stance's translation key). */
	private static String stanceName(int ordinal) {
		return Component.translatable(Strategy.Stance.byOrdinal(ordinal).key()).getString();
	}

	private Overseer.@Nullable ColonyRow selected(Overseer.@Nullable Snapshot s) {
		// Without a snapshot there is nothing to choose from.
		if (s == null) {
			return null;
		}

		Overseer.ColonyRow serverPick = null;

		// A match on colonyId returns at once; otherwise the server-selected row is remembered as
		// the fallback.
		for (Overseer.ColonyRow r : s.colonies()) {
			if (r.id() == this.colonyId) {
				return r;
			}
			if (r.id() == s.selected()) {
				serverPick = r;
			}
		}
		// Our pick is gone — fall back to the server's selection, else the first colony.
		return serverPick != null ? serverPick : (s.colonies().isEmpty() ? null : s.colonies().get(0));
	}

	/** Distance in blocks from the player to a position (0 without a player). */
	private int distTo(int x, int y, int z) {
		if (!this.hasPlayer) {
			return 0;
		}

		double dx = x - this.playerX;
		double dy = y - this.playerY;
		double dz = z - this.playerZ;

		return (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// ───────────────────────── frame ──────────────────────────────────────

	private void resetClip() {
		// Restores the wide clip so rail, tab and header hits are not cut to the body area.
		this.clipX = 0;
		this.clipY = 0;
		this.clipW = 0x3FFFFFFF;
		this.clipH = 0x3FFFFFFF;
	}

	/**
	 * Half-open test: the right and bottom edges lie outside.
	 */
	private boolean inClip(int mx, int my) {
		return mx >= this.clipX && mx < this.clipX + this.clipW
				&& my >= this.clipY && my < this.clipY + this.clipH;
	}

	/** Hover test honouring the scroll-body clip (no highlight on half-clipped rows). */
	private boolean hovering(int mx, int my, int x, int y, int w, int h) {
		// Without the clip test, a row scrolled half out of the body would still highlight under
		// the cursor.
		return TownDraw.hover(mx, my, x, y, w, h) && inClip(mx, my);
	}

	/**
	 * Records only the part of the rectangle that lies inside the clip, so a half-visible row is
	 * clickable only where it is seen.
	 */
	private void hit(int x, int y, int w, int h, Runnable action) {
		int x0 = Math.max(x, this.clipX);
		int y0 = Math.max(y, this.clipY);
		int x1 = Math.min(x + w, this.clipX + this.clipW);
		int y1 = Math.min(y + h, this.clipY + this.clipH);

		// A rectangle entirely outside the clip adds no hit, so scrolled-away buttons cannot be
		// clicked.
		if (x1 > x0 && y1 > y0) {
			this.hits.add(new Hit(x0, y0, x1 - x0, y1 - y0, action));
		}
	}

	/** Opens a tooltip at the cursor (first caller of a frame wins). */
	private boolean startTip(int mx, int my) {
		if (this.tip.isEmpty()) {
			this.tipX = mx;
			this.tipY = my;
			return true;
		}
		return false;
	}

	/** Tooltip line from a {@code elnofen.overseer.<key>} string (skipped when missing). */
	private void tipKey(int mx, int my, String key, Object... args) {
		// The key is checked before claiming, so a missing translation does not block a later
		// element's tooltip.
		if (TownDraw.has(KEY_PREFIX + key) && startTip(mx, my)) {
			this.tip.add(Component.translatable(KEY_PREFIX + key, args));
		}
	}

	/** Appends an extra line to the tooltip (skipped when the key is missing). */
	private void tipLine(String key, Object... args) {
		if (TownDraw.has(KEY_PREFIX + key)) {
			this.tip.add(Component.translatable(KEY_PREFIX + key, args));
		}
	}

	private void flushTip(GuiGraphicsExtractor gg) {
		if (!this.tip.isEmpty()) {
			// Hands over a copy because this.tip is cleared and refilled at the start of the next
			// frame.
			gg.setComponentTooltipForNextFrame(this.font, new ArrayList<>(this.tip), this.tipX, this.tipY);
		}
	}

	/** Labelled button honouring the scroll clip; returns {@code true} while the cursor is on it. */
	private boolean button(GuiGraphicsExtractor gg,
						   int x,
						   int y,
						   int w,
						   int h,
						   String label,
						   int color,
						   int mouseX,
						   int mouseY,
						   Runnable action) {
		// The button is skipped entirely, with no drawing, hit or hover, when it lies fully
		// outside the clip; it still draws when partly visible and the scissor cuts the rest.
		boolean visible = x + w > this.clipX && x < this.clipX + this.clipW
				&& y + h > this.clipY && y < this.clipY + this.clipH;
		if (!visible) {
			return false;
		}
		boolean hover = hovering(mouseX, mouseY, x, y, w, h);

		TownDraw.button(gg, x, y, w, h, hover, false);
		// The label is trimmed to the width minus 4 px of padding, and (h - 8) / 2 centres the
		// 8-px text line, so a 15-px button puts the text 3 px down.
		gg.centeredText(this.font, TownDraw.trim(this.font, label, w - 4),
				x + w / 2, y + (h - 8) / 2, color);
		hit(x, y, w, h, action);
		return hover;
	}

	/** Job button: mini sprite + trimmed job name. */
	private boolean jobButton(GuiGraphicsExtractor gg,
							  int x,
							  int y,
							  int w,
							  int h,
							  Job job,
							  int color,
							  int mouseX,
							  int mouseY,
							  Runnable action) {
		// Same visibility rule as button().
		boolean visible = x + w > this.clipX && x < this.clipX + this.clipW
				&& y + h > this.clipY && y < this.clipY + this.clipH;
		if (!visible) {
			return false;
		}
		boolean hover = hovering(mouseX, mouseY, x, y, w, h);

		TownDraw.button(gg, x, y, w, h, hover, false);

		// Centres the 14-px sprite vertically; the label starts at x + 18 to clear it.
		int iconY = y + (h - 14) / 2;

		// A 4×4 square in the job's colour stands in when no sprite is drawn.
		if (!TownDraw.jobIconSmall(gg, job, x + 2, iconY)) {
			gg.fill(x + 6, iconY + 5, x + 10, iconY + 9, TownDraw.jobColor(job));
		}
		TownDraw.trimmed(gg, this.font, TownDraw.jobName(job), x + 18, y + (h - 8) / 2, w - 20, color);
		hit(x, y, w, h, action);
		return hover;
	}

	/** Stance button: stance icon + trimmed name, or a centered name when there is no icon. */
	private boolean stanceButton(GuiGraphicsExtractor gg,
								 int x,
								 int y,
								 int w,
								 int h,
								 Strategy.Stance stance,
								 String label,
								 int color,
								 int mouseX,
								 int mouseY,
								 Runnable action) {
		// Same visibility rule as button().
		boolean visible = x + w > this.clipX && x < this.clipX + this.clipW
				&& y + h > this.clipY && y < this.clipY + this.clipH;
		if (!visible) {
			return false;
		}
		boolean hover = hovering(mouseX, mouseY, x, y, w, h);

		TownDraw.button(gg, x, y, w, h, hover, false);

		// A drawn icon shifts the label right to x + 18; with no icon the label is centred over
		// the whole width.
		if (TownDraw.stanceIcon(gg, stance, x + 1, y + (h - 16) / 2)) {
			TownDraw.trimmed(gg, this.font, label, x + 18, y + (h - 8) / 2, w - 20, color);
		} else {
			gg.centeredText(this.font, TownDraw.trim(this.font, label, w - 4),
					x + w / 2, y + (h - 8) / 2, color);
		}
		hit(x, y, w, h, action);
		return hover;
	}

	/** Small section caption with a thin rule underneath. */
	private void sectionTitle(GuiGraphicsExtractor gg, String text, int x, int y, int w, int color) {
		TownDraw.trimmed(gg, this.font, text, x, y, w, color);
		// A 1-px translucent white rule sits just under the 8-px caption.
		gg.fill(x, y + 10, x + w, y + 11, 0x33FFFFFF);
	}

	/** Arms a destructive button on the first click; the second click inside {@link #ARM_TICKS} runs. */
	private void armedClick(int action, Runnable confirmed) {
		// For example, a click at tick 100 arms the action and a click at tick 150 runs it (50 <
		// 60), while a click at tick 160 only re-arms it; arming a different action replaces the
		// first.
		if (this.armedAction == action && this.ticks - this.armedTick < ARM_TICKS) {
			this.armedAction = -1;
			confirmed.run();
		} else {
			this.armedAction = action;
			this.armedTick = this.ticks;
		}
	}

	private boolean armed(int action) {
		// Expiry needs no timer; comparing counters turns the Confirm label back once 60 ticks
		// pass.
		return this.armedAction == action && this.ticks - this.armedTick < ARM_TICKS;
	}

	// ───────────────────────── render ─────────────────────────────────────

	@Override
	public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
		// Layout runs first so this frame's rectangles, and the hits recorded against them, match
		// the current window size.
		layout();
		// Clearing the hits each frame keeps lambdas from elements no longer drawn from firing.
		this.hits.clear();
		this.tip.clear();
		resetClip();

		// Player position is read once per frame for all distance columns.
		Minecraft mc = Minecraft.getInstance();

		// Captured once so every distance column in the frame uses the same player position.
		this.hasPlayer = mc.player != null;

		if (this.hasPlayer) {
			BlockPos pos = mc.player.blockPosition();

			this.playerX = pos.getX();
			this.playerY = pos.getY();
			this.playerZ = pos.getZ();
		}

		Overseer.Snapshot s = ClientOverseerState.snapshot();
		// A stale snapshot greys the header title and enables the stale tooltip.
		boolean stale = ClientOverseerState.stale();
		Overseer.ColonyRow sel = selected(s);

		// Follow the fallback selection and drop the villager pick of the previous colony.
		if (sel != null && this.colonyId != sel.id()) {
			this.colonyId = sel.id();
			this.selectedVillager = -1;
		}
		// Refreshed after colonyId follows the fallback, so the cached strings describe the colony
		// actually shown.
		this.texts.refresh(s, sel);

		if (!fullMap()) {
			header(gg, sel, stale, mouseX, mouseY);
			rail(gg, s, sel, mouseX, mouseY);
		}
		tabs(gg, sel, mouseX, mouseY);
		TownDraw.panel(gg, this.bodyX, this.bodyY, this.bodyW, this.bodyH);

		int x = this.bodyX + GAP;
		int y = this.bodyY + GAP;
		int w = this.bodyW - GAP * 2;
		int h = this.bodyH - GAP * 2;

		// Nothing is clipped or clickable in the body until a snapshot and a colony exist.
		if (s == null) {
			gg.centeredText(this.font, t("waiting"), x + w / 2, y + h / 2 - 4, C_DIM);
		} else if (sel == null) {
			gg.centeredText(this.font, t("none"), x + w / 2, y + h / 2 - 4, C_DIM);
		} else {
			// The scissor limits drawing; the clip fields limit hovering and hits to the same
			// rectangle.
			gg.enableScissor(x, y, x + w, y + h);
			this.clipX = x;
			this.clipY = y;
			this.clipW = w;
			this.clipH = h;
			switch (this.tab) {
				case TAB_VILLAGERS -> villagers(gg, s, x, y, w, h, mouseX, mouseY);
				case TAB_CONTROL -> control(gg, s, sel, x, y, w, h, mouseX, mouseY);
				case TAB_MAP -> map(gg, s, sel, x, y, w, h, mouseX, mouseY);
				case TAB_PLAYERS -> players(gg, s, x, y, w, h, mouseX, mouseY);
				case TAB_ANNALS -> annals(gg, s, sel, x, y, w, h, mouseX, mouseY);
				default -> jobs(gg, s, x, y, w, h, mouseX, mouseY);
			}
			// Both are restored before the key hints, tooltip and widgets, which sit outside the
			// body.
			resetClip();
			gg.disableScissor();
		}
		if (!fullMap()) {
			// The hint text may run up to the left edge of the Done button, with a 20-px minimum.
			TownDraw.keyHints(gg, this.font, KEYS, GAP + 2, this.height - DONE_H + 6,
					Math.max(20, this.width / 2 - 50 - (GAP + 8)));
		}
		flushTip(gg);
		// The superclass draws the registered widgets, which includes the Done button.
		super.extractRenderState(gg, mouseX, mouseY, partialTick);
	}

	/** The top block: title + the "beta" badge, summary line, and the selected colony. */
	private void header(GuiGraphicsExtractor gg, Overseer.@Nullable ColonyRow sel, boolean stale, int mouseX, int mouseY) {
		int x = GAP;
		int y = GAP;
		int w = this.width - GAP * 2;

		TownDraw.panel(gg, x, y, w, HEADER_H);

		int color = stale ? C_MUTED : C_TEXT;

		// The title is drawn at 1.3× scale; its trim width of 30 % of the header is divided by 1.3
		// so the scaled text fits, e.g. a 846-px header allows 195 unscaled px, about 253 on
		// screen.
		gg.pose().pushMatrix();
		gg.pose().translate(x + 6, y + 4);
		gg.pose().scale(1.3f, 1.3f);
		gg.text(this.font, TownDraw.trim(this.font, TITLE, (int) (w * 0.3 / 1.3)), 0, 0, color, false);
		gg.pose().popMatrix();

		// Recomputes the trimmed title's on-screen width so the badge sits 6 px after it.
		int titleW = (int) (this.font.width(TownDraw.trim(this.font, TITLE, (int) (w * 0.3 / 1.3))) * 1.3f);

		betaBadge(gg, x + 6 + titleW + 6, y + 5, mouseX, mouseY);

		TownDraw.trimmed(gg, this.font, this.texts.summary, x + 6, y + 19, w / 2 - 10, C_MUTED);

		// The stale tooltip covers the left half of the header.
		if (stale && TownDraw.hover(mouseX, mouseY, x, y, w / 2, HEADER_H)) {
			tipKey(mouseX, mouseY, "stale");
		}

		if (sel != null) {
			int rx = x + w / 2;

			TownDraw.trimmed(gg, this.font, this.texts.headerLine1, rx, y + 6, w / 2 - 8, this.texts.headerColor);
			TownDraw.trimmed(gg, this.font, this.texts.headerLine2, rx, y + 18, w / 2 - 8, C_DIM);

			// The right half shows the selected colony's full tooltip, without the click hint.
			if (TownDraw.hover(mouseX, mouseY, rx, y, w / 2, HEADER_H) && startTip(mouseX, mouseY)) {
				colonyTip(sel, false);
			}
		}
	}

	/** Translatable "beta" chip next to the Overseer title. */
	private void betaBadge(GuiGraphicsExtractor gg, int x, int y, int mouseX, int mouseY) {
		String label = t("beta");
		// The chip is sized to the translated label plus 4 px padding on each side.
		int w = this.font.width(label) + 8;
		int h = 11;

		gg.fill(x, y, x + w, y + h, C_BETA_BG);
		gg.outline(x, y, w, h, C_YELLOW);
		gg.text(this.font, label, x + 4, y + 2, C_YELLOW, false);
		if (TownDraw.hover(mouseX, mouseY, x, y, w, h)) {
			tipKey(mouseX, mouseY, "beta.tip");
		}
	}

	/** Colony tooltip body (rail hover + header) — with the click hint on rail rows. */
	private void colonyTip(Overseer.ColonyRow r, boolean clickHint) {
		// Adds lines directly, so the caller must already have claimed the tooltip; kind 0 reads
		// as capital and any other value as village.
		this.tip.add(Component.literal(r.name() + " · " + t(r.kind() == 0 ? "capital" : "village")));
		tipLine("tip.colony.state", stateName(r));
		tipLine("tip.colony.alive", r.alive(), r.dormant());
		tipLine("tip.colony.cap", r.popCap());
		tipLine("tip.colony.threat", r.threat());
		tipLine("tip.colony.altar", r.x(), r.y(), r.z());
		if (clickHint) {
			tipLine("tip.colony.click");
		}
	}

	/** Colony rail: scrollable, scissor-clipped entries with icon + hover highlight + state hint. */
	private void rail(GuiGraphicsExtractor gg, Overseer.@Nullable Snapshot s, Overseer.@Nullable ColonyRow sel,
					  int mouseX, int mouseY) {
		TownDraw.panel(gg, this.railX, this.railY, this.railW, this.railH);
		TownDraw.trimmed(gg, this.font, t("colonies"), this.railX + GAP, this.railY + GAP,
				this.railW - GAP * 2, C_MUTED);

		List<Overseer.ColonyRow> list = s == null ? List.of() : s.colonies();
		// Rows that fit below the 18-px caption area; a 300-px rail gives (300 - 18) / 32 = 8
		// rows.
		int rows = Math.max(1, (this.railH - 18) / RAIL_ROW);

		// Clamped on every draw, so wheel scrolling can go past the end and is pulled back here.
		this.railScroll = TownDraw.clampScroll(this.railScroll, list.size(), rows);

		int listTop = this.railY + 16;

		// The scissor starts just under the caption so scrolled rows cannot draw over it.
		gg.enableScissor(this.railX + 1, this.railY + 15, this.railX + this.railW - 1, this.railY + this.railH - 1);

		for (int k = 0; k < rows && k + this.railScroll < list.size(); k++) {
			int idx = k + this.railScroll;
			Overseer.ColonyRow r = list.get(idx);
			int ry = listTop + k * RAIL_ROW;
			boolean cur = sel != null && r.id() == sel.id();
			// The hover test also requires the cursor inside the list area, so rows reaching past
			// the panel bottom do not highlight there.
			boolean hover = TownDraw.hover(mouseX, mouseY, this.railX + 2, ry,
					this.railW - 4, RAIL_ROW - 2) && mouseY >= listTop && mouseY < this.railY + this.railH - 1;

			if (cur || hover) {
				gg.fill(this.railX + 2, ry, this.railX + this.railW - 2, ry + RAIL_ROW - 2,
						cur ? 0x40FFFFFF : 0x1AFFFFFF);
			}
			if (cur) {
				gg.fill(this.railX + 2, ry, this.railX + 4, ry + RAIL_ROW - 2, C_ACCENT);
			}

			// The Texts arrays are indexed like the snapshot's colony list, since refresh ran this
			// frame for the same snapshot.
			int color = this.texts.railColor[idx];
			// Heraldry flag in the row's right corner; the text columns shrink around it.
			int bannerW = ClientHeraldry.draw(gg, r.heraldry(), this.railX + this.railW - 22, ry + 7) ? 20 : 0;

			TownDraw.stateIcon(gg, this.texts.railIcon[idx], this.railX + 5, ry + 2, color);
			TownDraw.trimmed(gg, this.font, r.name(), this.railX + 15, ry + 2,
					this.railW - 19 - bannerW, cur ? C_TEXT : C_DIM);
			TownDraw.trimmed(gg, this.font, this.texts.railPop[idx], this.railX + 6, ry + 12,
					this.railW - 10 - bannerW, C_MUTED);
			TownDraw.trimmed(gg, this.font, this.texts.railState[idx], this.railX + 6, ry + 21,
					this.railW - 10 - bannerW, color == C_GREEN ? C_MUTED : color);
			final int id = r.id();
			// Added directly instead of through hit() because the clip is wide open at this point;
			// the top is clamped to listTop so it stays under the caption.
			this.hits.add(new Hit(this.railX + 2, Math.max(ry, listTop), this.railW - 4, RAIL_ROW - 2,
					() -> selectColony(id)));

			if (hover && startTip(mouseX, mouseY)) {
				// Only rows other than the current colony get the click hint.
				colonyTip(r, !cur);
			}
		}
		gg.disableScissor();
		// The scrollbar appears only when entries overflow the visible rows.
		if (list.size() > rows) {
			TownDraw.scrollbar(gg, this.railX + this.railW - 2 - SCROLL_W, listTop, SCROLL_W,
					this.railH - 18, this.railScroll, list.size(), rows);
		}
	}

	private void selectColony(int id) {
		// Selecting the colony already shown does nothing, keeping its villager pick and scroll
		// positions.
		if (this.colonyId != id) {
			this.colonyId = id;
			this.selectedVillager = -1;
			// Villager and job lists belong to the old colony, so their scroll offsets restart at
			// the top.
			this.scroll[TAB_VILLAGERS] = 0;
			this.scroll[TAB_JOBS] = 0;
			this.viewMode = 0;
			// Polls at once instead of waiting for pollTick, so the new colony's data arrives
			// sooner; the map also returns to altar-centred mode.
			send(-1, 0, 0);
			if (this.tab == TAB_MAP) {
				requestMap();
			}
		}
	}

	/** Tab strip with a hover tint on inactive tabs. */
	private void tabs(GuiGraphicsExtractor gg, Overseer.@Nullable ColonyRow sel, int mouseX, int mouseY) {
		// Tab hits are recorded after the rail's and before the body's; mouseClicked takes the
		// first match.
		for (int i = 0; i < TAB_KEYS.length; i++) {
			int x = this.bodyX + i * this.tabW;
			int w = this.tabW - 2;
			boolean cur = i == this.tab;
			boolean hover = TownDraw.hover(mouseX, mouseY, x, this.tabsY, w, TAB_H);

			TownDraw.tab(gg, x, this.tabsY, w, TAB_H, cur);
			if (hover && !cur) {
				gg.fill(x + 1, this.tabsY + 1, x + w - 1, this.tabsY + TAB_H - 1, 0x1AFFFFFF);
			}
			gg.centeredText(this.font, TownDraw.trim(this.font, t(TAB_KEYS[i]), w - 6),
					x + w / 2, this.tabsY + 5, TownDraw.tabText(cur, false));

			final int idx = i;
			this.hits.add(new Hit(x, this.tabsY, w, TAB_H, () -> switchTab(idx)));
		}
		// In full-map mode the header is gone, so the colony line and badge move into the strip
		// right of the tabs.
		if (fullMap() && sel != null) {
			// Full-map mode: the colony line + the beta badge move up next to the tabs.
			int lx = this.bodyX + TABS * this.tabW + 6;
			int badgeW = this.font.width(t("beta")) + 8;

			TownDraw.trimmed(gg, this.font, sel.name() + " · " + this.texts.headerLine2,
					lx, this.tabsY + 5, Math.max(20, this.bodyX + this.bodyW - lx - badgeW - 6), C_DIM);
			betaBadge(gg, this.bodyX + this.bodyW - badgeW - 2, this.tabsY + 3, mouseX, mouseY);
		}
	}

	private void switchTab(int idx) {
		// floorMod wraps both ways: from tab 5, switchTab(6) lands on 0.
		this.tab = Math.floorMod(idx, TABS);
		if (this.tab == TAB_MAP) {
			requestMap();
		}
		// Re-runs layout because fullMap() depends on the tab, and leaving the map tab brings the
		// rail and header back.
		layout();
	}

	/** Annals tab — the colony's chronicle, newest entries on top. */
	private void annals(GuiGraphicsExtractor gg, Overseer.Snapshot s, Overseer.ColonyRow sel,
						int x, int y, int w, int h, int mouseX, int mouseY) {
		// Colony line: heraldry flag + name in the heraldry's text colour.
		int markX = x;

		// A drawn flag pushes the colony name 20 px to the right.
		if (ClientHeraldry.draw(gg, sel.heraldry(), x, y)) {
			markX = x + 20;
		}

		String line = sel.name();

		TownDraw.trimmed(gg, this.font, line, markX, y + 4, w - (markX - x),
				ClientHeraldry.textColor(sel.heraldry(), C_TEXT));

		List<ColonyView.ChronicleLine> list = s.chronicle();
		int listY = y + ANNALS_ROW + 10;
		// The list starts below the 12-px name line plus 10 px, and keeps at least one row of
		// height.
		int listH = Math.max(ANNALS_ROW, h - (ANNALS_ROW + 10));

		if (list.isEmpty()) {
			gg.centeredText(this.font, t("annals.none"), x + w / 2, listY + 8, C_DIM);
		} else {
			int rows = list.size();
			// A 200-px body gives 178 / 12 = 14 visible rows.
			int visible = Math.max(1, listH / ANNALS_ROW);

			this.scroll[TAB_ANNALS] = TownDraw.clampScroll(this.scroll[TAB_ANNALS], rows, visible);

			int rowW = w - GAP - SCROLL_W;
			// The day column width is measured over the list so every entry's text starts in the
			// same column.
			int dayW = TownDraw.dayWidth(this.font, list);

			for (int k = 0; k < visible && k + this.scroll[TAB_ANNALS] < rows; k++) {
				int idx = k + this.scroll[TAB_ANNALS];
				// Newest first: the list is oldest-first, so row 0 shows entry rows-1.
				ColonyView.ChronicleLine c = list.get(rows - 1 - idx);
				int ry = listY + k * ANNALS_ROW;
				boolean hover = hovering(mouseX, mouseY, x, ry, rowW, ANNALS_ROW);

				TownDraw.rowBg(gg, x, ry - 1, rowW, ANNALS_ROW - 1, idx, false, hover);
				gg.text(this.font,
						Component.translatable("elnofen.chronicle.day_short", c.day()).getString(),
						x + 2, ry, C_MUTED, false);

				Component text = c.text();

				TownDraw.trimmedSeq(gg, this.font, text, x + dayW, ry, rowW - dayW - 2,
						idx == 0 ? C_TEXT : C_DIM);

				if (hover && startTip(mouseX, mouseY)) {
					this.tip.add(Component.translatable("elnofen.chronicle.line", c.day(), text));
				}
			}
			if (rows > visible) {
				TownDraw.scrollbar(gg, x + w - SCROLL_W, listY, SCROLL_W, listH,
						this.scroll[TAB_ANNALS], rows, visible);
			}
		}
	}

	/** Perk mark without a name — {@code " ✧II"}, or empty for no perk — for the compact list cells. */
	private static String perkMark(int code) {
		// A code of 0 or less yields an empty string, so the level cell shows no mark.
		return code > 0 ? " \u2727" + LifePerk.roman(LifePerk.tierFromCode(code)) : "";
	}

	/** Full perk name with tier for the detail strip, or empty for no perk. */
	private static String perkText(int code) {
		// Unlike perkMark this checks fromCode, so a code it does not recognise also yields an
		// empty string.
		LifePerk perk = LifePerk.fromCode(code);

		return perk == null ? ""
				: " \u00b7 \u2727 " + Component.translatable(perk.translationKey()).getString()
				+ " " + LifePerk.roman(LifePerk.tierFromCode(code));
	}

	/** Index of the villager row with this entity id, or -1. */
	private static int villagerIndex(Overseer.Snapshot s, int entityId) {
		// Linear scan by entity id; -1 means the selected villager is gone from this snapshot,
		// which hides the detail strip while selectedVillager stays set.
		List<Overseer.VillagerRow> list = s.villagers();

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).entityId() == entityId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Villagers tab: compact cards + a detail strip for the selected villager. The strip's job
	 * grid uses {@code max(3, min(6, w/80))} columns.
	 */
	private void villagers(GuiGraphicsExtractor gg, Overseer.Snapshot s, int x, int y, int w, int h,
						   int mouseX, int mouseY) {
		List<Overseer.VillagerRow> list = s.villagers();

		if (list.isEmpty()) {
			gg.centeredText(this.font, t("no_villagers"), x + w / 2, y + h / 2 - 4, C_DIM);
			return;
		}

		int curIdx = villagerIndex(s, this.selectedVillager);
		// With no match, cur is null and the strip shows only the selection hint.
		Overseer.VillagerRow cur = curIdx < 0 ? null : list.get(curIdx);
		// Job index 0 is never a target, so the grid holds JOBS.length - 1 buttons.
		int cols = Math.max(3, Math.min(6, w / 80));
		// Ceiling division of the grid buttons over the columns; a 400-px body gives 5 columns, so
		// 12 buttons would need (12 + 4) / 5 = 3 rows.
		int jobRows = (JOBS.length - 1 + cols - 1) / cols;
		// Detail strip height adapts to the job-grid rows.
		int detailH = cur != null ? 40 + jobRows * (ICON_ROW + 1) + GAP : ROW + 1;
		// The list keeps at least three icon rows (51 px) even when the detail strip is tall.
		int listH = Math.max(ICON_ROW * 3, h - detailH - GAP);
		int visible = Math.max(1, listH / ICON_ROW);

		this.scroll[TAB_VILLAGERS] = TownDraw.clampScroll(this.scroll[TAB_VILLAGERS], list.size(), visible);

		int rowW = w - GAP - SCROLL_W;
		int textX = x + 18;
		// Columns take fixed shares of the text width: name 32 %, job 24 %, level 10 %, HP 14 %,
		// distance 20 %.
		int cw = rowW - 18;

		for (int k = 0; k < visible && k + this.scroll[TAB_VILLAGERS] < list.size(); k++) {
			int idx = k + this.scroll[TAB_VILLAGERS];
			Overseer.VillagerRow v = list.get(idx);
			int ry = y + k * ICON_ROW;
			boolean isSel = idx == curIdx;
			boolean hover = hovering(mouseX, mouseY, x, ry, rowW, ICON_ROW);

			TownDraw.rowBg(gg, x, ry, rowW, ICON_ROW - 1, idx, isSel, hover);

			// Indexed like s.villagers(), built in the same refresh.
			Job job = this.texts.vJobEnum[idx];

			// Job icon, or a small colour square when it is missing.
			if (!TownDraw.jobIcon(gg, job, x + 1, ry)) {
				gg.fill(x + 6, ry + 6, x + 10, ry + 10, TownDraw.jobColor(job));
			}

			int ty = ry + 4;
			int dist = distTo(v.x(), v.y(), v.z());

			TownDraw.trimmed(gg, this.font, this.texts.vName[idx],
					textX, ty, Math.max(30, cw * 32 / 100), isSel ? C_TEXT : C_DIM);
			TownDraw.trimmed(gg, this.font, this.texts.vJob[idx],
					textX + cw * 32 / 100, ty, Math.max(30, cw * 24 / 100), v.pinned() ? C_YELLOW : C_DIM);
			TownDraw.trimmed(gg, this.font, this.texts.vLevel[idx],
					textX + cw * 56 / 100, ty, Math.max(20, cw * 10 / 100), v.perk() > 0 ? C_YELLOW : C_MUTED);
			TownDraw.trimmed(gg, this.font, this.texts.vHp[idx],
					textX + cw * 66 / 100, ty, Math.max(20, cw * 14 / 100), this.texts.vHpColor[idx]);
			TownDraw.trimmed(gg, this.font, distText(dist),
					textX + cw * 80 / 100, ty, Math.max(20, cw * 20 / 100), C_MUTED);

			final int id = v.entityId();
			// Clicking the selected row again clears the selection.
			hit(x, ry, rowW, ICON_ROW, () -> this.selectedVillager = this.selectedVillager == id ? -1 : id);

			// The tooltip is built only for the row that wins startTip.
			if (hover && startTip(mouseX, mouseY)) {
				this.tip.add(Component.literal(v.name()));
				tipLine("tip.v.job", this.texts.vJob[idx]);
				tipLine("tip.v.level", v.level());
				tipLine("tip.v.hp", (int) v.hp(), (int) v.maxHp());
				tipLine("tip.v.pos", v.x(), v.y(), v.z(), dist);
				tipLine("tip.v.trait", this.texts.vTrait[idx]);
				if (v.pinned()) {
					tipLine("tip.v.pinned");
				}
				tipLine("tip.v.click");
			}
		}
		if (list.size() > visible) {
			TownDraw.scrollbar(gg, x + w - SCROLL_W, y, SCROLL_W, listH,
					this.scroll[TAB_VILLAGERS], list.size(), visible);
		}

		// Detail strip — manual overrides for the selected villager.
		int dy = y + listH + GAP;

		// A faint rule separates the list from the detail strip.
		gg.fill(x, dy - 2, x + w, dy - 1, 0x33FFFFFF);
		if (cur == null) {
			TownDraw.trimmed(gg, this.font, t("v.select_hint"), x, dy + 2, w, C_MUTED);
			return;
		}

		villagerDetail(gg, cur, curIdx, cols, x, dy, w, mouseX, mouseY);
	}

	/** Selected-villager detail strip + override buttons + job grid. */
	private void villagerDetail(GuiGraphicsExtractor gg, Overseer.VillagerRow cur, int curIdx, int cols,
								int x, int dy, int w, int mouseX, int mouseY) {
		int dist = distTo(cur.x(), cur.y(), cur.z());
		// The perk suffix is appended outside the translation so a villager without a perk adds
		// nothing.
		String detail = t("v.detail", cur.name(), this.texts.vJob[curIdx], cur.level(),
				(int) cur.hp(), (int) cur.maxHp(), dist, this.texts.vTrait[curIdx]) + perkText(cur.perk());

		TownDraw.trimmed(gg, this.font, detail, x, dy + 2, w, C_TEXT);

		// Five override buttons share the width, each at least 56 px; a 400-px body gives (400 -
		// 12) / 5 = 77.
		int bw = Math.max(56, (w - GAP * 3) / 5);
		int by = dy + ROW - 1;
		// Each override sends the villager's entity id as its first argument.
		final int id = cur.entityId();

		if (button(gg, x, by, bw, SMALL_BTN_H, t("btn.lvl"), C_GREEN, mouseX, mouseY,
				() -> send(10, id, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.lvl");
		}
		if (button(gg, x + bw + 3, by, bw, SMALL_BTN_H, t("btn.heal"), C_GREEN, mouseX, mouseY,
				() -> send(29, id, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.heal");
		}
		if (button(gg, x + 2 * (bw + 3), by, bw, SMALL_BTN_H, t("btn.to_me"), C_ACCENT, mouseX, mouseY,
				() -> send(9, id, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.to_me");
		}
		if (button(gg, x + 3 * (bw + 3), by, bw, SMALL_BTN_H, t("btn.go"), C_ACCENT, mouseX, mouseY,
				() -> send(12, id, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.go");
		}
		// The unpin button is yellow while the villager is pinned and muted otherwise.
		if (button(gg, x + 4 * (bw + 3), by, bw, SMALL_BTN_H, t("btn.unpin"),
				cur.pinned() ? C_YELLOW : C_MUTED, mouseX, mouseY,
				() -> send(28, id, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.unpin");
		}

		// Job grid: every job except index 0, wrapped into `cols` columns.
		int jy = by + SMALL_BTN_H + 4;

		TownDraw.trimmed(gg, this.font, t("v.jobs_title"), x, jy, w, C_MUTED);
		jy += 10;

		// Column width after 2-px gaps; 400 px over 5 columns gives (400 - 8) / 5 = 78.
		int jw = (w - (cols - 1) * 2) / cols;

		for (int i = 1; i < JOBS.length; i++) {
			// Job i sits at grid slot i - 1, so job 1 starts the top-left cell.
			int col = (i - 1) % cols;
			int row = (i - 1) / cols;
			int jx = x + col * (jw + 2);
			int jyy = jy + row * (ICON_ROW + 1);
			final int ord = i;
			Job job = JOBS[i];
			// Current job in accent; war-party jobs in orange.
			boolean isCur = cur.job() == i;
			int color = isCur ? C_ACCENT : (job.isWarParty() ? C_ORANGE : C_TEXT);

			// The chosen job ordinal travels as the second argument.
			if (jobButton(gg, jx, jyy, jw, ICON_ROW, job, color, mouseX, mouseY,
					() -> send(8, id, ord))) {
				tipKey(mouseX, mouseY, "tip.btn.job", TownDraw.jobName(job));
			}
		}
	}

	/** Control tab: the strategy panel + every command of the colony. */
	private void control(GuiGraphicsExtractor gg, Overseer.Snapshot s, Overseer.ColonyRow sel,
						 int x, int y, int w, int h, int mouseX, int mouseY) {
		// Four main buttons share a row, each at least 70 px; small buttons take half a slot so
		// two fit in one.
		int bw = Math.max(70, (w - GAP * 3) / 4);
		int small = Math.max(30, bw / 2 - 2);
		// Content is laid out at absolute positions shifted up by the scroll in ROW units; the
		// scissor hides what falls outside.
		int top = y - this.scroll[TAB_CONTROL] * ROW;
		int cy = top;

		// ── Stance ──
		sectionTitle(gg, this.texts.stanceTitle, x, cy, w, C_YELLOW);
		if (hovering(mouseX, mouseY, x, cy, w, ROW - 2)) {
			tipKey(mouseX, mouseY, "tip.stance.reason", stanceName(s.stance()), this.texts.stanceReason);
		}
		cy += ROW + 1;

		// The width is split into six slots: the stance buttons and then the Auto button after
		// them.
		int sbw = Math.max(40, (w - 20) / 6);

		for (int i = 0; i < STANCES.length; i++) {
			final int ord = i;
			// A stance is accented only when forced; in automatic mode the Auto button is accented
			// instead.
			boolean cur = s.stanceForced() && s.stance() == i;
			String name = this.texts.stanceName[i];

			if (stanceButton(gg, x + i * (sbw + GAP), cy, sbw, STANCE_BTN_H, STANCES[i], name,
					cur ? C_ACCENT : C_TEXT, mouseX, mouseY,
					() -> send(17, ord, 0))) {
				tipKey(mouseX, mouseY, "tip.btn.stance", name);
			}
		}
		// Auto sends -1 in place of a stance ordinal.
		if (button(gg, x + STANCES.length * (sbw + GAP), cy, sbw, STANCE_BTN_H, t("btn.auto"),
				s.stanceForced() ? C_TEXT : C_ACCENT, mouseX, mouseY,
				() -> send(17, -1, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.stance_auto");
		}

		cy += STANCE_BTN_H + ROW - 5;

		// ── Colony management ──
		sectionTitle(gg, t("sec.colony"), x, cy, w, C_MUTED);
		cy += ROW + 1;

		int bx = x;
		// The label flips with the asleep flag, but the same action 0 is sent either way.
		if (button(gg, bx, cy, bw, BTN_H,
				sel.asleep() ? t("btn.wake") : t("btn.sleep"), C_TEXT, mouseX, mouseY,
				() -> send(0, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.sleep");
		}
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.tp_altar"), C_ACCENT, mouseX, mouseY,
				() -> send(7, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.tp_altar");
		}
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.recruit"), C_GREEN, mouseX, mouseY,
				() -> send(5, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.recruit");
		}
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.clear_overrides"), C_MUTED, mouseX, mouseY,
				() -> send(13, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.clear_overrides");
		}

		cy += BTN_H + GAP * 2;

		// ── War ──
		sectionTitle(gg, this.texts.warTitle, x, cy, w, sel.warState() != 0 ? C_RED : C_MUTED);
		if (hovering(mouseX, mouseY, x, cy, w, ROW - 2)) {
			tipKey(mouseX, mouseY, "tip.colony.threat", sel.threat());
		}
		cy += ROW + 1;

		bx = x;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.strike_me"), C_RED, mouseX, mouseY,
				() -> send(2, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.strike_me");
		}
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.peace"), C_GREEN, mouseX, mouseY,
				() -> send(3, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.peace");
		}
		bx += bw + GAP;

		// The three threat presets share one slot; a 100-px slot gives 30-px buttons.
		int third = (bw - GAP * 2) / 3;

		if (button(gg, bx, cy, third, BTN_H, "0", C_TEXT, mouseX, mouseY,
				() -> send(1, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.threat", 0);
		}
		if (button(gg, bx + third + GAP, cy, third, BTN_H, "50", C_YELLOW, mouseX, mouseY,
				() -> send(1, 50, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.threat", 50);
		}
		if (button(gg, bx + 2 * (third + GAP), cy, third, BTN_H, "100", C_RED, mouseX, mouseY,
				() -> send(1, 100, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.threat", 100);
		}

		cy += BTN_H + GAP;

		// ── All-enemies toggle ──
		boolean allEnemies = s.allEnemies();

		// Sends the opposite of the snapshot's flag; the label changes only after a later snapshot
		// reports the new value.
		if (button(gg, x, cy, bw * 2 + GAP, BTN_H,
				allEnemies ? t("btn.all_enemies_on") : t("btn.all_enemies_off"),
				allEnemies ? C_RED : C_TEXT, mouseX, mouseY,
				() -> send(34, allEnemies ? 0 : 1, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.all_enemies");
		}

		cy += BTN_H + GAP;

		// Garrison + enemy-player summary lines.
		if (this.texts.enemyLine != null) {
			TownDraw.trimmed(gg, this.font, this.texts.enemyLine, x, cy + 2, w - 6, C_ORANGE);
			cy += ROW;
		}
		// The hunt text is optional and skipped when null or empty.
		if (s.hunt() != null && !s.hunt().isEmpty()) {
			TownDraw.trimmed(gg, this.font, Component.literal(s.hunt()), x, cy + 2, w - 6, C_DIM);
			cy += ROW;
		}

		cy += GAP;

		// ── Relations of this colony ──
		sectionTitle(gg, t("sec.relations"), x, cy, w, C_MUTED);
		cy += ROW + 1;

		boolean lock = s.relLock();

		// Same toggle pattern as the all-enemies button, sending the inverse of the snapshot's
		// lock flag.
		if (button(gg, x, cy, bw * 2 + GAP, BTN_H,
				lock ? t("btn.rel_lock_on") : t("btn.rel_lock_off"),
				lock ? C_ACCENT : C_TEXT, mouseX, mouseY,
				() -> send(33, lock ? 0 : 1, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.rel_lock");
		}

		cy += BTN_H + GAP;

		List<Overseer.RelationRow> relations = s.relations();

		if (relations.isEmpty()) {
			TownDraw.trimmed(gg, this.font, t("rel.none"), x, cy + 2, w - 6, C_DIM);
			cy += ROW;
		}

		// The label column is wide enough for a slot plus 30 px; the resource rows reuse it.
		int labelW = bw + 30;

		for (int i = 0; i < relations.size(); i++) {
			Overseer.RelationRow rel = relations.get(i);

			// The label and colour arrays come from the same snapshot's relation list, so index i
			// matches.
			TownDraw.trimmed(gg, this.font, this.texts.relationLabel[i], x, cy + 4, labelW, this.texts.relationColor[i]);

			final int other = rel.otherId();
			int rx = x + labelW + GAP + 2;

			// Three quick presets: peace (0) / friend (+80) / feud (-60).
			if (button(gg, rx, cy, small, BTN_H, t("btn.rel_peace"), C_TEXT, mouseX, mouseY,
					() -> send(31, other, 0))) {
				tipKey(mouseX, mouseY, "tip.btn.rel", rel.name(), 0);
			}
			if (button(gg, rx + small + GAP, cy, small, BTN_H, t("btn.rel_friend"), C_GREEN, mouseX, mouseY,
					() -> send(31, other, 80))) {
				tipKey(mouseX, mouseY, "tip.btn.rel", rel.name(), "+80");
			}
			if (button(gg, rx + 2 * (small + GAP), cy, small, BTN_H, t("btn.rel_feud"), C_RED, mouseX, mouseY,
					() -> send(31, other, -60))) {
				tipKey(mouseX, mouseY, "tip.btn.rel", rel.name(), -60);
			}
			// Rows step by 17 px because the 15-px buttons need more room than a text line.
			cy += ROW + 4;
		}

		cy += GAP + 2;

		// ── Population caps ──
		sectionTitle(gg, this.texts.popTitle, x, cy, w, C_MUTED);
		if (hovering(mouseX, mouseY, x, cy, w, ROW - 2)) {
			tipKey(mouseX, mouseY, "tip.colony.cap", sel.popCap());
		}
		cy += ROW + 1;

		bx = x;
		// Each main slot holds a −/+ pair of small buttons: ±5 in the first slot, ±20 in the
		// second.
		popButton(gg, bx, cy, small, -5, mouseX, mouseY);
		popButton(gg, bx + small + GAP, cy, small, 5, mouseX, mouseY);
		bx += bw + GAP;
		popButton(gg, bx, cy, small, -20, mouseX, mouseY);
		popButton(gg, bx + small + GAP, cy, small, 20, mouseX, mouseY);
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.auto"), C_MUTED, mouseX, mouseY,
				() -> send(11, 0, Integer.MIN_VALUE))) {
			tipKey(mouseX, mouseY, "tip.btn.popcap_auto");
		}

		cy += BTN_H + GAP * 2;

		// ── World ──
		sectionTitle(gg, t("sec.world"), x, cy, w, C_MUTED);
		cy += ROW + 1;

		bx = x;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.found_here"), C_GREEN, mouseX, mouseY,
				() -> send(18, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.found_here");
		}
		bx += bw + GAP;

		// Read before drawing so the label shows Confirm while the second click is awaited.
		boolean destroyArmed = armed(19);

		if (button(gg, bx, cy, bw, BTN_H,
				destroyArmed ? t("btn.confirm") : t("btn.destroy"), C_RED, mouseX, mouseY,
				() -> armedClick(19, () -> {
					send(19, 0, 0);
					// Resetting colonyId makes selected() fall back on the next frame, the same
					// path init uses.
					this.colonyId = 0; // the next snapshot's fallback picks a new selection
				}))) {
			tipKey(mouseX, mouseY, "tip.btn.destroy");
		}
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.spawn5"), C_GREEN, mouseX, mouseY,
				() -> send(24, 5, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.spawn5");
		}
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.heal_all"), C_GREEN, mouseX, mouseY,
				() -> send(25, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.heal_all");
		}

		cy += BTN_H + GAP;

		// ── Instant actions ──
		bx = x;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.research_all"), C_ACCENT, mouseX, mouseY,
				() -> send(26, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.research_all");
		}
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.finish_builds"), C_ACCENT, mouseX, mouseY,
				() -> send(27, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.finish_builds");
		}
		bx += bw + GAP;
		if (button(gg, bx, cy, bw, BTN_H, t("btn.dungeon_raid"), C_RED, mouseX, mouseY,
				() -> send(30, 0, 0))) {
			tipKey(mouseX, mouseY, "tip.btn.dungeon_raid");
		}
		bx += bw + GAP;

		// The purge button follows the same two-click rule as destroy, under its own action code.
		boolean purgeArmed = armed(32);

		if (button(gg, bx, cy, bw, BTN_H,
				purgeArmed ? t("btn.confirm") : t("btn.purge_dungeon"), C_ORANGE, mouseX, mouseY,
				() -> armedClick(32,
						() -> send(32, 0, 0)))) {
			tipKey(mouseX, mouseY, "tip.btn.purge_dungeon");
		}

		cy += BTN_H + GAP * 2;

		// ── Resources ──
		sectionTitle(gg, t("sec.resources"), x, cy, w, C_MUTED);
		cy += ROW + 1;

		// The row count comes from Texts, which took the shortest of the resource enum, amounts
		// and caps, so the indexing below stays in range.
		int resources = this.texts.resourceLine.length;

		for (int i = 0; i < resources; i++) {
			int ry = cy + i * ICON_ROW;

			TownDraw.resourceIcon(gg, this.font, RESOURCES[i], x, ry);
			TownDraw.trimmed(gg, this.font, this.texts.resourceLine[i], x + 18, ry + 4, labelW - 18, C_DIM);
			// Hover covers the label column only, so the buttons keep their own tooltips.
			if (hovering(mouseX, mouseY, x, ry, labelW, SMALL_BTN_H + 1)) {
				tipKey(mouseX, mouseY, "tip.resource",
						this.texts.resourceName[i], sel.res()[i], sel.caps()[i]);
			}

			final int ord = i;

			// Quick amounts: -100 / +100 / fill to the cap.
			int rx = x + labelW + GAP + 2;

			button(gg, rx, ry, small, BTN_H, "-100", C_TEXT, mouseX, mouseY,
					() -> send(4, ord, -100));
			button(gg, rx + small + GAP, ry, small, BTN_H, "+100", C_TEXT, mouseX, mouseY,
					() -> send(4, ord, 100));
			button(gg, rx + 2 * (small + GAP), ry, small, BTN_H, t("btn.full"), C_GREEN, mouseX, mouseY,
					() -> send(4, ord, 1_000_000));
		}

		// Scroll is counted in ROW-high steps over the whole laid-out content.
		int total = cy + resources * ICON_ROW - top;
		// For example, 410 px of content gives ceil(410 / 13) = 32 rows against 15 visible in a
		// 200-px body.
		int rows = (total + ROW - 1) / ROW;
		int visible = Math.max(1, h / ROW);

		// Clamping after drawing means an over-scroll draws once at the old offset and is
		// corrected from the next frame.
		this.scroll[TAB_CONTROL] = TownDraw.clampScroll(this.scroll[TAB_CONTROL], rows, visible);
		if (rows > visible) {
			TownDraw.scrollbar(gg, x + w - SCROLL_W, y, SCROLL_W, h, this.scroll[TAB_CONTROL], rows, visible);
		}
	}

	private void popButton(GuiGraphicsExtractor gg, int x, int y, int w, int delta, int mouseX, int mouseY) {
		// Only positive deltas need an explicit sign; negative numbers already print with one.
		String label = (delta > 0 ? "+" : "") + delta;

		if (button(gg, x, y, w, BTN_H, label, C_TEXT, mouseX, mouseY,
				() -> send(11, 0, delta))) {
			tipKey(mouseX, mouseY, "tip.btn.popcap", label);
		}
	}

	/** Jobs tab: live census vs desired + manual pins + compact ± buttons. */
	private void jobs(GuiGraphicsExtractor gg, Overseer.Snapshot s, int x, int y, int w, int h, int mouseX, int mouseY) {
		// Every job row is a single line: name, census text, then the −, + and × buttons.
		int visible = Math.max(1, h / ICON_ROW);

		this.scroll[TAB_JOBS] = TownDraw.clampScroll(this.scroll[TAB_JOBS], JOBS.length, visible);

		int btn = ICON_ROW + 7; // width of +, −, ×
		// Three 24-px buttons with 2-px gaps take 78 px on the right of each row.
		int btns = 3 * (btn + 2);
		int rowW = w - GAP - SCROLL_W;
		int textW = Math.max(40, rowW - btns - GAP);
		// The name column is 28 % of the full width, not of the row width.
		int nameW = Math.max(30, w * 28 / 100);

		for (int k = 0; k < visible && k + this.scroll[TAB_JOBS] < JOBS.length; k++) {
			int j = k + this.scroll[TAB_JOBS];
			Job job = JOBS[j];
			int ry = y + k * ICON_ROW;
			// Hover covers only the text area so the row tooltip does not compete with the button
			// tooltips.
			boolean hover = hovering(mouseX, mouseY, x, ry, textW, ICON_ROW);

			TownDraw.rowBg(gg, x, ry, rowW, ICON_ROW - 1, j, false, hover);

			if (!TownDraw.jobIcon(gg, job, x + 1, ry)) {
				gg.fill(x + 6, ry + 6, x + 10, ry + 10, TownDraw.jobColor(job));
			}

			// An override of 0 or more means a manual target is set; -1 means none and is also the
			// default for jobs missing from the snapshot.
			int ovr = this.texts.jobOverride[j];
			int have = this.texts.jobHave[j];
			int want = this.texts.jobWant[j];

			TownDraw.trimmed(gg, this.font, TownDraw.jobName(job), x + 18, ry + 4, nameW,
					ovr >= 0 ? C_YELLOW : C_TEXT);
			TownDraw.trimmed(gg, this.font, this.texts.jobLine[j], x + 18 + nameW, ry + 4,
					textW - nameW - 18, have < want ? C_DIM : C_MUTED);
			if (hover && startTip(mouseX, mouseY)) {
				this.tip.add(Component.literal(TownDraw.jobName(job)));
				tipLine("tip.job.row", have, this.texts.pinnedCount[j], want);
				if (ovr >= 0) {
					tipLine("tip.job.override", ovr);
				}
			}

			final int ord = j;
			int bx = x + rowW - btns;
			int by = ry + 1;

			// All three buttons use action 6 with the job ordinal; the clear button sends
			// Integer.MIN_VALUE in place of a ±1 step.
			if (button(gg, bx, by, btn, ICON_ROW - 3, "\u2212", C_TEXT, mouseX, mouseY,
					() -> send(6, ord, -1))) {
				tipKey(mouseX, mouseY, "tip.job.minus");
			}
			if (button(gg, bx + btn + 2, by, btn, ICON_ROW - 3, "+", C_TEXT, mouseX, mouseY,
					() -> send(6, ord, 1))) {
				tipKey(mouseX, mouseY, "tip.job.plus");
			}
			if (button(gg, bx + 2 * (btn + 2), by, btn, ICON_ROW - 3, "\u00d7", C_MUTED, mouseX, mouseY,
					() -> send(6, ord, Integer.MIN_VALUE))) {
				tipKey(mouseX, mouseY, "tip.job.clear");
			}
		}
		if (JOBS.length > visible) {
			TownDraw.scrollbar(gg, x + w - SCROLL_W, y, SCROLL_W, h,
					this.scroll[TAB_JOBS], JOBS.length, visible);
		}
	}

	/** Map tab: scale buttons, center modes, drag-pan, full-map toggle. */
	private void map(GuiGraphicsExtractor gg, Overseer.Snapshot s, Overseer.ColonyRow sel,
					 int x, int y, int w, int h, int mouseX, int mouseY) {
		int bar = BTN_H + 1;
		// The 30 px below the map hold the legend line and the coordinate/hint line.
		int legend = 30; // legend row + coords/hint row

		// These fields also feed mouseClicked, mouseDragged and mouseScrolled, which reuse this
		// frame's map rectangle.
		this.mapX = x;
		this.mapY = y + bar + 2;
		this.mapW = w;
		this.mapH = Math.max(40, h - bar - 2 - legend);

		// ── control bar: scale chips + center mode + full-map toggle ──
		int bx = x;

		for (int sc : MAP_SCALES) {
			// Each chip is a fixed 58 px; its label shows the scale and the span of 128 × scale
			// blocks.
			int bwid = 58;

			if (button(gg, bx, y, bwid, SMALL_BTN_H,
					t("map.scale_btn", sc, 128 * sc),
					sc == this.mapScale ? C_ACCENT : C_TEXT, mouseX, mouseY,
					() -> setScale(sc))) {
				tipKey(mouseX, mouseY, "tip.map.scale", sc, 128 * sc, 128 * sc);
			}
			bx += bwid + 2;
		}
		bx += GAP;

		String centerLabel = this.viewMode == 0 ? t("map.center_altar")
				: this.viewMode == 1 ? t("map.center_me")
				: t("map.center_custom");

		if (button(gg, bx, y, 76, SMALL_BTN_H, centerLabel,
				this.viewMode == 2 ? C_YELLOW : C_TEXT, mouseX, mouseY, () -> {
					// From altar mode the button goes to player mode, and from either player or
					// free mode back to altar mode.
					this.viewMode = this.viewMode == 0 ? 1 : 0;
					requestMap();
				})) {
			tipKey(mouseX, mouseY, "tip.map.center");
		}

		int fullW = 74;

		if (button(gg, x + w - fullW, y, fullW, SMALL_BTN_H,
				this.mapFull ? t("map.exit_full") : t("map.full"), C_ACCENT, mouseX, mouseY, () -> {
					// Layout runs at once so the next frame's rectangles already reflect the new
					// mode.
					this.mapFull = !this.mapFull;
					layout();
				})) {
			tipKey(mouseX, mouseY, "tip.map.full");
		}

		Overseer.MapRaster m = ClientOverseerState.map();

		// ── the map itself ──
		gg.fill(this.mapX, this.mapY, this.mapX + this.mapW, this.mapY + this.mapH, C_MAP_BG);

		int coordsX = Integer.MIN_VALUE;
		int coordsZ = Integer.MIN_VALUE;

		// Both the raster data and the uploaded texture are needed; until then a waiting message
		// is shown.
		if (m != null && ClientOverseerState.hasTexture()) {
			// Screen pixels per world block: the 128 × scale block raster spans the larger map side.
			int side = Math.max(this.mapW, this.mapH);
			// A 600×300 map at scale 2 gives side 600 and px = 600 / 256 ≈ 2.34 screen pixels per
			// block.
			float px = (float) side / (128 * m.scale());
			// Half the raster span in blocks, used to find its top-left corner from its centre.
			int half = 64 * m.scale();

			// View origin in world blocks: the top-left corner around the view center (the raster
			// center, or the dragged point in free mode).
			int vcx = this.viewMode == 2 ? (int) Math.round(this.viewX) : m.centerX();
			int vcz = this.viewMode == 2 ? (int) Math.round(this.viewZ) : m.centerZ();
			// Shifts by half the map's size in blocks; a 600-px width at px 2.34 is about 128
			// blocks, so ox = vcx - 128.
			int ox = vcx - Math.round(this.mapW / 2f / px);
			int oz = vcz - Math.round(this.mapH / 2f / px);
			// Screen position of the raster's top-left corner.
			int texX = this.mapX + Math.round((m.centerX() - half - ox) * px);
			int texY = this.mapY + Math.round((m.centerZ() - half - oz) * px);

			gg.enableScissor(this.mapX, this.mapY, this.mapX + this.mapW, this.mapY + this.mapH);
			// The 128×128 map texture stretched to a side×side square.
			gg.blit(RenderPipelines.GUI_TEXTURED, ClientOverseerState.MAP_TEX, texX, texY,
					0.0f, 0.0f, side, side, 128, 128, 128, 128);

			// Chunk grid once zoomed in far enough.
			if (px >= 1.5f) {
				chunkGrid(gg, ox, oz, px);
			}

			// Colony altar: map stamp, else a square marker; named when on the map.
			if (sel != null) {
				int sx = this.mapX + Math.round((sel.x() - ox) * px);
				int sy = this.mapY + Math.round((sel.z() - oz) * px);

				// The stamp index matches the one the legend draws for the altar, so the two look
				// the same.
				if (!TownDraw.mapMark(gg, 0, sx, sy)) {
					marker(gg, ox, oz, px, sel.x(), sel.z(), 4, C_YELLOW);
				}
				// Names are drawn only when the point is inside the map, even though markers may
				// overhang the edge.
				if (onMap(sx, sy)) {
					label(gg, sel.name(), sx + 6, sy - 4, C_YELLOW);
				}
			}

			// Villagers: war-party jobs red, others green; the selected villager gets a bigger
			// marker and its name.
			for (int i = 0; i < s.villagers().size(); i++) {
				Overseer.VillagerRow v = s.villagers().get(i);
				// vJobEnum is indexed in parallel with s.villagers(), since both come from the
				// same snapshot.
				boolean war = this.texts.vJobEnum[i].isWarParty();
				boolean isSel = v.entityId() == this.selectedVillager;

				marker(gg, ox, oz, px, v.x(), v.z(), isSel ? 3 : 1, war ? C_RED : C_GREEN);
				if (isSel) {
					int sx = this.mapX + Math.round((v.x() - ox) * px);
					int sy = this.mapY + Math.round((v.z() - oz) * px);

					label(gg, v.name(), sx + 6, sy - 4, C_TEXT);
				}
			}

			for (Overseer.PlayerRow p : s.players()) {
				// Players in another dimension have no usable position and are left off the map.
				if (p.sameLevel()) {
					int sx = this.mapX + Math.round((p.x() - ox) * px);
					int sy = this.mapY + Math.round((p.z() - oz) * px);

					// Only the local player tries stamp 3, matching the legend's entry for you;
					// other players always get a square marker.
					if (!p.self() || !TownDraw.mapMark(gg, 3, sx, sy)) {
						marker(gg, ox, oz, px, p.x(), p.z(), 2,
								p.self() ? C_WHITE : p.creative() ? C_ACCENT : C_ORANGE);
					}
					// Only label markers that actually sit on the map.
					if (onMap(sx, sy)) {
						label(gg, p.name(), sx + 5, sy - 10, p.self() ? C_TEXT : C_DIM);
					}
				}
			}
			// The scissor ends before the compass and frame, which sit at or beyond the map edge.
			gg.disableScissor();

			// cursor coordinates
			if (onMap(mouseX, mouseY)) {
				// Inverts the projection; at px 2.34 a cursor 100 px from the left edge reads
				// floor(42.7) = 42 blocks past ox.
				coordsX = ox + (int) Math.floor((mouseX - this.mapX) / px);
				coordsZ = oz + (int) Math.floor((mouseY - this.mapY) / px);
			}

			TownDraw.compass(gg, this.font, this.mapX + GAP, this.mapY + GAP);
		} else {
			gg.centeredText(this.font, t("map.waiting"), this.mapX + this.mapW / 2, this.mapY + this.mapH / 2 - 4, C_DIM);
		}
		// The frame sits 2 px outside the map rectangle on every side.
		TownDraw.mapFrame(gg, this.mapX - 2, this.mapY - 2, this.mapW + 4, this.mapH + 4);

		// ── legend + coordinates + hint ──
		int ly = this.mapY + this.mapH + 6;
		int lx = x;

		// Each legendItem returns the x where the next entry starts.
		lx = legendItem(gg, lx, ly, 0, C_YELLOW, t("map.legend.altar"));
		lx = legendItem(gg, lx, ly, -1, C_GREEN, t("map.legend.worker"));
		lx = legendItem(gg, lx, ly, -1, C_RED, t("map.legend.warrior"));
		lx = legendItem(gg, lx, ly, 3, C_WHITE, t("map.legend.you"));
		lx = legendItem(gg, lx, ly, -1, C_ACCENT, t("map.legend.player"));
		TownDraw.trimmed(gg, this.font, t("map.legend.dark"), lx + 4, ly, Math.max(20, x + w - lx - 4), C_MUTED);

		// Integer.MIN_VALUE marks that the cursor is not over a drawn map, so only the hint
		// appears.
		String hint = coordsX == Integer.MIN_VALUE
				? t("map.hint2")
				: t("map.coords", coordsX, coordsZ) + " · " + t("map.hint2");

		TownDraw.trimmed(gg, this.font, hint, x, ly + 13, w, C_MUTED);
	}

	private void setScale(int scale) {
		// Picking the current scale again sends nothing; otherwise the new scale is requested at
		// once, unlike wheel zoom, which waits for input to settle.
		if (scale != this.mapScale) {
			this.mapScale = scale;
			// Keep the view center alive when switching scale in free mode.
			requestMap();
		}
	}

	private boolean onMap(int sx, int sy) {
		// Half-open test, the same convention as onMapArea.
		return sx >= this.mapX && sx < this.mapX + this.mapW
				&& sy >= this.mapY && sy < this.mapY + this.mapH;
	}

	/** Chunk grid lines (every 16 blocks) over the visible map rect. */
	private void chunkGrid(GuiGraphicsExtractor gg, int ox, int oz, float px) {
		int chunk = 16;
		// floorDiv aligns to chunk borders for negative coordinates too: ox = -20 starts at -32,
		// not -16.
		int startX = Math.floorDiv(ox, chunk) * chunk;
		int startZ = Math.floorDiv(oz, chunk) * chunk;

		// The loop runs one chunk past the visible span; lines that land outside the map rectangle
		// are skipped.
		for (int gx = startX; gx < ox + this.mapW / px + chunk; gx += chunk) {
			int sx = this.mapX + Math.round((gx - ox) * px);

			if (sx >= this.mapX && sx < this.mapX + this.mapW) {
				gg.fill(sx, this.mapY, sx + 1, this.mapY + this.mapH, C_GRID);
			}
		}
		for (int gz = startZ; gz < oz + this.mapH / px + chunk; gz += chunk) {
			int sy = this.mapY + Math.round((gz - oz) * px);

			if (sy >= this.mapY && sy < this.mapY + this.mapH) {
				gg.fill(this.mapX, sy, this.mapX + this.mapW, sy + 1, C_GRID);
			}
		}
	}

	/** Legend entry: map stamp or colour square, then the text; returns the next x. */
	private int legendItem(GuiGraphicsExtractor gg, int x, int y, int mark, int color, String text) {
		int textX;

		// A negative mark, or a stamp that does not draw, falls back to a 5×5 colour square with a
		// 1-px black border.
		if (mark < 0 || !TownDraw.mapMark(gg, mark, x + 8, y + 4)) {
			gg.fill(x, y + 1, x + 7, y + 8, 0xFF000000);
			gg.fill(x + 1, y + 2, x + 6, y + 7, color);
			textX = x + 10;
		} else {
			textX = x + 18;
		}
		gg.text(this.font, text, textX, y, C_DIM, false);
		// Leaves 8 px before the next entry.
		return textX + this.font.width(text) + 8;
	}

	/** Dark label plate over the map so names stay readable. */
	private void label(GuiGraphicsExtractor gg, String text, int x, int y, int color) {
		int tw = this.font.width(text);

		// The plate pads the text by 2 px on each side and covers its 9-px line height.
		gg.fill(x - 2, y - 1, x + tw + 2, y + 9, C_LABEL_BG);
		gg.text(this.font, text, x, y, color, false);
	}

	/** World point → map marker (a small outlined square), skipped when off the map rect. */
	private void marker(GuiGraphicsExtractor gg,
						int ox,
						int oz,
						float px,
						int wx,
						int wz,
						int r,
						int color) {
		int sx = this.mapX + Math.round((wx - ox) * px);
		int sy = this.mapY + Math.round((wz - oz) * px);

		// Culled with a margin of r so markers overhanging the edge still draw and the scissor
		// trims them.
		if (sx < this.mapX - r || sx >= this.mapX + this.mapW + r
				|| sy < this.mapY - r || sy >= this.mapY + this.mapH + r) {
			return;
		}
		// A black square one pixel larger on every side outlines the coloured core; r = 1 gives a
		// 3-px core, r = 3 a 7-px one.
		gg.fill(sx - r - 1, sy - r - 1, sx + r + 2, sy + r + 2, 0xFF000000);
		gg.fill(sx - r, sy - r, sx + r + 1, sy + r + 1, color);
	}

	/**
	 * Players tab: who is online, game mode, position (or "other dimension") and distance, plus
	 * quick actions per player.
	 */
	private void players(GuiGraphicsExtractor gg, Overseer.Snapshot s, int x, int y, int w, int h, int mouseX, int mouseY) {
		List<Overseer.PlayerRow> list = s.players();
		int visible = Math.max(1, h / ROW);

		this.scroll[TAB_PLAYERS] = TownDraw.clampScroll(this.scroll[TAB_PLAYERS], list.size(), visible);

		// Action buttons, right-aligned: go, to me, enemy, friend, strike.
		int btn = 44;
		int btns = 5 * (btn + 2);
		int rowW = w - GAP - SCROLL_W;
		int textW = Math.max(40, rowW - btns - GAP);

		for (int k = 0; k < visible && k + this.scroll[TAB_PLAYERS] < list.size(); k++) {
			int idx = k + this.scroll[TAB_PLAYERS];
			Overseer.PlayerRow p = list.get(idx);
			int ry = y + k * ROW;
			boolean hover = hovering(mouseX, mouseY, x, ry, textW, ROW);

			TownDraw.rowBg(gg, x, ry, rowW, ROW - 1, idx, false, hover);

			// A player in another dimension gets distance 0 and no distance text.
			int dist = p.sameLevel() ? distTo(p.x(), p.y(), p.z()) : 0;
			String where = p.sameLevel() ? this.texts.playerWhere[idx] + " · " + distText(dist) : this.texts.playerWhere[idx];

			// The swatch uses the same colours as the player's map marker.
			gg.fill(x + 3, ry + 4, x + 7, ry + 8, p.self() ? C_WHITE : p.creative() ? C_ACCENT : C_ORANGE);
			TownDraw.trimmed(gg, this.font, this.texts.playerName[idx], x + 11, ry + 2,
					Math.max(30, textW * 35 / 100), p.self() ? C_TEXT : C_DIM);
			TownDraw.trimmed(gg, this.font, where, x + 11 + textW * 35 / 100, ry + 2,
					Math.max(30, textW * 65 / 100 - 11), C_MUTED);
			// The position tooltip is only offered for players on the same level.
			if (hover && p.sameLevel()) {
				tipKey(mouseX, mouseY, "tip.player.row", p.name(), p.x(), p.y(), p.z(), dist);
			}

			final int id = p.entityId();
			int bx = x + rowW - btns;

			if (button(gg, bx, ry, btn, ROW - 1, t("btn.go"), C_ACCENT, mouseX, mouseY,
					() -> send(20, id, 0))) {
				tipKey(mouseX, mouseY, "tip.player.go");
			}
			if (button(gg, bx + btn + 2, ry, btn, ROW - 1, t("btn.to_me"), C_ACCENT, mouseX, mouseY,
					() -> send(21, id, 0))) {
				tipKey(mouseX, mouseY, "tip.player.to_me");
			}
			if (button(gg, bx + 2 * (btn + 2), ry, btn, ROW - 1, t("btn.enemy"), C_RED, mouseX, mouseY,
					() -> send(22, id, -80))) {
				tipKey(mouseX, mouseY, "tip.player.enemy");
			}
			if (button(gg, bx + 3 * (btn + 2), ry, btn, ROW - 1, t("btn.friend"), C_GREEN, mouseX, mouseY,
					() -> send(22, id, 80))) {
				tipKey(mouseX, mouseY, "tip.player.friend");
			}
			if (button(gg, bx + 4 * (btn + 2), ry, btn, ROW - 1, t("btn.strike"), C_RED, mouseX, mouseY,
					() -> send(23, id, 0))) {
				tipKey(mouseX, mouseY, "tip.player.strike");
			}
		}
		if (list.size() > visible) {
			TownDraw.scrollbar(gg, x + w - SCROLL_W, y, SCROLL_W, h, this.scroll[TAB_PLAYERS], list.size(), visible);
		}
	}

	// ── input ────────────────────────────────────────────────────────────

	private boolean onMapArea(double mx, double my) {
		// Requiring the map tab stops the map rectangle left from an earlier frame from catching
		// input on other tabs.
		return this.tab == TAB_MAP
				&& mx >= this.mapX && mx < this.mapX + this.mapW
				&& my >= this.mapY && my < this.mapY + this.mapH;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		int mx = (int) event.x();
		int my = (int) event.y();

		// Clicks on the map are consumed; a double-click sends the world spot under the cursor.
		Overseer.MapRaster m = ClientOverseerState.map();

		// Any click on the map is consumed so it cannot fall through to a hit; this needs a raster
		// but not the texture.
		if (m != null && onMapArea(mx, my)) {
			if (doubleClick) {
				// Repeats the projection from map() so the double-clicked pixel converts to the
				// same world block the coordinate line shows.
				int side = Math.max(this.mapW, this.mapH);
				float px = (float) side / (128 * m.scale());
				int vcx = this.viewMode == 2 ? (int) Math.round(this.viewX) : m.centerX();
				int vcz = this.viewMode == 2 ? (int) Math.round(this.viewZ) : m.centerZ();
				int wx = vcx - Math.round(this.mapW / 2f / px) + (int) Math.floor((mx - this.mapX) / px);
				int wz = vcz - Math.round(this.mapH / 2f / px) + (int) Math.floor((my - this.mapY) / px);

				send(15, wx, wz);
				// Shortens the refresh countdown so the map reflects the double-click soon after.
				this.mapTick = 5;
			}
			return true;
		}
		// Hits are tested in recording order (rail, then tabs, then body), using the rectangles
		// already cut to their clip.
		for (Hit hit : this.hits) {
			if (mx >= hit.x && mx < hit.x + hit.w && my >= hit.y && my < hit.y + hit.h) {
				hit.action.run();
				return true;
			}
		}
		// Anything not hit, such as the Done button, goes to the superclass.
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		Overseer.MapRaster m = ClientOverseerState.map();

		if (m != null && onMapArea(event.x(), event.y())) {
			int side = Math.max(this.mapW, this.mapH);
			double px = (double) side / (128 * m.scale());

			// The first drag switches to free mode and seeds the centre from the raster centre, so
			// the view does not jump.
			if (this.viewMode != 2) {
				this.viewMode = 2;
				this.viewX = m.centerX();
				this.viewZ = m.centerZ();
			}
			// The centre moves against the drag so the terrain follows the cursor; a 10-px drag at
			// px 2.34 moves it about 4.3 blocks.
			this.viewX -= dx / px;
			this.viewZ -= dy / px;
			// No request is sent per drag event; tick() sends one once 3 ticks pass without
			// another.
			this.mapDirty = true;
			this.lastDragTick = this.ticks;
			return true;
		}
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		// Only the direction is used: one wheel notch up gives d = 1, which scrolls lists up by
		// one row.
		int d = (int) Math.signum(scrollY);

		// railW is 0 in full-map mode, which turns this branch off.
		if (this.railW > 0 && x >= this.railX && x < this.railX + this.railW
				&& y >= this.railY && y < this.railY + this.railH) {
			this.railScroll = Math.max(0, this.railScroll - d);
			return true;
		}

		if (onMapArea(x, y)) {
			// Mouse wheel steps through the map scales.
			int i = 1;

			for (int k = 0; k < MAP_SCALES.length; k++) {
				if (MAP_SCALES[k] == this.mapScale) {
					i = k;
				}
			}
			// Wheel up lowers the index to a smaller span: from scale 2 (index 1) up gives 1 and
			// down gives 4; the ends clamp.
			i = Math.max(0, Math.min(MAP_SCALES.length - 1, i - d));
			if (MAP_SCALES[i] != this.mapScale) {
				this.mapScale = MAP_SCALES[i];
				// The zoom request is deferred through the same settle path as dragging.
				this.mapDirty = true;
				this.lastDragTick = this.ticks;
			}
			return true;
		}

		if (x >= this.bodyX && x < this.bodyX + this.bodyW
				&& y >= this.bodyY && y < this.bodyY + this.bodyH) {
			// The clamp keeps the index inside scroll[] whatever tab holds.
			int idx = Math.max(0, Math.min(TABS - 1, this.tab));

			// Only the lower bound is applied here; the renderers clamp the upper end when they
			// next draw.
			this.scroll[idx] = Math.max(0, this.scroll[idx] - d);
			return true;
		}
		return super.mouseScrolled(x, y, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Tab cycles tabs only while no widget has focus.
		if (event.key() == KEY_TAB && getFocused() == null) {
			switchTab(this.tab + 1);
			return true;
		}
		if (event.key() == KEY_ESC && fullMap()) {
			// Esc leaves full-map mode first, closes the screen second.
			this.mapFull = false;
			layout();
			return true;
		}
		// Every key other than the arrows, including Esc outside full-map mode, goes to the
		// superclass.
		if (event.key() != KEY_LEFT && event.key() != KEY_RIGHT) {
			return super.keyPressed(event);
		}

		Overseer.Snapshot s = ClientOverseerState.snapshot();
		List<Overseer.ColonyRow> list = s == null ? List.of() : s.colonies();

		if (!list.isEmpty()) {
			// If colonyId is not in the list, i stays 0, so Left lands on the last colony and
			// Right on the second.
			int i = 0;

			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).id() == this.colonyId) {
					i = j;
				}
			}
			// floorMod wraps the step: with 4 colonies, Left from index 0 gives index 3.
			selectColony(list.get(Math.floorMod(i + (event.key() == KEY_LEFT ? -1 : 1), list.size())).id());
		}
		// Arrow keys are consumed even when there are no colonies.
		return true;
	}

	/** Clickable area (scissor-clipped to the scroll body). */
	private record Hit(int x, int y, int w, int h, Runnable action) {
	}

	/**
	 * Formatted strings for the current snapshot. Rebuilt only when the snapshot, the selected
	 * colony or the language changes, instead of every frame.
	 */
	private static final class Texts {
		/**
		 * Compared by identity, so any new snapshot object triggers a rebuild.
		 */
		Overseer.@Nullable Snapshot forSnapshot;
		/**
		 * Integer.MIN_VALUE never equals a real id or the -1 used for no selection, so the first
		 * refresh always builds.
		 */
		int forColony = Integer.MIN_VALUE;
		@Nullable Language forLanguage;

		String summary = "";
		String headerLine1 = "";
		String headerLine2 = "";
		int headerColor = C_TEXT;

		String[] railPop = new String[0];
		String[] railState = new String[0];
		int[] railColor = new int[0];
		/** Rail icon groups: 0 ok / 1 elevated / 2 at war / 3 asleep / 4 ruins (see {@code stateIcon}). */
		int[] railIcon = new int[0];

		String[] vName = new String[0];
		String[] vJob = new String[0];
		String[] vLevel = new String[0];
		String[] vHp = new String[0];
		String[] vTrait = new String[0];
		int[] vHpColor = new int[0];
		/** Job per row — drives the map's villager colours. */
		Job[] vJobEnum = new Job[0];

		String[] jobLine = new String[0];
		int[] jobHave = new int[0];
		int[] jobWant = new int[0];
		int[] jobOverride = new int[0];
		/** Pinned-villager count per job, shown in the job line and tooltip. */
		int[] pinnedCount = new int[0];

		String[] playerName = new String[0];
		String[] playerWhere = new String[0];

		String stanceTitle = "";
		String stanceReason = "";
		String[] stanceName = new String[0];

		String[] resourceName = new String[0];
		String[] resourceLine = new String[0];

		String[] relationLabel = new String[0];
		int[] relationColor = new int[0];

		String popTitle = "";
		String warTitle = "";
		/** Garrison + enemy players line; {@code null} when there are neither. */
		@Nullable String enemyLine;

		void refresh(Overseer.@Nullable Snapshot s, Overseer.@Nullable ColonyRow sel) {
			Language language = Language.getInstance();
			int colony = sel == null ? -1 : sel.id();

			// Skips the rebuild when the snapshot object, colony and language are all unchanged.
			if (s == this.forSnapshot && colony == this.forColony && language == this.forLanguage) {
				return;
			}
			this.forSnapshot = s;
			this.forColony = colony;
			this.forLanguage = language;

			// Without a snapshot only the summary changes; the old arrays stay, but the body is
			// not drawn in that state.
			if (s == null) {
				this.summary = t("waiting");
				return;
			}

			// The section builders run in this order, and each replaces its arrays with ones sized
			// to the new lists.
			this.summary = t("summary", s.colonies().size(), s.playersOnline());
			colonies(s.colonies());
			villagers(s.villagers());
			jobs(s);
			players(s.players());
			control(s, sel);
		}

		private void colonies(List<Overseer.ColonyRow> list) {
			int n = list.size();

			this.railPop = new String[n];
			this.railState = new String[n];
			this.railColor = new int[n];
			this.railIcon = new int[n];
			for (int i = 0; i < n; i++) {
				Overseer.ColonyRow r = list.get(i);

				this.railPop[i] = t("rail.pop", r.alive(), r.dormant(), r.popCap());
				this.railState[i] = t("rail.state", r.threat(), stateName(r));
				this.railColor[i] = stateColor(r);
				this.railIcon[i] = stateIcon(r);
			}
		}

		private void villagers(List<Overseer.VillagerRow> list) {
			int n = list.size();

			this.vName = new String[n];
			this.vJob = new String[n];
			this.vLevel = new String[n];
			this.vHp = new String[n];
			this.vTrait = new String[n];
			this.vHpColor = new int[n];
			this.vJobEnum = new Job[n];
			for (int i = 0; i < n; i++) {
				Overseer.VillagerRow v = list.get(i);
				// The raw job number is resolved to a Job once, here, and reused for the name,
				// icon and map colour.
				Job job = TownDraw.job(v.job());

				// The perk shows as a small mark beside the level.
				this.vName[i] = v.pinned() ? v.name() + " " + t("v.pinned") : v.name();
				this.vJob[i] = TownDraw.jobName(job);
				this.vLevel[i] = t("lvl", v.level()) + perkMark(v.perk());
				this.vHp[i] = (int) v.hp() + "/" + (int) v.maxHp();
				// Trait ids map to translated labels.
				this.vTrait[i] = Component.translatable("elnofen.trait." + v.trait().toLowerCase(Locale.ROOT))
						.getString();
				// With max HP 20, HP 9 is red (below 10), HP 15 yellow (below 16), and HP 16
				// green.
				this.vHpColor[i] = v.hp() < v.maxHp() * 0.5f ? C_RED
						: v.hp() < v.maxHp() * 0.8f ? C_YELLOW : C_GREEN;
				this.vJobEnum[i] = job;
			}
		}

		private void jobs(Overseer.Snapshot s) {
			int n = JOBS.length;

			// Per-job pin census, indexed by job ordinal.
			this.pinnedCount = new int[n];
			for (Overseer.VillagerRow v : s.villagers()) {
				// Out-of-range job numbers are left out of the pin count instead of throwing.
				if (v.pinned() && v.job() >= 0 && v.job() < n) {
					this.pinnedCount[v.job()]++;
				}
			}
			this.jobLine = new String[n];
			this.jobHave = new int[n];
			this.jobWant = new int[n];
			this.jobOverride = new int[n];
			for (int j = 0; j < n; j++) {
				// Arrays shorter than the job list count missing jobs as having and wanting 0,
				// with no override (-1).
				int have = j < s.jobHave().length ? s.jobHave()[j] : 0;
				int want = j < s.jobDesired().length ? s.jobDesired()[j] : 0;
				int ovr = j < s.jobOverride().length ? s.jobOverride()[j] : -1;

				this.jobHave[j] = have;
				this.jobWant[j] = want;
				this.jobOverride[j] = ovr;
				// The override suffix is added only when a manual target exists.
				this.jobLine[j] = t("job_line2", have, this.pinnedCount[j], want)
						+ (ovr >= 0 ? "  " + t("job_override", ovr) : "");
			}
		}

		private void players(List<Overseer.PlayerRow> list) {
			int n = list.size();

			this.playerName = new String[n];
			this.playerWhere = new String[n];
			for (int i = 0; i < n; i++) {
				Overseer.PlayerRow p = list.get(i);

				this.playerName[i] = p.self() ? p.name() + " " + t("player.you") : p.name();
				String mode = p.creative() ? t("player.creative") : t("player.survival");
				// Coordinates are shown only for players on the same level; others get the short
				// other-dimension label.
				this.playerWhere[i] = mode + " · " + (p.sameLevel()
						? p.x() + " " + p.y() + " " + p.z()
						: t("other_dimension_short"));
			}
		}

		private void control(Overseer.Snapshot s, Overseer.@Nullable ColonyRow sel) {
			// A forced stance shows the forced label; otherwise the snapshot's reason string picks
			// a reason.<value> key.
			this.stanceReason = s.stanceForced()
					? t("stance.forced")
					: t("reason." + s.stanceReason());
			this.stanceTitle = t("sec.stance", stanceName(s.stance()), this.stanceReason);
			this.stanceName = new String[STANCES.length];
			for (int i = 0; i < STANCES.length; i++) {
				this.stanceName[i] = Component.translatable(STANCES[i].key()).getString();
			}

			int rels = s.relations().size();

			this.relationLabel = new String[rels];
			this.relationColor = new int[rels];
			for (int i = 0; i < rels; i++) {
				Overseer.RelationRow rel = s.relations().get(i);

				// Positive values get an explicit plus: 80 reads +80, -60 reads -60, and 0 reads
				// 0.
				this.relationLabel[i] = rel.name() + ": " + (rel.value() > 0 ? "+" : "") + rel.value()
						+ (rel.feud() ? " " + t("rel.feud") : "");
				// Feuds are red whatever the value; otherwise 40 and above is green, below -20
				// orange, and the rest dim, so -20 is dim and -21 orange.
				this.relationColor[i] = rel.feud() ? C_RED
						: rel.value() >= 40 ? C_GREEN : rel.value() < -20 ? C_ORANGE : C_DIM;
			}

			// Null when there is nothing to report — the control tab reserves its row only while
			// this is set.
			this.enemyLine = s.enemyPlayers() <= 0 && s.garrison() <= 0
					? null
					: t("enemy_players", s.enemyPlayers(), s.garrison(), s.garrisonTarget());

			// Without a selected colony the per-colony strings and arrays are emptied so no
			// earlier colony's values remain.
			if (sel == null) {
				this.headerLine1 = "";
				this.headerLine2 = "";
				this.popTitle = "";
				this.warTitle = "";
				this.resourceName = new String[0];
				this.resourceLine = new String[0];
				return;
			}
			this.headerLine1 = sel.name() + " · " + t(sel.kind() == 0 ? "capital" : "village")
					+ " · " + stateName(sel);
			this.headerLine2 = t("colony_line", sel.alive(), sel.dormant(), sel.popCap(),
					sel.threat(), sel.x(), sel.y(), sel.z());

			int color = stateColor(sel);

			// A calm (green) colony's header uses the body-text colour.
			this.headerColor = color == C_GREEN ? C_TEXT : color;

			// An override of 0 or more is shown as manual; otherwise the colony's automatic cap is
			// shown.
			String pop = s.popOverride() >= 0
					? t("popcap_override", s.popOverride())
					: t("popcap_auto", sel.popCap());

			this.popTitle = t("sec.pop") + " " + pop;
			this.warTitle = t("sec.war", sel.threat(), warName(sel.warState()));

			// Takes the shortest of the three lengths so RESOURCES[i], res()[i] and caps()[i] are
			// all valid for every row built.
			int n = Math.min(RESOURCES.length, Math.min(sel.res().length, sel.caps().length));

			this.resourceName = new String[n];
			this.resourceLine = new String[n];
			for (int i = 0; i < n; i++) {
				this.resourceName[i] = Component
						.translatable("elnofen.resource." + RESOURCES[i].name().toLowerCase(Locale.ROOT))
						.getString();
				this.resourceLine[i] = this.resourceName[i] + ": " + sel.res()[i] + " / " + sel.caps()[i];
			}
		}
	}
}
