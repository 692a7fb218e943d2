package ru.elnofen.core.ai;

import com.mojang.logging.LogUtils;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Firefighting;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Terrain;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.dungeon.DungeonManager;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;

/** Dig protection, water/lava plugging, lava scanning and fire-fighting. The rules a body must obey before touching
 * terrain. */
public final class Hazards {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Fire scan cadence in ticks while no fire is known. */
    private static final int FIRE_SCAN_INTERVAL = 20;
    /** Poll cadence while a fire is <b>known and burning</b> — vs {@link #FIRE_SCAN_INTERVAL} idle. */
    private static final int FIRE_SCAN_INTERVAL_BURNING = 10;
    /** Poll cadence once the colony has been quiet for {@link #FIRE_QUIET_TICKS}. */
    private static final int FIRE_SCAN_INTERVAL_QUIET = 40;
    /** Time since a colony's last fire sighting before its polling cadence drops to {@link #FIRE_SCAN_INTERVAL_QUIET}. */
    private static final long FIRE_QUIET_TICKS = 6000L;
    /** Building scan steps per fire scan pass. */
    private static final int FIRE_BUILDINGS_PER_SCAN = 3;
    /**
     * DOWN is left out, so neither fire scans nor the lava walk look below a block.
     */
    private static final Direction[] FIRE_SIDES = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
    /** Town-wide lava sweep cursor per colony. */
    private static final java.util.Map<Integer, int[]> LAVA_CURSOR = new java.util.HashMap<>();
    /** Cap on remembered lava spots; past it new finds are declined ({@link #noteLava}). */
    public static final int LAVA_SPOTS_CAP = 24;
    /** Terrain cells swept per {@link #scanLavaTown} call. */
    private static final int LAVA_CELLS_PER_CALL = 160;
    /** Lava sweep margin around the town. */
    private static final int LAVA_TOWN_MARGIN = 16;
    /** Max steps when walking flowing lava back to its source. */
    private static final int LAVA_SOURCE_STEPS = 8;
    /** Box radius around the target in which known lava is plugged in one go. */
    public static final int LAVA_PLUG_RADIUS = 2;
    /** Reach for throwing cobble at a lava block — no adjacency needed. */
    public static final double LAVA_PLUG_REACH = 4.5;
    /** Lava cells plugged per batch call. */
    private static final int LAVA_PLUG_BATCH = 6;
    private static final int BUILDING_REACH = 8;

    private Hazards() {}

    /** True if this is a fire block. */
    public static boolean isFire(BlockState s) { return s.is(BlockTags.FIRE); }

    /**
     * Result of a dig check:
     * <ul>
     *   <li>{@link Dig#PROTECTED} — unloaded, reserved by a dungeon, unbreakable, or inside a building's contour
     *   (except the {@code sacrificed} building).</li>
     *   <li>{@link Dig#LAVA} — there's lava next to the block.</li>
     *   <li>{@link Dig#WATER} — adjacent water (would flow into the hole), ignored for a diver.</li>
     * </ul>
     */
    public enum Dig { OK, AIR, PROTECTED, LAVA, WATER }

    /** Dig check with no colony reference. */
    public static Dig digCheck(ServerLevel level, BlockPos p) { return digCheck(level, p, null); }
    /** Dig check on behalf of {@code self}. */
    public static Dig digCheck(ServerLevel level, BlockPos p, ColonyState self) {
        return digCheck(level, p, self, null);
    }

    /** Dig check that lets the {@code sacrificed} building's own blocks be dug. */
    public static Dig digCheck(ServerLevel level, BlockPos p, ColonyState self, Building sacrificed) {
        return digCheck(level, p, self, sacrificed, null);
    }

    /** A sapper-corps body with a diamond pickaxe may break obsidian. */
    public static boolean obsidianBreaker(ColonyState colony, WarVillager body) {
        // Both null arguments return false before Economy is consulted.
        return colony != null && body != null && Economy.sapperCorps(colony, body)
                && body.getMainHandItem().is(Items.DIAMOND_PICKAXE);
    }

