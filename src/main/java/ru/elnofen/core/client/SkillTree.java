package ru.elnofen.core.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.Books;
import ru.elnofen.core.player.BuildNodes;
import ru.elnofen.core.player.CharacterNodes;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SkillNode;
import ru.elnofen.core.player.Skills;

/**
 * The skill tree as one scrollable canvas: the class lane first, then one lane per branch, then the character track
 * and the build lane, top to bottom. Every node sits on a (lane, row, column) grid and every connector is drawn as
 * one elbow.
 *
 * <p>This class owns the laid-out rectangles (recomputed on layout/scroll/class changes), the lane headers, the
 * connectors and the node boxes. Hit testing and the scroll viewport live here too.
 *
 * @see SkillWeb
 */
final class SkillTree {
	/** Grid columns shared by every lane. */
	static final int COLS = 7;
	/** The class lane leads the canvas. */
	static final int CLASS_LANE = 0;
	/** First column of the spec nodes in the class lane. */
	static final int SPEC_COL0 = 3;

	/** Node box height. */
	static final int NODE_H = 18;
	/** Node disc radius. */
	static final int R = 8;
	/** Vertical pitch of node rows inside a lane. */
	static final int ROW = NODE_H + 4;
	/** Lane header band above its first row. */
	static final int LANE_HEAD = 22;
	/** Blank space under a lane's last row, before the next header. */
	static final int LANE_PAD = 6;
	/** Horizontal gutter between columns. */
	static final int COL_GAP = 12;

	/** Every lane: the class lane, the branches, then the character track, then the build lane - one flat canvas. */
	private static final int LANES = Skills.Branch.values().length + 3;
	/** The character track's lane. */
	private static final int CHAR_LANE = LANES - 2;
	/** The build lane: crafting groups below the character track. */
	private static final int BUILD_LANE = LANES - 1;

	// Palette.
	private static final int C_BRANCH_TINT = 0x16;
	/**
	 * The branch palette entries are alpha bytes only, combined with the lane's RGB in laneHeader.
	 */
	private static final int C_BRANCH_HEAD = 0x2e;
	private static final int C_BRANCH_RULE = 0x82;
	private static final int C_LOCKED_FRAME = 0xFF3A3F47;
	private static final int C_LOCKED_BG = 0xE0181A1E;
	private static final int C_OPEN_BG = 0xE020262E;
	private static final int C_OWNED_BG = 0xE01E3A22;
	private static final int C_LINE_DASH = 0x70A0A4AA;
	private static final int C_HOVER_BG = 0xE62C3440;
	private static final int C_RECENT = 0x60FFFFFF;

	/** Distance of a connector's knee from the child node when the child hangs to the side. */
	private static final int KNEE = 10;
	/** Length of one dash of a dashed connector. */
	private static final int DASH = 3;

	// Layout geometry in local space (kept for hit testing).
	/** The tree's left edge in the tab's coordinate space. */
	int x;
	/** The tree's top edge in the tab's coordinate space. */
	int y;
	/** Width of the tree viewport. */
	int w;
	/** Height of the tree viewport (the scroll range). */
	int h;
	/** Vertical pan offset (whole pixels) added to every lane. */
	int scroll;
	// Animated-scroll state: input moves the TARGET, draw eases the PAN toward it.

	/** Target pan offset (whole pixels) - where scrolling and lane focusing go. */
	private int target;

	/** Eased pan offset (fractional); chases {@link #target} each frame and rounds to {@link #scroll} for drawing. */
	private float scrollF;

	/** System millis of the previous animated frame (0 before the first draw). */
	private long lastAnimMs;

	/** Total content height (recomputed on layout and on every draw). */
	private int contentH;

	/** Per-node grid column ({@link #columnOf}). */
	private int[] column = new int[0];
	/** Per-node box x. */
	private int[] boxX = new int[0];
	/** Per-node box y. */
	private int[] boxY = new int[0];
	/** Per-node visibility: foreign class/spec nodes are hidden. */
	private boolean[] shown = new boolean[0];
	/**
	 * The node count the boxes were built for. -1 forces the first build.
	 */
	private int boxesGeometry = -1;
	/** Cached {@code trim(...)} per node at the width in {@link #nameWidth}; rebuilt when the geometry or the display
	 * language changes. Null = not computed yet. */
	private @Nullable String[] nameText = new String[0];
	private int[] nameWidth = new int[0];
	private SkillWeb.@Nullable WebCache nameCache;
	private @Nullable Language nameLanguage;
	/**
	 * MIN_VALUE never equals a real pan, so the first ensureBoxes always rebuilds.
	 */
	private int boxesScroll = Integer.MIN_VALUE;
	private int boxesX;
	private int boxesY;
	private int boxesW = -1;
	private int boxesClassVersion = -1;

