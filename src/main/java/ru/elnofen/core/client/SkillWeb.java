package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.player.BuildNodes;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.Progression;
import ru.elnofen.core.player.SkillNode;
import ru.elnofen.core.player.Skills;

/// The skill web: the geometry cache, the pan/zoom camera, hit-testing and
/// every painting routine.
final class SkillWeb {
    /// Radii in layout units at zoom 1.0.
    static final float HUB_R = 14.0F;
    static final float PATH_R = 44.0F;
    static final float RING0 = 70.0F;
    static final float RING_STEP = 26.0F;
    static final float SPEC_R = 244.0F;
    static final float NAMES_R = 222.0F;
    static final float CHAR_R = 280.0F;
    static final float CHAR_STEP = 17.0F;
    static final float CHAR_ORNAMENT_STEP = 4.8F;
    static final float BUILD_R = 399.0F;
    static final float CLAMP_R = 420.0F;
    static final int RINGS = 5;

    /// Sprite sheet with the disc, ring, glow and diamond cells.
    static final Identifier WEB_TEX = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/web.png");
    /// Backdrop drawn behind the web.
    static final Identifier WEB_BG = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/web_bg.png");
    /// Node frames in 24 px cells: rows by node kind, columns by node state.
    static final Identifier FRAMES_TEX = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/skill_frames.png");
    /// Badge for nodes whose grant is still missing.
    static final Identifier LOCK_TEX = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/lock_badge.png");

    /**
     * The 64 px sheet holds a 2x2 grid of 32 px cells.
     */
    private static final int TEX_SIZE = 64;
    /// Cell size inside `web.png`.
    private static final int SPRITE = 32;
    /// Cell coordinates inside `web.png`.
    private static final int SPR_DISC_X = 0, SPR_DISC_Y = 0;
    private static final int SPR_RING_X = SPRITE, SPR_RING_Y = 0;
    private static final int SPR_GLOW_X = 0, SPR_GLOW_Y = SPRITE;
    private static final int SPR_DIAMOND_X = SPRITE, SPR_DIAMOND_Y = SPRITE;

    private static final int EDGE_DASH = 0x60A8A8A8;                /// unreachable edge
    private static final int GUIDE = 0x30FFFFFF;                    /// ring guides
    private static final int SPOKE_ALPHA = 0x38;
    private static final int HUB_FILL = 0xFF16221E;
    private static final int LOCK_TINT = 0xA0101418;
    private static final int COST_BADGE_BG = 0xE0202020;
    /// Track under the hub's level progress arc.
    private static final int LEVEL_RING_BG = 0x50FFFFFF;
    /// Glow under owned nodes.
    private static final int OWNED_GLOW_ALPHA = 0x40;
    /// Glow behind the chosen path's sector.
    private static final int SECTOR_GLOW_ALPHA = 0x24;
    /// Segments of the gradient edges leading to an available node.
    private static final int GRADIENT_SEGMENTS = 6;

    /// Long dashed lines are drawn as at most this many dashes.
    private static final int MAX_DASHES = 16;
    private static final float DASH_LEN = 3f;

    /// Ticks around the character lane, one every 10 degrees.
    private static final int CHAR_TICKS = 36;
    /// Exponential ease rate toward `targetZoom/targetOffset`, per second.
    private static final float ANIM_RATE = 12f;
    /// Longest animation step per frame, in seconds, even when a frame stalls.
    private static final float ANIM_MAX_DT = 0.1f;
    /// Period of the sparks travelling along owned edges.
    private static final double PULSE_PERIOD_MS = 1400.0;
    /// Spark phase offset per edge index, so neighbouring edges don't pulse in
    /// unison.
    private static final float PULSE_PHASE = 0.137f;
    /// Breathing period of affordable nodes.
    private static final double BREATH_PERIOD_MS = 260.0;
    /**
     * This is the divisor of the sine argument, not its period. `sin(now / 320)` repeats every 2π
     * * 320 ≈ 2011 ms, and the pulse swings between 0.1 and 1.0.
     */
    private static final double EDGE_PULSE_MS = 320.0;
    /// The purchase burst's lifetime, ms.
    private static final long BURST_MS = 1200L;
    /// Sparks around a purchase burst.
    private static final int BURST_SPARKS = 8;
    /// Labels are re-trimmed per zoom bucket, so panning only re-reads the
    /// cache.
    private static final int LABEL_ZOOM_BUCKETS = 8;

    /// Segments of one full ring.
    private static final int RING_SEGMENTS = 48;
    static final float ZOOM_MIN = 0.30f;
    static final float ZOOM_MAX = 2.50f;

    static final int NODE_MIN = 6;
    static final int NODE_MAX = 24;
    /// Node radius at zoom 1.0.
    static final float NODE_BASE_R = 9.0F;
    static final int ICON_MIN_R = 7;
    /// Node labels show from this zoom on.
    static final float LABEL_MIN_ZOOM = 0.7f;

    /// The hub points, character, path and spec captions show from this zoom
    /// on.
    static final float CAPTION_MIN_ZOOM = 0.8f;
    /// Edge sparks are drawn from this zoom on.
    static final float PULSE_MIN_ZOOM = 0.5f;

    /// Layout span fitted into the panel on the first layout.
    static final float INITIAL_FIT = 640f;
    static final float FOCUS_R = 122f;
    static final float SECTOR_DEG = 72f;
    static final float DEG2RAD = (float) (Math.PI / 180.0);

    /**
     * Shared by every `SkillWeb`. Per-instance arrays are resized against it in the `ensure*`
     * methods.
     */
    private static @Nullable WebCache geometry;

    /**
     * All zero until the first `layout`. `zoom <= 0` means "not laid out yet".
     */
    float zoom;
    float offsetX;
    float offsetY;
    float targetZoom;
    float targetOffX;
    float targetOffY;
    private long lastAnimMs;

    int x;
    int y;
    int w;
    int h;

    /// Per-node on-screen position, refreshed in one pass by `ensurePositions`
    /// and read back by hit-testing and the painters.
    private float[] xs = new float[0];
    private float[] ys = new float[0];
    private boolean positionsValid;

    /// Per-node flags, recomputed in one pass only when progress, class, or
    /// points changed.
    private boolean[] owned = new boolean[0];
    private boolean[] avail = new boolean[0];
    private boolean[] afford = new boolean[0];
    /// Class nodes the player's class doesn't allow are hidden.
    private boolean[] visible = new boolean[0];
    /// Unowned nodes blocked by a rival.
    private boolean[] blocked = new boolean[0];
    private boolean[] edgeVisible = new boolean[0];
    private boolean[] edgeOwned = new boolean[0];
    private boolean[] edgeAvail = new boolean[0];
    /**
     * Indexed by `Branch.ordinal()`.
     */
    private final int[] ownedPerBranch = new int[Skills.Branch.values().length];
    private int ownedPathNodes;
    private int ownedSpecNodes;
    private int ownedCharNodes;
    private int ownedBuildNodes;
    private @Nullable String charCaption;
    private @Nullable String charLabel;
    private @Nullable String buildLabel;

    /**
     * The -1 sentinels force the first `ensureData` to run.
     */
    private int dataSkillsVersion = -1;
    private int dataClassVersion = -1;
    private int dataPoints = -1;

    /// Per-node text, refitted on a zoom-bucket change.
    private String[] label = new String[0];
    private int[] labelW = new int[0];
    /**
     * The -1 values force the first label fill.
     */
    private int labelBucket = -1;
    private int labelGeometrySize = -1;

    /// Per-branch captions and widths, keyed by `Branch.ordinal()`, rebuilt only
    /// when the inputs (class assignment, per-branch ownership, panel width)
    /// change.
    private final String[] branchCaption = new String[Skills.Branch.values().length];
    private final int[] branchCaptionW = new int[Skills.Branch.values().length];
    private @Nullable String pathCaption;
    private @Nullable String specCaption;
    /// The `(skillsVersion, classVersion, panel width)` triple the caption set
    /// was built against.
    private int captionSkillsVersion = -1;
    private int captionClassVersion = -1;
    private int captionWidth = -1;

    /// Cached unspent-points caption under the hub.
    private @Nullable Component pointsCaption;
    /**
     * -1 never matches a point count, so the first caption is always built.
     */
    private int pointsCaptionValue = -1;

    /// Item stacks of the hub emblem, rebuilt when the path or spec changes.
    private @Nullable ItemStack pathIcon;
    private @Nullable PlayerPath pathIconPath;
    private @Nullable ItemStack specIcon;
    private @Nullable PlayerSpec specIconSpec;

    /// 16x16 branch icon.
    static Identifier branchIcon(Skills.Branch branch) {
        return Identifier.fromNamespaceAndPath("elnofen", "textures/gui/branch/" + branch.key + ".png");
    }

    /// The themed ring texture of a spec node, null when the resources don't
    /// ship one.
    static @Nullable Identifier ringTexture(SkillNode node) {
        // Only spec nodes with a non-empty key can have a themed ring.
        if (node.spec() == null || node.key() == null || node.key().isEmpty()) return null;
        Identifier id = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/ring/" + node.key() + ".png");
        // This resource lookup runs once per node while `WebCache` is built, never per frame.
        return Minecraft.getInstance().getResourceManager().getResource(id).isPresent() ? id : null;
    }

    /// 16x16 path icon.
    static Identifier pathIcon(PlayerPath path) {
        return Identifier.fromNamespaceAndPath("elnofen", "textures/gui/path/" + path.key + ".png");
    }

