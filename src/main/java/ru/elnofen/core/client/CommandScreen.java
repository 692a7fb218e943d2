/*
 * Runs a top-down command mode for a colony. The server switches it on or off through apply, and
 * while it is on the view moves to an invisible client-side armor stand that pans, turns and zooms
 * above the player. Mouse and keys select the colony's villagers and send orders back as C2SOrder
 * packets. Each tick a fog grid is rebuilt from buildings, the player and own units; it darkens
 * the screen and, through visible and hides, decides which entities are drawn or can be targeted.
 * Each render first stores the camera matrices that projectTo, ray and ground reuse to map between
 * world and screen.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.RealmNet;
import ru.elnofen.forge.Network;

/**
 * Static fields hold the server's state across screen instances and are read by the static
 * helpers. Each instance owns its camera stand, selection, fog grid and widget state. apply
 * creates instances, and removed tears the camera down again.
 */
public final class CommandScreen extends Screen {
    /**
     * Entity id given to the camera stand, so removed can discard it by id.
     */
    private static final int CAM_ID = Integer.MAX_VALUE - 7;
    /**
     * Fog-clearing radius in blocks around the player and each own villager; building positions
     * use the larger BUILDING_VISION.
     */
    private static final double VISION = 24.0;
    private static final double BUILDING_VISION = 32.0;
    /**
     * Largest horizontal distance in blocks the camera may pan from the player's body; moveCamera
     * pulls it back onto this circle.
     */
    private static final double MAX_FROM_BODY = 96.0;
    /**
     * Fixed downward pitch of the camera in degrees, applied on every camera move.
     */
    private static final float PITCH = 62.0f;
    /**
     * Height in GUI pixels of the bottom console strip; fog, marks and unit markers are not drawn
     * over it.
     */
    private static final int PANEL_H = 56;
    /**
     * The core panel is taller than PANEL_H, so it rises CORE_H - PANEL_H = 8 pixels above the
     * strip; mouseClicked also treats that raised part as console.
     */
    private static final int CORE_W = 212;
    private static final int CORE_H = 64;
    private static final int CAP_W = 44;
    private static final int MID_W = 24;
    private static final int CORNER_W = 86;
    private static final int CORNER_H = 26;
    /**
     * Outer radius of the radial menu. Points closer than HUB_R to its centre are the hub, and
     * sector icons sit ICON_R from the centre.
     */
    private static final int RADIAL_R = 56;
    private static final int HUB_R = 19;
    private static final double ICON_R = 37.5;
    /**
     * Ticks the right button must stay down before the press opens the radial instead of giving a
     * quick order.
     */
    private static final int RMB_HOLD = 6;
    /**
     * Fog alpha for fully hidden ground; 0 means clear.
     */
    private static final int FOG_ALPHA = 176;
    private static final int FOG_CELL = 6;
    /**
     * World blocks per fog grid cell; with FIELD_N cells per side the grid covers 320 by 320
     * blocks around the camera.
     */
    private static final double FIELD_CELL = 2.0;
    private static final int FIELD_N = 160;
    /**
     * Squared distance, 8 blocks, under which addSource drops a new vision source that an existing
     * one already covers.
     */
    private static final double THIN_SQ = 64.0;
    /**
     * Lifetime in ticks of a ground mark from a move or attack acknowledgement; FLASH_TICKS is the
     * length of the selection flash.
     */
    private static final int MARK_TICKS = 40;
    private static final int FLASH_TICKS = 12;
    private static final int MAX_MARKS = 6;
    /**
     * Most units orderAttack picks by itself when nothing is selected.
     */
    private static final int AUTO_FIGHTERS = 6;
    /**
     * Prebuilt labels for levels 0 to 9; other levels fall back to String.valueOf.
     */
    private static final String[] LEVELS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Width in GUI pixels of the edge-scroll band on the left, right and top; the bottom band is
     * EDGE_BOTTOM wide and always scrolls at full speed.
     */
    private static final int EDGE = 10;
    private static final int EDGE_BOTTOM = 3;
    /**
     * Radial sectors in order. An index here is also the number sectorAt returns and the case in
     * runSector, and the string names the icon texture.
     */
    private static final String[] SECTORS = {"move", "attack", "hold", "sleep", "job", "build", "gather", "info"};
    /**
     * Indices into SECTORS shown as the 2 by 2 quick buttons on the console: hold, sleep, job and
     * build.
     */
    private static final int[] QUICK = {2, 3, 4, 5};
    private static final Component[] SECTOR_NAMES = new Component[SECTORS.length];
    private static final Component EXIT_NAME = Component.translatable("elnofen.realm.command.sector.exit");
    private static final Component BODY_DMG_TEXT = Component.translatable("elnofen.realm.command.body.dmg");
    private static final Component MODE_TEXT = Component.translatable("elnofen.realm.command.mode");
    private static final Component MODE_BETA_TEXT = Component.translatable("elnofen.realm.command.beta");
    private static final Component KEYS_TEXT = Component.translatable("elnofen.realm.command.hint.keys");
    /**
     * Texture lookup cache keyed by path under textures/gui; a null value records a texture that
     * does not exist.
     */
    private static final Map<String, Identifier> ART = new HashMap<>();
    private static final int GOLD = 0xFFFFD75A;
    private static final Identifier VANILLA_FACE = Identifier.withDefaultNamespace("textures/entity/villager/villager.png");
    private static final int RED = 0xFFFF6A4D;
    private static final int BLUE = 0xFF4FB8FF;
    /**
     * Building types in the build menu; the row index in that menu picks the entry at the same
     * index.
     */
    private static final List<BuildingType> BUILDABLE = List.of(
        BuildingType.HUT, BuildingType.LONGHOUSE, BuildingType.FARM,
        BuildingType.LUMBER_CAMP, BuildingType.QUARRY, BuildingType.MINE,
        BuildingType.STOREHOUSE, BuildingType.WATCHTOWER, BuildingType.BARRACKS,
        BuildingType.ARCHERY_RANGE, BuildingType.LIBRARY, BuildingType.FORGE,
        BuildingType.INFIRMARY, BuildingType.TAVERN, BuildingType.WALL,
        BuildingType.WELL, BuildingType.MARKET, BuildingType.ANIMAL_PEN,
        BuildingType.TREE_FARM, BuildingType.KEEP
    );
    /**
     * Jobs in the job menu, in row order; dropdown uses the same index for each row's icon.
     */
    private static final List<Job> JOBS = List.of(
        Job.LUMBERJACK, Job.MINER, Job.FARMER, Job.BUILDER, Job.SCOUT,
        Job.LOOKOUT, Job.GUARD, Job.ARCHER, Job.KNIGHT, Job.SCHOLAR,
        Job.HEALER, Job.SMITH, Job.HUNTER, Job.TRADER, Job.FISHERMAN
    );
    /**
     * Colony whose villagers count as own units; set by apply and read by every own-unit test.
     */
    static int colonyId;
    /**
     * Building positions of that colony; each becomes a vision source.
     */
    static List<BlockPos> buildings = List.of();
    /**
     * Last active flag from the server; active() also requires this screen to be the current one.
     */
    private static boolean serverActive;
    /**
     * True only while apply closes the screen, so removed does not send a leave request back to
     * the server.
     */
    private static boolean closingByServer;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Client-only camera stand; null before init and after removed.
     */
    private @Nullable ArmorStand cam;
    /**
     * Target camera position; camY eases toward ground plus camHeight instead of jumping.
     */
    private double camX;
    private double camY;
    private double camZ;
    /**
     * Camera height in blocks above the ground under it, kept within 8 to 64 by both keys and
     * wheel.
     */
    private double camHeight = 26.0;
    private float yaw;
    /**
     * Held movement keys, indexed by keyIndex: forward, left, back, right, turn left, turn right,
     * up, down.
     */
    private final boolean[] keys = new boolean[8];
    /**
     * Entity ids of selected villagers. Ids of dead or unloaded units stay until tick prunes them,
     * and refreshPicked skips them.
     */
    private final Set<Integer> selected = new HashSet<>();
    /**
     * Parallel arrays of vision sources (centre and squared radius), filled by collectVision and
     * grown by addSource; only the first srcCount entries are valid.
     */
    private double[] srcX = new double[64];
    private double[] srcZ = new double[64];
    private double[] srcR2 = new double[64];
    private int srcCount;
    /**
     * Fog grid, row-major with rows along z and columns along x; each byte is an unsigned alpha
     * from 0 to FOG_ALPHA. fieldX0 and fieldZ0 are the world coordinates of the corner of cell 0.
     */
    private final byte[] field = new byte[FIELD_N * FIELD_N];
    private double fieldX0;
    private double fieldZ0;
    private boolean fieldReady;
    /**
     * Camera view-rotation-projection matrix from the last render and its inverse; they map
     * camera-relative positions to clip space and back.
     */
    private final Matrix4f proj = new Matrix4f();
    private final Matrix4f inv = new Matrix4f();
    private Vec3 camPos = Vec3.ZERO;
    /**
     * False until the first render, so projection and ground picking refuse to work before a
     * matrix exists.
     */
    private boolean matrixReady;
    private final Vector4f tmp = new Vector4f();
    /**
     * Screen position written by projectTo; callers read it right after a true return.
     */
    private float px;
    private float py;
    /**
     * Alive selected villagers, highest level first, rebuilt by refreshPicked; the console and
     * status line read this list.
     */
    private final List<WarVillager> pickedCache = new ArrayList<>();
    private int ownCount;
    private Component statusText = Component.empty();
    private Component renownText = Component.empty();
    private @Nullable Component renownNextText;
    private Component bodyText = Component.empty();
    private int bodyColor = GOLD;
    /**
     * Values behind the cached texts, so a text is rebuilt only when its value changes.
     * lastRenownSec starts at -1, which is also the no-timer value, so with no timer
     * renownNextText just stays null.
     */
    private int lastRenown = Integer.MIN_VALUE;
    private int lastRenownSec = -1;
    private int lastBodyHp = -1;
    private int lastBodyMax = -1;
    private @Nullable Component ordersText;
    /**
     * Fixed set of ground marks: world position, the tick at which each expires (compared with
     * ticks), and whether it is a red attack mark.
     */
    private final double[] markX = new double[MAX_MARKS];
    private final double[] markY = new double[MAX_MARKS];
    private final double[] markZ = new double[MAX_MARKS];
    private final int[] markUntil = new int[MAX_MARKS];
    private final boolean[] markAttack = new boolean[MAX_MARKS];
    private int flashTicks;
    /**
     * Menu rows as strings, valid only for the menu kind in menuCacheKind.
     */
    private @Nullable List<String> menuCache;
    private int menuCacheKind;
    private boolean camTicked;
    /**
     * Left-drag selection rectangle in GUI pixels; dragX0 and dragY0 are the press point, dragX1
     * and dragY1 follow the cursor.
     */
    private boolean dragging;
    private int dragX0;
    private int dragY0;
    private int dragX1;
    private int dragY1;
    /**
     * Open dropdown: 0 none, 1 jobs, 2 buildings; menuScroll is the first visible row.
     */
    private int menu;
    private int menuScroll;
    private int menuX;
    private int menuY;
    private boolean radialOpen;
    private int radialX;
    private int radialY;
    /**
     * Right-button press that becomes either a quick order on release or the radial after RMB_HOLD
     * ticks.
     */
    private boolean rmbHeld;
    private int rmbX;
    private int rmbY;
    private int rmbTicks;
    /**
     * Hint shown in place of the status text while hintTicks counts down.
     */
    private Component hint = Component.empty();
    private int hintTicks;
    /**
     * Screen tick counter; marks expire against it and the border blinks with it.
     */
    private int ticks;