	/** Per-lane header caches (lane 0 = class). */
	private final String[] laneName = new String[LANES];
	/** Lane count text ({@code "owned/total"}). */
	private final String[] laneCount = new String[LANES];
	/** Lane subtitle lines ({@code .desc} for branches, the path/spec description for the class lane). Cached. */
	private final Component[] laneDesc = new Component[LANES];
	private final int[] laneColor = new int[LANES];
	private final ItemStack[] laneIcon = new ItemStack[LANES];
	/**
	 * -1 forces the header caches to be filled on first use.
	 */
	private int headerSkillsVersion = -1;
	private int headerClassVersion = -1;

	/**
	 * Re-fit the viewport; clamps the pan so a shrinking canvas never leaves it hanging.
	 *
	 * @param x left edge
	 * @param y top edge
	 * @param w viewport width
	 * @param h viewport height
	 */
	void layout(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		// Both sizes are kept at 40 px or more so column and pan maths stay positive.
		this.w = Math.max(40, w);
		this.h = Math.max(40, h);
		contentH = contentHeight();
		// The largest pan is zero when the content fits the viewport.
		int max = Math.max(0, contentH - this.h);
		target = Mth.clamp(target, 0, max);
		scroll = Mth.clamp(scroll, 0, max);
		scrollF = Mth.clamp(scrollF, 0, max);
	}

	/**
	 * Viewport hit test in local space.
	 *
	 * @param mx screen x
	 * @param my screen y
	 * @return true when the point is inside the viewport
	 */
	boolean inside(double mx, double my) {
		return mx >= this.x && mx < this.x + this.w && my >= this.y && my < this.y + this.h;
	}

	/**
	 * Wheel scrolling (the drawn pan chases the target).
	 *
	 * @param dy wheel delta
	 */
	void scrollBy(int dy) {
		// The step is added to the target, not the drawn pan, so wheel ticks during an animation
		// add up.
		scrollTo(target + dy);
	}

	/**
	 * Jump to an absolute pan offset (clamped). Animated - {@link #draw} eases the drawn pan toward it.
	 *
	 * @param position target offset (pixels; clamped to the content range)
	 */
	void scrollTo(int position) {
		target = Mth.clamp(position, 0, Math.max(0, contentH - h));
	}

	/**
	 * Pan so a branch's header sits at the top of the viewport. Animated like every other pan.
	 *
	 * @param branch branch to focus
	 */
	void focus(Skills.Branch branch) {
		// Branch lanes start at 1 because lane 0 is the class lane.
		focusLane(branch.ordinal() + 1);
	}

	/** Pan to the class lane's header. */
	void focusClassLane() {
		focusLane(CLASS_LANE);
	}

	/**
	 * Pan a lane's header to the top of the viewport - the shared body of {@link #focus} and {@link #focusClassLane}.
	 *
	 * @param lane {@link Skills.Branch#ordinal()} + 1, or {@link #CLASS_LANE}
	 */
	private void focusLane(int lane) {
		scrollTo(laneOffset(lane));
	}

	/**
	 * Ease the drawn pan toward the target, frame-rate independent. Settles within half a pixel and snaps.
	 *
	 * @param now {@link net.minecraft.util.Util#getMillis()}
	 */
	private void animate(long now) {
		// The first frame has no previous timestamp, so it assumes a 16 ms step. Later steps are
		// capped at ANIM_MAX_DT. Example: k = 1 - exp(-dt * 14) is about 0.20 at dt = 0.016 and
		// about 0.75 at the 0.1 cap, so a stalled frame still closes at most three quarters of the
		// gap.
		float dt = lastAnimMs == 0L ? 0.016F : Math.min(ANIM_MAX_DT, (now - lastAnimMs) / 1000F);
		lastAnimMs = now;
		float k = 1F - (float) Math.exp(-dt * ANIM_RATE);
		scrollF += (target - scrollF) * k;
		// Without this snap the eased value only approaches the target and never reaches it.
		// Math.round would then keep the drawn pan one pixel off.
		if (Math.abs(target - scrollF) < 0.5F) {
			scrollF = target;
		}
		// The drawn pan is clamped again because contentH is recomputed every draw and may have
		// shrunk since the target was set.
		scroll = Mth.clamp(Math.round(scrollF), 0, Math.max(0, contentH - h));
	}