    /// One frame cell from the frame sheet, centred on the node. The 24 px cell
    /// is scaled so that its inner 18 px span the node diameter.
    static void frame(GuiGraphicsExtractor gg, float cx, float cy, float r, int row, int col, int argb) {
        int cell = 24;
        // r 9 gives a 24 px cell; r 3 gives 8. The size never drops below 6 px.
        int size = Math.max(6, Math.round(2f * r * cell / 18f));
        gg.blit(RenderPipelines.GUI_TEXTURED, FRAMES_TEX, Math.round(cx - size / 2f), Math.round(cy - size / 2f),
                col * cell, row * cell, size, size, cell, cell, 96, 96, argb);
    }

    /// A 16x16 texture drawn at `size`, centred on (`cx`, `cy`).
    static void icon16(GuiGraphicsExtractor gg, Identifier id, float cx, float cy, int size) {
        gg.blit(RenderPipelines.GUI_TEXTURED, id, Math.round(cx - size / 2f), Math.round(cy - size / 2f),
                0f, 0f, size, size, 16, 16, 16, 16, 0xFFFFFFFF);
    }

    /// The shared geometry cache, rebuilt when the size of `Skills.ALL` changes.
    static WebCache geometry() {
        WebCache c = geometry;
        // Only the node count is compared, so the cache is reused as long as `Skills.ALL` keeps
        // its size.
        if (c == null || c.builtSize != Skills.ALL.size()) {
            c = new WebCache(Skills.ALL);
            geometry = c;
        }
        return c;
    }

    // ---------- static geometry ----------

    /// Nodes off the branch axis, crossroads excepted, sit half a ring further
    /// out.
    private static float ringPos(SkillNode n) {
        // For example, ring 2 off-axis sits at 2.5, i.e. 70 + 2.5 * 26 = 135 units.
        return n.ring() + ((n.angle() != 0f && !n.crossroad()) ? 0.5f : 0f);
    }

    /// Base radius in layout units at zoom 1.0.
    static float baseRadius(SkillNode n) {
        if (n.build()) return BUILD_R;
        // Each rank steps 17 units out: rank 3 sits at 280 + 51 = 331.
        if (n.character()) return CHAR_R + n.rank() * CHAR_STEP;
        if (n.classNode()) return (n.spec() != null) ? SPEC_R : PATH_R;
        return RING0 + ringPos(n) * RING_STEP;
    }

    /// Node color: build and character nodes have fixed tones, class nodes
    /// their class color, leaves their branch color.
    static int nodeColor(SkillNode n) {
        if (n.build()) return 0xFFE0A24A;
        if (n.character()) return n.id() >= 500 ? 0xFFC9A66B : 0xFFD8D2C0;
        return n.classNode() ? n.classColor() : n.branch().color;
    }

    /// Effects with their own icon item, in priority order; `ICON_ITEMS` holds
    /// the item for the same index.
    private static final Effect[] ICON_EFFECTS = {
            Effect.BLEED_STRIKES, Effect.STUN_STRIKES, Effect.CRUSH_STRIKES,
            Effect.DODGE_CHANCE, Effect.ARROW_PIERCE, Effect.ARROW_POISON,
            Effect.ARROW_SLOW, Effect.WIND_DASH, Effect.FIRE_RESIST,
            Effect.BURNING_STRIKES,
            Effect.LIFESTEAL, Effect.REGEN, Effect.HEALTH_BONUS, Effect.ARMOR_BONUS,
            Effect.KNOCKBACK_RESIST, Effect.SAFE_FALL,
            Effect.SPEED_BONUS, Effect.MINING_SPEED, Effect.HUNGER_FLOOR,
            Effect.LUCK_BONUS, Effect.OXYGEN_BONUS,
            Effect.ATTACK_BONUS, Effect.TRAP_DAMAGE, Effect.TRAP_RADIUS,
            Effect.TRAP_CREDIT, Effect.TRADE_DISCOUNT, Effect.TRADE_FAVOUR,
            Effect.INTIMIDATION, Effect.WAR_CRY, Effect.ARROW_DODGE,
            Effect.SEE_INTEGRITY, Effect.INTEL_LEVEL, Effect.RESEARCH_THEFT,
            Effect.RAID_WARNING, Effect.BELL_HEARING, Effect.WAR_NEWS,
            Effect.QUEST_REWARD, Effect.QUEST_MOB_COUNT,
            Effect.FIREFIGHTER, Effect.HEARTH, Effect.LODGER,
            Effect.ROAD_SPEED, Effect.BODYGUARD, Effect.ALLY_HELP, Effect.SPOILS,
            Effect.TROPHY_CAP,
            Effect.ALTAR_DAMAGE, Effect.ALTAR_FORCE, Effect.BLOCK_BREAK_SPEED_COLONY,
            Effect.ABILITY_POWER, Effect.COOLDOWN_RATE, Effect.SUMMON_TIME,
            Effect.PET_POWER, Effect.ABILITY_SLOTS,
            Effect.ARCHIVE, Effect.GIFT_VALUE,
    };

    private static final Item[] ICON_ITEMS = {
            Items.REDSTONE, Items.MACE, Items.IRON_AXE, Items.RABBIT_HIDE, Items.SPECTRAL_ARROW,
            Items.SPIDER_EYE, Items.SNOWBALL, Items.WIND_CHARGE, Items.MAGMA_CREAM, Items.BLAZE_POWDER,
            Items.WITHER_ROSE, Items.GOLDEN_APPLE, Items.APPLE, Items.IRON_CHESTPLATE, Items.ANVIL, Items.FEATHER,
            Items.SUGAR, Items.IRON_PICKAXE, Items.BREAD, Items.RABBIT_FOOT, Items.TURTLE_HELMET,
            Items.IRON_SWORD, Items.TRIPWIRE_HOOK, Items.TRIPWIRE_HOOK, Items.TRIPWIRE_HOOK, Items.EMERALD,
            Items.EMERALD, Items.GOAT_HORN, Items.GOAT_HORN, Items.ARROW,
            Items.SPYGLASS, Items.SPYGLASS, Items.SPYGLASS,
            Items.BELL, Items.BELL, Items.BELL, Items.PAPER, Items.PAPER,
            Items.WATER_BUCKET, Items.CAMPFIRE, Items.CAMPFIRE,
            Items.LEATHER_BOOTS, Items.IRON_HELMET, Items.IRON_HELMET, Items.GOLD_INGOT, Items.GOLD_INGOT,
            Items.TNT, Items.TNT, Items.IRON_PICKAXE,
            Items.AMETHYST_SHARD, Items.CLOCK, Items.BONE, Items.LEAD, Items.ENCHANTED_BOOK, Items.WRITABLE_BOOK, Items.CAKE,
    };

    static Item branchItem(Skills.Branch branch) {
        return switch (branch) {
            case SHADOW -> Items.FEATHER;
            case DIPLOMAT -> Items.EMERALD;
            case WARLORD -> Items.IRON_SWORD;
            case ENGINEER -> Items.REDSTONE;
            case HUNTER -> Items.BOW;
            case DEFENDER -> Items.SHIELD;
            case LORE -> Items.BOOK;
            case WAYFARER -> Items.COMPASS;
        };
    }

    static @Nullable Item nodeItem(@Nullable SkillNode n) {
        if (n == null) return null;

        // The first effect with its own icon wins.
        for (int i = 0; i < ICON_EFFECTS.length && i < ICON_ITEMS.length; i++)
            if (n.has(ICON_EFFECTS[i])) return ICON_ITEMS[i];

        // Then the spec or path item.
        if (n.spec() != null) return n.spec().icon;
        if (n.path() != null) return n.path().icon;

        // Leaves fall back to their branch item; character and build nodes get
        // none.
        if (!n.character() && !n.build()) return branchItem(n.branch());

        return null;
    }

    /// The node's cached item icon.
    static @Nullable ItemStack iconOf(@Nullable SkillNode n) {
        if (n == null) return null;
        WebCache c = geometry();
        int i = c.indexOf(n.id());
        return i >= 0 ? c.icon[i] : null;
    }

    static @Nullable Identifier texOf(@Nullable SkillNode n) {
        if (n == null) return null;
        WebCache c = geometry();
        int i = c.indexOf(n.id());
        return i >= 0 ? c.tex[i] : null;
    }

    private static boolean bookLocked(SkillNode n) {
        // A node without a grant is never locked.
        return n.grant() != null && !ClientClassState.hasGrant(n.grant());
    }

    // ---------- camera ----------

    private float initialZoom() {
        // For example, a 320x240 panel gives 240 / 640 = 0.375, and 2000 px gives 3.125, clamped
        // to 2.5.
        return net.minecraft.util.Mth.clamp(Math.min(w, h) / INITIAL_FIT, ZOOM_MIN, ZOOM_MAX);
    }

    void layout(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = Math.max(40, w);
        this.h = Math.max(40, h);
        // Only the first layout fits the zoom; later resizes keep the camera
        // and merely clamp it.
        if (zoom <= 0f) { zoom = initialZoom(); targetZoom = zoom; }
        clampOffset();
        positionsValid = false;
    }

    /// Eases the camera back to the initial fit, centred on the hub.
    void reset() {
        // Before any layout (w == 0) the target becomes 0. `animate` then adopts the current zoom
        // instead of easing to 0.
        targetZoom = w > 0 ? initialZoom() : 0f;
        targetOffY = targetOffX = 0f;
        if (zoom <= 0f) zoom = targetZoom;
    }