    static {
        // Builds the translated sector names once, in SECTORS order.
        for (int i = 0; i < SECTORS.length; i++) {
            SECTOR_NAMES[i] = Component.translatable("elnofen.realm.command.sector." + SECTORS[i]);
        }
    }

    /**
     * Applies the server's command state. Activation stores colony and buildings and opens the
     * screen if it is not open and a player exists. The static fields are written even when the
     * screen is already open, which updates the building vision sources. Deactivation closes the
     * screen while closingByServer is set, so removed does not send C2SCommandMode(false) back.
     */
    public static void apply(RealmNet.S2CCommandState msg) {
        Minecraft mc = Minecraft.getInstance();
        serverActive = msg.active();
        if (msg.active()) {
            colonyId = msg.colonyId();
            buildings = msg.buildings();
            if (!(mc.gui.screen() instanceof CommandScreen) && mc.player != null) {
                mc.gui.setScreen(new CommandScreen());
            }
        } else if (mc.gui.screen() instanceof CommandScreen) {
            closingByServer = true;
            mc.gui.setScreen(null);
            closingByServer = false;
        }
    }

    /**
     * True only while the server says the mode is on and this screen is the current screen.
     */
    public static boolean active() {
        return serverActive && Minecraft.getInstance().gui.screen() instanceof CommandScreen;
    }

    /**
     * Clears the static state; an open screen is not closed here.
     */
    public static void reset() {
        serverActive = false;
        closingByServer = false;
        colonyId = 0;
        buildings = List.of();
    }

    /**
     * For an entity render state, true means command mode is active and the state's position lies
     * in fog; outside command mode nothing is hidden.
     */
    public static boolean hides(EntityRenderState state) {
        return active()
            && Minecraft.getInstance().gui.screen() instanceof CommandScreen screen
            && !screen.visible(state.x, state.y, state.z);
    }

    public CommandScreen() {
        super(Component.translatable("elnofen.realm.command.title"));
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the camera is only built while cam is
        // null.
        if (cam == null && mc.level != null && mc.player != null) {
            Player player = mc.player;
            camX = player.getX();
            camZ = player.getZ();
            // Snaps yaw to the nearest multiple of 90: a player yaw of 130 gives 130 / 90 = 1.44,
            // rounded to 1, so 90 degrees.
            yaw = Math.round(player.getYRot() / 90.0f) * 90.0f;
            camY = player.getY() + camHeight;
            // Client-only camera entity; its tick drives the camera movement
            ArmorStand stand = new ArmorStand(mc.level, camX, camY, camZ) {
                @Override
                public void tick() {
                    super.tick();
                    moveCamera();
                    camTicked = true;
                }
            };
            // Invisible, silent and without gravity, so the stand only serves as a viewpoint.
            stand.setId(CAM_ID);
            stand.setInvisible(true);
            stand.setNoGravity(true);
            stand.setSilent(true);
            stand.setYRot(yaw);
            stand.setXRot(PITCH);
            stand.setYHeadRot(yaw);
            // Copies the current position and rotation to the previous ones, so render
            // interpolation does not start from another place.
            stand.setOldPosAndRot();
            mc.level.addEntity(stand);
            // From here the game renders from the stand; removed switches back to the player.
            mc.setCameraEntity(stand);
            cam = stand;
        }
        // Fills fog, selection and hint at once, so the first frame does not wait for a tick.
        updateFog();
        refreshPicked();
        hint(KEYS_TEXT, 200);
    }

    @Override
    public void removed() {
        // Restores the player view and discards the stand by its id before dropping the reference.
        if (cam != null) {
            mc.setCameraEntity(mc.player);
            if (mc.level != null) {
                mc.level.removeEntity(cam.getId(), Entity.RemovalReason.DISCARDED);
            }
            cam = null;
        }
        // When the player leaves on their own the server is told; when apply closed the screen,
        // the server already knows.
        if (!closingByServer && serverActive) {
            serverActive = false;
            Network.sendToServer(new RealmNet.C2SCommandMode(false));
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the screen is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Draws nothing, leaving the world view uncovered.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void tick() {
        // The counter and the hint countdown run even while camera or world are missing.
        ticks++;
        if (hintTicks > 0) {
            hintTicks--;
        }
        if (cam == null || mc.level == null || mc.player == null) {
            return;
        }
        // Fall back to moving the camera here when its entity was not ticked
        if (!camTicked) {
            // Saving the old position first makes render interpolation run between the last and
            // the new position.
            cam.setOldPosAndRot();
            moveCamera();
        }
        // Reset each tick; the stand's tick sets it again if it runs before the next screen tick.
        camTicked = false;
        // After RMB_HOLD = 6 ticks held, the press opens the radial at the press point, and
        // mouseReleased no longer treats it as a quick click.
        if (rmbHeld && ++rmbTicks >= RMB_HOLD) {
            rmbHeld = false;
            openRadial(rmbX, rmbY);
        }
        // Once a second, drops selected ids whose entity is gone or dead.
        if (ticks % 20 == 0) {
            selected.removeIf(id -> !(mc.level.getEntity(id) instanceof WarVillager v && v.isAlive()));
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        // Fog, selection and texts follow moving units once per tick instead of once per frame.
        updateFog();
        refreshPicked();
        refreshTexts();
    }

    /**
     * Rebuilds the cached texts that the top bar and status line draw, each only when the value
     * behind it changed.
     */
    private void refreshTexts() {
        int renown = ClientSkillsState.renown;
        if (renown != lastRenown) {
            lastRenown = renown;
            renownText = Component.translatable("elnofen.realm.command.renown", renown);
        }
        // The timer is in ticks: 2500 ticks gives sec = 125, shown as 2 and 05. Zero or less means
        // no timer, mapped to -1 and no text.
        int sec = ClientRealmState.renownTimer > 0 ? ClientRealmState.renownTimer / 20 : -1;
        if (sec != lastRenownSec) {
            lastRenownSec = sec;
            renownNextText = sec < 0
                ? null
                : Component.translatable("elnofen.realm.command.renown.next", sec / 60, String.format("%02d", sec % 60));
        }
        if (mc.player != null) {
            int hp = Math.round(mc.player.getHealth());
            int max = Math.round(mc.player.getMaxHealth());
            if (hp != lastBodyHp || max != lastBodyMax) {
                lastBodyHp = hp;
                lastBodyMax = max;
                bodyText = Component.translatable("elnofen.realm.command.body", hp, max);
                // Red below a third of max health: hp 6 of 20 gives 18 < 20, red; hp 7 gives 21,
                // gold.
                bodyColor = hp * 3 < max ? RED : GOLD;
            }
        }
        // With no selection the key help serves as status; otherwise it shows the first unit's job
        // and level, the selection size and the own unit count.
        if (pickedCache.isEmpty()) {
            statusText = KEYS_TEXT;
        } else {
            WarVillager first = pickedCache.get(0);
            statusText = Component.translatable(
                "elnofen.realm.command.status",
                Component.translatable(first.getJob() == null ? "elnofen.job.none" : first.getJob().translationKey()),
                first.getLevel(),
                pickedCache.size(),
                ownCount
            );
        }
    }

    /**
     * Rebuilds pickedCache from the selected ids and counts alive own villagers among the entities
     * the level renders. Ids of missing or dead entities are skipped but stay in selected until
     * tick prunes them.
     */
    private void refreshPicked() {
        pickedCache.clear();
        ownCount = 0;
        if (mc.level != null) {
            for (int id : selected) {
                if (mc.level.getEntity(id) instanceof WarVillager v && v.isAlive()) {
                    pickedCache.add(v);
                }
            }
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof WarVillager v && v.isAlive() && v.getColonyId() == colonyId) {
                    ownCount++;
                }
            }
        }
        // Highest level first, so index 0 drives the console portrait and the status line.
        pickedCache.sort((a, b) -> Integer.compare(b.getLevel(), a.getLevel()));
    }

    /**
     * Passes an order acknowledgement to the open command screen; with no such screen it is
     * dropped.
     */
    public static void ack(RealmNet.S2COrderAck msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof CommandScreen screen) {
            screen.onAck(msg);
        }
    }