	/** Pan ease rate (per second, frame-rate independent). */
	private static final float ANIM_RATE = 14F;
	/** Longest simulated frame step; a hitched frame must not fling the pan across the whole canvas. */
	private static final float ANIM_MAX_DT = 0.1F;

	// Layout in rows: nodes live on (lane, row, column); every lane is a header band plus its rows,
	// and the pan moves the whole canvas.

	/**
	 * Pixel height of a lane: its header band plus one row per vertical step the lane needs, plus padding.
	 *
	 * @param lane lane index (0 = class, then branches, then the character track and the build lane)
	 * @return height in pixels
	 */
	private static int laneHeight(int lane) {
		// Branch and class lanes have two rows (straight and angled), the character track has 13
		// and the build lane has one per group. Example: a branch lane is 22 + 2 * 22 + 6 = 72 px.
		int rows = lane == CHAR_LANE ? 13 : lane == BUILD_LANE ? BuildNodes.Group.values().length : 2;
		return LANE_HEAD + rows * ROW + LANE_PAD;
	}

	/**
	 * Pixel offset of a lane's header from the top of the canvas.
	 *
	 * @param lane lane index
	 * @return offset in pixels
	 */
	private static int laneOffset(int lane) {
		int offset = 0;
		// Offsets are the sum of all earlier lane heights, so lane 2 starts at laneHeight(0) +
		// laneHeight(1).
		for (int l = 0; l < lane; l++) {
			offset += laneHeight(l);
		}
		return offset;
	}

	/**
	 * Total canvas height (all lane heights plus a small margin).
	 *
	 * @return total height in pixels
	 */
	private static int contentHeight() {
		// Passing LANES sums every lane. The extra 4 px leaves a margin under the build lane.
		return laneOffset(LANES) + 4;
	}

	/** Column width. */
	private int colW() {
		// Columns share the inner width but never drop below 52 px. Example: w = 400 gives (392) /
		// 7 = 56, so nodes are 44 px wide.
		return Math.max(52, (w - 8) / COLS);
	}

	/** Node box width (shared by hit testing and drawing). */
	private int nodeW() {
		return colW() - COL_GAP;
	}

	/** Header top in local space for a lane at the current pan. */
	private int laneTop(int lane) {
		return y + 2 - scroll + laneOffset(lane);
	}

	/** Lane a node belongs to: character track, build lane, the class lane for class/spec nodes, the branch otherwise. */
	private static int lane(SkillNode node) {
		// Character and build nodes are checked before the class flag, so those two lanes take
		// precedence.
		if (node.character()) return CHAR_LANE;
		if (node.build()) return BUILD_LANE;
		return node.classNode() ? CLASS_LANE : node.branch().ordinal() + 1;
	}

	/** Row inside its lane: the character slot, the build group, otherwise 1 for angled branch nodes and 0 for the rest. */
	private static int row(SkillNode node) {
		if (node.character()) return CharacterNodes.slot(node);
		BuildNodes.Group group = BuildNodes.group(node);
		if (group != null) return group.ordinal();
		// Class nodes always sit on row 0. Branch nodes drop to row 1 when they are angled.
		return !node.classNode() && node.angle() != 0F ? 1 : 0;
	}

	/** Grid column: rank on the character track, index in the build group, spec columns from {@link #SPEC_COL0},
	 * the path index for path nodes, the ring otherwise. */
	private static int columnOf(SkillNode node) {
		if (node.character()) return node.rank();
		if (node.build()) return BuildNodes.index(node);
		// A node missing from its spec list falls back to the spec's first column instead of the
		// column before it.
		if (node.spec() != null) return SPEC_COL0 + Math.max(0, Skills.specNodes(node.spec()).indexOf(node));
		return node.path() != null ? Math.max(0, Skills.pathNodes(node.path()).indexOf(node)) : node.ring();
	}