    void zoom(float factor) {
        zoomAt(factor, x + w / 2.0, y + h / 2.0);
    }

    /// Zoom about a screen point: the web point under (mx, my) stays fixed.
    void zoomAt(float factor, double mx, double my) {
        // Before the first layout `targetZoom` is 0. Falling back to the current zoom or ZOOM_MIN
        // keeps the divisions below off zero.
        if (targetZoom <= 0f) targetZoom = zoom > 0f ? zoom : ZOOM_MIN;
        float px = (float) (mx - (x + w / 2.0));
        float py = (float) (my - (y + h / 2.0));
        // The anchor is measured against the target camera, not the current frame. Several wheel
        // steps in a row therefore compound from where the animation is heading. Example: cursor
        // 100 px right of centre, target offset 0, zoom 1, factor 2 gives qx 100, then targetOffX
        // = 100 - 100 * 2 = -100, and the web point stays under the cursor.
        float qx = (px - targetOffX) / targetZoom;
        float qy = (py - targetOffY) / targetZoom;
        // The zoom is clamped before the offset is solved, so the anchor stays fixed even when the
        // factor hits a limit. Only `clampOffset` may shift it afterwards.
        targetZoom = net.minecraft.util.Mth.clamp(targetZoom * factor, ZOOM_MIN, ZOOM_MAX);
        targetOffX = px - qx * targetZoom;
        targetOffY = py - qy * targetZoom;
        clampOffset();
    }

    void pan(float dx, float dy) {
        // A drag moves the camera immediately as well as its target, so panning
        // does not lag behind the cursor.
        targetOffX += dx;
        targetOffY += dy;
        offsetX += dx;
        offsetY += dy;
        clampOffset();
        positionsValid = false;
    }

    /// Eases the camera toward the branch's sector; the zoom stays put.
    void focus(Skills.Branch sector) {
        // The distance is scaled by the target zoom, so the pan matches the zoom the camera is
        // heading to.
        focusAngle(sector.degrees(), FOCUS_R * targetZoom);
    }

    /// Eases the camera toward the chosen path's sector.
    void focusPath() {
        PlayerPath path = ClientClassState.path;
        if (path != null) focusAngle(path.centreDeg, PATH_R * targetZoom);
    }

    private void focusAngle(float deg, float r) {
        float a = deg * DEG2RAD;
        // The offset is the negative of the sector direction on screen, which moves the point at
        // that angle and distance to the panel centre.
        targetOffX = -net.minecraft.util.Mth.sin(a) * r;
        targetOffY = net.minecraft.util.Mth.cos(a) * r;
        clampOffset();
    }

    private void clampOffset() {
        // The limits scale with zoom and are floored at ZOOM_MIN, so a 0 zoom before layout
        // doesn't pin the offset to 0. At zoom 1 the offset may reach ±420 px; at 2.5, ±1050 px.
        float z = Math.max(zoom, ZOOM_MIN);
        float tz = Math.max(targetZoom, ZOOM_MIN);
        float lim = CLAMP_R * z;
        float tLim = CLAMP_R * tz;
        offsetX = net.minecraft.util.Mth.clamp(offsetX, -lim, lim);
        offsetY = net.minecraft.util.Mth.clamp(offsetY, -lim, lim);
        targetOffX = net.minecraft.util.Mth.clamp(targetOffX, -tLim, tLim);
        targetOffY = net.minecraft.util.Mth.clamp(targetOffY, -tLim, tLim);
    }

    /// Exponential ease of zoom and offset toward their targets.
    private void animate(long now) {
        // The first frame assumes 16 ms. A stalled frame is capped at 0.1 s, so the camera never
        // jumps. At 60 fps k = 1 - exp(-0.016 * 12) ≈ 0.175 of the remaining distance per frame;
        // at the 0.1 s cap k ≈ 0.70.
        float dt = lastAnimMs == 0 ? 0.016f : Math.min(ANIM_MAX_DT, (now - lastAnimMs) / 1000f);
        lastAnimMs = now;
        if (targetZoom <= 0f) targetZoom = zoom;
        float k = 1f - (float) Math.exp(-dt * ANIM_RATE);
        float z0 = zoom;
        float ox = offsetX;
        float oy = offsetY;
        zoom += (targetZoom - zoom) * k;
        offsetX += (targetOffX - offsetX) * k;
        offsetY += (targetOffY - offsetY) * k;
        // An exponential ease never lands exactly, so small remainders snap to the target. Without
        // the snap, `positionsValid` would be cleared on every frame forever.
        if (Math.abs(targetZoom - zoom) < 0.001f) zoom = targetZoom;
        if (Math.abs(targetOffX - offsetX) < 0.05f) offsetX = targetOffX;
        if (Math.abs(targetOffY - offsetY) < 0.05f) offsetY = targetOffY;
        // Positions are invalidated only when something actually moved, so an idle camera reuses
        // the cached node positions.
        if (z0 != zoom || ox != offsetX || oy != offsetY) positionsValid = false;
    }

