package ru.elnofen.core.ai;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Water crossing by boat: the villager walks to the bank, launches (or joins) a tagged boat,
 * paddles toward the target and is put ashore near it.
 */
public final class BoatNav {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * disembark() and tickAll() discard only boats carrying this tag, and orphaned() uses it to
     * spot abandoned riders.
     */
    public static final String BOAT_TAG = "elnofen_boat";
    /**
     * Shorter water runs are ignored by the scan, so cross() returns false for them.
     */
    public static final int MIN_WATER_SPAN = 8;
    /**
     * Scan length in unit steps along the line; waterBetween() scans four times this, 384 steps.
     */
    public static final int SCAN_MAX = 96;

    /**
     * Per-tick velocity for fine steps; BOAT_IMPULSE is used for coarse steps.
     */
    private static final double BOAT_SPEED = 0.32;
    private static final double BOAT_IMPULSE = 0.7;
    // heading offsets in degrees, closest to the direct bearing first
    private static final int[] STEER = {0, 25, -25, 50, -50, 75, -75, 100, -100};
    /** longest shore walk before giving up entirely. */
    private static final long SHORE_TIMEOUT = 1200;
    /**
     * Sail budget is BASE + 16 ticks per water block, capped at MAX; see sailBudget().
     */
    private static final long SAIL_TIMEOUT_BASE = 400;
    private static final long SAIL_TICKS_PER_BLOCK = 8;
    private static final long SAIL_TIMEOUT_MAX = 4800;
    /** steps without any free heading before landing where the boat is. */
    private static final int BLOCKED_LIMIT = 40;
    /** watchdog checks with almost no movement before landing where the boat is. */
    private static final int STUCK_LIMIT = 5;
    private static final double ARRIVE_DIST = 2.5;
    /** close enough to the target to land instead of steering around a blocked bearing. */
    private static final double SHORE_NEAR_TARGET = 12.0;

    private static final int LAND_SEARCH = 4;
    private static final int MAX_CROSSINGS = 64;

    private BoatNav() {}

    /**
     * Clears the map without disembarking anyone or discarding boats.
     */
    public static void resetStatics() {
        CROSSINGS.clear();
    }

    /** Active crossings by villager UUID. */
    private static final Map<UUID, Crossing> CROSSINGS = new LinkedHashMap<>();

    /**
     * A scanned water stretch: where to leave land, where to put the boat in, how many water
     * columns follow, and the far bank if it was within the scan.
     */
    public record Span(BlockPos embark, BlockPos launch, int water, @Nullable BlockPos landing) {}

    private static final class Crossing {
        final UUID villager;
        final BlockPos target;
        final @Nullable Runnable onArrive;
        final Span span;
        final long since;
        Phase phase = Phase.TO_SHORE;
        /**
         * -1 means no boat yet; boatOf() returns null for it.
         */
        int boatId = -1;
        long sailSince;
        long lastTick;
        int blocked;
        int stuck;
        boolean shared;
        /**
         * Stays null for a shared crossing until its first watchdog check, which then only records
         * the position.
         */
        Vec3 lastBoatPos;

        Crossing(UUID villager, BlockPos target, @Nullable Runnable onArrive, Span span, long since) {
            this.villager = villager;
            this.target = target;
            this.onArrive = onArrive;
            this.span = span;
            this.since = since;
        }

        enum Phase { TO_SHORE, SAIL, DONE }
    }

    public static boolean crossing(WarVillager v) {
        return !CROSSINGS.isEmpty() && CROSSINGS.containsKey(v.getUUID());
    }

    /**
     * True when the villager rides a boat tagged {@link #BOAT_TAG} but has no active crossing.
     */
    public static boolean orphaned(WarVillager v) {
        return v.isPassenger()
                && v.getVehicle() instanceof AbstractBoat b
                && b.entityTags().contains(BOAT_TAG)
                && !crossing(v);
    }