	private void ensureBoxes(SkillWeb.WebCache cache) {
		// Box rectangles depend on node count, pan, viewport origin, width and class state. Any
		// change to one of these rebuilds every box, while an unchanged frame returns here at
		// once.
		if (boxesGeometry == cache.n
			&& boxesScroll == scroll
			&& boxesX == x
			&& boxesY == y
			&& boxesW == w
			&& boxesClassVersion == ClientClassState.version) {
			return;
		}
		// Grid columns depend only on the nodes, not on pan or width. They are recomputed only
		// when the node count changes, which is also the only time the arrays are reallocated.
		if (boxesGeometry != cache.n) {
			column = new int[cache.n];
			boxX = new int[cache.n];
			boxY = new int[cache.n];
			shown = new boolean[cache.n];
			for (int i = 0; i < cache.n; i++) {
				column[i] = columnOf(cache.nodes[i]);
			}
		}
		boxesGeometry = cache.n;
		boxesScroll = scroll;
		boxesX = x;
		boxesY = y;
		boxesW = w;
		boxesClassVersion = ClientClassState.version;
		int colW = colW();
		for (int i = 0; i < cache.n; i++) {
			SkillNode node = cache.nodes[i];
			// Non-class nodes are always shown. Class nodes are shown only when the current class
			// allows them.
			shown[i] = !node.classNode() || ClientClassState.allows(node);
			boxX[i] = x + 4 + column[i] * colW;
			boxY[i] = laneTop(lane(node)) + LANE_HEAD + row(node) * ROW;
		}
	}

	private void ensureHeaders(SkillWeb.WebCache cache) {
		if (headerSkillsVersion == ClientSkillsState.version && headerClassVersion == ClientClassState.version) {
			return;
		}
		headerSkillsVersion = ClientSkillsState.version;
		headerClassVersion = ClientClassState.version;
		// Foreign class and spec nodes are skipped below, so counts match the nodes actually
		// drawn.
		int[] owned = new int[LANES];
		int[] total = new int[LANES];
		for (int i = 0; i < cache.n; i++) {
			SkillNode node = cache.nodes[i];
			if (node.classNode() && !ClientClassState.allows(node)) {
				continue; // foreign class/spec node: not on our map, not in our count
			}
			int lane = lane(node);
			total[lane]++;
			if (ClientSkillsState.has(node.id())) {
				owned[lane]++;
			}
		}
		PlayerPath pp = ClientClassState.path;
		PlayerSpec sp = ClientClassState.spec;
		if (pp == null) {
			laneName[CLASS_LANE] = Component.translatable("elnofen.screen.skills.class_lane").getString();
			laneDesc[CLASS_LANE] = Component.translatable("elnofen.class.button.none");
			laneColor[CLASS_LANE] = 0xFF9AA0A8;
			// A null icon makes laneHeader skip the icon and start the name at the left margin.
			laneIcon[CLASS_LANE] = null;
		} else {
			String pick = Component.translatable(pp.nameKey()).getString();
			if (sp != null) {
				pick += " · " + Component.translatable(sp.nameKey()).getString();
			}
			laneName[CLASS_LANE] = pick;
			laneDesc[CLASS_LANE] = Component.translatable(sp != null ? sp.descKey() : pp.descKey());
			laneColor[CLASS_LANE] = sp != null ? sp.color : pp.color;
			laneIcon[CLASS_LANE] = new ItemStack(sp != null ? sp.icon : pp.icon);
		}
		laneCount[CLASS_LANE] = owned[CLASS_LANE] + "/" + total[CLASS_LANE];

		for (Skills.Branch b : Skills.Branch.values()) {
			int lane = b.ordinal() + 1;
			laneName[lane] = Component.translatable(b.nameKey()).getString();
			laneCount[lane] = owned[lane] + "/" + total[lane];
			laneDesc[lane] = Component.translatable(b.nameKey() + ".desc");
			laneColor[lane] = b.color;
			// Branch, character and build icons are created once and kept. Only the class lane's
			// icon is replaced on each rebuild.
			if (laneIcon[lane] == null) {
				laneIcon[lane] = new ItemStack(SkillWeb.branchItem(b));
			}
		}

		// The character track.
		laneName[CHAR_LANE] = Component.translatable("elnofen.screen.skills.char_lane").getString();
		laneCount[CHAR_LANE] = owned[CHAR_LANE] + "/" + total[CHAR_LANE];
		laneDesc[CHAR_LANE] = Component.translatable("elnofen.screen.skills.char_lane.desc");
		laneColor[CHAR_LANE] = 0xFFD8D2C0;
		if (laneIcon[CHAR_LANE] == null) {
			laneIcon[CHAR_LANE] = new ItemStack(Items.APPLE);
		}

		// The build lane: counted against the number of groups.
		laneName[BUILD_LANE] = Component.translatable("elnofen.screen.skills.build_lane").getString();
		// The build lane's total is the number of groups, not the number of build nodes counted
		// above.
		laneCount[BUILD_LANE] = owned[BUILD_LANE] + "/" + BuildNodes.Group.values().length;
		laneDesc[BUILD_LANE] = Component.translatable("elnofen.screen.skills.build_lane.desc");
		laneColor[BUILD_LANE] = 0xFFE0A24A;
		if (laneIcon[BUILD_LANE] == null) {
			laneIcon[BUILD_LANE] = new ItemStack(Items.ANVIL);
		}
	}