    boolean inside(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    int centerX() { return x + w / 2 + Math.round(offsetX); }
    int centerY() { return y + h / 2 + Math.round(offsetY); }

    /**
     * Float centres keep node positions smooth while the camera eases. The integer versions serve
     * the hub.
     */
    private float centerXf() { return x + w / 2f + offsetX; }
    private float centerYf() { return y + h / 2f + offsetY; }

    /// On-screen distance from the hub for a node, at the current zoom.
    float radius(SkillNode n) {
        return baseRadius(n) * zoom;
    }

    /// Node radius at the current zoom, clamped.
    int nodeR() {
        // Zoom 0.3 gives round(2.7) = 3, raised to 6. Zoom 2.5 gives round(22.5) = 23.
        return net.minecraft.util.Mth.clamp(Math.round(NODE_BASE_R * zoom), NODE_MIN, NODE_MAX);
    }

    /// Hub radius at the current zoom.
    int hubR() {
        // The minimum of 9 px keeps the level text readable. At zoom 0.5, round(7) becomes 9.
        return Math.max(9, Math.round(14f * zoom));
    }

    boolean overHub(int mx, int my) {
        // Integer centres match where `hub` draws the disc, so the hit circle lines up with the
        // drawn hub.
        int dx = mx - centerX();
        int dy = my - centerY();
        int r = hubR();
        return dx * dx + dy * dy <= r * r;
    }

    /// Nearest visible node within reach of a point.
    @Nullable SkillNode nodeAt(int mx, int my) {
        WebCache c = geometry();
        ensureData(c);
        ensurePositions(c);
        // Reach is the node radius plus one. With nodeR 9, r = 10 and best starts at 101, so a
        // node exactly 10 px away still hits.
        int r = nodeR() + 1;              /// one pixel of slop
        int best = r * r + 1;
        SkillNode hit = null;
        for (int i = 0; i < c.n; i++) {
            if (!visible[i]) continue;
            float dx = mx - xs[i];
            float dy = my - ys[i];
            int d2 = Math.round(dx * dx + dy * dy);
            // The strict `<` keeps the first node among equal distances.
            if (d2 < best) { best = d2; hit = c.nodes[i]; }
        }
        return hit;
    }

    /// Refreshes every node's (x, y) only after the camera or the layout moved.
    private void ensurePositions(WebCache c) {
        // The length test also catches a geometry rebuild with a new node count while
        // `positionsValid` is still set.
        if (positionsValid && xs.length == c.n) return;
        if (xs.length != c.n) { xs = new float[c.n]; ys = new float[c.n]; }
        float cx = centerXf();
        float cy = centerYf();
        for (int i = 0; i < c.n; i++) {
            float r = c.baseR[i] * zoom;
            xs[i] = cx + c.unitX[i] * r;
            ys[i] = cy + c.unitY[i] * r;
        }
        positionsValid = true;
    }

    /// Refreshes every per-node flag and per-edge state in a single pass when
    /// the skills, the class or the points changed. Painters read these arrays
    /// instead of querying the client state per frame.
    private void ensureData(WebCache c) {
        // The length check forces a refresh after the geometry was rebuilt with a different node
        // count, even when every version matches.
        if (dataSkillsVersion == ClientSkillsState.version
                && dataClassVersion == ClientClassState.version
                && dataPoints == ClientSkillsState.points
                && owned.length == c.n) return;
        dataSkillsVersion = ClientSkillsState.version;
        dataClassVersion = ClientClassState.version;
        dataPoints = ClientSkillsState.points;
        if (owned.length != c.n) {
            owned = new boolean[c.n];
            avail = new boolean[c.n];
            afford = new boolean[c.n];
            visible = new boolean[c.n];
            blocked = new boolean[c.n];
        }
        // Edge arrays are keyed on `edgeCount` separately, because the edge count can change
        // without the node count changing.
        if (edgeOwned.length != c.edgeCount) {
            edgeVisible = new boolean[c.edgeCount];
            edgeOwned = new boolean[c.edgeCount];
            edgeAvail = new boolean[c.edgeCount];
        }
        Arrays.fill(ownedPerBranch, 0);
        ownedPathNodes = 0;
        ownedSpecNodes = 0;
        ownedCharNodes = 0;
        ownedBuildNodes = 0;
        for (int i = 0; i < c.n; i++) {
            SkillNode n = c.nodes[i];
            boolean o = ClientSkillsState.has(n.id());
            boolean v = ClientClassState.allows(n);
            owned[i] = o;
            // `allows` gates only class nodes. Every other node is always visible.
            visible[i] = !n.classNode() || v;
            // A node is available only if it is unowned, allowed for the class and reported
            // available. Affordable nodes are always a subset of available ones.
            avail[i] = !o && v && ClientSkillsState.available(n);
            afford[i] = avail[i] && ClientSkillsState.points >= n.cost();
            // Blocking applies only to unowned nodes. An owned rival never shows as blocked.
            blocked[i] = !o && ClientSkillsState.blockedByRival(n) != null;
            // Each owned node lands in exactly one counter, in the order build, character, spec,
            // path, branch. The branch counts hold branch leaves only.
            if (o) {
                if (n.build()) ownedBuildNodes++;
                else if (n.character()) ownedCharNodes++;
                else if (n.spec() != null) ownedSpecNodes++;
                else if (n.path() != null) ownedPathNodes++;
                else ownedPerBranch[n.branch().ordinal()]++;
            }
        }
        for (int e = 0; e < c.edgeCount; e++) {
            int a = c.edgeFrom[e];
            int b = c.edgeTo[e];
            // An edge shows only when both ends are visible. "Available" means an owned
            // prerequisite leading to an available child.
            edgeVisible[e] = visible[a] && visible[b];
            edgeOwned[e] = owned[a] && owned[b];
            edgeAvail[e] = owned[a] && avail[b];
        }
        // The captions embed the per-branch, path, spec, character and build counts computed
        // above. Resetting this version forces `ensureCaptions` to rebuild them; in `draw` it
        // always runs after `ensureData`.
        captionSkillsVersion = -1;
    }

    /// Refreshes the label cache. Texts are translated and trimmed once per
    /// (geometry | zoom bucket), so the label pass is a cache read.
    private void ensureLabels(WebCache c, Font font) {
        // Worked example: zoom 1.0 gives bucket 8; zoom 0.93 gives round(7.44) = 7. Only crossing
        // a bucket boundary re-trims the labels.
        int bucket = Math.round(zoom * LABEL_ZOOM_BUCKETS);
        if (labelBucket == bucket && labelGeometrySize == c.n) return;
        labelBucket = bucket;
        labelGeometrySize = c.n;
        if (label.length != c.n) { label = new String[c.n]; labelW = new int[c.n]; }
        // The width limit grows with the bucket. Bucket 8 gives 91 px; bucket 3 gives 34, raised
        // to the 40 floor.
        int maxW = Math.max(40, Math.round(91f * bucket / LABEL_ZOOM_BUCKETS));
        for (int i = 0; i < c.n; i++) {
            label[i] = TownDraw.trim(font, Component.translatable(c.nodes[i].nameKey()), maxW);
            labelW[i] = font.width(label[i]);
        }
    }

    /// Refreshes the captions when their inputs moved: skill progress, class
    /// assignment, or panel width.
    private void ensureCaptions(Font font) {
        if (captionSkillsVersion == ClientSkillsState.version
                && captionClassVersion == ClientClassState.version
                && captionWidth == w) return;
        captionSkillsVersion = ClientSkillsState.version;
        captionClassVersion = ClientClassState.version;
        captionWidth = w;
        // For example, w = 200 gives 50 px per branch name, while w = 80 gives 20, raised to 24.
        int maxW = Math.max(24, w / 4);
        for (Skills.Branch b : Skills.Branch.values()) {
            String caption = TownDraw.trim(font, Component.translatable(b.nameKey()), maxW) + " "
                    + ownedPerBranch[b.ordinal()] + "/9";
            branchCaption[b.ordinal()] = caption;
            branchCaptionW[b.ordinal()] = font.width(caption);
        }
        PlayerPath p = ClientClassState.path;
        PlayerSpec spec = ClientClassState.spec;
        int captionMax = Math.max(40, w / 3);
        pathCaption = p == null ? null : TownDraw.trim(font, Component.translatable(
                "elnofen.class.path_caption", Component.translatable(p.nameKey()), ownedPathNodes, 3),
                captionMax);
        specCaption = spec == null ? null : TownDraw.trim(font, Component.translatable(
                "elnofen.class.spec_caption", Component.translatable(spec.nameKey()), ownedSpecNodes, 4),
                captionMax);
        // Compared by reference. The stacks are rebuilt only when the path or spec object changes,
        // and only on a caption refresh.
        if (pathIconPath != p) {
            pathIconPath = p;
            pathIcon = p == null ? null : new ItemStack(p.icon);
        }
        if (specIconSpec != spec) {
            specIconSpec = spec;
            specIcon = spec == null ? null : new ItemStack(spec.icon);
        }
        charCaption = TownDraw.trim(font,
                Component.translatable("elnofen.class.char_caption",
                        ownedCharNodes, Skills.CHARACTER.size()), captionMax);
        charLabel = TownDraw.trim(font, Component.translatable(
                "elnofen.screen.skills.char_lane"), captionMax);
        buildLabel = TownDraw.trim(font, Component.translatable(
                "elnofen.screen.skills.build_caption",
                ownedBuildNodes, BuildNodes.Group.values().length), captionMax);
    }

    // ---------- painting ----------

    /// Paints the whole web. `highlightSector` holds the ids to highlight as a
    /// chain (null for none); `filter` forces the labels of one branch.
    void draw(GuiGraphicsExtractor gg, Font font, int hoveredId, int selectedId, @Nullable Set<Integer> highlightSector,
              Skills.@Nullable Branch filter) {
        long now = Util.getMillis();
        animate(now);
        WebCache c = geometry();
        ensureData(c);
        ensurePositions(c);
        ensureLabels(c, font);
        ensureCaptions(font);
        // An empty set lets every painter call `contains` without a null check.
        Set<Integer> chain = highlightSector != null ? highlightSector : Set.of();

        TownDraw.panel(gg, x, y, w, h);
        // The scissor is inset 1 px so nothing paints over the panel border.
        gg.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        float pulse = 0.55f + 0.45f * Mth.sin(now / EDGE_PULSE_MS);

        // Paint order is layering: guides under edges, nodes over edges, labels and names on top.
        guides(gg);
        edges(gg, c, chain, pulse, now);
        rivalLinks(gg, c);
        if (zoom >= PULSE_MIN_ZOOM) pulses(gg, c, now);
        hub(gg, font);
        nodes(gg, font, c, hoveredId, selectedId, chain, now);
        labels(gg, font, c, filter);
        branchNames(gg, font);

        gg.disableScissor();
    }

    private boolean culled(float nx, float ny, float margin) {
        return nx < x - margin || nx > x + w + margin || ny < y - margin || ny > y + h + margin;
    }

    private boolean edgeCulled(float ax, float ay, float bx, float by) {
        // An edge is culled only when both ends lie beyond the same panel side. An edge crossing
        // the panel with both ends outside is still drawn.
        return ax < x && bx < x || ax > x + w && bx > x + w
                || ay < y && by < y || ay > y + h && by > y + h;
    }

    /// Backdrop, ring guides, spokes, the chosen path's sector and the ticked
    /// character lane under the nodes.
    private void guides(GuiGraphicsExtractor gg) {
        float cx = centerXf();
        float cy = centerYf();
        int artSize = Math.round(860f * zoom);
        gg.blit(RenderPipelines.GUI_TEXTURED, WEB_BG,
                Math.round(cx - artSize / 2f), Math.round(cy - artSize / 2f),
                0, 0, artSize, artSize, 128, 128, 128, 128, 0x96FFFFFF);
        // Six guides, k 0..5, at 70 to 200 units.
        for (int k = 0; k <= RINGS; k++) dashedRing(gg, cx, cy, (RING0 + k * RING_STEP) * zoom, GUIDE);

        int charRgb = 0xD8D2C0;
        dashedRing(gg, cx, cy, CHAR_R * zoom, (40 << 24) | charRgb);
        dashedRing(gg, cx, cy, BUILD_R * zoom, 0x28E0A24A);
        // Spokes run from just outside the hub to ring 0.
        float ringFrom = hubR() + 4f;
        float ringTo = RING0 * zoom;
        for (Skills.Branch b : Skills.Branch.values()) {
            float br = b.degrees() * DEG2RAD;
            float sin = net.minecraft.util.Mth.sin(br);
            float cos = net.minecraft.util.Mth.cos(br);
            line(gg, cx + sin * ringFrom, cy - cos * ringFrom, cx + sin * ringTo, cy - cos * ringTo, 1,
                    (SPOKE_ALPHA << 24) | (b.color & 0xFFFFFF));
        }

        /// The chosen path's sector: a glow and arcs on the path and spec rings.
        PlayerPath p = ClientClassState.path;
        if (p != null) {
            float cr = p.centreDeg * DEG2RAD;
            float chooserR = PATH_R * zoom;
            sprite(gg, SPR_GLOW_X, SPR_GLOW_Y, cx + net.minecraft.util.Mth.sin(cr) * chooserR,
                    cy - net.minecraft.util.Mth.cos(cr) * chooserR, RING0 * zoom,
                    (SECTOR_GLOW_ALPHA << 24) | (p.color & 0xFFFFFF));
            // The sector spans ±36 degrees around the path's centre.
            float lo = p.centreDeg - SECTOR_DEG / 2f;
            float hi = p.centreDeg + SECTOR_DEG / 2f;
            arc(gg, cx, cy, chooserR, lo, hi, 2, (60 << 24) | (p.color & 0xFFFFFF), 24);
            PlayerSpec spec = ClientClassState.spec;
            if (spec != null) arc(gg, cx, cy, SPEC_R * zoom, lo, hi, 2, (60 << 24) | (spec.color & 0xFFFFFF), RING_SEGMENTS);
        }
        float laneOuter = 361.6f * zoom;
        arc(gg, cx, cy, laneOuter, 0f, 360f, 1, (70 << 24) | charRgb, 96);
        arc(gg, cx, cy, laneOuter + 6f * zoom, 0f, 360f, 1, (36 << 24) | charRgb, 96);
        for (int t = 0; t < CHAR_TICKS; t++) {
            float ang = t * 10f * DEG2RAD;
            // Major ticks fall every 90 degrees (t 0, 9, 18, 27).
            boolean major = t % 9 == 0;
            float len = Math.max(2f, (major ? 7f : 3.5f) * zoom);
            float sin = net.minecraft.util.Mth.sin(ang);
            float cos = net.minecraft.util.Mth.cos(ang);
            int color = (major ? 0x82 : 0x50) << 24 | charRgb;
            line(gg, cx + sin * laneOuter, cy - cos * laneOuter,
                    cx + sin * (laneOuter + len), cy - cos * (laneOuter + len), major ? 2 : 1, color);
        }
    }

    /// The hub: a disc in the path color, the level progress arc around it, the
    /// path emblem and level, and the unspent points caption.
    private void hub(GuiGraphicsExtractor gg, Font font) {
        int cx = centerX();
        int cy = centerY();
        int r = hubR();
        PlayerPath p = ClientClassState.path;
        int accent = p == null ? 0xFF3A4450 : p.color;

        if (p != null) sprite(gg, SPR_GLOW_X, SPR_GLOW_Y, cx, cy, r + 6, (90 << 24) | (accent & 0xFFFFFF));
        discSprite(gg, cx, cy, r, p == null ? HUB_FILL : darken(accent, 45));
        ringSprite(gg, cx, cy, r, accent);

        /// Progress toward the next level, full at the level cap.
        int level = ClientSkillsState.level;
        float next = 1f;
        // Math.max(1, b - a) keeps a flat step from dividing by zero. Levels 160 and up show a
        // full arc.
        if (level < 160) {
            int a = Progression.xpForLevel(level);
            int b = Progression.xpForLevel(level + 1);
            next = net.minecraft.util.Mth.clamp((ClientSkillsState.renown - a) / (float) Math.max(1, b - a), 0f, 1f);
        }
        arc(gg, cx, cy, r + 3f, 0f, 360f, 1, LEVEL_RING_BG, RING_SEGMENTS);
        if (next > 0f) arc(gg, cx, cy, r + 3f, 0f, 360f * next, 2, 0xFF4FB8FF, RING_SEGMENTS);
        // The emblem pairs with the level only when the hub radius is at least 12, which needs
        // zoom ≥ about 0.82.
        boolean paired = p != null && pathIcon != null && r >= 12;
        int countY = cy + r + 5;
        if (paired) {
            gg.item(pathIcon, cx - 8, cy - 8);
            if (specIcon != null) {
                gg.pose().pushMatrix();
                // The spec icon is drawn at half size and centred near the hub's bottom-right. The
                // -8 shift after scaling centres the 16 px item on that point.
                gg.pose().translate(cx + r - 6, cy + r - 6);
                gg.pose().scale(0.5f, 0.5f);
                gg.pose().translate(-8f, -8f);
                gg.item(specIcon, 0, 0);
                gg.pose().popMatrix();
            }
            gg.centeredText(font, String.valueOf(level), cx, countY, 0xFFE6E9EC);
            // With the emblem present, the level sits below the hub, so the points line moves one
            // text row (9 px) further down.
            countY += 9;
        } else {
            gg.centeredText(font, String.valueOf(level), cx, cy - 4, 0xFFE6E9EC);
        }
        if (zoom >= CAPTION_MIN_ZOOM && ClientSkillsState.points > 0) {
            if (pointsCaption == null || pointsCaptionValue != ClientSkillsState.points) {
                pointsCaptionValue = ClientSkillsState.points;
                pointsCaption = Component.translatable(
                        "elnofen.screen.skills.points_short", ClientSkillsState.points);
            }
            gg.centeredText(font, pointsCaption, cx, countY, 0xFFFFC83C);
        }
    }

    /// Prerequisite edges: owned ones solid with a white sweep after a recent
    /// purchase, available ones as a pulsing gradient, the rest dashed.
    private void edges(GuiGraphicsExtractor gg, WebCache c, Set<Integer> chain, float pulse, long now) {
        int thick = Math.max(1, Math.round(2f * zoom));
        float dashLen = DASH_LEN * Math.max(0.6f, zoom);
        for (int e = 0; e < c.edgeCount; e++) {
            if (!edgeVisible[e]) continue;
            int a = c.edgeFrom[e];
            int b = c.edgeTo[e];
            float ax = xs[a];
            float ay = ys[a];
            float bx = xs[b];
            float by = ys[b];
            if (edgeCulled(ax, ay, bx, by)) continue;
            SkillNode child = c.nodes[b];
            int colorArgb = c.color[b];
            int colorRGB = colorArgb & 0xFFFFFF;
            boolean path = chain.contains(child.id()) && chain.contains(c.nodes[a].id());

            if (edgeOwned[e]) {
                int ownedColor = path ? colorArgb : 0xFF5FD37A;
                line(gg, ax, ay, bx, by, thick + 4, (48 << 24) | (ownedColor & 0xFFFFFF));
                line(gg, ax, ay, bx, by, thick, ownedColor);
                // The purchase time is on the same millisecond clock as `now`. The white sweep
                // crosses the edge in 500 ms.
                Long bought = ClientSkillsState.RECENT.get(child.id());
                if (bought != null) {
                    float f = Math.min(1f, (now - bought) / 500f);
                    if (f < 1f) line(gg, ax, ay, ax + (bx - ax) * f, ay + (by - ay) * f, thick + 1, 0xFFFFFFFF);
                }
            } else if (edgeAvail[e]) {
                /// Chain edges run at full brightness, the rest pulse.
                int a2 = path ? 0xFF : (int) (0xFF * pulse);
                int green = 0x5FD37A;
                // The halo's alpha is 96/255 of the core's. At full brightness the halo is 0x60.
                gradientLine(gg, ax, ay, bx, by, thick + 2, (a2 * 96 / 0xFF) << 24 | (green & 0xFFFFFF),
                        (a2 * 96 / 0xFF) << 24 | colorRGB, GRADIENT_SEGMENTS);
                gradientLine(gg, ax, ay, bx, by, thick, (a2 << 24) | green, (a2 << 24) | colorRGB, GRADIENT_SEGMENTS);
            } else {
                if (path) line(gg, ax, ay, bx, by, 1, (160 << 24) | colorRGB);
                else dashedLine(gg, ax, ay, bx, by, dashLen, EDGE_DASH);
            }
        }
    }

    /// Dashed red links between rival nodes, brighter once either side is
    /// owned.
    private void rivalLinks(GuiGraphicsExtractor gg, WebCache c) {
        float dash = DASH_LEN * Math.max(0.6f, zoom);
        int crimson = 0xFF6A4D;
        for (int k = 0; k < c.rivalFrom.length; k++) {
            int a = c.rivalFrom[k];
            int b = c.rivalTo[k];
            float ax = xs[a];
            float ay = ys[a];
            float bx = xs[b];
            float by = ys[b];
            if (edgeCulled(ax, ay, bx, by)) continue;
            boolean decided = owned[a] || owned[b];
            dashedLine(gg, ax, ay, bx, by, dash, ((decided ? 0xC8 : 0x5A) << 24) | (crimson & 0xFFFFFF));
        }
    }

    /// White sparks travelling along owned edges.
    private void pulses(GuiGraphicsExtractor gg, WebCache c, long now) {
        // Here the constant is a true period: the fractional part of `now / 1400` sweeps 0..1 once
        // every 1400 ms. Each edge is shifted by a further 0.137 of a cycle.
        double base = now / PULSE_PERIOD_MS;
        for (int e = 0; e < c.edgeCount; e++) {
            if (!edgeVisible[e] || !edgeOwned[e]) continue;
            int a = c.edgeFrom[e];
            int b = c.edgeTo[e];
            float ax = xs[a];
            float ay = ys[a];
            float bx = xs[b];
            float by = ys[b];
            if (edgeCulled(ax, ay, bx, by)) continue;
            double ph = base + e * PULSE_PHASE;
            float t = (float) (ph - Math.floor(ph));
            spark(gg, ax, ay, bx, by, t, 3, 0xDC);
            // The trailing sparks use `t - 0.05` and `t - 0.10`. `spark` drops any t outside 0..1,
            // so the tail vanishes at the start of each lap instead of wrapping.
            spark(gg, ax, ay, bx, by, t - 0.05f, 2, 0x78);
            spark(gg, ax, ay, bx, by, t - 0.10f, 2, 0x3C);
        }
    }

    private static void spark(GuiGraphicsExtractor gg, float ax, float ay, float bx, float by, float t, int s, int a) {
        if (t < 0f || t > 1f) return;
        int px = Math.round(ax + (bx - ax) * t);
        int py = Math.round(ay + (by - ay) * t);
        int h = s / 2;
        gg.fill(px - h, py - h, px - h + s, py - h + s, (a << 24) | 0xFFFFFF);
    }

    /// The nodes: a glow by state, the disc or diamond cell, the frame, the
    /// highlight ring, lock badge, purchase burst, icon and cost badge.
    private void nodes(GuiGraphicsExtractor gg, Font font, WebCache c, int hoveredId, int selectedId,
                           Set<Integer> chain, long now) {
        int baseR = nodeR();
        for (int i = 0; i < c.n; i++) {
            if (!visible[i]) continue;
            float cx = xs[i];
            float cy = ys[i];
            if (culled(cx, cy, baseR + 8f)) continue;
            SkillNode n = c.nodes[i];
            boolean o = owned[i];
            boolean a = avail[i];
            boolean ok = afford[i];
            boolean hover = n.id() == hoveredId;
            boolean pick = n.id() == selectedId;
            int colorArgb = c.color[i];
            int colorRGB = colorArgb & 0xFFFFFF;
            // Hover enlarges by 15%: a 9 px node becomes 10 px.
            int r = hover ? Math.round(baseR * 1.15f) : baseR;

            float breath = 0f;
            if (ok) {
                /// Affordable nodes breathe.
                breath = net.minecraft.util.Mth.sin(now / BREATH_PERIOD_MS + i * 0.7);
                // The radius swings by roughly -1..+2 px, and the glow alpha at 900 by 50..100.
                r += Math.round(1.5f * breath);
                int breathAlpha = 50 + Math.round(50f * (0.5f + 0.5f * breath));
                sprite(gg, SPR_GLOW_X, SPR_GLOW_Y, cx, cy, r + 7, (breathAlpha << 24) | colorRGB);
            } else if (a) {
                sprite(gg, SPR_GLOW_X, SPR_GLOW_Y, cx, cy, r + 5, (0x30 << 24) | colorRGB);
            } else if (o) {
                sprite(gg, SPR_GLOW_X, SPR_GLOW_Y, cx, cy, r + 6, (OWNED_GLOW_ALPHA << 24) | colorRGB);
            }

            int fill = o ? darken(colorArgb, 45) : a ? darken(colorArgb, 25) : darken(colorArgb, 12);
            int ring = o || a ? colorArgb : 0xFF3A4450;
            // Ring precedence: hover or pick wins over chain, chain over rival-of-hovered. The
            // affordable gold replaces the base ring only.
            if (ok) ring = 0xFFFFC83C;
            if (hover || pick) ring = 0xFF4FB8FF;
            else if (chain.contains(n.id())) ring = colorArgb;
            else if (hoveredId >= 0 && n.rivals().contains(hoveredId)) ring = 0xFFFF6A4D;
            // Applied last, so a blocked node is the darkest fill whatever its other state.
            if (blocked[i]) fill = darken(colorArgb, 8);

            boolean classNode = n.classNode();
            /// Class nodes use the diamond cell; the frame row follows the node
            /// kind, the column its state.
            sprite(gg, classNode ? SPR_DIAMOND_X : SPR_DISC_X, classNode ? SPR_DIAMOND_Y : SPR_DISC_Y, cx, cy, r, fill);
            boolean locked = bookLocked(n);
            // Frame row: 0 leaf, 1 class, 2 character, 3 build. Column: 0 unavailable or locked, 1
            // available, 2 owned, 3 blocked. An available node still missing its grant shows
            // column 0.
            int family = n.character() ? 2 : n.build() ? 3 : classNode ? 1 : 0;
            int state = o ? 2 : blocked[i] ? 3 : a && !locked ? 1 : 0;
            int frameTint = o ? colorArgb : ok ? 0xFFFFC83C : state == 1 ? ((230 << 24) | colorRGB) : 0xFFFFFFFF;
            frame(gg, cx, cy, r, family, state, frameTint);

            if (hover || pick || chain.contains(n.id()) || hoveredId >= 0 && n.rivals().contains(hoveredId))
                dashedRing(gg, cx, cy, r + 2.5f, ring);

            // The badge shows only on unowned nodes, so owned nodes never carry it even without
            // the grant.
            if (locked && !o) {
                /// Lock badge at the top right while the grant is missing.
                int badge = Math.max(6, Math.round(8f * Math.max(0.6f, zoom)));
                gg.blit(RenderPipelines.GUI_TEXTURED, LOCK_TEX, Math.round(cx + r - badge / 2f), Math.round(cy - r - badge / 2f),
                        0f, 0f, badge, badge, 8, 8, 8, 8, 0xFFFFFFFF);
            }

            if (ok) {
                /// Affordable nodes also get a pulsing inner ring.
                int pr = 70 + Math.round(90f * (0.5f + 0.5f * breath));
                sprite(gg, SPR_RING_X, SPR_RING_Y, cx, cy, r + 3f + 1.5f * breath, (pr << 24) | 0xFFC83C);
            }
            if (pick) sprite(gg, SPR_RING_X, SPR_RING_Y, cx, cy, r + 3f, 0xFF4FB8FF);

            Long bought = ClientSkillsState.RECENT.get(n.id());
            if (bought != null) {
                float t = (now - bought) / (float) BURST_MS;
                if (t < 1f) burst(gg, cx, cy, r, t);
            }

            // Muted when the node is neither owned nor available.
            nodeIcon(gg, font, c.tex[i], c.icon[i], c.glyph[i], cx, cy, r, !o && !a);
            // The cost badge needs r ≥ 8, or it would cover the node.
            if (ok && r >= 8) {
                int icx = Math.round(cx);
                int icy = Math.round(cy);
                String cost = String.valueOf(n.cost());
                int bw = font.width(cost) + 4;
                // `bw - bw / 2` puts the odd pixel on the right: bw 9 spans 4 left and 5 right.
                gg.fill(icx - bw / 2, icy + r - 4, icx + bw - bw / 2, icy + r + 6, COST_BADGE_BG);
                gg.centeredText(font, cost, icx, icy + r - 3, 0xFFFFC83C);
            }
        }
    }

    /// A node's texture, item or glyph at radius `r`, whichever is present and
    /// fits first.
    static void nodeIcon(GuiGraphicsExtractor gg, Font font, @Nullable Identifier tex, @Nullable ItemStack icon,
                               @Nullable Mood glyph, float cx, float cy, int r, boolean muted) {
        // Textures show down to r = 5 and are sized 2r - 2 up to 16 px: r 9 gives 16, r 6 gives
        // 10.
        if (tex != null && r >= ICON_MIN_R - 2) {
            icon16(gg, tex, cx, cy, Math.min(16, 2 * r - 2));
            if (muted) sprite(gg, SPR_DISC_X, SPR_DISC_Y, cx, cy, r - 0.5f, LOCK_TINT);
        } else if (icon != null && r >= ICON_MIN_R) {
            // Items scale to fit the disc: r 7 gives (14 - 4) / 16 = 0.625.
            float iz = Math.min(1f, (2f * r - 4f) / 16f);
            gg.pose().pushMatrix();
            gg.pose().translate(cx, cy);
            gg.pose().scale(iz, iz);
            gg.pose().translate(-8f, -8f);
            gg.item(icon, 0, 0);
            gg.pose().popMatrix();
            if (muted) sprite(gg, SPR_DISC_X, SPR_DISC_Y, cx, cy, r - 0.5f, LOCK_TINT);
        } else if (glyph != null) {
            float gs = Math.min(1f, (2f * r - 2f) / 16f);
            gg.pose().pushMatrix();
            gg.pose().translate(Math.round(cx), Math.round(cy));
            gg.pose().scale(gs, gs);
            TownDraw.icon(gg, font, glyph, -9, -8, muted ? 0xFF6A7078 : 0xFFFFFFFF);
            gg.pose().popMatrix();
        }
    }

    /// Purchase flash: an expanding ring plus eight sparks, fading out.
    private static void burst(GuiGraphicsExtractor gg, float cx, float cy, int r, float t) {
        int a = Math.round(0xFF * (1f - t));
        // The ring grows to 3r and the sparks to 3.5r while both fade linearly. The sparks also
        // turn 1.5 rad over the lifetime.
        sprite(gg, SPR_RING_X, SPR_RING_Y, cx, cy, r * (1f + 2f * t), (a << 24) | 0x5FD37A);
        float sr = r * (1f + 2.5f * t);
        for (int s = 0; s < BURST_SPARKS; s++) {
            float ang = s * (net.minecraft.util.Mth.TWO_PI / BURST_SPARKS) + t * 1.5f;
            int px = Math.round(cx + net.minecraft.util.Mth.sin(ang) * sr);
            int py = Math.round(cy - net.minecraft.util.Mth.cos(ang) * sr);
            gg.fill(px - 1, py - 1, px + 1, py + 1, (a << 24) | 0xFFFFFF);
        }
    }

    /// Node labels from the label cache (see `ensureLabels`): the filtered
    /// branch always, otherwise only outer-ring, class and first character
    /// nodes once zoomed in.
    private void labels(GuiGraphicsExtractor gg, Font font, WebCache c, Skills.@Nullable Branch filter) {
        int r = nodeR();
        boolean zoomedIn = zoom >= LABEL_MIN_ZOOM;
        for (int i = 0; i < c.n; i++) {
            if (!visible[i]) continue;
            SkillNode n = c.nodes[i];
            boolean everyName = filter != null && !n.classNode() && !n.character()
                    && n.branch() == filter;
            // Character nodes are labelled only at rank 0. Other nodes need ring 3 or more, or
            // must be class nodes.
            boolean labelled = n.character() ? n.rank() == 0 : n.ring() >= 3 || n.classNode();
            if (!everyName && (!zoomedIn || !labelled)) continue;
            float cx = xs[i];
            float cy = ys[i];
            // The wide margin keeps labels whose node sits just off-panel.
            if (culled(cx, cy, r + 100f)) continue;
            int color = owned[i] ? c.color[i] : avail[i] ? (afford[i] ? 0xFFFFC83C : 0xFFE6E9EC) : 0xFF6A7078;
            String text = label[i];
            int width = labelW[i];
            float dx = c.unitX[i];
            // `unitY` points screen-down, so `dy > 0` means the node lies above the hub. Such a
            // label goes above the node, clear of the web's centre.
            float dy = -c.unitY[i];
            int icx = Math.round(cx);
            int icy = Math.round(cy);
            /// Near the vertical axis the label is centred above or below the
            /// node, elsewhere it sits to the right or left of it.
            if (Math.abs(dx) < 0.35f) gg.centeredText(font, text, icx, dy > 0f ? icy - r - 9 - 2 : icy + r + 3, color);
            else if (dx > 0f) gg.text(font, text, icx + r + 3, icy - 4, color, false);
            else gg.text(font, text, icx - r - 3 - width, icy - 4, color, false);
        }
    }

    /// Branch names tangent to their ring, then the build, character, path and
    /// spec captions.
    private void branchNames(GuiGraphicsExtractor gg, Font font) {
        float cx = centerXf();
        float cy = centerYf();
        float gap = 222f * zoom;
        for (Skills.Branch b : Skills.Branch.values()) {
            float a = b.degrees() * DEG2RAD;
            String caption = branchCaption[b.ordinal()];
            if (caption == null) continue;
            int half = branchCaptionW[b.ordinal()] / 2 + 2;
            float px = cx + net.minecraft.util.Mth.sin(a) * gap;
            float py = cy - net.minecraft.util.Mth.cos(a) * gap;
            /// On-panel names read tangentially; off-panel ones fall back to a
            /// clamped horizontal label so the name is never hidden.
            if (px - half >= x && px + half <= x + w && py - half >= y && py + half <= y + h) {
                tangentText(gg, font, caption, cx, cy, gap, b.degrees(), b.color);
                // The icon sits 16 layout units outside the name and appears only from zoom 0.45.
                if (zoom >= 0.45f) icon16(gg, branchIcon(b), cx + net.minecraft.util.Mth.sin(a) * (gap + 16f), cy - net.minecraft.util.Mth.cos(a) * (gap + 16f), 16);
            } else {
                int hx = net.minecraft.util.Mth.clamp(Math.round(px), x + half, x + w - half);
                // 9 px is the text row height; the clamp keeps 2 px clear of the panel's top and
                // bottom.
                int hy = net.minecraft.util.Mth.clamp(Math.round(py) - 4, y + 2, y + h - 9 - 2);
                gg.centeredText(font, caption, hx, hy, b.color);
            }
        }
        if (buildLabel != null) {
            /// Drawn only while it fits in the panel.
            float buildR = (BUILD_R + 12f) * zoom;
            int half = font.width(buildLabel) / 2 + 2;
            // The build caption is centred at north (0 degrees) and drawn only while its box fits
            // the panel.
            if (cx - half >= x && cx + half <= x + w && cy - buildR - 6f >= y && cy - buildR + 6f <= y + h)
                tangentText(gg, font, buildLabel, cx, cy, buildR, 0f, 0xFFE0A24A);
        }
        if (charLabel != null) {
            /// Tangential text at the bottom, 7 px outside the character lane's
            /// outer rim.
            float outerR = 361.6f * zoom + 6f * zoom + 7f;
            int half = font.width(charLabel) / 2 + 2;
            // The lane label is centred at south (180 degrees) and likewise dropped when it
            // doesn't fit.
            if (cx - half >= x && cx + half <= x + w && cy + outerR + 6f <= y + h && cy + outerR - 6f >= y)
                tangentText(gg, font, charLabel, cx, cy, outerR, 180f, 0xFFD8D2C0);
        }
        if (zoom < CAPTION_MIN_ZOOM) return;
        if (charCaption != null)
            gg.centeredText(font, charCaption, Math.round(cx), Math.round(cy - 365f * zoom) - 4, 0xFFD8D2C0);
        PlayerPath p = ClientClassState.path;
        if (p != null) {
            float cr = p.centreDeg * DEG2RAD;
            // The zoom used for the size is clamped to 0.5..1.5, giving icons of 8..24 px.
            icon16(gg, pathIcon(p), cx, cy, Math.max(8, Math.round(16f * Math.max(0.5f, Math.min(1.5f, zoom)))));
            if (pathCaption != null)
                gg.centeredText(font, pathCaption, Math.round(cx + net.minecraft.util.Mth.sin(cr) * 26f * zoom), Math.round(cy - net.minecraft.util.Mth.cos(cr) * 26f * zoom) - 4, p.color);
            PlayerSpec spec = ClientClassState.spec;
            if (spec != null && specCaption != null)
                gg.centeredText(font, specCaption, Math.round(cx + net.minecraft.util.Mth.sin(cr) * 258f * zoom), Math.round(cy - net.minecraft.util.Mth.cos(cr) * 258f * zoom) - 4, spec.color);
        }
    }

    /// The `web.png` cell at (`sx`, `sy`) drawn as a square of radius `s`
    /// centred at (`cx`, `cy`); `argb` is the tint (white renders as art).
    static void sprite(GuiGraphicsExtractor gg, int sx, int sy, float cx, float cy, float s, int argb) {
        // The size is at least 1 px; s = 9 gives an 18 px square.
        int size = Math.max(1, Math.round(2f * s));
        // The whole 32 px cell is scaled into `size` from the 64 px sheet.
        gg.blit(RenderPipelines.GUI_TEXTURED, WEB_TEX, Math.round(cx - s), Math.round(cy - s), sx, sy, size, size, SPRITE, SPRITE, TEX_SIZE, TEX_SIZE, argb);
    }

    /// The soft glow cell.
    static void glow(GuiGraphicsExtractor gg, float cx, float cy, float s, int argb) {
        sprite(gg, SPR_GLOW_X, SPR_GLOW_Y, cx, cy, s, argb);
    }

    /// The disc cell and the ring cell.
    static void discSprite(GuiGraphicsExtractor gg, float cx, float cy, float s, int argb) {
        sprite(gg, SPR_DISC_X, SPR_DISC_Y, cx, cy, s, argb);
    }

    static void ringSprite(GuiGraphicsExtractor gg, float cx, float cy, float s, int argb) {
        sprite(gg, SPR_RING_X, SPR_RING_Y, cx, cy, s, argb);
    }

    /// Text set tangentially on a ring at `radius` around (`cx`, `cy`), at
    /// `deg` (0 = north, clockwise). Text on the lower half is rotated an extra
    /// 180 deg so it never reads upside down.
    static void tangentText(GuiGraphicsExtractor gg, Font font, @Nullable String text, float cx, float cy,
                            float radius, float deg, int color) {
        if (text == null || text.isEmpty()) return;
        float h = deg * DEG2RAD;
        float px = cx + net.minecraft.util.Mth.sin(h) * radius;
        float py = cy - net.minecraft.util.Mth.cos(h) * radius;
        // Normalizes to 0..360 so negative angles work too: -90 becomes 270.
        float d = ((deg % 360f) + 360f) % 360f;
        // Angles strictly between 90 and 270 get an extra half turn. At 180 (bottom) the rotation
        // becomes 2π, so the text reads upright.
        float rot = d > 90f && d < 270f ? h + (float) Math.PI : h;
        gg.pose().pushMatrix();
        gg.pose().translate(px, py);
        gg.pose().rotate(rot);
        gg.centeredText(font, text, 0, -4, color);
        gg.pose().popMatrix();
    }

    /// Dashed ring: every other segment drawn; the segment count scales with
    /// the radius.
    static void dashedRing(GuiGraphicsExtractor gg, float cx, float cy, float r, int color) {
        // For example, r 100 gives 25 segments; r 400 is capped at 72; small rings keep 24. Only
        // even segments are drawn.
        int seg = net.minecraft.util.Mth.clamp(Math.round(r / 4f), 24, 72);
        float step = (float) (Math.PI * 2 / seg);
        for (int i = 0; i < seg; i += 2) {
            float a = i * step;
            float b = (i + 1) * step;
            line(gg, cx + net.minecraft.util.Mth.sin(a) * r, cy - net.minecraft.util.Mth.cos(a) * r,
                    cx + net.minecraft.util.Mth.sin(b) * r, cy - net.minecraft.util.Mth.cos(b) * r, 1, color);
        }
    }

    /// Dashed line of at most [MAX_DASHES] dashes, however long it is.
    static void dashedLine(GuiGraphicsExtractor gg, float ax, float ay, float bx, float by, float dash, int color) {
        float len = net.minecraft.util.Mth.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
        if (len < 1f) return;
        // One dash per 2 * dash of length, clamped to 1..16. A 60 px edge with dash 3 gets 10
        // dashes, each filling half its slot.
        int n = net.minecraft.util.Mth.clamp(Math.round(len / (2f * Math.max(1f, dash))), 1, MAX_DASHES);
        float t = 1f / n;
        for (int i = 0; i < n; i++) {
            float a = i * t;
            float b = a + t * 0.5f;
            line(gg, ax + (bx - ax) * a, ay + (by - ay) * a, ax + (bx - ax) * b, ay + (by - ay) * b, 1, color);
        }
    }

    /// A line in [segments] flat pieces, each tinted with the linear ramp
    /// between the end colors at the piece's middle.
    static void gradientLine(GuiGraphicsExtractor gg, float ax, float ay, float bx, float by, int t, int fromArgb, int toArgb, int segments) {
        int n = Math.max(1, segments);
        float px = ax;
        float py = ay;
        for (int i = 1; i <= n; i++) {
            float f = i / (float) n;
            float nx = ax + (bx - ax) * f;
            float ny = ay + (by - ay) * f;
            // Each piece takes the colour at its midpoint: piece 1 of 6 samples t = 1/12.
            line(gg, px, py, nx, ny, t, lerpColor(fromArgb, toArgb, (f + (i - 1) / (float) n) * 0.5f));
            px = nx;
            py = ny;
        }
    }

    static int lerpColor(int a, int b, float t) {
        t = net.minecraft.util.Mth.clamp(t, 0f, 1f);
        int aa = ARGB.alpha(a) + Math.round((ARGB.alpha(b) - ARGB.alpha(a)) * t);
        int rr = ((a >> 16) & 0xFF) + Math.round((((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gg = ((a >> 8) & 0xFF) + Math.round((((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = (a & 0xFF) + Math.round(((b & 0xFF) - (a & 0xFF)) * t);
        return ARGB.color(net.minecraft.util.Mth.clamp(aa, 0, 255), net.minecraft.util.Mth.clamp(rr, 0, 255),
                net.minecraft.util.Mth.clamp(gg, 0, 255), net.minecraft.util.Mth.clamp(bb, 0, 255));
    }

    // ---------- drawing primitives ----------

    /// An arc approximated by flat quads, [segments] of them. Degrees, 0 north,
    /// clockwise.
    static void arc(GuiGraphicsExtractor gg, float cx, float cy, float r, float fromDeg, float toDeg, int t, int color, int segments) {
        // A reversed or empty span draws nothing, so a span crossing north must still run from a
        // lower to a higher degree.
        if (toDeg <= fromDeg || segments <= 0) return;
        float a0 = fromDeg * DEG2RAD;
        float step = (toDeg - fromDeg) * DEG2RAD / segments;
        float px = cx + net.minecraft.util.Mth.sin(a0) * r;
        float py = cy - net.minecraft.util.Mth.cos(a0) * r;
        for (int i = 1; i <= segments; i++) {
            float a = a0 + i * step;
            float nx = cx + net.minecraft.util.Mth.sin(a) * r;
            float ny = cy - net.minecraft.util.Mth.cos(a) * r;
            line(gg, px, py, nx, ny, t, color);
            px = nx;
            py = ny;
        }
    }

    /// A thick line as a rotated quad.
    static void line(GuiGraphicsExtractor gg, float ax, float ay, float bx, float by, int t, int argb) {
        float dx = bx - ax;
        float dy = by - ay;
        float len = net.minecraft.util.Mth.sqrt(dx * dx + dy * dy);
        // Sub-pixel lines are skipped entirely.
        if (len < 1f) return;
        gg.pose().pushMatrix();
        gg.pose().translate(ax, ay);
        gg.pose().rotate((float) Math.atan2(dy, dx));
        // The thickness is split around the axis: t 3 spans -1..2, t 2 spans -1..1, t 1 spans
        // 0..1.
        gg.fill(0, -t / 2, Math.round(len), t - t / 2, argb);
        gg.pose().popMatrix();
    }

    /// A partial ring from north, clockwise, covering `fraction` of the circle.
    static void ringPoly(GuiGraphicsExtractor gg, int cx, int cy, float r, int t, int color, float fraction) {
        int seg = 96;
        int steps = Math.round(seg * net.minecraft.util.Mth.clamp(fraction, 0f, 1f));
        float px = cx;
        float py = cy - r;
        for (int i = 1; i <= steps; i++) {
            // 0.06544985 rad is 2π / 96, one of the 96 steps of a full ring.
            float a = i * 0.06544985f;
            float nx = cx + net.minecraft.util.Mth.sin(a) * r;
            float ny = cy - net.minecraft.util.Mth.cos(a) * r;
            line(gg, px, py, nx, ny, t, color);
            px = nx;
            py = ny;
        }
    }

    /// Filled circle as scanlines, no allocations.
    static void disc(GuiGraphicsExtractor gg, int x, int y, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.sqrt(r * r - dy * dy);
            gg.fill(x - half, y + dy, x + half, y + dy + 1, color);
        }
    }

    static void outlineDisc(GuiGraphicsExtractor gg, int x, int y, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.sqrt(r * r - dy * dy);
            // A one-pixel top or bottom row is filled as a dot, full top and bottom rows as a
            // span, and every other row as two 1 px side pixels.
            if (half == 0) gg.fill(x, y + dy, x + 1, y + dy + 1, color);
            else if (Math.abs(dy) == r) gg.fill(x - half, y + dy, x + half, y + dy + 1, color);
            else {
                gg.fill(x - half, y + dy, x - half + 1, y + dy + 1, color);
                gg.fill(x + half - 1, y + dy, x + half, y + dy + 1, color);
            }
        }
    }

    static int darken(int argb, int percent) {
        int r = ((argb >> 16) & 0xFF) * percent / 100;
        int g = ((argb >> 8) & 0xFF) * percent / 100;
        int b = (argb & 0xFF) * percent / 100;
        // Alpha is forced opaque. 45 keeps 45% of each channel, so 0xFF808080 becomes 0xFF393939.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /// Everything about a node that is stable across frames, built once per
    /// `Skills.ALL` size: direction, base radius, color, icons, and the edge
    /// and rival index pairs.
    static final class WebCache {
        final int n;
        final SkillNode[] nodes;
        final float[] unitX;
        final float[] unitY;
        final float[] baseR;
        final int[] color;                        /// ARGB
        final Mood[] glyph;           /// fallback only
        final net.minecraft.world.item.ItemStack[] icon;         /// null = no item
        final Identifier[] tex;         /// themed ring texture, wins over `icon`
        /// Node id to dense index; sized by the largest id, holes hold -1.
        final int[] index;
        /// Parallel edge arrays: `edgeFrom[e]` is the prerequisite's and
        /// `edgeTo[e]` the node's dense index into `nodes`.
        final int edgeCount;
        final int[] edgeFrom;
        final int[] edgeTo;
        /// Rival pairs as dense index pairs.
        final int[] rivalFrom;
        final int[] rivalTo;
        /// Node count at build time; `geometry()` rebuilds on mismatch.
        final int builtSize;

        WebCache(List<SkillNode> all) {
            this.builtSize = all.size();
            n = all.size();
            nodes = all.toArray(new SkillNode[0]);
            unitX = new float[n];
            unitY = new float[n];
            baseR = new float[n];
            color = new int[n];
            glyph = new Mood[n];
            icon = new net.minecraft.world.item.ItemStack[n];
            tex = new Identifier[n];
            int maxId = 0;
            for (SkillNode node : nodes) maxId = Math.max(maxId, node.id());
            // The index is sized by the largest id. With no nodes it has length 1 and holds only
            // -1.
            index = new int[maxId + 1];
            Arrays.fill(index, -1);
            for (int i = 0; i < n; i++) {
                SkillNode node = nodes[i];
                // Degrees run clockwise from north. The cosine is negated because screen y grows
                // downward.
                float a = Skills.degrees(node) * DEG2RAD;
                unitX[i] = net.minecraft.util.Mth.sin(a);
                unitY[i] = -net.minecraft.util.Mth.cos(a);
                baseR[i] = SkillWeb.baseRadius(node);
                color[i] = SkillWeb.nodeColor(node);
                glyph[i] = node.glyph();
                tex[i] = ringTexture(node);
                Item item = nodeItem(node);
                // One stack per node, built here and reused every frame.
                icon[i] = item == null ? null : new net.minecraft.world.item.ItemStack(item);
                index[node.id()] = i;
            }
            List<int[]> edges = new ArrayList<>();
            for (int i = 0; i < n; i++)
                for (int pre : nodes[i].prereqs()) {
                    // A prerequisite id with no node creates no edge.
                    int p = pre >= 0 && pre < index.length ? index[pre] : -1;
                    if (p >= 0) edges.add(new int[]{p, i});
                }
            edgeCount = edges.size();
            edgeFrom = new int[edgeCount];
            edgeTo = new int[edgeCount];
            for (int i = 0; i < edgeCount; i++) {
                edgeFrom[i] = edges.get(i)[0];
                edgeTo[i] = edges.get(i)[1];
            }
            /// Only `j > i` is kept, so each rival pair is recorded once.
            List<int[]> rivalPairs = new ArrayList<>();
            for (int i = 0; i < n; i++)
                for (int rivalId : nodes[i].rivals()) {
                    int j = indexOf(rivalId);
                    // `j > i` records each pair once. It also skips unknown ids (-1) and
                    // self-rivalry.
                    if (j > i) rivalPairs.add(new int[]{i, j});
                }
            rivalFrom = new int[rivalPairs.size()];
            rivalTo = new int[rivalPairs.size()];
            for (int i = 0; i < rivalPairs.size(); i++) {
                rivalFrom[i] = rivalPairs.get(i)[0];
                rivalTo[i] = rivalPairs.get(i)[1];
            }
        }

        int indexOf(int id) {
            return id >= 0 && id < index.length ? index[id] : -1;
        }
    }

}