    /** The caller's body adds diver rights (water is no obstacle) and obsidian breaking. */
    public static Dig digCheck(ServerLevel level, BlockPos p, ColonyState self, Building sacrificed,
                               @Nullable WarVillager body) {
        boolean diver = body != null && body.isDiver();
        boolean obsidian = obsidianBreaker(self, body);
        // An unloaded position is refused outright, because neither it nor its neighbours can be
        // read.
        if (!ColonyManager.isLoaded(level, p)) return Dig.PROTECTED;
        if (DungeonManager.reserved(level, p, 1)) return Dig.PROTECTED; // a dungeon corridor is off limits
        BlockState s = level.getBlockState(p);
        // This runs before the building and fence checks, so a non-solid block returns AIR even
        // inside a protected building.
        if (!s.isSolid()) return Dig.AIR;             // air/fluid — nothing to destroy
        // bedrock, obsidian/crying obsidian (unless an obsidian breaker), wither-immune blocks and the altar
        if (s.is(Blocks.BEDROCK) || (!obsidian && s.is(Blocks.OBSIDIAN))
                || (!obsidian && s.is(Blocks.CRYING_OBSIDIAN)) || s.is(BlockTags.WITHER_IMMUNE)
                || s.is(WarPlatform.ALTAR_BLOCK.get())) return Dig.PROTECTED;
        // unbreakable, or harder than 30 (obsidian only for an obsidian breaker)
        float hardness = s.getDestroySpeed(level, p);
        // A negative destroy speed marks an unbreakable block. Above 30, only obsidian and crying
        // obsidian pass, and only for an obsidian breaker.
        if (hardness < 0.0F || (hardness > 30.0F && !(obsidian && (s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN)))))
            return Dig.PROTECTED;
        // Only the sacrificed building's exact contour (margin 0) is exempt, so its buffer ring
        // stays protected.
        boolean sacrificedHere = sacrificed != null && sacrificed.contains(p, 0, sacrificed.height());
        if (!sacrificedHere && protectedByBuilding(level, p, self)) return Dig.PROTECTED; // respect the fence
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            nb.setWithOffset(p, d);
            // unknown neighbours count as unsafe
            if (!ColonyManager.isLoaded(level, nb)) return Dig.PROTECTED;
            FluidState n = level.getFluidState(nb);
            // A diver ignores water but never lava. The first non-empty neighbour in
            // Direction.values() order decides between LAVA and WATER.
            if (!n.isEmpty() && (!diver || n.is(FluidTags.LAVA)))
                return n.is(FluidTags.LAVA) ? Dig.LAVA : Dig.WATER;
        }
        return Dig.OK;
    }

    /**
     * Building protection query, cached per colony runtime; the cache is cleared every 100 ticks or when it reaches
     * 512 entries.
     */
    public static boolean protectedByBuilding(ServerLevel level, BlockPos p, ColonyState self) {
        return protectedByBuilding(level, p, self, true);
    }

    /**
     * altarRadius adds the 6-block altar shield; each flag value has its own cache because the
     * answers differ.
     */
    public static boolean protectedByBuilding(ServerLevel level, BlockPos p, ColonyState self, boolean altarRadius) {
        if (self == null) return protectedByBuildingUncached(level, p, null, altarRadius);
        ru.elnofen.core.colony.ColonyRuntime rt = ColonyManager.get().runtime(self);
        long now = level.getGameTime();
        // The cache resets on first use (tick below zero), once 100 ticks have passed, or when
        // game time runs backwards (now earlier than the stored tick). Both the altar and
        // non-altar caches share that one tick, so they are always cleared together.
        if (rt.protectedCacheTick < 0L || now - rt.protectedCacheTick >= 100L || now < rt.protectedCacheTick) {
            rt.protectedCacheTick = now;
            rt.protectedCache.clear();
            rt.protectedCacheAltar.clear();
        }
        java.util.Map<BlockPos, Boolean> cache = altarRadius ? rt.protectedCacheAltar : rt.protectedCache;
        Boolean hit = cache.get(p);
        if (hit != null) return hit;
        boolean v = protectedByBuildingUncached(level, p, self, altarRadius);
        // At 512 entries the whole map is dropped instead of evicting single entries, so one query
        // can trigger a full refill.
        if (cache.size() >= 512) cache.clear();
        // The key is copied with immutable() because callers pass MutableBlockPos instances; a key
        // that changed after insertion could no longer be found by equality.
        cache.put(p.immutable(), v);
        return v;
    }

    private static boolean protectedByBuildingUncached(ServerLevel level, BlockPos p, ColonyState self,
                                                       boolean altarRadius) {
        for (ColonyState c : ColonyManager.colonies(level)) {
            // everything within 6 blocks of any altar is shielded
            if (altarRadius && c.altarPos != null && p.closerThan(c.altarPos, 6)) return true;
            // Colonies whose building bounds, widened by 8, miss p are skipped before their
            // building list is walked.
            if (!c.withinBuildingBounds(p, 8)) continue;
            // A colony at war with us gets no margin, so its walls can be dug right up to the
            // contour; everyone else keeps a one-block buffer.
            int checks = enemyAtWar(self, c) ? 0 : 1; // no margin around an enemy's buildings, one block otherwise
            for (Building b : c.buildings)
                if (!b.type.isRing() && b.state != ru.elnofen.core.colony.Building.State.PLANNED
                        && (b.contains(p, checks, b.height()) || Plans.inPorch(b, p))) return true;
        }
        return false;
    }

    /** True if {@code p} lies on the ring of a colony {@code self} is not at war with. */
    public static boolean protectedRing(ServerLevel level, BlockPos p, ColonyState self) {
        for (ColonyState foe : ColonyManager.colonies(level))
            if (foe.altarPos != null && !enemyAtWar(self, foe)
                    && TownPlanner.onRing(foe, p, 2.5)) return true;
        return false;
    }

    /** False next to an altar or inside any non-ring building that is not merely planned. */
    public static boolean assaultPlaceAllowed(ServerLevel level, BlockPos p) {
        for (ColonyState foe : ColonyManager.colonies(level)) {
            // Placement is refused within 2 of any altar and inside any built building, regardless
            // of war state.
            if (foe.altarPos != null && p.closerThan(foe.altarPos, 2)) return false;
            if (!foe.withinBuildingBounds(p, 8)) continue;
            for (Building b : foe.buildings)
                if (!b.type.isRing() && b.state != Building.State.PLANNED
                        && b.contains(p, 0, b.height()))
                    return false;
        }
        return true;
    }

    /**
     * Is {@code self} on the offensive against {@code foe}: either feuding ({@link Relations#feuding}), or its war
     * target lies within the foe's wall radius + 8 of the foe's altar.
     */
    public static boolean enemyAtWar(ColonyState self, ColonyState foe) {
        // Neutral to itself and to null. An offensive war state is required even for a feud.
        if (self == null || foe == null || self == foe) return false;
        if (!self.warState.isOffensive()) return false;
        if (Relations.feuding(self, foe)) return true;
        return self.warTarget != null && foe.altarPos != null
                && self.warTarget.closerThan(foe.altarPos, TownPlanner.wallRadius(foe) + 8);
    }

    /** Road blocks: dirt path and gravel. */
    public static boolean isRoadSurface(BlockState s) { return s.is(Blocks.DIRT_PATH) || s.is(Blocks.GRAVEL); }

    /**
     * Soft terrain block (hardness at most 1) that is not a road and has no road on top of it.
     *
     * @param nearTownOnly true to also require the block to lie within the town radius + margin.
     */
    public static boolean softDiggable(ServerLevel lvl, ColonyState c, BlockPos p, BlockState s,
                                        boolean nearTownOnly) {
        if (!Plans.isTerrain(s) || s.getDestroySpeed(lvl, p) > 1F || isRoadSurface(s)) return false;
        BlockPos above = p.above();
        // A block carrying a road is kept, so the road above is not undermined.
        if (ColonyManager.isLoaded(lvl, above) && isRoadSurface(lvl.getBlockState(above))) return false;
        if (!nearTownOnly) return true;
        return c != null && c.altarPos != null
                && p.closerThan(c.altarPos, TownPlanner.townRadius(c) + LAVA_TOWN_MARGIN);
    }

    /** A water source block adjacent to {@code pos}, or null. */
    public static BlockPos adjacentWater(ServerLevel lvl, BlockPos pos) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            q.setWithOffset(pos, d);
            if (ColonyManager.isLoaded(lvl, q)) {
                FluidState f = lvl.getFluidState(q);
                // Only water sources count; flowing water is ignored.
                if (f.is(FluidTags.WATER) && f.isSource()) return q.immutable();
            }
        }
        return null;
    }

    /**
     * Plugs a water source with cobblestone taken from the colony's stock. Not inside the wall radius + 8 of the
     * altar, nor inside a protected building. {@code true} = plugged.
     */
    public static boolean plugWater(ServerLevel lvl, ColonyState colony, WarVillager body, BlockPos p) {
        if (colony == null || !ColonyManager.isLoaded(lvl, p)) return false;
        FluidState f = lvl.getFluidState(p);
        if (!f.is(FluidTags.WATER) || !f.isSource()) return false;
        // Water near one's own altar, within wall radius + 8, is never plugged.
        if (colony.altarPos != null && p.closerThan(colony.altarPos, TownPlanner.wallRadius(colony) + 8))
            return false;
        if (protectedByBuilding(lvl, p, colony)) return false;
        // Every placement check runs before takeStone, so stock is only spent when the plug
        // actually goes in.
        if (!NavTuning.takeStone(colony)) return false; // no stone in stock
        ColonyManager.placeBlock(lvl, p, Blocks.COBBLESTONE.defaultBlockState());
        lvl.playSound(null, p, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.6F, 1.1F);
        lvl.sendParticles(ParticleTypes.SPLASH, p.getX() + 0.5, p.getY() + 1D, p.getZ() + 0.5, 6, 0.3, 0.2, 0.3, 0.02);
        if (body != null) body.swingAndSound(lvl, Blocks.COBBLESTONE.defaultBlockState().getSoundType().getPlaceSound(), 1F);
        return true;
    }

    /** Any lava block adjacent to {@code pos}, or null. */
    public static BlockPos adjacentLava(ServerLevel lvl, BlockPos pos) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            q.setWithOffset(pos, d);
            if (ColonyManager.isLoaded(lvl, q) && lvl.getFluidState(q).is(FluidTags.LAVA)) return q.immutable();
        }
        return null;
    }

    /** Walks flowing lava uphill (towards higher levels, or straight up) until a source is reached; null if none is
     * found within {@link #LAVA_SOURCE_STEPS} steps. */
    public static BlockPos lavaSource(ServerLevel lvl, BlockPos at) {
        if (!ColonyManager.isLoaded(lvl, at)) return null;
        FluidState startFs = lvl.getFluidState(at);
        if (!startFs.is(FluidTags.LAVA)) return null;
        BlockPos.MutableBlockPos cur = at.mutable();
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        FluidState fs = startFs;
        for (int i = 0; i < LAVA_SOURCE_STEPS; i++) {
            if (fs.isSource()) return cur.immutable();
            int bestLvl = fs.getAmount(); BlockPos bestPos = null; FluidState bestFs = null;
            for (Direction d : FIRE_SIDES) {
                n.setWithOffset(cur, d);
                if (!ColonyManager.isLoaded(lvl, n)) continue;
                FluidState nfs = lvl.getFluidState(n);
                if (nfs.is(FluidTags.LAVA) && (nfs.getAmount() > bestLvl
                        || (d == Direction.UP && nfs.getAmount() >= bestLvl))) {
                    bestLvl = nfs.getAmount(); bestPos = n.immutable(); bestFs = nfs;
                }
            }
            if (bestPos == null) return null; // no higher lava around
            cur.set(bestPos);
            fs = bestFs;
        }
        // The loop tests isSource before each move, so the position reached on the last of the 8
        // steps needs this final check.
        return fs.isSource() ? cur.immutable() : null;
    }

    /** Remembers a lava spot (its source if one is found). */
    public static boolean noteLava(ServerLevel lvl, ColonyRuntime rt, BlockPos at) {
        // The cap is tested before walking to the source, so a full list costs no lookups. The
        // result is what add reports for the stored position.
        if (rt.lavaSpots.size() >= LAVA_SPOTS_CAP) return false;
        BlockPos src = lavaSource(lvl, at);
        return rt.lavaSpots.add(src != null ? src : at.immutable());
    }

    /** Plugs known lava spots around {@code center} that the body can reach and see; returns how many were plugged. */
    public static int plugLavaBatch(ServerLevel lvl, ColonyRuntime rt, WarVillager body, BlockPos center) {
        int done = 0;
        // plug at most LAVA_PLUG_BATCH spots per call
        java.util.Iterator<BlockPos> it = rt.lavaSpots.iterator();
        while (it.hasNext() && done < LAVA_PLUG_BATCH) {
            BlockPos p = it.next();
            // reach is measured from where the body stands
            if (Math.abs(p.getX() - center.getX()) <= LAVA_PLUG_RADIUS
                    && Math.abs(p.getY() - center.getY()) <= LAVA_PLUG_RADIUS
                    && Math.abs(p.getZ() - center.getZ()) <= LAVA_PLUG_RADIUS
                    && p.closerToCenterThan(body.position(), LAVA_PLUG_REACH) && canSee(lvl, body, p)
                    && plugLava(lvl, body, p)) {
                // A spot is forgotten only when it was plugged. Spots out of reach or out of sight
                // stay for a later call; spots that are no longer lava are left for prune.
                it.remove();
                done++;
            }
        }
        return done;
    }

    /** Forgets all known lava spots within the plug radius of {@code center}. */
    public static int dropLavaAround(ColonyRuntime rt, BlockPos center) {
        int n = 0;
        java.util.Iterator<BlockPos> it = rt.lavaSpots.iterator();
        while (it.hasNext()) {
            BlockPos p = it.next();
            if (Math.abs(p.getX() - center.getX()) <= LAVA_PLUG_RADIUS
                    && Math.abs(p.getY() - center.getY()) <= LAVA_PLUG_RADIUS
                    && Math.abs(p.getZ() - center.getZ()) <= LAVA_PLUG_RADIUS) { it.remove(); n++; }
        }
        return n;
    }

    /** Replaces a lava block with cobblestone. */
    public static boolean plugLava(ServerLevel lvl, WarVillager body, BlockPos p) {
        if (!ColonyManager.isLoaded(lvl, p) || !lvl.getFluidState(p).is(FluidTags.LAVA)) return false;
        // Flag 3 updates neighbours and sends the change to clients. No stone is drawn from stock
        // here, unlike in plugWater.
        lvl.setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3);
        lvl.playSound(null, p, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.7F, 1.0F);
        lvl.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX() + 0.5, p.getY() + 1D, p.getZ() + 0.5, 6, 0.3, 0.2, 0.3, 0.02);
        // swing and place sound
        if (body != null) body.swingAndSound(lvl, Blocks.COBBLESTONE.defaultBlockState().getSoundType().getPlaceSound(), 1F);
        return true;
    }

    /**
     * Ticks for this body to break this block: base from hardness, faster with the right tool, body level and the
     * sapper-corps research; obsidian takes at least 120 (diamond pickaxe) or 240 ticks.
     */
    public static int digTicks(ServerLevel lvl, WarVillager b, BlockPos p, BlockState s) {
        float hardness = Math.max(0F, s.getDestroySpeed(lvl, p));
        int ticks = Math.min(160, 40 + (int) (hardness * 20F));
        ItemStack tool = b.getMainHandItem();
        boolean rightTool = tool.is(ItemTags.PICKAXES) && s.is(BlockTags.MINEABLE_WITH_PICKAXE)
                || tool.is(ItemTags.AXES) && s.is(BlockTags.MINEABLE_WITH_AXE)
                || tool.is(ItemTags.SHOVELS) && s.is(BlockTags.MINEABLE_WITH_SHOVEL);
        // && binds tighter than ||, so each tool tag is paired with its own mineable tag. Example:
        // stone has hardness 1.5, giving a base of 40 + 30 = 70. A pickaxe with speed 6 divides
        // that by 1.6 + 1.2 = 2.8, giving 25. Level 3 then takes off 10, leaving 15.
        if (rightTool) ticks = Math.round(ticks / (1.6F + 0.2F * Math.max(1F, tool.getDestroySpeed(s))));
        ticks -= 5 * (b.getLevel() - 1);
        ColonyState colony = ColonyManager.colonyOf(b);
        if (colony != null && colony.active(Research.SAPPER_CORPS) && b.getJob().isWarParty()
                && s.is(BlockTags.MINEABLE_WITH_PICKAXE))
            ticks = Math.min(ticks, Math.max(10, ticks / 3));
        if (s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN))
            ticks = Math.max(ticks, tool.is(Items.DIAMOND_PICKAXE) ? 120 : 240);
        // The level reduction can push ticks to zero or below, so a floor of 10 always applies.
        return Math.max(10, ticks);
    }

    /**
     * Polls buildings for fire at a cadence set by whether a fire is burning, recent or long
     * quiet. Each pass takes up to 3 steps, each drawing 20 from TickBudget.
     */
    public static void scanFires(ServerLevel lvl, ColonyState c, ColonyRuntime rt, long t) {
        boolean burning = rt.fireSince >= 0;
        if (burning || rt.fireLastSeenTick < 0) rt.fireLastSeenTick = t;
        // Burning polls every 10 ticks and idle every 20. After 6000 ticks with no sighting it
        // drops to every 40; fireLastSeenTick stays pinned to now while burning, so quiet time
        // only starts counting once the fire is gone.
        long cadence = burning ? FIRE_SCAN_INTERVAL_BURNING
                : t - rt.fireLastSeenTick >= FIRE_QUIET_TICKS ? FIRE_SCAN_INTERVAL_QUIET : FIRE_SCAN_INTERVAL;
        if (t - rt.fireScanTick < cadence || c.buildings.isEmpty()) return;
        int done = 0;
        while (done < FIRE_BUILDINGS_PER_SCAN && TickBudget.take(20)) {
            // while burning, odd steps go to buildings with known fires; the cursor runs otherwise
            if (!burning || (done & 1) == 0 || !scanHot(lvl, c, rt)) scanCursor(lvl, c, rt);
            done++;
        }
        // The scan tick only advances when at least one step ran. A pass starved by TickBudget is
        // retried on the very next tick rather than after the full cadence.
        if (done > 0) rt.fireScanTick = t;
    }

    /** One step of the round-robin cursor over all buildings, resuming mid-building. */
    private static void scanCursor(ServerLevel lvl, ColonyState c, ColonyRuntime rt) {
        java.util.List<Building> bl = c.buildings;
        // This also resets a cursor left past the end after buildings were removed. The list is
        // never empty here, because scanFires returns early on an empty list.
        if (rt.fireScanCursor >= bl.size()) { rt.fireScanCursor = 0; rt.fireScanIndex = 0; } // end of pass -> new one
        int next = scanBuilding(lvl, c, rt, bl.get(rt.fireScanCursor), rt.fireScanIndex);
        if (next < 0) { rt.fireScanCursor++; rt.fireScanIndex = 0; } else rt.fireScanIndex = next;
    }

    /**
     * One step over the buildings that have known fires. False if no known fire sits in a building or the building
     * is gone.
     */
    private static boolean scanHot(ServerLevel lvl, ColonyState c, ColonyRuntime rt) {
        java.util.List<Firefighting.Fire> hot = new java.util.ArrayList<>(4);
        // The hot list is rebuilt on every call from rt.fires, so the cursor's meaning follows
        // whatever order that map yields.
        for (Firefighting.Fire f : rt.fires.values()) if (f.buildingId >= 0) hot.add(f);
        if (hot.isEmpty()) return false;
        if (rt.fireHotCursor >= hot.size()) rt.fireHotCursor = 0;
        Building b = c.building(hot.get(rt.fireHotCursor).buildingId);
        if (b == null) { rt.fireHotCursor++; return false; } // destroyed since the report
        // The per-building index is reset whenever the targeted building changes, so a window
        // offset from one plan is never applied to another.
        if (b.id != rt.fireHotBuilding) { rt.fireHotBuilding = b.id; rt.fireHotIndex = 0; } // the hot set changed
        int next = scanBuilding(lvl, c, rt, b, rt.fireHotIndex);
        if (next < 0) { rt.fireHotIndex = 0; rt.fireHotCursor++; } else rt.fireHotIndex = next;
        return true;
    }

    /**
     * One call of the building scan: a window of 400 plan blocks from {@code index}.
     *
     * @return the next window's start, or {@code -1} when the building is done or not scannable.
     */
    private static int scanBuilding(ServerLevel lvl, ColonyState c, ColonyRuntime rt, Building b, int index) {
        StructurePlan plan = (b.state == Building.State.PLANNED || b.materializePending) ? null
                : ColonyManager.get().cachedPlan(c, b);
        boolean loaded = ColonyManager.isLoaded(lvl, b.center()) && ColonyManager.isLoaded(lvl, b.origin);
        if (plan == null || !loaded) {
            // A planned or materializing building has no plan to walk, so only the ring outside
            // its footprint is checked, and only when loaded.
            if (loaded) scanFireRing(lvl, b, rt); // no plan: only the ring around the footprint
            return -1;
        }

        List<PlannedBlock> bps = plan.blocks();
        int end = Math.min(bps.size(), index + 400);
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int i = index; i < end; i++) {
            PlannedBlock pb = bps.get(i);
            BlockPos w = pb.pos();
            // hasChunk is checked before every read, so the scan only touches chunks that are
            // already present.
            if (!lvl.hasChunk(w.getX() >> 4, w.getZ() >> 4)) continue;
            if (pb.state().isAir()) {
                if (isFire(lvl.getBlockState(w))) rememberFire(rt, w);
            } else {
                // fire on top of or beside a solid plan block
                for (Direction d : FIRE_SIDES) {
                    q.setWithOffset(w, d);
                    if (lvl.hasChunk(q.getX() >> 4, q.getZ() >> 4) && isFire(lvl.getBlockState(q)))
                        rememberFire(rt, q.immutable());
                }
            }
        }
        // The ring is scanned only after the last window, once per full pass over a building.
        if (end >= bps.size()) { scanFireRing(lvl, b, rt); return -1; } // window sweep done → the ring, then the next building
        return end;
    }

    /**
     * Puts out every loaded fire in the building's box (footprint + 3 around, from below ground to above the roof).
     *
     * @return the number of fires extinguished.
     */
    public static int sweepFires(ServerLevel lvl, ColonyState c, ColonyRuntime rt, Building b, long t) {
        int x0 = b.origin.getX() - 3;
        // Example: origin x 100 and footprintX 5 give x 97..108 inclusive.
        int x1 = b.origin.getX() + b.footprintX() + 3;
        int z0 = b.origin.getZ() - 3;
        int z1 = b.origin.getZ() + b.footprintZ() + 3;
        // The box starts one below the lower of ground and origin, so both a sunken and a raised
        // building are covered.
        int y0 = Math.min(b.groundY, b.origin.getY()) - 1;
        int y1 = b.origin.getY() + b.height() + 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int active = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!lvl.hasChunk(x >> 4, z >> 4)) continue;
                for (int y = y0; y <= y1; y++) {
                    m.set(x, y, z);
                    if (!isFire(lvl.getBlockState(m))) continue;
                    BlockPos f = m.immutable();
                    lvl.destroyBlock(f, false);
                    Firefighting.onExtinguished(c, rt, f, t);
                    active++;
                }
            }
        }
        return active;
    }

    /**
     * The ring around a building: a 3-block strip outside the footprint at ground+0..+2. Unloaded chunks are skipped.
     */
    private static void scanFireRing(ServerLevel lvl, Building b, ColonyRuntime rt) {
        int x0 = b.origin.getX() - 3, x1 = b.origin.getX() + b.footprintX() + 3;
        int z0 = b.origin.getZ() - 3, z1 = b.origin.getZ() + b.footprintZ() + 3;
        int g = b.groundY;
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            // The exclusive upper bounds make origin..origin+footprint-1 the footprint itself; the
            // ring is everything else in the box.
            if (x >= b.origin.getX() && x < b.origin.getX() + b.footprintX()
                    && z >= b.origin.getZ() && z < b.origin.getZ() + b.footprintZ()) continue; // not the ring
            if (!lvl.hasChunk(x >> 4, z >> 4)) continue;
            for (int dy = 0; dy <= 2; dy++) {
                q.set(x, g + dy, z);
                if (isFire(lvl.getBlockState(q))) rememberFire(rt, q.immutable());
            }
        }
    }

    public static void rememberFire(ColonyRuntime rt, BlockPos p) {
        // Past 24 known fires, new sightings are dropped until pruneFires frees room.
        if (rt.knownFires.size() < 24) rt.knownFires.add(p.immutable());
    }

    /** Removes known fires that have gone out and reports each as extinguished. */
    public static void pruneFires(ServerLevel lvl, ColonyState c, ColonyRuntime rt, long t) {
        java.util.Iterator<BlockPos> it = rt.knownFires.iterator();
        java.util.List<BlockPos> douzed = null;
        while (it.hasNext()) {
            BlockPos f = it.next();
            // A fire in an unloaded chunk is kept, because it cannot be verified.
            if (ColonyManager.isLoaded(lvl, f) && !isFire(lvl.getBlockState(f))) { it.remove();
                if (douzed == null) douzed = new java.util.ArrayList<>(4);
                douzed.add(f);
            }
        }
        // Reports are sent only after the iteration ends, so onExtinguished may touch knownFires
        // without disturbing the iterator.
        if (douzed != null) for (BlockPos f : douzed) Firefighting.onExtinguished(c, rt, f, t);
    }

    /** Counts the known fires within the box radius {@code r} of the position. */
    public static int firesNear(ColonyRuntime rt, BlockPos p, int r) {
        int n = 0;
        for (BlockPos f : rt.knownFires)
            if (Math.abs(f.getX() - p.getX()) <= r && Math.abs(f.getY() - p.getY()) <= r && Math.abs(f.getZ() - p.getZ()) <= r) n++;
        return n;
    }

    /**
     * Firefighting spot near {@code f}: a square ring around it at distance 2-4, without fire next to it. Preference
     * is the spot nearest to the body.
     */
    public static BlockPos standSpot(ServerLevel lvl, WarVillager b, BlockPos f) {
        BlockPos.MutableBlockPos ground = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        BlockPos posn = b.blockPosition();
        double dMin = Double.MAX_VALUE;

        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Columns at Chebyshev distance 2 to 4 remain, which is 81 - 9 = 72 columns, each
                // searched from 5 below the fire up to 1 above.
                if (Math.max(Math.abs(dx), Math.abs(dz)) < 2) continue; // perimeter, not center
                int x = f.getX() + dx, z = f.getZ() + dz;
                if (!lvl.hasChunk(x >> 4, z >> 4)) continue;
                for (int y = f.getY() - 5; y <= f.getY() + 1; y++) {
                    ground.set(x, y, z);
                    if (!ColonyManager.standable(lvl, ground)) continue;
                    double d = ground.distSqr(posn);
                    if (d < dMin) {
                        // Only the lowest standable spot of a column is considered. If that spot
                        // is nearer but has fire within 1 block, the whole column is dropped
                        // rather than trying a higher spot.
                        if (fireNear(lvl, ground, 1)) break;
                        dMin = d; best = ground.immutable();
                    }
                    break; // only the lowest standable spot in this column
                }
            }
        }
        return best;
    }

    /** Can the eye see {@code f}. A hit within reach of the target counts as seen. */
    public static boolean canSee(ServerLevel lvl, WarVillager b, BlockPos f) {
        net.minecraft.world.phys.BlockHitResult hr = lvl.clip(new net.minecraft.world.level.ClipContext(
                b.getEyePosition(), net.minecraft.world.phys.Vec3.atCenterOf(f),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, b));
        return hr.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || hr.getBlockPos().distSqr(f) <= 2D; // the block the fire sits on counts as seen too
    }

    /**
     * Puts out every fire within radius {@code r} of {@code f}. Where the ground under a fire is flammable, a
     * temporary water block is placed.
     *
     * @return the number of extinguished fires.
     */
    public static int splash(ServerLevel lvl, ColonyState c, ColonyRuntime rt, WarVillager b, BlockPos f, int r, long t) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        int half = 0;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // + binds tighter than >>, so the chunk index is taken from the shifted coordinate
            // (f.getX() + dx) >> 4.
            if (!lvl.hasChunk(f.getX() + dx >> 4, f.getZ() + dz >> 4)) continue;
            for (int dy = -r; dy <= r; dy++) {
                q.set(f.getX() + dx, f.getY() + dy, f.getZ() + dz);
                if (!isFire(lvl.getBlockState(q))) continue;
                BlockPos fire = q.immutable();
                lvl.destroyBlock(fire, false, b); // without drop
                Firefighting.onExtinguished(c, rt, fire, t);
                half++;
                BlockPos under = fire.below();
                BlockState g = lvl.getBlockState(under);
                // Temporary water goes only onto fires sitting on flammable solid ground and lasts
                // 60 ticks. Other fires are just removed.
                if (g.isSolid() && g.isFlammable(lvl, under, Direction.UP))
                    b.placeTempWater(lvl, fire, 60);
            }
        }
        if (half > 0) {
            lvl.playSound(null, f, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.8F, 1F);
            lvl.sendParticles(ParticleTypes.CLOUD, f.getX() + 0.5, f.getY() + 0.3, f.getZ() + 0.5, 12, 1D, 0.6, 1D, 0.02);
        }
        return half;
    }

    /** Is there a fire within the box radius {@code r} of the position. */
    public static boolean fireNear(ServerLevel lvl, BlockPos p, int r) {
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (!lvl.hasChunk(p.getX() + dx >> 4, p.getZ() + dz >> 4)) continue;
            for (int dy = -r; dy <= r; dy++) {
                q.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                if (isFire(lvl.getBlockState(q))) return true;
            }
        }
        return false;
    }

    /** Nearest standable spot around the position with no fire next to it, or null. */
    public static BlockPos safeSpotNear(ServerLevel lvl, BlockPos around, int r) {
        BlockPos.MutableBlockPos gr = new BlockPos.MutableBlockPos();
        for (int rad = 1; rad <= r; rad++)
            // growing rings: the first suitable spot is the closest
            for (int dy : new int[]{0, 1, -1}) for (int dx = -rad; dx <= rad; dx++)
                for (int dz = -rad; dz <= rad; dz++) {
                    // Only the ring's edge is tested, because the inner cells were already tested
                    // at smaller radii.
                    if (Math.abs(dx) != rad && Math.abs(dz) != rad) continue; // only the ring, inner ones are already checked
                    int x = around.getX() + dx, z = around.getZ() + dz;
                    if (!lvl.hasChunk(x >> 4, z >> 4)) continue;
                    gr.set(x, around.getY() + dy, z);
                    if (ColonyManager.standable(lvl, gr) && !fireNear(lvl, gr, 1)) return gr.immutable();
                }
        return null;
    }

    /** Removes the fire block at {@code p}. */
    public static boolean extinguish(ServerLevel lvl, WarVillager b, BlockPos p) {
        if (!ColonyManager.isLoaded(lvl, p) || !isFire(lvl.getBlockState(p))) return false;
        lvl.destroyBlock(p, false, b);
        lvl.playSound(null, p, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.8F, 1F);
        lvl.sendParticles(ParticleTypes.CLOUD, p.getX() + 0.5, p.getY() + 0.3, p.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.02);
        return true;
    }

    /* ===================== lava avoidance ===================== */

    /**
     * Scans the structural blocks of one built (or building) building for lava nearby, resuming mid-building; a
     * finished building is not rechecked for 1200 ticks.
     */
    public static void scanLava(ServerLevel lvl, ColonyState c, ColonyRuntime rt, long t) {
        // take(60) is only called once 40 ticks have passed. A refused budget leaves lavaScanTick
        // unchanged, so the scan retries next tick.
        if (t - rt.lavaScanTick < 40 || !TickBudget.take(60)) return;
        rt.lavaScanTick = t;
        // Dead spots are pruned before the cap test, so gone lava frees room for new finds.
        prune(lvl, rt);
        if (rt.lavaSpots.size() >= LAVA_SPOTS_CAP) return;

        // the first building not checked recently that is functional or under construction
        Building b = null;
        for (Building cand : c.buildings) {
            Long last = rt.lavaChecked.get(cand.id);
            if (last != null && t - last <= 1200L) continue;
            if (cand.isFunctional() || cand.state == Building.State.BUILDING) { b = cand; break; }
        }
        if (b == null) return;

        if (b.id != rt.lavaScanBuilding) { rt.lavaScanBuilding = b.id; rt.lavaScanIndex = 0; }
        StructurePlan plan = ColonyManager.get().cachedPlan(c, b);
        // An unscannable building is stamped here, so the next call moves on to the following one.
        if (plan == null || !ColonyManager.isLoaded(lvl, b.center()) || !ColonyManager.isLoaded(lvl, b.origin)) {
            rt.lavaChecked.put(b.id, t);
            return;
        }

        List<PlannedBlock> bps = plan.blocks();
        int topY = Math.min(b.origin.getY(), b.groundY) + b.height();
        int i = rt.lavaScanIndex, seen = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Up to 24 structural blocks per call, each probing 5x5 columns by 3 heights, which is 75
        // cells.
        while (i < bps.size() && seen < 24) {
            PlannedBlock pb = bps.get(i++);
            BlockPos w = pb.pos();
            if (!pb.structural() || w.getY() > topY) continue;
            seen++;
            // foundation blocks are checked at any depth; others only near the surface
            boolean base = w.getY() <= b.groundY + 1;
            for (int ix = -2; ix <= 2; ix++) for (int z = -2; z <= 2; z++) {
                int wx = w.getX() + ix, wz = w.getZ() + z;
                if (!lvl.hasChunk(wx >> 4, wz >> 4)) continue;
                int ty = TownPlanner.top(lvl, wx, wz);
                for (int dy = -1; dy <= 1; dy++) {
                    int y = w.getY() + dy;
                    // A non-foundation block skips cells more than one below the surface top.
                    if (y < ty - 1 && !base) continue;
                    m.set(wx, y, wz);
                    if (lvl.getFluidState(m).is(FluidTags.LAVA)) noteLava(lvl, rt, m);
                }
            }
        }
        rt.lavaScanIndex = i;
        // lavaChecked is only stamped after the whole plan is walked, which starts the 1200-tick
        // hold-off.
        if (i >= bps.size()) { rt.lavaChecked.put(b.id, t); rt.lavaScanIndex = 0; }
    }

    /** Clears the static cursors. */
    public static void resetStatics() {
        LAVA_CURSOR.clear();
    }

    /**
     * Town-wide lava sweep: walks the terrain's lava cells with a per-colony cursor, up to
     * {@link #LAVA_CELLS_PER_CALL} cells per call, within the wall radius + {@link #LAVA_TOWN_MARGIN} of the altar,
     * skipping lava placed by players.
     */
    public static void scanLavaTown(ServerLevel lvl, ColonyState c, ColonyRuntime rt, long t) {
        if (c.destroyed || c.altarPos == null || rt.lavaSpots.size() >= LAVA_SPOTS_CAP || !TickBudget.take(40)) return;
        Terrain land = rt.terrain(c);
        int n = land.cellCount();
        // The cursor is static and keyed by colony id, so it lives outside ColonyRuntime until
        // resetStatics clears it.
        int[] cursor = LAVA_CURSOR.computeIfAbsent(c.id, k -> new int[1]);
        // Reach is capped at 96 and tested per axis, so the swept area is a square around the
        // altar.
        int reach = Math.min(96, TownPlanner.wallRadius(c) + LAVA_TOWN_MARGIN);
        BlockPos altar = c.altarPos;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int scanned = 0, found = 0;
        while (scanned < LAVA_CELLS_PER_CALL && rt.lavaSpots.size() < LAVA_SPOTS_CAP) {
            int cell = cursor[0];
            // The cursor advances before any filter, so cells skipped for range or loading are
            // still consumed.
            cursor[0] = (cursor[0] + 1) % n;
            scanned++;
            if (land.isLavaCell(cell)) {
                int cx = land.cellX(cell), cz = land.cellZ(cell);
                if (Math.abs(cx - altar.getX()) > reach || Math.abs(cz - altar.getZ()) > reach) continue;
                if (!lvl.hasChunk(cx >> 4, cz >> 4)) continue;
                // each cell covers 2x2 columns
                for (int ix = 0; ix < 2; ix++) for (int z = 0; z < 2; z++) {
                    int wx = cx + ix, wz = cz + z;
                    if (!lvl.hasChunk(wx >> 4, wz >> 4)) continue;
                    int ty = TownPlanner.top(lvl, wx, wz);
                    for (int y = ty + 1; y >= ty - 1; y--) {
                        m.set(wx, y, wz);
                        FluidState fs = lvl.getFluidState(m);
                        if (fs.is(FluidTags.LAVA)) {
                            if (Plans.playerPlaced(c, m)) continue;
                            if (noteLava(lvl, rt, m)) found++;
                            // This break only leaves the y loop; the outer loop checks the cap
                            // again.
                            if (rt.lavaSpots.size() >= LAVA_SPOTS_CAP) break;
                        }
                    }
                }
            }
        }
        // debug trace
        if (NavTuning.DEBUG && found > 0)
            LOGGER.info("elnofen[debug] {}: обход лавы — найдено {} (всего в списке {}), курсор {}/{}, радиус {}",
                    c, found, rt.lavaSpots.size(), cursor[0], n, reach);
    }

    /** Looks for surface lava in a 13x13 area around {@code p}, within the wall radius + margin of the altar. */
    public static void scanLavaNear(ServerLevel lvl, ColonyState c, ColonyRuntime rt, BlockPos p, long t) {
        if (c == null || c.altarPos == null) return;
        if (t - rt.lavaNearTick < 40 || rt.lavaSpots.size() >= LAVA_SPOTS_CAP || !TickBudget.take(30)) return;
        rt.lavaNearTick = t;
        BlockPos altar = c.altarPos;
        int reach = TownPlanner.wallRadius(c) + LAVA_TOWN_MARGIN;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            int x = p.getX() + dx, z = p.getZ() + dz;
            // The range test is a square of wallRadius + 16 per axis, without the 96 cap used by
            // scanLavaTown.
            if (Math.abs(x - altar.getX()) > reach || Math.abs(z - altar.getZ()) > reach) continue;
            if (!lvl.hasChunk(x >> 4, z >> 4)) continue;
            int ty = TownPlanner.top(lvl, x, z);
            for (int y = ty + 1; y >= ty - 1; y--) {
                m.set(x, y, z);
                if (lvl.getFluidState(m).is(FluidTags.LAVA) && !Plans.playerPlaced(c, m)) {
                    noteLava(lvl, rt, m);
                    if (rt.lavaSpots.size() >= LAVA_SPOTS_CAP) return;
                }
            }
        }
    }

    /**
     * Lava spots whose block can be read and no longer holds lava are dropped.
     */
    private static void prune(ServerLevel lvl, ColonyRuntime rt) {
        Iterator<BlockPos> it = rt.lavaSpots.iterator();
        while (it.hasNext()) {
            BlockPos p = it.next();
            // spots in unloaded chunks are kept; loaded ones without lava are dropped
            if (ColonyManager.isLoaded(lvl, p) && !lvl.getFluidState(p).is(FluidTags.LAVA)) it.remove();
        }
    }

}