	/**
	 * Display name for a node, fit to the column, via the cache invalidated whenever the geometry, the display
	 * language or the fit width changes.
	 *
	 * @param font font
	 * @param cache geometry
	 * @param i node index
	 * @param maxW fit width in pixels
	 * @return the fitted name
	 */
	private String nodeName(Font font, SkillWeb.WebCache cache, int i, int maxW) {
		Language lang = Language.getInstance();
		// These are identity checks. A new geometry cache, a different Language instance or a
		// resized node set drops every cached name.
		if (nameCache != cache || nameLanguage != lang || nameText.length != cache.n) {
			nameCache = cache;
			nameLanguage = lang;
			nameText = new String[cache.n];
			nameWidth = new int[cache.n];
		}
		String name = nameText[i];
		// A cached name is reused only when it was trimmed for the same width. Owned nodes and
		// priced nodes ask for different widths.
		if (name == null || nameWidth[i] != maxW) {
			name = TownDraw.trim(font, Component.translatable(cache.nodes[i].nameKey()), maxW);
			nameText[i] = name;
			nameWidth[i] = maxW;
		}
		return name;
	}

	/**
	 * Node under the cursor (local space); hidden foreign class/spec nodes are not pickable.
	 *
	 * @param mx screen x
	 * @param my screen y
	 * @return the hit node, or null
	 */
	@Nullable SkillNode nodeAt(int mx, int my) {
		// Boxes scrolled out of the viewport keep real coordinates, so the viewport test must come
		// first. Otherwise a click on the panel border could pick a hidden row.
		if (!inside(mx, my)) {
			return null;
		}
		SkillWeb.WebCache cache = SkillWeb.geometry();
		// Hit testing refreshes the boxes itself, so a click that arrives before the next draw
		// still uses the current pan.
		ensureBoxes(cache);
		int nodeW = nodeW();
		for (int i = 0; i < cache.n; i++) {
			if (shown[i]
				&& mx >= boxX[i]
				&& mx < boxX[i] + nodeW
				&& my >= boxY[i]
				&& my < boxY[i] + NODE_H) {
				return cache.nodes[i];
			}
		}
		return null;
	}