    private void onAck(RealmNet.S2COrderAck msg) {
        // A negative kind carries the summary of standing orders
        if (msg.kind() < 0) {
            // The summary hides when no units are moving, attacking or sleeping.
            ordersText = msg.moving() + msg.attacking() + msg.sleeping() == 0
                ? null
                : Component.translatable("elnofen.realm.command.orders", msg.moving(), msg.attacking(), msg.sleeping());
            return;
        }
        // A count of zero or less means no unit took the order.
        if (msg.count() <= 0) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 0.9F));
            hint(Component.translatable("elnofen.realm.command.no_units"), 60);
            return;
        }
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_YES, 1.1F));
        flashTicks = FLASH_TICKS;
        // Kinds other than 0, 1 and 3 use the hold text.
        String key = switch (msg.kind()) {
            case 0 -> "elnofen.realm.command.ack.move";
            case 1 -> "elnofen.realm.command.ack.attack";
            case 3 -> "elnofen.realm.command.ack.sleep";
            default -> "elnofen.realm.command.ack.hold";
        };
        hint(Component.translatable(key, msg.count()), 60);
        if (msg.kind() == 0 || msg.kind() == 1) {
            // Reuse an expired mark slot, otherwise the one expiring soonest
            int slot = 0;
            // Example: markUntil {50, 30, 90, ...} at ticks 40 takes slot 1 at once, since it has
            // expired; if none had expired, the slot with the smallest markUntil is kept.
            for (int i = 0; i < MAX_MARKS; i++) {
                if (markUntil[i] <= ticks) {
                    slot = i;
                    break;
                }
                if (markUntil[i] < markUntil[slot]) {
                    slot = i;
                }
            }
            BlockPos pos = msg.pos();
            // Marks sit at the centre of the acknowledged block.
            markX[slot] = pos.getX() + 0.5;
            markY[slot] = pos.getY() + 0.5;
            markZ[slot] = pos.getZ() + 0.5;
            markUntil[slot] = ticks + MARK_TICKS;
            markAttack[slot] = msg.kind() == 1;
        }
    }

    /**
     * Runs once per tick, from the stand's tick or the screen's fallback. Applies key and edge
     * panning along the current yaw, turning and zoom, keeps the camera within MAX_FROM_BODY of
     * the player, then eases the height toward the ground.
     */
    private void moveCamera() {
        if (cam == null || mc.level == null || mc.player == null) {
            return;
        }
        // Higher cameras pan faster: at the starting height 26 speed is 0.2 + 0.91 = 1.11 blocks
        // per tick, at 64 it is 2.44.
        double speed = 0.2 + camHeight * 0.035;
        double rad = Math.toRadians(yaw);
        // Forward vector in the game's yaw convention: yaw 0 gives (0, 1), facing +Z, and the
        // right vector (rx, rz) is then (-1, 0), facing -X.
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = -fz;
        double rz = fx;
        if (keys[0]) {
            camX += fx * speed;
            camZ += fz * speed;
        }
        if (keys[2]) {
            camX -= fx * speed;
            camZ -= fz * speed;
        }
        if (keys[3]) {
            camX += rx * speed;
            camZ += rz * speed;
        }
        if (keys[1]) {
            camX -= rx * speed;
            camZ -= rz * speed;
        }
        if (keys[4]) {
            // Three degrees per tick, so a held key turns 60 degrees a second.
            yaw -= 3.0f;
        }
        if (keys[5]) {
            yaw += 3.0f;
        }
        if (keys[6]) {
            // Height stays within 8 to 64, the same range the wheel uses.
            camHeight = Math.min(64.0, camHeight + 1.0);
        }
        if (keys[7]) {
            camHeight = Math.max(8.0, camHeight - 1.0);
        }
        // Edge scrolling when the cursor is near the window border
        if (mc.isWindowActive()) {
            double scale = mc.getWindow().getGuiScale();
            // The raw cursor position is in window pixels; dividing by the GUI scale gives the
            // units of width and height.
            double mx = mc.mouseHandler.xpos() / scale;
            double my = mc.mouseHandler.ypos() / scale;
            if (mx >= 0.0 && my >= 0.0 && mx <= width && my <= height) {
                // Strength grows toward the border: at mx = 2 with EDGE 10, ex = -(1 - 0.2) =
                // -0.8, panning left at 80% speed.
                double ex = mx < EDGE ? -(1.0 - mx / EDGE) : (mx > width - EDGE ? 1.0 - (width - mx) / EDGE : 0.0);
                // The top band pans forward with the same ramp; the thin bottom band pans backward
                // at full speed.
                double ey = my < EDGE ? 1.0 - my / EDGE : (my >= height - EDGE_BOTTOM ? -1.0 : 0.0);
                if (ex != 0.0 || ey != 0.0) {
                    ex = Mth.clamp(ex, -1.0, 1.0);
                    ey = Mth.clamp(ey, -1.0, 1.0);
                    camX += (fx * ey + rx * ex) * speed;
                    camZ += (fz * ey + rz * ex) * speed;
                }
            }
        }
        Player player = mc.player;
        double dx = camX - player.getX();
        double dz = camZ - player.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Pulls the camera back onto the circle: 120 blocks east of the player becomes exactly 96
        // east.
        if (dist > MAX_FROM_BODY) {
            camX = player.getX() + dx / dist * MAX_FROM_BODY;
            camZ = player.getZ() + dz / dist * MAX_FROM_BODY;
            hint(Component.translatable("elnofen.realm.command.hint.far"), 40);
        }
        // Ground height of the column under the camera from the motion-blocking heightmap.
        int ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(camX), Mth.floor(camZ));
        double target = ground + camHeight;
        // Closes a quarter of the gap per tick: a gap of 8 blocks shrinks to 6, then 4.5.
        camY += (target - camY) * 0.25;
        cam.setPos(camX, camY, camZ);
        cam.setYRot(yaw);
        cam.setYHeadRot(yaw);
        cam.setXRot(PITCH);
    }

    /**
     * A newer hint replaces the current one and restarts its countdown.
     */
    private void hint(Component text, int ticks) {
        hint = text;
        hintTicks = ticks;
    }

    /**
     * Called first in every render, so that frame projects with the latest camera; input events
     * between frames use the matrices of the last render.
     */
    private void updateMatrix() {
        Camera camera = mc.gameRenderer.mainCamera();
        camera.getViewRotationProjectionMatrix(proj);
        proj.invert(inv);
        camPos = camera.position();
        matrixReady = true;
    }

    /**
     * Projects a world point to GUI pixels in px and py; returns false before the first matrix or
     * when the point is behind the camera.
     */
    private boolean projectTo(double x, double y, double z) {
        if (!matrixReady) {
            return false;
        }
        // Positions are made camera-relative because the matrix holds rotation and projection but
        // not the camera's translation.
        tmp.set((float) (x - camPos.x), (float) (y - camPos.y), (float) (z - camPos.z), 1.0f);
        proj.transform(tmp);
        // w near or below zero means the point is behind the camera and has no screen position.
        if (tmp.w <= 0.001f) {
            return false;
        }
        // Normalised x and y in -1..1 map to pixels, with y flipped because screen y grows
        // downward; (0, 0) lands at (width / 2, height / 2).
        px = (tmp.x / tmp.w + 1.0f) * 0.5f * width;
        py = (1.0f - tmp.y / tmp.w) * 0.5f * height;
        return true;
    }

    /**
     * Turns a GUI pixel into a unit direction from the camera. The pixel goes to normalised
     * coordinates, is unprojected at depth 1 through the inverse matrix, and the camera-relative
     * result serves as the direction. If that points away from the camera's forward vector, it is
     * reversed.
     */
    private Vec3 ray(double sx, double sy) {
        float nx = (float) (sx / width * 2.0 - 1.0);
        float ny = (float) (1.0 - sy / height * 2.0);
        Vector4f v = new Vector4f(nx, ny, 1.0f, 1.0f);
        inv.transform(v);
        Vec3 dir = new Vec3(v.x / v.w, v.y / v.w, v.z / v.w).normalize();
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 fwd = new Vec3(camera.forwardVector().x(), camera.forwardVector().y(), camera.forwardVector().z());
        return dir.dot(fwd) < 0.0 ? dir.scale(-1.0) : dir;
    }

    /**
     * Casts that ray from the camera up to FIELD_N = 160 blocks against block outlines, ignoring
     * fluids; only a block hit is returned, and a miss or missing matrix gives null.
     */
    private @Nullable BlockHitResult ground(double sx, double sy) {
        if (mc.level == null || !matrixReady) {
            return null;
        }
        Vec3 dir = ray(sx, sy);
        Vec3 to = camPos.add(dir.scale(FIELD_N));
        BlockHitResult hit = mc.level.clip(new ClipContext(camPos, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    /**
     * Rebuilds the whole grid: gathers vision sources, recentres the grid on the camera (or on the
     * player before the camera exists), fills it with full fog and lets each source lower the
     * alpha around it.
     */
    private void updateFog() {
        collectVision();
        double cx = cam != null ? camX : (mc.player != null ? mc.player.getX() : 0.0);
        double cz = cam != null ? camZ : (mc.player != null ? mc.player.getZ() : 0.0);
        // Snaps to whole cells, then steps back FIELD_N = 160 blocks, half the grid's 320, so the
        // camera sits in the middle: camX 101.3 gives floor(50.65) * 2 - 160 = -60, covering x
        // from -60 to 260.
        fieldX0 = Math.floor(cx / FIELD_CELL) * FIELD_CELL - FIELD_N;
        fieldZ0 = Math.floor(cz / FIELD_CELL) * FIELD_CELL - FIELD_N;
        // -80 read as an unsigned byte is 176, full fog
        Arrays.fill(field, (byte) -80);
        for (int i = 0; i < srcCount; i++) {
            rasterize(srcX[i], srcZ[i], Math.sqrt(srcR2[i]));
        }
        fieldReady = true;
    }

    /**
     * Clears fog in a disc: fully clear within 0.8 r, ramping up to FOG_ALPHA at 1.15 r, untouched
     * beyond. Only cells in the bounding square clipped to the grid are visited, and each cell
     * keeps the lowest alpha any source gives it. For r = 24 the ramp runs from 19.2 to 27.6, and
     * a cell centre 23.4 away gets round(4.2 / 8.4 * 176) = 88.
     */
    private void rasterize(double x, double z, double r) {
        double reach = r * 1.15;
        int c0 = Math.max(0, (int) Math.floor((x - reach - fieldX0) / FIELD_CELL));
        int c1 = Math.min(FIELD_N - 1, (int) Math.floor((x + reach - fieldX0) / FIELD_CELL));
        int r0 = Math.max(0, (int) Math.floor((z - reach - fieldZ0) / FIELD_CELL));
        int r1 = Math.min(FIELD_N - 1, (int) Math.floor((z + reach - fieldZ0) / FIELD_CELL));
        double inner = 0.8 * r;
        for (int row = r0; row <= r1; row++) {
            // Distances are measured from each cell's centre.
            double dz = fieldZ0 + (row + 0.5) * FIELD_CELL - z;
            int base = row * FIELD_N;
            for (int col = c0; col <= c1; col++) {
                double dx = fieldX0 + (col + 0.5) * FIELD_CELL - x;
                double d = Math.sqrt(dx * dx + dz * dz);
                int alpha;
                if (d <= inner) {
                    alpha = 0;
                } else if (d >= reach) {
                    continue;
                } else {
                    alpha = (int) Math.round((d - inner) / (0.35 * r) * FOG_ALPHA);
                }
                // Bytes are read unsigned, so a stored 176 compares as 176.
                if (alpha < (field[base + col] & 0xFF)) {
                    field[base + col] = (byte) alpha;
                }
            }
        }
    }

    /**
     * Alpha of the cell under a world x and z; positions off the grid, or any before the first
     * update, count as full fog.
     */
    private int fieldAlpha(double x, double z) {
        if (!fieldReady) {
            return FOG_ALPHA;
        }
        int col = (int) Math.floor((x - fieldX0) / FIELD_CELL);
        int row = (int) Math.floor((z - fieldZ0) / FIELD_CELL);
        return col < 0 || row < 0 || col >= FIELD_N || row >= FIELD_N
            ? FOG_ALPHA
            : (field[row * FIELD_N + col] & 0xFF);
    }

    /**
     * Bilinear blend of the four cell centres around the point, which softens the fog edge on
     * screen. The half-cell shift makes a point exactly on a cell centre return that cell's value;
     * points whose four cells would leave the grid get full fog.
     */
    private float fieldAlphaSmooth(double x, double z) {
        if (!fieldReady) {
            return FOG_ALPHA;
        }
        double fx = (x - fieldX0) / FIELD_CELL - 0.5;
        double fz = (z - fieldZ0) / FIELD_CELL - 0.5;
        int col = (int) Math.floor(fx);
        int row = (int) Math.floor(fz);
        if (col < 0 || row < 0 || col + 1 >= FIELD_N || row + 1 >= FIELD_N) {
            return FOG_ALPHA;
        }
        float tx = (float) (fx - col);
        float tz = (float) (fz - row);
        int base = row * FIELD_N + col;
        float a00 = field[base] & 0xFF;
        float a10 = field[base + 1] & 0xFF;
        float a01 = field[base + FIELD_N] & 0xFF;
        float a11 = field[base + FIELD_N + 1] & 0xFF;
        return (a00 * (1 - tx) + a10 * tx) * (1 - tz) + (a01 * (1 - tx) + a11 * tx) * tz;
    }

    /**
     * Fog below 88, half of FOG_ALPHA, counts as seen; around a single source with r = 24 that
     * holds within 23.4 blocks. Height is not used.
     */
    private boolean visible(double x, double y, double z) {
        return fieldAlpha(x, z) < 88;
    }

    /**
     * Buildings go first with the larger radius, so units close to them are dropped by addSource;
     * then the player and every alive own villager the client renders.
     */
    private void collectVision() {
        srcCount = 0;
        if (mc.level == null || mc.player == null) {
            return;
        }
        for (BlockPos pos : buildings) {
            addSource(pos.getX() + 0.5, pos.getZ() + 0.5, BUILDING_VISION);
        }
        addSource(mc.player.getX(), mc.player.getZ(), VISION);
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof WarVillager v && v.isAlive() && v.getColonyId() == colonyId) {
                addSource(v.getX(), v.getZ(), VISION);
            }
        }
    }

    /**
     * Adds one vision source unless one already covers it; the arrays grow as needed, so no source
     * is lost.
     */
    private void addSource(double x, double z, double r) {
        double r2 = r * r;
        // Skip sources already covered by a close, at least as large one
        for (int i = 0; i < srcCount; i++) {
            double dx = srcX[i] - x;
            double dz = srcZ[i] - z;
            // Example: a unit 5 blocks from a building gives 25 < 64 and 1024 >= 576, so it adds
            // nothing.
            if (dx * dx + dz * dz < THIN_SQ && srcR2[i] >= r2) {
                return;
            }
        }
        // Doubles the capacity when full, 64 to 128, keeping the three arrays the same length.
        if (srcCount == srcX.length) {
            int n = srcCount * 2;
            srcX = Arrays.copyOf(srcX, n);
            srcZ = Arrays.copyOf(srcZ, n);
            srcR2 = Arrays.copyOf(srcR2, n);
        }
        srcX[srcCount] = x;
        srcZ[srcCount] = z;
        srcR2[srcCount] = r2;
        srcCount++;
    }

    /**
     * New list of alive own villagers among the rendered entities; callers may sort or change it.
     */
    private List<WarVillager> ownUnits() {
        List<WarVillager> list = new ArrayList<>();
        if (mc.level != null) {
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof WarVillager v && v.isAlive() && v.getColonyId() == colonyId) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
        // The matrix must be fresh before fog, marks and units project; the call order sets the
        // layering, with radial and dropdown on top.
        updateMatrix();
        fog(gg);
        marks(gg);
        units(gg);
        modeFrame(gg);
        // One-pixel rectangle outline, normalised so dragging in any direction works.
        if (dragging) {
            int x0 = Math.min(dragX0, dragX1);
            int y0 = Math.min(dragY0, dragY1);
            int x1 = Math.max(dragX0, dragX1);
            int y1 = Math.max(dragY0, dragY1);
            gg.fill(x0, y0, x1, y0 + 1, GOLD);
            gg.fill(x0, y1, x1 + 1, y1 + 1, GOLD);
            gg.fill(x0, y0, x0 + 1, y1, GOLD);
            gg.fill(x1, y0, x1 + 1, y1, GOLD);
        }
        List<WarVillager> picked = pickedCache;
        statusLine(gg, picked);
        console(gg, picked, mouseX, mouseY);
        topBar(gg, mouseX, mouseY);
        radial(gg, mouseX, mouseY);
        dropdown(gg, mouseX, mouseY);
        super.extractRenderState(gg, mouseX, mouseY, partialTick);
    }

    /**
     * Darkens the screen above the console by casting a ray through the centre of each
     * FOG_CELL-square cell to a ground plane and reading the smoothed grid there. Before the first
     * matrix or grid it covers everything with one flat fill.
     */
    private void fog(GuiGraphicsExtractor gg) {
        int cell = FOG_CELL;
        int bottom = height - PANEL_H;
        if (!matrixReady || !fieldReady) {
            gg.fill(0, 0, width, bottom, 0xB0000000);
            return;
        }
        // About one block above the ground the camera eases toward, since camY settles at ground +
        // camHeight.
        double planeY = camY - camHeight + 1.0;
        Camera camera = mc.gameRenderer.mainCamera();
        float fwdX = camera.forwardVector().x();
        float fwdY = camera.forwardVector().y();
        float fwdZ = camera.forwardVector().z();
        double cpx = camPos.x;
        double cpy = camPos.y;
        double cpz = camPos.z;
        for (int y = 0; y < bottom; y += cell) {
            // Normalised y of the row's centre, shared by the whole row.
            float ny = (float) (1.0 - (y + cell / 2.0) / height * 2.0);
            int x = 0;
            int alpha = cellAlpha(x, ny, fwdX, fwdY, fwdZ, planeY, cpx, cpy, cpz);
            while (x < width) {
                // Merge neighbouring cells of equal alpha into one fill
                int x1 = x + cell;
                // Holds the alpha of the first differing cell after the run so it is not computed
                // twice; -1 means none was computed.
                int next = -1;
                while (x1 < width) {
                    next = cellAlpha(x1, ny, fwdX, fwdY, fwdZ, planeY, cpx, cpy, cpz);
                    if (next != alpha) {
                        break;
                    }
                    x1 += cell;
                    next = -1;
                }
                // Near-clear runs are skipped; alpha << 24 gives black at that opacity, and the
                // min calls clip the last run and the row above the console.
                if (alpha > 4) {
                    gg.fill(x, y, Math.min(x1, width), Math.min(y + cell, bottom), alpha << 24);
                }
                x = x1;
                alpha = next >= 0 ? next : (x < width ? cellAlpha(x, ny, fwdX, fwdY, fwdZ, planeY, cpx, cpy, cpz) : 0);
            }
        }
    }

    /**
     * Maps one fog cell to a fog value: unprojects the cell centre as ray does, normalises the
     * direction and meets it with the plane at planeY. Rays that are degenerate or point level or
     * upward (dy >= -0.05) never reach the ground and get full fog.
     */
    private int cellAlpha(int x, float ny, float fwdX, float fwdY, float fwdZ, double planeY, double cpx, double cpy, double cpz) {
        float nx = (float) ((x + FOG_CELL / 2.0) / width * 2.0 - 1.0);
        tmp.set(nx, ny, 1.0f, 1.0f);
        inv.transform(tmp);
        float dx = tmp.x / tmp.w;
        float dy = tmp.y / tmp.w;
        float dz = tmp.z / tmp.w;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-6f) {
            return FOG_ALPHA;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        if (dx * fwdX + dy * fwdY + dz * fwdZ < 0.0f) {
            dx = -dx;
            dy = -dy;
            dz = -dz;
        }
        if (dy >= -0.05f) {
            return FOG_ALPHA;
        }
        // Intersect the view ray with the ground plane under the camera
        double t = (planeY - cpy) / dy;
        // For a camera above the plane, planeY - cpy and dy are both negative, so t is positive:
        // 25 blocks down along dy = -0.5 gives t = 50.
        return Math.round(fieldAlphaSmooth(cpx + dx * t, cpz + dz * t));
    }

    /**
     * Draws a blinking one-pixel border around the area above the console, switching colour every
     * 10 ticks, plus the centred mode and beta labels under the top medallion.
     */
    private void modeFrame(GuiGraphicsExtractor gg) {
        int bottom = height - PANEL_H;
        int color = ((ticks / 10) & 1) == 0 ? GOLD : 0xFFAC713F;
        gg.fill(0, 0, width, 1, color);
        gg.fill(0, bottom - 1, width, bottom, color);
        gg.fill(0, 0, 1, bottom, color);
        gg.fill(width - 1, 0, width, bottom, color);
        int w = font.width(MODE_TEXT) + 8;
        int x = (width - w) / 2;
        gg.fill(x, 41, x + w, 53, 0x99000000);
        gg.text(font, MODE_TEXT, x + 4, 43, GOLD, true);
        int bw = font.width(MODE_BETA_TEXT) + 8;
        int bx = (width - bw) / 2;
        gg.fill(bx, 53, bx + bw, 63, 0x99000000);
        gg.text(font, MODE_BETA_TEXT, bx + 4, 54, 0xFFFFC83C, true);
    }

    /**
     * Draws each live mark as a cross that shrinks as it ages: r = 3 + left * 5 / 40, so 8 pixels
     * right after placement and 3 at the end. Marks off screen, behind the camera or under the
     * console are skipped.
     */
    private void marks(GuiGraphicsExtractor gg) {
        for (int i = 0; i < MAX_MARKS; i++) {
            int left = markUntil[i] - ticks;
            if (left <= 0 || !projectTo(markX[i], markY[i], markZ[i])) {
                continue;
            }
            int x = Math.round(px);
            int y = Math.round(py);
            if (y >= height - PANEL_H) {
                continue;
            }
            int r = 3 + left * 5 / MARK_TICKS;
            int color = markAttack[i] ? RED : GOLD;
            gg.fill(x - r, y - 1, x + r + 1, y + 2, color);
            gg.fill(x - 1, y - r, x + 2, y + r + 1, color);
        }
    }

    private void units(GuiGraphicsExtractor gg) {
        if (mc.level == null) {
            return;
        }
        // Selected units blink: the bit test on flashTicks flips every 2 ticks during the
        // FLASH_TICKS after an acknowledgement.
        boolean flash = flashTicks > 0 && (flashTicks & 2) != 0;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity living && living.isAlive()) || e == cam) {
                continue;
            }
            boolean own = e instanceof WarVillager v && v.getColonyId() == colonyId;
            boolean self = e == mc.player;
            // Own units and the player are drawn even in fog; others only where visible.
            if (!own && !self && !visible(e.getX(), e.getY(), e.getZ())) {
                continue;
            }
            // The marker sits 0.3 blocks above the entity's head.
            if (!projectTo(e.getX(), e.getY() + e.getBbHeight() + 0.3, e.getZ()) || py > height - PANEL_H) {
                continue;
            }
            int x = Math.round(px);
            int y = Math.round(py);
            // Gold for own units, blue for the player and other players, red for enemies and
            // villagers of other colonies, grey for the rest.
            int color = own ? GOLD
                : self || e instanceof Player ? BLUE
                : e instanceof Enemy || e instanceof WarVillager ? RED : 0xFF9AA0A8;
            // Selection shows as a white frame, with a larger gold one while flashing.
            boolean sel = own && selected.contains(e.getId());
            if (sel) {
                if (flash) {
                    gg.fill(x - 6, y - 6, x + 7, y + 7, GOLD);
                }
                gg.fill(x - 4, y - 4, x + 5, y + 5, 0xFFFFFFFF);
            }
            gg.fill(x - 3, y - 3, x + 4, y + 4, color);
            if (e instanceof WarVillager villager && own) {
                int level = villager.getLevel();
                // Own units show their level; selected ones also show their name above.
                gg.text(font, level >= 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level), x + 5, y - 4, 0xFFE6E9EC, true);
                if (sel) {
                    String name = villager.getVillagerName();
                    gg.text(font, name, x - font.width(name) / 2, y - 14, GOLD, true);
                }
            }
        }
    }

    private static @Nullable Identifier art(String name) {
        return gui("overseer/" + name);
    }

    /**
     * containsKey is used rather than a null check on get, because a stored null means the file is
     * missing; each path reaches the resource manager only once.
     */
    private static @Nullable Identifier gui(String path) {
        // Cache whether the texture exists; missing ones are stored as null
        if (!ART.containsKey(path)) {
            Identifier tex = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/" + path + ".png");
            ART.put(path, Minecraft.getInstance().getResourceManager().getResource(tex).isPresent() ? tex : null);
        }
        return ART.get(path);
    }

    /**
     * Draws a whole texture of texW by texH at its own size, untinted.
     */
    private static void blit(GuiGraphicsExtractor gg, Identifier tex, int x, int y, int w, int h, int texW, int texH) {
        gg.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0.0F, 0.0F, w, h, texW, texH, texW, texH, 0xFFFFFFFF);
    }

    /**
     * Draws a sector icon, darker when dim; without its texture, a grey square with the first
     * letter of the sector name, or "?" for an empty name.
     */
    private void icon(GuiGraphicsExtractor gg, String name, int x, int y, boolean dim) {
        Identifier tex = art("cmd/" + name);
        if (tex != null) {
            gg.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0.0F, 0.0F, 16, 16, 16, 16, 16, 16, dim ? 0xFF999999 : 0xFFFFFFFF);
        } else {
            gg.fill(x, y, x + 16, y + 16, dim ? 0xFF404040 : 0xFF606060);
            String title = sectorName(name).getString();
            gg.text(font, title.isEmpty() ? "?" : title.substring(0, 1), x + 5, y + 4, 0xFFE6E9EC, false);
        }
    }

    /**
     * Returns the prebuilt name for a known sector, EXIT_NAME for exit, else a new translatable
     * built from the same key pattern.
     */
    private static Component sectorName(String name) {
        for (int i = 0; i < SECTORS.length; i++) {
            if (SECTORS[i].equals(name)) {
                return SECTOR_NAMES[i];
            }
        }
        return "exit".equals(name) ? EXIT_NAME : Component.translatable("elnofen.realm.command.sector." + name);
    }

    /**
     * Job icons live under job/ with the enum name in lower case, so MINER maps to job/miner.
     */
    private static @Nullable Identifier jobIcon(@Nullable Job job) {
        return job == null ? null : gui("job/" + job.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Crops an 8 by 10 region starting at (8, 8) of a 64 by 64 skin, or of the vanilla villager
     * texture when no skin is found, and stretches it to w by h.
     */
    private void face(GuiGraphicsExtractor gg, WarVillager v, int x, int y, int w, int h) {
        Identifier skin = WarVillagerRenderer.skin(v);
        gg.blit(RenderPipelines.GUI_TEXTURED, skin != null ? skin : VANILLA_FACE, x, y, 8.0F, 8.0F, w, h, 8, 10, 64, 64, 0xFFFFFFFF);
    }

    /**
     * Shows the job icon when it exists, else the face.
     */
    private void unit(GuiGraphicsExtractor gg, WarVillager v, int x, int y) {
        Identifier icon = jobIcon(v.getJob());
        if (icon != null) {
            gg.blit(RenderPipelines.GUI_TEXTURED, icon, x, y, 1.0F, 1.0F, 14, 14, 14, 14, 16, 16, 0xFFFFFFFF);
        } else {
            face(gg, v, x + 1, y, 11, 14);
        }
    }

    private List<WarVillager> picked() {
        return pickedCache;
    }

    /**
     * The core panel is centred horizontally and sits on the bottom edge.
     */
    private int coreX() {
        return (width - CORE_W) / 2;
    }

    private int coreY() {
        return height - CORE_H;
    }

    /**
     * Draws the status box 18 pixels above the console. A live hint replaces the status and turns
     * gold. The orders summary, when present, takes up to half the width on the right, and the
     * status box shrinks into what is left.
     */
    private void statusLine(GuiGraphicsExtractor gg, List<WarVillager> picked) {
        int y = height - PANEL_H - 18;
        Component text = hintTicks > 0 ? hint : statusText;
        int right = width - 6;
        if (ordersText != null) {
            int ow = Math.min(width / 2, font.width(ordersText) + 8);
            gg.fill(right - ow, y, right, y + 14, 0x99000000);
            TownDraw.trimmed(gg, font, ordersText, right - ow + 4, y + 3, ow - 8, 0xFF5FD37A);
            right -= ow + 4;
        }
        int w = Math.min(right - 12, font.width(text) + 8);
        gg.fill(6, y, 6 + w, y + 14, 0x99000000);
        TownDraw.trimmed(gg, font, text, 10, y + 3, w - 8, hintTicks > 0 ? GOLD : 0xFFE6E9EC);
    }

    /**
     * Draws the console from texture pieces when all four exist, else plain panels: caps at both
     * ends, middle tiles up to the core, and the raised core in the centre. On it go the first
     * unit's portrait, job icon and health bar, up to 16 unit slots, the four quick buttons and at
     * most one hover label.
     */
    private void console(GuiGraphicsExtractor gg, List<WarVillager> picked, int mouseX, int mouseY) {
        int y = height - PANEL_H;
        int cx = coreX();
        int cy = coreY();
        Identifier capL = art("console_cap_l");
        Identifier capR = art("console_cap_r");
        Identifier mid = art("console_mid");
        Identifier core = art("console_core");
        if (capL != null && capR != null && mid != null && core != null) {
            blit(gg, capL, 0, y, CAP_W, PANEL_H, CAP_W, PANEL_H);
            blit(gg, capR, width - CAP_W, y, CAP_W, PANEL_H, CAP_W, PANEL_H);
            // Tiles are MID_W = 24 wide; the last one is trimmed to the remaining width so it
            // stops at the core.
            for (int x = CAP_W; x < cx; x += MID_W) {
                int w = Math.min(MID_W, cx - x);
                gg.blit(RenderPipelines.GUI_TEXTURED, mid, x, y, 0.0F, 0.0F, w, PANEL_H, w, PANEL_H, MID_W, PANEL_H, 0xFFFFFFFF);
            }
            for (int x = cx + CORE_W; x < width - CAP_W; x += MID_W) {
                int w = Math.min(MID_W, width - CAP_W - x);
                gg.blit(RenderPipelines.GUI_TEXTURED, mid, x, y, 0.0F, 0.0F, w, PANEL_H, w, PANEL_H, MID_W, PANEL_H, 0xFFFFFFFF);
            }
            blit(gg, core, cx, cy, CORE_W, CORE_H, CORE_W, CORE_H);
        } else {
            TownDraw.panel(gg, 0, y, width, PANEL_H);
            TownDraw.panel(gg, cx, cy, CORE_W, CORE_H);
        }
        if (!picked.isEmpty()) {
            WarVillager first = picked.get(0);
            face(gg, first, cx + 7 + 3, cy + 20, 27, 34);
            Identifier jobIcon = jobIcon(first.getJob());
            if (jobIcon != null) {
                gg.blit(RenderPipelines.GUI_TEXTURED, jobIcon, cx + 7 + 22, cy + 20 + 22, 1.0F, 1.0F, 14, 14, 14, 14, 16, 16, 0xFFFFFFFF);
            }
            // The health bar turns red below 35% of max.
            TownDraw.bar(gg, cx + 7, cy + 55, 34, 3, Math.round(first.getHealth()), Math.round(first.getMaxHealth()), first.getHealth() < first.getMaxHealth() * 0.35f ? RED : 0xFF33CC00);
        }
        WarVillager hoverUnit = null;
        // Slots form two rows of eight, 15 pixels apart across and 17 down, so slot 9 sits at cx +
        // 65, cy + 37. slotAt repeats this layout, so both must change together.
        for (int i = 0; i < 16; i++) {
            int sx = cx + 50 + 15 * (i % 8);
            int sy = cy + 20 + 17 * (i / 8);
            if (i >= picked.size()) {
                continue;
            }
            WarVillager v = picked.get(i);
            unit(gg, v, sx, sy);
            TownDraw.bar(gg, sx + 1, sy + 15, 11, 2, Math.round(v.getHealth()), Math.round(v.getMaxHealth()), v.getHealth() < v.getMaxHealth() * 0.35f ? RED : 0xFF33CC00);
            if (mouseX >= sx && mouseX < sx + 14 && mouseY >= sy && mouseY < sy + 14) {
                gg.outline(sx, sy, 14, 14, GOLD);
                hoverUnit = v;
            }
        }
        // Units past the sixteenth are only counted.
        if (picked.size() > 16) {
            gg.text(font, "+" + (picked.size() - 16), cx + 50 + 120 - 12, cy + 8, 0xFF9AA0A8, true);
        }
        int quick = quickAt(mouseX, mouseY);
        for (int i = 0; i < QUICK.length; i++) {
            // quickAt repeats this 2 by 2 layout for hit testing.
            int qx = cx + 171 + 18 * (i % 2);
            int qy = cy + 18 + 19 * (i / 2);
            int sector = QUICK[i];
            // A button is lit when hovered or when its own dropdown is open.
            boolean lit = quick == i || (menu == 1 && sector == 4) || (menu == 2 && sector == 5);
            // Buttons look dim when nothing is selected, except build, which menuClick sends
            // without a selection.
            icon(gg, SECTORS[sector], qx, qy, !lit && picked.isEmpty() && sector != 5);
            if (lit) {
                gg.outline(qx - 1, qy - 1, 18, 18, GOLD);
            }
        }
        // A quick-button label takes precedence; otherwise a hovered unit shows its details.
        if (quick >= 0) {
            label(gg, SECTOR_NAMES[QUICK[quick]], mouseX + 8, mouseY - 12);
        } else if (hoverUnit != null) {
            Job job = hoverUnit.getJob();
            label(
                gg,
                Component.translatable(
                    "elnofen.realm.command.unit",
                    hoverUnit.getVillagerName(),
                    TownDraw.jobName(job == null ? Job.NONE : job),
                    hoverUnit.getLevel(),
                    Math.round(hoverUnit.getHealth()),
                    Math.round(hoverUnit.getMaxHealth())
                ),
                mouseX + 8,
                mouseY - 12
            );
        }
    }

    /**
     * Draws the two top corners with renown on the left and body health on the right, the
     * medallion and crest in the middle, and the exit icon.
     */
    private void topBar(GuiGraphicsExtractor gg, int mouseX, int mouseY) {
        Identifier cornerL = art("corner_l");
        Identifier cornerR = art("corner_r");
        Identifier medallion = art("medallion");
        if (cornerL != null && cornerR != null) {
            blit(gg, cornerL, 0, 0, CORNER_W, CORNER_H, CORNER_W, CORNER_H);
            blit(gg, cornerR, width - CORNER_W, 0, CORNER_W, CORNER_H, CORNER_W, CORNER_H);
        } else {
            TownDraw.panel(gg, 0, 0, CORNER_W, CORNER_H);
            TownDraw.panel(gg, width - CORNER_W, 0, CORNER_W, CORNER_H);
        }
        gg.text(font, renownText, 8, 4, GOLD, true);
        if (renownNextText != null) {
            TownDraw.trimmed(gg, font, renownNextText, 8, 14, CORNER_W - 12, 0xFF9AA0A8);
        }
        if (mc.player != null) {
            int bx = width - 8 - font.width(bodyText);
            gg.text(font, bodyText, bx, 4, bodyColor, true);
            gg.text(font, BODY_DMG_TEXT, width - 8 - font.width(BODY_DMG_TEXT), 14, 0xFF9AA0A8, true);
        }
        // The medallion is centred at the top; the crest tries one texture, then another, and is
        // skipped if neither exists.
        int mx = (width - 40) / 2;
        if (medallion != null) {
            blit(gg, medallion, mx, 0, 40, 40, 40, 40);
        }
        Identifier crest = gui("ring/k_tsar_0");
        if (crest == null) {
            crest = gui("ring/k_king_0");
        }
        if (crest != null) {
            gg.blit(RenderPipelines.GUI_TEXTURED, crest, mx + 12, 12, 0.0F, 0.0F, 16, 16, 16, 16, 16, 16, 0xFFFFFFFF);
        }
        boolean exitHover = exitHit(mouseX, mouseY);
        icon(gg, "exit", width - 22, 30, !exitHover);
        if (exitHover) {
            label(gg, EXIT_NAME, width - 30 - font.width(EXIT_NAME), 34);
        }
    }

    /**
     * 20 by 20 box around the exit icon drawn at (width - 22, 30).
     */
    private boolean exitHit(int mx, int my) {
        return mx >= width - 24 && mx < width - 4 && my >= 28 && my < 48;
    }

    /**
     * Index of the quick button under the point, or -1.
     */
    private int quickAt(int mx, int my) {
        int cx = coreX();
        int cy = coreY();
        for (int i = 0; i < QUICK.length; i++) {
            int qx = cx + 171 + 18 * (i % 2);
            int qy = cy + 18 + 19 * (i / 2);
            if (mx >= qx && mx < qx + 16 && my >= qy && my < qy + 16) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the unit slot under the point, or -1; the index can exceed the selection size,
     * which consoleClick checks.
     */
    private int slotAt(int mx, int my) {
        int cx = coreX();
        int cy = coreY();
        for (int i = 0; i < 16; i++) {
            int sx = cx + 50 + 15 * (i % 8);
            int sy = cy + 20 + 17 * (i / 8);
            if (mx >= sx && mx < sx + 14 && my >= sy && my < sy + 14) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clamps the label so it stays within the screen width.
     */
    private void label(GuiGraphicsExtractor gg, Component text, int x, int y) {
        int w = font.width(text) + 6;
        x = Mth.clamp(x, 0, width - w);
        gg.fill(x, y - 2, x + w, y + 10, 0x99000000);
        gg.text(font, text, x + 3, y, 0xFFE6E9EC, false);
    }

    /**
     * Clamps the centre so the whole ring stays on screen and above the console, closes any
     * dropdown and cancels a drag.
     */
    private void openRadial(int x, int y) {
        radialOpen = true;
        radialX = Mth.clamp(x, RADIAL_R, width - RADIAL_R);
        radialY = Mth.clamp(y, RADIAL_R, height - PANEL_H - RADIAL_R);
        menu = 0;
        dragging = false;
    }

    /**
     * Returns the radial sector under the cursor, -1 inside the hub, -2 outside the ring.
     */
    private int sectorAt(int mx, int my) {
        // Sectors are 45 degrees wide, centred on multiples of 45 with sector 0 pointing right;
        // screen y grows downward, so indices run clockwise.
        double dx = mx - radialX;
        double dy = my - radialY;
        double r = Math.sqrt(dx * dx + dy * dy);
        if (r < HUB_R) {
            return -1;
        }
        if (r > RADIAL_R) {
            return -2;
        }
        // Shifting by π/8 and wrapping into 0..2π puts each sector's centre mid-slot: a cursor
        // straight below gives 5π/8, index 2. The min guards rounding at the wrap.
        double angle = (Math.atan2(dy, dx) + Math.PI / 8 + Math.PI * 2) % (Math.PI * 2);
        return Math.min(7, (int) (angle / (Math.PI / 4)));
    }

    /**
     * Draws the ring art with a highlight for the hovered sector when textures exist, else a dark
     * hub with a box behind each icon.
     */
    private void radial(GuiGraphicsExtractor gg, int mouseX, int mouseY) {
        if (!radialOpen) {
            return;
        }
        int cx = radialX;
        int cy = radialY;
        int hover = sectorAt(mouseX, mouseY);
        Identifier base = art("radial");
        if (base != null) {
            blit(gg, base, cx - RADIAL_R, cy - RADIAL_R, 112, 112, 112, 112);
            Identifier hi = hover >= 0 ? art("radial_hi_" + hover) : null;
            if (hi != null) {
                blit(gg, hi, cx - RADIAL_R, cy - RADIAL_R, 112, 112, 112, 112);
            }
        } else {
            gg.fill(cx - HUB_R, cy - HUB_R, cx + HUB_R, cy + HUB_R, 0x99000000);
        }
        for (int i = 0; i < 8; i++) {
            // Icons sit ICON_R from the centre at the angles sectorAt uses; the 8.5 offset centres
            // a 16-pixel icon.
            int ix = (int) Math.round(cx + Math.cos(i * Math.PI / 4) * ICON_R - 8.5);
            int iy = (int) Math.round(cy + Math.sin(i * Math.PI / 4) * ICON_R - 8.5);
            if (base == null) {
                gg.fill(ix - 2, iy - 2, ix + 18, iy + 18, hover == i ? 0xFF404040 : 0xFF202020);
            }
            // While a sector is hovered, the others are dimmed.
            icon(gg, SECTORS[i], ix, iy, hover != i && hover >= 0);
        }
        if (hover >= 0) {
            Component name = SECTOR_NAMES[hover];
            // The label goes right of the ring when it fits, else to its left.
            boolean right = cx + RADIAL_R + 8 + font.width(name) + 6 <= width;
            label(gg, name, right ? cx + RADIAL_R + 8 : cx - RADIAL_R - 14 - font.width(name), cy - 4);
        }
    }

    /**
     * Acts at the radial's centre after closing the radial. Sent kinds: 0 move, 1 attack, 6 hold,
     * 3 sleep, 0 for gather and 5 for info; job and build only open dropdowns, whose picks send
     * kinds 2 and 4. consoleClick sets the centre to its click point before calling this.
     */
    private void runSector(int i) {
        int cx = radialX;
        int cy = radialY;
        radialOpen = false;
        switch (i) {
            case 0:
                orderMove(cx, cy);
                break;
            case 1:
                LivingEntity target = pickEnemy(cx, cy);
                if (target == null) {
                    hint(Component.translatable("elnofen.realm.command.hint.no_enemy"), 60);
                    break;
                }
                orderAttack(target);
                break;
            case 2:
                if (requireSelection()) {
                    send(6, null, 0, "");
                    hint(Component.translatable("elnofen.realm.command.hint.hold"), 40);
                }
                break;
            case 3:
                if (requireSelection()) {
                    send(3, null, 0, "");
                }
                break;
            case 4:
                openMenu(1, cx, cy);
                break;
            case 5:
                openMenu(2, cx, cy);
                break;
            case 6:
                // Gather: move order for every own unit
                BlockHitResult hit = ground(cx, cy);
                List<WarVillager> all = ownUnits();
                if (hit != null && !all.isEmpty()) {
                    // The target is the block next to the hit face, so clicking the top of the
                    // ground gives the block above it.
                    BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
                    List<Integer> ids = new ArrayList<>();
                    for (WarVillager v : all) {
                        ids.add(v.getId());
                    }
                    // Sent with its own list of every own unit rather than the selection, which
                    // stays unchanged.
                    Network.sendToServer(new RealmNet.C2SOrder(0, pos, 0, ids, ""));
                    hint(Component.translatable("elnofen.realm.command.hint.gather", pos.getX(), pos.getZ()), 60);
                }
                break;
            default:
                // Info asks about the hit block itself and names no units; a miss sends nothing.
                BlockHitResult info = ground(cx, cy);
                if (info != null) {
                    Network.sendToServer(new RealmNet.C2SOrder(5, info.getBlockPos(), 0, List.of(), ""));
                }
                break;
        }
    }

    /**
     * False, with a hint, when nothing is selected.
     */
    private boolean requireSelection() {
        if (selected.isEmpty()) {
            hint(Component.translatable("elnofen.realm.command.hint.select"), 60);
            return false;
        }
        return true;
    }

    /**
     * Sends a move to the block beside the face under the point; a ray that hits nothing sends
     * nothing.
     */
    private void orderMove(int mx, int my) {
        if (!requireSelection()) {
            return;
        }
        BlockHitResult hit = ground(mx, my);
        if (hit != null) {
            BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
            send(0, pos, 0, "");
            hint(Component.translatable("elnofen.realm.command.hint.move", pos.getX(), pos.getZ()), 40);
        }
    }

    private void orderAttack(LivingEntity target) {
        // Without a selection, pick the nearest fighters (or any units) automatically
        if (selected.isEmpty()) {
            // The units picked here stay selected after the order.
            List<WarVillager> all = ownUnits();
            List<WarVillager> fighters = new ArrayList<>();
            for (WarVillager v : all) {
                if (v.getJob() != null && v.getJob().isWarParty()) {
                    fighters.add(v);
                }
            }
            // Fighters are units whose job is a war-party job; with none, every own unit
            // qualifies. Sorted by squared distance to the target, the six nearest are selected.
            List<WarVillager> pool = fighters.isEmpty() ? all : fighters;
            pool.sort((a, b) -> Double.compare(a.distanceToSqr(target), b.distanceToSqr(target)));
            for (int i = 0; i < pool.size() && i < AUTO_FIGHTERS; i++) {
                selected.add(pool.get(i).getId());
            }
            refreshPicked();
            // Still empty only when the colony has no own units in view.
            if (selected.isEmpty()) {
                hint(Component.translatable("elnofen.realm.command.hint.nobody"), 60);
                return;
            }
        }
        // The attack carries both the target's block and its entity id.
        send(1, target.blockPosition(), target.getId(), "");
        hint(Component.translatable("elnofen.realm.command.hint.attack", target.getDisplayName()), 40);
    }

    /**
     * Puts the 110-pixel-wide dropdown just right of the radial ring, or left of it when it would
     * leave the screen, centred vertically on the radial and kept above the console. menu is set
     * first because menuHeight depends on it.
     */
    private void openMenu(int kind, int nearX, int nearY) {
        menu = kind;
        menuScroll = 0;
        int h = menuHeight();
        boolean right = nearX + RADIAL_R + 6 + 110 <= width;
        menuX = right ? nearX + RADIAL_R + 6 : Math.max(0, nearX - RADIAL_R - 6 - 110);
        menuY = Mth.clamp(nearY - h / 2, 0, Math.max(0, height - PANEL_H - h));
    }

    /**
     * Used by the quick buttons: places the dropdown above the core panel, starting 50 pixels left
     * of the button and kept within the screen width.
     */
    private void openMenuAbove(int kind, int slotX) {
        menu = kind;
        menuScroll = 0;
        menuX = Mth.clamp(slotX - 50, 0, width - 110);
        menuY = coreY() - menuHeight() - 2;
    }

    /**
     * Job rows are 17 pixels high to fit 16-pixel icons; building rows are 11.
     */
    private int menuRow() {
        return menu == 1 ? 17 : 11;
    }

    /**
     * At most 10 rows plus 4 pixels of padding: the 15 jobs give 10 * 17 + 4 = 174.
     */
    private int menuHeight() {
        return Math.min(10, menuItems().size()) * menuRow() + 4;
    }

    /**
     * Drops the cached rows so the next menuItems call rebuilds them.
     */
    private void invalidateMenu() {
        menuCache = null;
    }

    /**
     * Draws up to 10 rows from menuScroll on, highlighting the row under the cursor, with job
     * icons in the job menu and a scrollbar on the right.
     */
    private void dropdown(GuiGraphicsExtractor gg, int mouseX, int mouseY) {
        if (menu == 0) {
            return;
        }
        List<String> items = menuItems();
        int rows = Math.min(10, items.size());
        int step = menuRow();
        int x = menuX;
        int y = menuY;
        int h = rows * step + 4;
        TownDraw.panel(gg, x, y, 110, h);
        for (int i = 0; i < rows; i++) {
            // The row index plus the scroll gives the item index, also used for the job icon.
            int idx = i + menuScroll;
            if (idx < items.size()) {
                int ry = y + 2 + i * step;
                boolean over = mouseX >= x && mouseX < x + 110 && mouseY >= ry && mouseY < ry + step;
                if (over) {
                    gg.fill(x + 2, ry, x + 104, ry + step, 0x40FFFFFF);
                }
                int tx = x + 4;
                if (menu == 1) {
                    Identifier icon = jobIcon(JOBS.get(idx));
                    if (icon != null) {
                        gg.blit(RenderPipelines.GUI_TEXTURED, icon, x + 3, ry, 0.0F, 0.0F, 16, 16, 16, 16, 16, 16, 0xFFFFFFFF);
                    }
                    tx = x + 22;
                }
                TownDraw.trimmed(gg, font, items.get(idx), tx, ry + (step - 8) / 2, x + 104 - tx, over ? GOLD : 0xFFE6E9EC);
            }
        }
        TownDraw.scrollbar(gg, x + 106, y + 2, 3, h - 4, menuScroll, items.size(), rows);
    }

    /**
     * Translated row labels, cached for the current menu kind; switching between the job and build
     * menus rebuilds the list, and an unknown kind gives an empty one.
     */
    private List<String> menuItems() {
        if (menuCache != null && menuCacheKind == menu) {
            return menuCache;
        }
        List<String> list = new ArrayList<>();
        if (menu == 1) {
            for (Job job : JOBS) {
                list.add(Component.translatable(job.translationKey()).getString());
            }
        } else if (menu == 2) {
            for (BuildingType type : BUILDABLE) {
                list.add(Component.translatable(type.translationKey()).getString());
            }
        }
        menuCache = list;
        menuCacheKind = menu;
        return list;
    }

    /**
     * Returns true for any click inside the panel, even on padding without a row, so the click is
     * consumed. Only a click on a row sends its order and closes the menu; a job needs a
     * selection, while a building is sent with whatever is selected.
     */
    private boolean menuClick(int mx, int my) {
        List<String> items = menuItems();
        int rows = Math.min(10, items.size());
        int step = menuRow();
        int x = menuX;
        int y = menuY;
        int h = rows * step + 4;
        if (mx < x || mx >= x + 110 || my < y || my >= y + h) {
            return false;
        }
        // In the job menu, my = y + 2 + 40 gives row 40 / 17 = 2, item 2 + menuScroll.
        int row = (my - y - 2) / step;
        int i = row + menuScroll;
        if (row < rows && i >= 0 && i < items.size()) {
            if (menu == 1) {
                if (requireSelection()) {
                    send(2, null, 0, JOBS.get(i).name());
                }
            } else {
                send(4, null, 0, BUILDABLE.get(i).name());
            }
            menu = 0;
        }
        return true;
    }

    /**
     * Every order sent here carries a copy of the selected ids; a null position goes out as
     * BlockPos.ZERO.
     */
    private void send(int kind, @Nullable BlockPos pos, int entityId, String extra) {
        Network.sendToServer(new RealmNet.C2SOrder(kind, pos == null ? BlockPos.ZERO : pos, entityId, new ArrayList<>(selected), extra));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x();
        int my = (int) event.y();
        // An open radial takes any click: a sector runs, anything else closes it.
        if (radialOpen) {
            int sector = sectorAt(mx, my);
            if (sector >= 0) {
                runSector(sector);
            } else {
                radialOpen = false;
            }
            return true;
        }
        if (menu != 0 && menuClick(mx, my)) {
            return true;
        }
        // Any other click closes the dropdown before it is handled.
        menu = 0;
        if (event.button() == 0 && exitHit(mx, my)) {
            onClose();
            return true;
        }
        // Clicks on the console strip or the raised core never reach the world; only the left
        // button acts on them.
        if (my >= height - PANEL_H || (my >= coreY() && mx >= coreX() && mx < coreX() + CORE_W)) {
            if (event.button() == 0) {
                consoleClick(mx, my, event.hasShiftDown());
            }
            return true;
        }
        // Clicks on the top corner panels are swallowed.
        if (my < CORNER_H && (mx < CORNER_W || mx >= width - CORNER_W)) {
            return true;
        }
        if (event.button() == 0) {
            // A left press always starts a drag; mouseReleased decides whether it was a box or a
            // click.
            dragging = true;
            dragX1 = mx;
            dragX0 = mx;
            dragY1 = my;
            dragY0 = my;
            return true;
        }
        // The press point is stored, so a hold opens the radial there and a quick release acts
        // there, wherever the cursor moved.
        if (event.button() == 1) {
            // Short right click orders, holding it opens the radial menu
            rmbHeld = true;
            rmbTicks = 0;
            rmbX = mx;
            rmbY = my;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * A slot click selects that unit alone, or with shift removes it. The job and build buttons
     * open their dropdown above the button; hold and sleep run at once at the click point.
     */
    private void consoleClick(int mx, int my, boolean shift) {
        int quick = quickAt(mx, my);
        if (quick < 0) {
            int slot = slotAt(mx, my);
            if (slot >= 0) {
                List<WarVillager> picked = picked();
                if (slot < picked.size()) {
                    int id = picked.get(slot).getId();
                    if (shift) {
                        selected.remove(id);
                    } else {
                        selected.clear();
                        selected.add(id);
                    }
                    refreshPicked();
                }
            }
            return;
        }
        int sector = QUICK[quick];
        int qx = coreX() + 171 + 18 * (quick % 2);
        if (sector == 4 || sector == 5) {
            openMenuAbove(sector == 4 ? 1 : 2, qx);
        } else {
            radialX = mx;
            radialY = my;
            runSector(sector);
        }
    }

    /**
     * Returns the entity whose body middle projects nearest the point, within 10 pixels (100
     * squared). Any living, visible entity that is not an own unit, the player or the camera
     * qualifies.
     */
    private @Nullable LivingEntity pickEnemy(int mx, int my) {
        LivingEntity best = null;
        double bestD = 100.0;
        if (mc.level == null) {
            return null;
        }
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity living && living.isAlive()) || e == mc.player || e == cam) {
                continue;
            }
            boolean own = e instanceof WarVillager v && v.getColonyId() == colonyId;
            if (own || !visible(e.getX(), e.getY(), e.getZ())) {
                continue;
            }
            if (!projectTo(e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ())) {
                continue;
            }
            double d = (px - mx) * (px - mx) + (py - my) * (py - my);
            if (d < bestD) {
                bestD = d;
                best = living;
            }
        }
        return best;
    }

    /**
     * Like pickEnemy but for own units: within 12 pixels (144 squared), measured at the marker
     * above the head, and fog does not matter.
     */
    private @Nullable WarVillager pickOwn(int mx, int my) {
        WarVillager best = null;
        double bestD = 144.0;
        if (mc.level == null) {
            return null;
        }
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof WarVillager v && v.isAlive() && v.getColonyId() == colonyId && projectTo(v.getX(), v.getY() + v.getBbHeight() + 0.3, v.getZ())) {
                double d = (px - mx) * (px - mx) + (py - my) * (py - my);
                if (d < bestD) {
                    bestD = d;
                    best = v;
                }
            }
        }
        return best;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Only the end point moves; the press point stays fixed.
        if (dragging) {
            dragX1 = (int) event.x();
            dragY1 = (int) event.y();
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int mx = (int) event.x();
        int my = (int) event.y();
        // Every right release is consumed.
        if (event.button() == 1) {
            // Released before the hold time: a quick action at the press point. It selects an own
            // unit there (shift adds), else attacks an entity there, else moves the selection to
            // the ground.
            if (rmbHeld) {
                rmbHeld = false;
                WarVillager own = pickOwn(rmbX, rmbY);
                if (own != null) {
                    if (!event.hasShiftDown()) {
                        selected.clear();
                    }
                    selected.add(own.getId());
                    refreshPicked();
                    hint(Component.translatable("elnofen.realm.command.hint.picked", own.getVillagerName()), 30);
                } else {
                    LivingEntity target = pickEnemy(rmbX, rmbY);
                    if (target != null) {
                        orderAttack(target);
                    } else {
                        orderMove(rmbX, rmbY);
                    }
                }
            } else if (radialOpen) {
                // The radial was opened by the hold: releasing over a sector runs it, releasing in
                // the hub leaves it open for a click, and releasing outside closes it.
                int sector = sectorAt(mx, my);
                if (sector >= 0) {
                    runSector(sector);
                } else if (sector == -2) {
                    radialOpen = false;
                }
            }
            return true;
        }
        // Without shift, a release replaces the selection rather than adding to it.
        if (dragging && event.button() == 0) {
            dragging = false;
            int x0 = Math.min(dragX0, dragX1);
            int y0 = Math.min(dragY0, dragY1);
            int x1 = Math.max(dragX0, dragX1);
            int y1 = Math.max(dragY0, dragY1);
            // Moving more than 3 pixels on either axis makes a box; otherwise the release counts
            // as a click at the press point.
            boolean box = x1 - x0 > 3 || y1 - y0 > 3;
            if (!event.hasShiftDown()) {
                selected.clear();
            }
            WarVillager nearest = null;
            double nearestD = 144.0;
            for (WarVillager v : ownUnits()) {
                if (!projectTo(v.getX(), v.getY() + v.getBbHeight() + 0.3, v.getZ())) {
                    continue;
                }
                if (box) {
                    if (px >= x0 && px <= x1 && py >= y0 && py <= y1) {
                        selected.add(v.getId());
                    }
                } else {
                    // For a click, the own unit whose marker is nearest, within 12 pixels, is
                    // chosen.
                    double d = (px - x0) * (px - x0) + (py - y0) * (py - y0);
                    if (d < nearestD) {
                        nearestD = d;
                        nearest = v;
                    }
                }
            }
            if (!box) {
                if (nearest != null) {
                    selected.add(nearest.getId());
                } else {
                    // A click that hits no unit asks for info on the ground block there.
                    BlockHitResult hit = ground(x0, y0);
                    if (hit != null) {
                        Network.sendToServer(new RealmNet.C2SOrder(5, hit.getBlockPos(), 0, List.of(), ""));
                    }
                }
            }
            refreshPicked();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // The wheel scrolls an open dropdown one row per notch, within 0 and size - 10; otherwise
        // it zooms 3 blocks per notch, with scrolling up lowering the camera.
        if (menu != 0) {
            menuScroll = Mth.clamp(menuScroll - (int) Math.signum(scrollY), 0, Math.max(0, menuItems().size() - 10));
        } else {
            camHeight = Mth.clamp(camHeight - scrollY * 3.0, 8.0, 64.0);
        }
        return true;
    }

    /**
     * W, A, S and D pan, Q and E turn, space raises and left shift lowers; other keys give -1.
     */
    private int keyIndex(int key) {
        return switch (key) {
            case InputConstants.KEY_W -> 0;
            case InputConstants.KEY_A -> 1;
            case InputConstants.KEY_S -> 2;
            case InputConstants.KEY_D -> 3;
            case InputConstants.KEY_Q -> 4;
            case InputConstants.KEY_E -> 5;
            case InputConstants.KEY_SPACE -> 6;
            case InputConstants.KEY_LSHIFT -> 7;
            default -> -1;
        };
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int i = keyIndex(event.key());
        // Tab toggles the radial at the cursor, converted from window pixels to GUI pixels.
        if (event.key() == InputConstants.KEY_TAB) {
            if (radialOpen) {
                radialOpen = false;
            } else {
                double scale = mc.getWindow().getGuiScale();
                openRadial((int) (mc.mouseHandler.xpos() / scale), (int) (mc.mouseHandler.ypos() / scale));
            }
            return true;
        }
        // Ctrl+A is checked before the movement keys, so it selects every own unit without
        // starting a strafe.
        if (event.key() == InputConstants.KEY_A && event.hasControlDown()) {
            for (WarVillager v : ownUnits()) {
                selected.add(v.getId());
            }
            refreshPicked();
            return true;
        }
        if (i >= 0) {
            keys[i] = true;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing a movement key clears its held flag, which moveCamera reads each tick.
        int i = keyIndex(event.key());
        if (i >= 0) {
            keys[i] = false;
            return true;
        }
        return super.keyReleased(event);
    }
}