    /**
     * Queues a water crossing to {@code target}. Returns {@code true} if a crossing is queued
     * or already running, {@code false} (onArrive never runs) when there is not enough water
     * ahead or too many crossings are active.
     */
    public static boolean cross(WarVillager v, BlockPos target, @Nullable Runnable onArrive) {
        if (!(v.level() instanceof ServerLevel level) || target == null) return false;
        var existing = CROSSINGS.get(v.getUUID());
        // An existing crossing is kept as is: the new target and onArrive are ignored.
        if (existing != null) {
            return true;
        }
        if (CROSSINGS.size() >= MAX_CROSSINGS) return false;
        Span span = waterAhead(level, v.blockPosition(), target, SCAN_MAX);
        if (span == null) {
            return false;
        }
        long now = level.getGameTime();
        CROSSINGS.put(v.getUUID(), new Crossing(v.getUUID(), target, onArrive, span, now));
        v.setMood(Mood.HOUSE, 40);
        if (Debug.ENABLED) {
            LOGGER.info("elnofen/boat: {} — переправа к {}: берег {}, спуск {}, воды {} блоков, тот берег {}",
                    v.getVillagerName(), target, span.embark(), span.launch(), span.water(),
                    span.landing() == null ? "за пределами обзора" : span.landing());
        }
        return true;
    }

    /**
     * Starts a crossing for every member of the party. onAllArrived runs once all accepted
     * crossings have arrived. Returns the number of accepted crossings.
     */
    public static int crossParty(Collection<WarVillager> party, BlockPos target, @Nullable Runnable onAllArrived) {
        // Array so the lambdas can decrement it. cross() only queues, so no callback runs before
        // counting ends. With zero accepted, or with any crossing that fails, onAllArrived never
        // runs.
        final int[] left = {0};
        for (WarVillager v : party) {
            if (!crossing(v) && cross(v, target, onAllArrived == null ? null : () -> {
                if (--left[0] == 0) onAllArrived.run();
            })) left[0]++;
        }
        return left[0];
    }

    public static boolean seaRoute(ServerLevel level, BlockPos from, BlockPos to) {
        return waterBetween(level, from, to) >= MIN_WATER_SPAN;
    }

    public static void cancel(WarVillager v) {
        Crossing c = CROSSINGS.remove(v.getUUID());
        if (c != null && v.level() instanceof ServerLevel level) {
            // Cancelling never runs onArrive.
            disembark(level, v, boatOf(level, c), c.target);
        }
    }

    /** Puts a villager ashore from whatever boat it is riding. */
    public static void rescue(ServerLevel level, WarVillager v) {
        if (v.getVehicle() instanceof AbstractBoat b) {
            // Lands toward its own position; a tagged boat is discarded once no other villager
            // rides it.
            disembark(level, v, b, v.blockPosition());
            LOGGER.info("elnofen/boat: {} высажен из ничьей лодки у {}", v.getVillagerName(), v.blockPosition());
        }
    }

    /** Length of the first long enough water stretch on the straight line, 0 if none. */
    public static int waterBetween(ServerLevel level, BlockPos from, BlockPos to) {
        Span span = waterAhead(level, from, to, SCAN_MAX * 4);
        return span == null ? 0 : span.water();
    }