	/**
	 * One frame of the whole tree: panel, eased pan, geometry, then - under a scissor - lane headers, every
	 * connector, all node boxes, then the scrollbar.
	 *
	 * @param gg graphics
	 * @param font font
	 * @param hovered node under the cursor
	 * @param selected selected node (white ring)
	 * @param pulse pulse value shared by halos and frames
	 */
	void draw(GuiGraphicsExtractor gg, Font font, int hovered, int selected, float pulse) {
		TownDraw.panel(gg, x, y, w, h);
		// The content height is refreshed before animating so the pan clamp uses the current
		// canvas.
		contentH = contentHeight();
		animate(Util.getMillis());

		SkillWeb.WebCache cache = SkillWeb.geometry();
		ensureBoxes(cache);
		ensureHeaders(cache);
		int nodeW = nodeW();

		// The scissor is inset 1 px so lane fills and lines never cover the panel border.
		gg.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
		for (int lane = 0; lane < LANES; lane++) {
			int top = laneTop(lane);
			int height = laneHeight(lane);
			// Lanes that lie entirely outside the viewport are skipped.
			if (top + height < y || top > y + h) {
				continue; // lane off-screen
			}
			laneHeader(gg, font, lane, top, height);
		}
		for (int e = 0; e < cache.edgeCount; e++) {
			int a = cache.edgeFrom[e], b = cache.edgeTo[e];
			// Both endpoints must be shown, so no connector leads to a hidden foreign node.
			// Connectors are drawn before the boxes so the discs cover their ends.
			if (shown[a] && shown[b]) {
				connector(gg, cache.nodes[a], cache.nodes[b], boxX[a], boxY[a], boxX[b], boxY[b], pulse);
			}
		}
		for (int i = 0; i < cache.n; i++) {
			if (!shown[i]) {
				continue; // a foreign class/spec node
			}
			int bx = boxX[i], by = boxY[i];
			if (by + NODE_H < y || by > y + h) {
				continue;
			}
			SkillNode node = cache.nodes[i];
			boolean owned = ClientSkillsState.has(node.id());
			// "Owned", "offered" and "affordable" are exclusive in that order. Affordable is a
			// subset of offered.
			boolean offered = !owned && ClientSkillsState.available(node);
			boolean affordable = offered && ClientSkillsState.points >= node.cost();
			// Only the RGB is kept, because each use below supplies its own alpha through
			// ARGB.color.
			int branchRgb = cache.color[i] & 0xFFFFFF;
			// The disc centre sits R + 1 px inside the box, which centres it vertically in the 18
			// px box.
			int cx = bx + R + 1, cy = by + R + 1;
			int bg, ring, textCol;
			if (owned) {
				bg = C_OWNED_BG;
				ring = 0xFF5FD37A;
				textCol = 0xFFE6E9EC;
			} else if (affordable) {
				bg = C_OPEN_BG;
				// For pulse between 0 and 1, the ring alpha runs from 150 to 255.
				ring = ARGB.color(150 + (int) (105 * pulse), branchRgb);
				textCol = 0xFFE6E9EC;
			} else if (offered) {
				bg = C_OPEN_BG;
				ring = ARGB.color(170, branchRgb); // open but unaffordable: a steady branch-colored frame
				textCol = 0xFFE6E9EC;
			} else {
				bg = C_LOCKED_BG;
				ring = C_LOCKED_FRAME;
				textCol = 0xFF6A7078;
			}
			// Hover replaces only the background, so the ring still shows the node's state.
			if (node.id() == hovered) {
				bg = C_HOVER_BG;
			}
			// Only owned, affordable and open nodes glow; affordable picks pulse.
			if (owned) {
				SkillWeb.glow(gg, cx, cy, R + 6F, ARGB.color(60, branchRgb));
			} else if (affordable) {
				SkillWeb.glow(gg, cx, cy, R + 7F, ARGB.color(60 + (int) (60 * pulse), branchRgb));
			} else if (offered) {
				SkillWeb.glow(gg, cx, cy, R + 5F, ARGB.color(40, branchRgb));
			}
			SkillWeb.discSprite(gg, cx, cy, R, bg);
			SkillWeb.ringSprite(gg, cx, cy, R, ring);
			if (affordable) {
				SkillWeb.ringSprite(gg, cx, cy, R + 2.5F + pulse, ARGB.color(60 + (int) (120 * pulse), 0xFFC83C));
			}
			if (node.id() == selected) {
				SkillWeb.ringSprite(gg, cx, cy, R + 2.5F, 0xFFFFFFFF);
			}
			if (ClientSkillsState.RECENT.containsKey(node.id())) {
				SkillWeb.discSprite(gg, cx, cy, R, C_RECENT);
			}
			SkillWeb.nodeIcon(gg, font, cache.tex[i], cache.icon[i], node.glyph(), cx, cy, 8, !offered && !owned);

			int tx = bx + R * 2 + 6;
			// The text width is what remains after the disc and margins. The price label and a 3
			// px gap come off it below.
			int tw = nodeW - R * 2 - 8;
			if (owned) {
				gg.text(font, "✔", cx + 3, cy - 1, 0xFF5FD37A, false);
			} else {
				String priceLabel = String.valueOf(node.cost());
				tw -= font.width(priceLabel) + 3;
				gg.text(font, priceLabel, bx + nodeW - 3 - font.width(priceLabel), by + 5, affordable ? 0xFFFFC83C : 0xFF6A7078, false);
			}
			// The floor of 8 px keeps the trim width positive on very narrow columns.
			gg.text(font, nodeName(font, cache, i, Math.max(8, tw)), tx, by + 5, textCol, false);
			// Second line: the locked-book hint, else the build group name, else the crossroads neighbour.
			Books.Book grantBook = Books.byKey(node.grant());
			// The locked-book hint shows only on rank-0 nodes whose book the class has not been
			// granted.
			if (grantBook != null && node.rank() == 0 && !ClientClassState.hasGrant(grantBook.key)) {
				gg.text(
					font,
					TownDraw.trim(
						font,
						Component.translatable("elnofen.class.node_locked_book_short", Component.translatable(grantBook.sectorKey())),
						nodeW - R * 2 - 6
					),
					tx,
					by + NODE_H + 1,
					ARGB.color(200, 0xC9A66B),
					false
				);
			} else if (node.build() && BuildNodes.index(node) == 0) {
				BuildNodes.Group gHint = BuildNodes.group(node);
				if (gHint != null) {
					gg.text(
						font,
						TownDraw.trim(font, Component.translatable("elnofen.screen.skills.build_row", Component.translatable(gHint.nameKey())), nodeW - R * 2 - 6),
						tx,
						by + NODE_H + 1,
						ARGB.color(200, 0xE0A24A),
						false
					);
				}
			} else if (node.crossroad()) {
				SkillNode foreign = null;
				// When several prerequisites come from other branches, the last one found names
				// the hint.
				for (int prereq : node.prereqs()) {
					SkillNode p = Skills.byId(prereq);
					if (p != null && p.branch() != node.branch()) {
						foreign = p;
					}
				}
				if (foreign != null) {
					String hint = "+ " + Component.translatable(foreign.branch().nameKey()).getString();
					gg.text(font, TownDraw.trim(font, Component.literal(hint), nodeW - R * 2 - 6), tx, by + NODE_H + 1, ARGB.color(200, foreign.branch().color & 0xFFFFFF), false);
				}
			}
		}
		gg.disableScissor();
		// The scrollbar works in 16 px steps, and (contentH + 15) / 16 rounds the content size up.
		TownDraw.scrollbar(gg, x + w - 4, y + 1, 3, h - 2, scroll / 16, (contentH + 15) / 16, h / 16);
	}

	/** Lane background tint, header band and rule, color stripe, icon, name, count and subtitle. */
	private void laneHeader(GuiGraphicsExtractor gg, Font font, int lane, int top, int height) {
		int rgb = laneColor[lane] & 0xFFFFFF;
		// Fills stop 3 px short of the lane height, which leaves a gap between lanes.
		gg.fill(x + 1, top, x + w - 1, top + height - 3, ARGB.color(C_BRANCH_TINT, rgb));
		gg.fill(x + 1, top, x + w - 1, top + LANE_HEAD - 3, ARGB.color(C_BRANCH_HEAD, rgb));
		gg.fill(x + 1, top + LANE_HEAD - 3, x + w - 1, top + LANE_HEAD - 2, ARGB.color(C_BRANCH_RULE, rgb));
		gg.fill(x + 1, top, x + 3, top + height - 3, laneColor[lane]);
		int tx = x + 7;
		ItemStack icon = laneIcon[lane];
		if (icon != null) {
			gg.pose().pushMatrix();
			gg.pose().translate(x + 5, top + 2);
			gg.pose().scale(0.75F, 0.75F);
			gg.item(icon, 0, 0);
			gg.pose().popMatrix();
			tx += 14;
		}
		String name = laneName[lane];
		String count = laneCount[lane];
		int cw = count == null ? 0 : font.width(count);
		// The name's width leaves room for the right-aligned count.
		if (name != null) TownDraw.trimmed(gg, font, Component.literal(name), tx, top + 2, Math.max(8, w - (tx - x) - cw - 12), laneColor[lane]);
		if (count != null) gg.text(font, count, x + w - 6 - cw, top + 2, 0xFF6A7078, false);
		// Subtitle: the branch description, or the class lane's path/spec description.
		Component desc = laneDesc[lane];
		if (desc != null) TownDraw.trimmed(gg, font, desc, x + 7, top + 11, Math.max(8, w - 14 - cw - 4), 0xFF9AA0A8);
	}