    /**
     * Walks the straight line from {@code from} toward {@code to} (at most {@code maxScan}
     * steps, loaded chunks only) and returns the first run of at least
     * {@link #MIN_WATER_SPAN} surface water columns, or {@code null}.
     */
    @Nullable
    public static Span waterAhead(ServerLevel level, BlockPos from, BlockPos to, int maxScan) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Same column as the target: nothing to scan, and this avoids dividing by zero.
        if (len < 1.0) return null;
        // Example: len 10.2 gives 11 steps, capped at maxScan.
        int steps = (int) Math.min(maxScan, Math.ceil(len));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos embark = from;
        BlockPos launch = null;
        int run = 0;
        for (int i = 1; i <= steps; i++) {
            // One block per step along the unit direction. Rounding can repeat or skip columns on
            // diagonals.
            int x = (int) Math.round(from.getX() + dx / len * i);
            int z = (int) Math.round(from.getZ() + dz / len * i);
            int top = surfaceY(level, x, z);
            // Unloaded chunk ends the scan; the run collected so far is still judged after the
            // loop.
            if (top == Integer.MIN_VALUE) break;
            p.set(x, top, z);
            if (level.getFluidState(p).is(FluidTags.WATER)) {
                // launch at the second water column of the run
                if (++run == 2 || launch == null) launch = p.immutable();
                continue;
            }
            // The spot above the dry surface block, where a villager stands on the bank.
            BlockPos dry = p.above().immutable();
            if (run >= MIN_WATER_SPAN) {
                return new Span(embark, launch, run, dry);
            }
            // A run too short to sail is dropped, and the embark point moves up to this bank.
            run = 0;
            launch = null;
            embark = dry;
        }
        // the water run reaches the end of the scan: far bank unknown
        return run >= MIN_WATER_SPAN
                ? new Span(embark, launch, run, null) : null;
    }

    /** Top motion-blocking block of the column, or Integer.MIN_VALUE if the chunk is not loaded. */
    private static int surfaceY(ServerLevel level, int x, int z) {
        // MOTION_BLOCKING counts fluids, so on water this is the top water block.
        return level.hasChunk(x >> 4, z >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1
                : Integer.MIN_VALUE;
    }

    /**
     * Fine step, called from the villager's own tick; it keeps lastTick current.
     */
    public static void tick(ServerLevel level, WarVillager v, long gameTime) {
        Crossing c = CROSSINGS.get(v.getUUID());
        if (c != null) step(level, v, c, gameTime, false);
    }

    /**
     * Drops crossings whose villager is gone and advances the rest with a coarse step every
     * 20 ticks.
     */
    public static void tickAll(ServerLevel level, long now) {
        if (CROSSINGS.isEmpty()) return;
        // Copy, since step() and the removal below change CROSSINGS during the loop.
        for (Crossing c : new ArrayList<>(CROSSINGS.values())) {
            if (!(level.getEntity(c.villager) instanceof WarVillager v) || !v.isAlive()) {
                CROSSINGS.remove(c.villager);
                AbstractBoat orphan = boatOf(level, c);
                if (orphan != null && orphan.getPassengers().stream().noneMatch(pass -> pass instanceof WarVillager w
                        && w.isAlive() && !w.getUUID().equals(c.villager))) orphan.discard();
                if (Debug.ENABLED) LOGGER.info("elnofen/boat: переправа к {} снята — жителя нет", c.target);
                continue;
            }
            // keep the chunks around a sailing villager loaded
            if (c.phase == Crossing.Phase.SAIL) {
                // Radius-2 ticket around the villager, renewed on every call while sailing.
                level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(v.blockPosition()), 2);
            }
            // Runs only if no fine step has happened for 20 ticks, i.e. the villager itself
            // stopped ticking.
            if (now - c.lastTick >= 20) step(level, v, c, now, true);
        }
    }

    private static void step(ServerLevel level, WarVillager v, Crossing c, long now, boolean coarse) {
        c.lastTick = now;
        switch (c.phase) {
            case TO_SHORE -> stepToShore(level, v, c, now, coarse);
            case SAIL -> stepSail(level, v, c, now, coarse);
            // DONE crossings are only removed; nothing else runs.
            default -> CROSSINGS.remove(c.villager);
        }
    }

    private static void stepToShore(ServerLevel level, WarVillager v, Crossing c, long now, boolean coarse) {
        BlockPos bank = c.span.embark();
        // at the bank, or already in the water near the launch point
        boolean atBank = v.position().distanceToSqr(bank.getX() + 0.5, v.getY(), bank.getZ() + 0.5) <= 6.25
                && Math.abs(v.getY() - bank.getY()) <= 3;
        if (atBank || (v.isInWater() && v.blockPosition().closerThan(c.span.launch(), LAND_SEARCH))) {
            launch(level, v, c, now);
        } else if (now - c.since > SHORE_TIMEOUT) {
            fail(level, v, c, "не дошёл до берега");
        } else if (coarse || !v.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)
                || (now - c.since) % 40 == 0) {
            BehaviorHelper.walkToNow(v, bank, 0.6F, 1);
        }
    }

    private static void launch(ServerLevel level, WarVillager v, Crossing c, long now) {
        BlockPos spawn = c.span.launch();
        // join a boat that just left nearby for the same target if it has one passenger
        for (Crossing other : CROSSINGS.values()) {
            // Only boats that set off in the last 40 ticks, heading within 6 blocks of this
            // target.
            if (other == c || other.phase != Crossing.Phase.SAIL || now - other.sailSince > 40) continue;
            if (!other.target.closerThan(c.target, 6.0)) continue;
            if (level.getEntity(other.boatId) instanceof AbstractBoat b
                    && b.getPassengers().size() == 1
                    && b.blockPosition().closerThan(v.blockPosition(), 6.0)
                    && v.startRiding(b, true, false)) {
                c.boatId = b.getId();
                c.shared = true;
                // No lastBoatPos is set here; see the watchdog in stepSail().
                c.phase = Crossing.Phase.SAIL;
                c.sailSince = now;
                v.getNavigation().stop();
                v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                return;
            }
        }
        // create() may return null; the crossing then fails without running onArrive.
        Boat boat = EntityTypes.OAK_BOAT.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (boat == null) {
            fail(level, v, c, "лодка не создана");
            return;
        }
        // One block up places the boat on top of the surface water block.
        boat.setPos(spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5);
        boat.setYRot(yawTo(boat.position(), c.target));
        // the tag marks boats this class may discard
        boat.addTag(BOAT_TAG);
        level.addFreshEntity(boat);
        // The boat is discarded before fail(), because boatId is still -1 and fail() would not
        // find it.
        if (!v.startRiding(boat, true, false)) {
            boat.discard();
            fail(level, v, c, "не сел в лодку");
            return;
        }
        c.boatId = boat.getId();
        c.phase = Crossing.Phase.SAIL;
        c.sailSince = now;
        c.lastBoatPos = boat.position();
        v.getNavigation().stop();
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.setMood(Mood.STAR, 40);
        if (Debug.ENABLED) LOGGER.info("elnofen/boat: {} отчалил от {} к {}", v.getVillagerName(), spawn, c.target);
    }

    private static void stepSail(ServerLevel level, WarVillager v, Crossing c, long now, boolean coarse) {
        // the brain keeps ticking while riding; a walk target would fight the steering
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        AbstractBoat boat = boatOf(level, c);
        // Falling out still counts as finishing, so onArrive runs.
        if (boat == null || v.getVehicle() != boat) {
            finish(level, v, c, boat, "выпал из лодки");
            return;
        }
        if (c.shared) {
            // a passenger only waits; it steers once it becomes the first passenger
            if (boat.getFirstPassenger() != v) {
                // A rider's timeout counts from when it joined, on the same budget as the steerer.
                if (now - c.sailSince > sailBudget(c)) {
                    finish(level, v, c, boat, "тайм-аут пассажира");
                }
                return;
            }
            // Now first passenger: from here on this villager steers.
            c.shared = false;
        }
        Vec3 p = boat.position();
        double dx = c.target.getX() + 0.5 - p.x;
        double dz = c.target.getZ() + 0.5 - p.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Horizontal distance from the boat to the centre of the target block.
        if (dist <= ARRIVE_DIST) {
            finish(level, v, c, boat, "прибыл");
            return;
        }
        if (now - c.sailSince > sailBudget(c)) {
            finish(level, v, c, boat, "тайм-аут плавания");
            return;
        }
        // progress watchdog: land if the boat barely moved over several checks
        if (coarse || (now - c.sailSince) % 20 == 0) {
            if (c.lastBoatPos != null
                    && p.distanceToSqr(c.lastBoatPos) < 0.25) {
                if (++c.stuck >= STUCK_LIMIT) {
                    finish(level, v, c, boat, "лодка застряла");
                    return;
                }
            } else {
                c.stuck = 0;
            }
            c.lastBoatPos = p;
        }
        // Yaw in degrees: 0 faces +Z. A target due +X (dx > 0, dz = 0) gives -90.
        float desired = (float) (Mth.atan2(-dx, dz) * (180 / Math.PI));
        // first heading with water two and three and a half blocks ahead
        float heading = Float.NaN;
        for (int i = 0; i < STEER.length; i++) {
            float h = desired + STEER[i];
            if (freeAhead(level, boat, h, 2.0) && freeAhead(level, boat, h, 3.5)) {
                heading = h;
                break;
            }
            // direct bearing blocked close to the target: land here
            if (i == 0 && dist <= SHORE_NEAR_TARGET) {
                finish(level, v, c, boat, "берег у цели");
                return;
            }
        }
        if (Float.isNaN(heading)) {
            // Counts consecutive steps: 40 ticks of fine steps, or 40 coarse steps 20 ticks apart.
            if (++c.blocked >= BLOCKED_LIMIT) {
                finish(level, v, c, boat, "кругом суша");
                return;
            }
            // Horizontal motion stops; vertical motion is kept.
            boat.setDeltaMovement(boat.getDeltaMovement().multiply(0.0, 1.0, 0.0));
            return;
        }
        c.blocked = 0;
        double rad = heading * (Math.PI / 180.0);
        // coarse steps push harder since they run only every 20 ticks
        double impulse = coarse ? BOAT_IMPULSE : BOAT_SPEED;
        boat.setYRot(heading);
        // Same yaw convention as desired: -sin for X, cos for Z.
        boat.setDeltaMovement(-Math.sin(rad) * impulse, boat.getDeltaMovement().y, Math.cos(rad) * impulse);
        boat.setPaddleState(true, true);
        if ((now - c.sailSince) % 15 == 0) v.swing(InteractionHand.MAIN_HAND);
    }

    /** Sailing time allowed for the crossing, growing with the scanned water length. */
    private static long sailBudget(Crossing c) {
        // Example: 20 water blocks give 400 + 8 * 20 * 2 = 720 ticks. The 4800 cap is reached at
        // 275 blocks.
        return Math.min(SAIL_TIMEOUT_MAX, SAIL_TIMEOUT_BASE + SAIL_TICKS_PER_BLOCK * c.span.water() * 2);
    }

    private static boolean freeAhead(ServerLevel level, AbstractBoat boat, float heading, double ahead) {
        double rad = heading * (Math.PI / 180.0);
        double fx = boat.getX() - Math.sin(rad) * ahead;
        double fz = boat.getZ() + Math.cos(rad) * ahead;
        // Sampled 0.3 above the boat's base so the water the boat sits in is found.
        BlockPos bow = BlockPos.containing(fx, boat.getY() + 0.3, fz);
        // A solid block at bow height blocks the heading even if there is water below it.
        if (level.getBlockState(bow.above()).isSolid()) return false;
        if (level.getFluidState(bow).is(FluidTags.WATER)) return true;
        // open air directly over water also counts
        return !level.getBlockState(bow).isSolid() && level.getFluidState(bow.below()).is(FluidTags.WATER);
    }

    private static float yawTo(Vec3 from, BlockPos to) {
        double dx = to.getX() + 0.5 - from.x;
        double dz = to.getZ() + 0.5 - from.z;
        return (float) (Mth.atan2(-dx, dz) * (180 / Math.PI));
    }

    private static @Nullable AbstractBoat boatOf(ServerLevel level, Crossing c) {
        // Null for -1, for an id that no longer resolves to a boat, or for a dead boat.
        return c.boatId >= 0 && level.getEntity(c.boatId) instanceof AbstractBoat b && b.isAlive() ? b : null;
    }

    private static void finish(ServerLevel level, WarVillager v, Crossing c, @Nullable AbstractBoat boat, String why) {
        // Removed before onArrive runs, so onArrive can queue a new crossing for the same
        // villager.
        CROSSINGS.remove(c.villager);
        c.phase = Crossing.Phase.DONE;
        disembark(level, v, boat, c.target);
        if (Debug.ENABLED) LOGGER.info("elnofen/boat: {} высадился у {} ({}), до цели {} блоков",
                v.getVillagerName(), v.blockPosition(), why, (int) Math.sqrt(v.blockPosition().distSqr(c.target)));
        BehaviorHelper.walkToNow(v, c.target, 0.6F, 2);
        v.setMood(Mood.HAPPY, 40);
        // Runs for every finish reason, including timeouts, stuck and boxed-in boats.
        if (c.onArrive != null) c.onArrive.run();
    }

    /** Ends the crossing without running onArrive. */
    private static void fail(ServerLevel level, WarVillager v, Crossing c, String why) {
        CROSSINGS.remove(c.villager);
        c.phase = Crossing.Phase.DONE;
        // Even on failure a tagged boat is discarded unless another villager rides it.
        disembark(level, v, boatOf(level, c), c.target);
        LOGGER.info("elnofen/boat: переправа {} к {} сорвалась: {}", v.getVillagerName(), c.target, why);
    }

    /**
     * Takes the villager off the boat, moves it to standable ground near the boat (closest to
     * {@code toward}), and discards a tagged boat once no other villager rides it.
     */
    private static void disembark(ServerLevel level, WarVillager v, @Nullable AbstractBoat boat, BlockPos toward) {
        // Taken before stopRiding(), while the boat position is still the anchor.
        BlockPos base = boat != null ? boat.blockPosition() : v.blockPosition();
        if (v.isPassenger()) v.stopRiding();
        BlockPos shore = landNear(level, base, toward);
        // With no standable spot nearby the villager stays where it dismounted.
        if (shore != null) v.teleportTo(shore.getX() + 0.5, shore.getY(), shore.getZ() + 0.5);
        if (boat != null && boat.entityTags().contains(BOAT_TAG)) {
            boolean crew = false;
            // Another villager aboard keeps the boat alive for its own crossing.
            for (Entity pass : boat.getPassengers()) if (pass != v && pass instanceof WarVillager) { crew = true; break; }
            if (!crew) {
                // Any remaining non-villager passengers are ejected before the boat goes.
                boat.ejectPassengers();
                boat.discard();
            }
        }
    }

    /** Standable spot within LAND_SEARCH of the anchor, preferring ones close to {@code toward}. */
    private static @Nullable BlockPos landNear(ServerLevel level, BlockPos anchor, BlockPos toward) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // 9x9 columns around the anchor, from one below to three above it.
        for (int dx = -LAND_SEARCH; dx <= LAND_SEARCH; dx++)
            for (int dz = -LAND_SEARCH; dz <= LAND_SEARCH; dz++)
                for (int dy = -1; dy <= 3; dy++) {
                    m.set(anchor.getX() + dx, anchor.getY() + dy, anchor.getZ() + dz);
                    if (!ColonyManager.standable(level, m)) continue;
                    // Distance to toward plus the squared offset from the anchor; an offset of (2,
                    // 0) adds 4.
                    double d = m.distSqr(toward) + dx * dx + dz * dz;
                    if (d < bestD) {
                        bestD = d;
                        best = m.immutable();
                    }
                    // Only the lowest standable height of each column is considered.
                    break;
                }
        return best;
    }
}