	/**
	 * Elbow between two node boxes: an owned child gets a thick path, an available child of an owned node gets a
	 * pulsing line, the rest are dashed.
	 */
	private void connector(
		GuiGraphicsExtractor gg,
		SkillNode from,
		SkillNode to,
		int fromX,
		int fromY,
		int toX,
		int toY,
		float pulse
	) {
		// Box corners → node centers (boxes carry the pan).
		int x1 = fromX + R + 1, y1 = fromY + R + 1, x2 = toX + R + 1, y2 = toY + R + 1;
		// The 2 px slack keeps a thick line whose centre is just off-screen from being cut short.
		if (Math.max(y1, y2) < y - 2 || Math.min(y1, y2) > y + h + 2) {
			return; // off-screen
		}
		boolean owned = ClientSkillsState.has(to.id());
		// On a connector, "offered" also requires the parent to be owned. This is stricter than
		// the node box's state, so an available node with an unowned parent draws a dashed line.
		boolean offered = ClientSkillsState.has(from.id()) && ClientSkillsState.available(to);
		int branchRgb = SkillWeb.nodeColor(to);
		if (owned) {
			elbow(gg, x1, y1, x2, y2, 4, ARGB.color(40, 0x5FD37A), false); // under-glow
			elbow(gg, x1, y1, x2, y2, 2, 0xFF5FD37A, false);
		} else if (offered) {
			elbow(gg, x1, y1, x2, y2, 1, ARGB.color(150 + (int) (105 * pulse), branchRgb & 0xFFFFFF), false);
		} else {
			elbow(gg, x1, y1, x2, y2, 1, C_LINE_DASH, true);
		}
	}

	private static void elbow(GuiGraphicsExtractor gg, int x1, int y1, int x2, int y2, int t, int color, boolean dash) {
		if (y1 == y2) {
			hline(gg, x1, x2, y1, t, color, dash);
		} else {
			// The knee sits just before the child when it hangs far to the side, otherwise midway between the nodes.
			int knee = x2 > x1 + 20 ? x2 - KNEE : x2 < x1 - 20 ? x2 + KNEE : (x1 + x2) / 2;
			hline(gg, x1, knee, y1, t, color, dash);
			vline(gg, knee, y1, y2, t, color, dash);
			hline(gg, knee, x2, y2, t, color, dash);
		}
	}

	private static void hline(GuiGraphicsExtractor gg, int x1, int x2, int y, int t, int color, boolean dash) {
		int a = Math.min(x1, x2), b = Math.max(x1, x2);
		// Zero-length segments, such as a knee that lands on an endpoint, draw nothing.
		if (b - a < 1) {
			return;
		}
		// The line is centred on y. Example: t = 4 gives rows y - 2 to y + 1.
		int y0 = y - t / 2;
		if (dash) {
			// Dashes repeat every 6 px: 3 px drawn, then 3 px blank.
			for (int xx = a; xx < b; xx += 6) {
				gg.fill(xx, y0, Math.min(xx + DASH, b), y0 + t, color);
			}
		} else {
			gg.fill(a, y0, b, y0 + t, color);
		}
	}

	private static void vline(GuiGraphicsExtractor gg, int x, int y1, int y2, int t, int color, boolean dash) {
		int a = Math.min(y1, y2), b = Math.max(y1, y2);
		if (b - a < 1) {
			return;
		}
		int x0 = x - t / 2;
		if (dash) {
			for (int yy = a; yy < b; yy += 6) {
				gg.fill(x0, yy, x0 + t, Math.min(yy + DASH, b), color);
			}
		} else {
			gg.fill(x0, a, x0 + t, b, color);
		}
	}
}
