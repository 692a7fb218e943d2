package ru.elnofen.core.colony;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import ru.elnofen.core.dungeon.DungeonManager;
import ru.elnofen.core.structure.StructureBuilder;

/**
 * Heightmap-aware site search. Candidates are sampled on rings around the
 * altar, the whole footprint and the approach in front of the door are
 * checked against the terrain, and the best-scoring site wins.
 *
 * Heights ignore logs, leaves and similar vegetation, so a forest clearing
 * does not read as uneven ground.
 *
 * The search is incremental: each call to findSiteStep walks a limited number
 * of rings and keeps the best site found so far.
 */
public final class TownPlanner {

    private TownPlanner() {}

    /** Top solid block of a column. */
    public static int top(ServerLevel level, int x, int z) {
        // The heightmap gives the first free Y above the column, so subtracting 1 yields the top
        // block itself.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /** Blocks that groundTop looks through: logs, leaves, bamboo and giant mushrooms. */
    public static boolean isVegetation(BlockState s) {
        return s.is(BlockTags.LOGS)
                || s.is(BlockTags.LEAVES)
                || s.is(Blocks.BAMBOO)
                || s.is(Blocks.BAMBOO_SAPLING)
                || s.is(Blocks.MUSHROOM_STEM)
                || s.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || s.is(Blocks.RED_MUSHROOM_BLOCK);
    }

    /** Ground surface of a column, walking down through vegetation. */
    public static int groundTop(ServerLevel level, int x, int z) {
        int y = top(level, x, z);
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos(x, y, z);
        int min = level.getMinY();
        // This stops at the world's minimum Y, so a column that is vegetation all the way down
        // returns that minimum.
        while (y > min && isVegetation(level.getBlockState(pos))) {
            pos.setY(--y);
        }
        return y;
    }

    /** Why the last site search failed, for diagnostics. */
    private static String lastFailure = "";

    public static String lastFailure() { return lastFailure; }

    /** Clears the stored failure message. */
    public static void resetStatics() {
        lastFailure = "";
    }

    // -- incremental site search ------------------------------------------

    public record Site(BlockPos origin, Direction facing, int groundY, double penalty) {}

    public static final class SiteSearch {
        public final BuildingType type;
        final float offset;
        int slopeIdx;
        int r;
        Site best;
        double bestScore = Double.MAX_VALUE;
        public boolean done;

        // -------- diagnostics ----------------------------------------------

        /** Rejection counts, indexed by Reject ordinal. */
        public final int[] rejects = new int[Reject.values().length];
        public int tried;
        /** Times a chosen site was no longer free when re-checked. */
        public int stale;

        /** Plot this search is tied to, if any. */
        public ru.elnofen.core.colony.TownPlan.Plot plot;
        public boolean planDone;

        /** One-line Russian summary of the most common rejection reason. */
        public String why() {
            int total = 0;
            int worst = -1;
            for (int i = 0; i < rejects.length; i++) {
                total += rejects[i];
                // The strict comparison keeps the lower ordinal on ties.
                if (worst < 0 || rejects[i] > rejects[worst]) worst = i;
            }
            if (total == 0) {
                return "площадок вообще не перебрано (город слишком тесен или чанки не загружены)";
            }
            String reason = switch (Reject.values()[worst]) {
                case PLAZA -> "мешает площадь у алтаря";
                case STREET -> "поперёк улицы";
                case NEIGHBOUR -> "вплотную к соседним зданиям";
                case RING -> "пересекает кольцо стены";
                case UNLOADED -> "чанки не загружены";
                case WATER -> "вода на месте";
                case SLOPE -> "перепад высот велик";
                case DOOR -> "перед дверью обрыв, скала или вода";
                case NEIGHBOUR_DY -> "пол не сходится с полом соседей";
                case INTRUDER -> "на месте постройка игрока";
                case STALE -> "снимок рельефа устарел";
                case DROP -> "слишком высоко или низко относительно алтаря";
                case EDGE -> "за краем мира";
                case TERRITORY -> "на территории соседа";
            };
            // Integer percentage, truncated: 7 of 20 gives 35. total is non-zero here.
            return reason + " (" + rejects[worst] * 100 / total + "% из "
                    + total + " проб)";
        }

        /** Reopens a finished search, dropping its chosen site. */
        public void reopen() {
            done = false;
            best = null;
            bestScore = Double.MAX_VALUE;
            // Reopening counts as a stale pick in the diagnostics.
            stale++;
        }

        public SiteSearch(BuildingType type, RandomSource rng) {
            this.type = type;
            // A random start angle in [0, 2π) keeps repeated searches from probing the same spots
            // first.
            this.offset = rng.nextFloat() * Mth.TWO_PI;
            // -1 means not started. The first step sets r to the innermost ring.
            this.r = -1;
        }
    }

    /** Runs a whole site search in one call, within a fixed ring budget. */
    public static Site findSite(ServerLevel level, ColonyState colony, BuildingType type, RandomSource rng) {
        SiteSearch search = new SiteSearch(type, rng);
        // 60 rings in steps of 8 gives seven steps of 8 and a last step of 4.
        int budget = 60;
        while (!search.done && budget > 0) {
            int step = Math.min(budget, 8);
            budget -= step;
            Site site = findSiteStep(level, colony, search, rng, step);
            // lastFailure is one static shared by every search and is cleared only on success.
            if (site != null) { lastFailure = ""; return site; }
        }
        // Without done the budget ran out mid-search, so there is no rejection summary to give.
        lastFailure = search.done ? search.why()
                : "перебрано " + search.tried + " площадок, дальше искать долго — попробуйте позже";
        return null;
    }

    /**
     * Advances a site search by at most {@code maxRings} rings, walking outward
     * from the citadel reserve. Returns the chosen site once the search settles,
     * null while it is still running or when it found nothing.
     */
    public static Site findSiteStep(ServerLevel level, ColonyState colony, SiteSearch s,
                                    RandomSource rng, int maxRings) {
        // A finished search returns null even if it chose a site earlier. The caller must keep the
        // site from the call that returned it.
        if (s.done) return null;
        BlockPos altar = colony.altarPos;
        BuildingType type = s.type;
        int fw = type.footprint();
        int half = fw / 2;
        int ring = wallRadius(colony);
        // Innermost ring: just clear of the citadel reserve.
        int reserve = citadelReserve(colony) + half + 1;
        // Outermost ring: the town's extent, with extra room for large buildings.
        int townRadius = townRadius(colony) + half
                + (type.isGiant() ? 14 : (fw >= 9 ? 4 : 0));

        if (s.r < 0) s.r = reserve;
        int scored = 0;
        int[] slopeSteps = type.isGiant() ? GIANT_SLOPE_STEPS : SLOPE_STEPS;
        while (s.slopeIdx < slopeSteps.length) {
            int maxSlope = slopeSteps[s.slopeIdx];
            int radiusStep = type.isGiant() ? 5 : 3;
            while (s.r <= townRadius) {
                // The budget is checked before the ring is scored and s.r is not advanced, so the
                // next call resumes on this same ring.
                if (scored >= maxRings) return null;
                scored++;
                int radius = s.r;
                // Sample count is the ring's circumference divided by the footprint plus three, at
                // least 8. For example, radius 20 and footprint 7 give 2π·20/10 ≈ 12.6, so 12
                // candidates.
                int samples = Math.max(8, (int) (2 * Math.PI * radius / (fw + 3)));
                for (int i = 0; i < samples; i++) {
                    float angle = s.offset + i * (Mth.TWO_PI / samples);
                    int cx = altar.getX() + Mth.floor(Mth.cos(angle) * radius);
                    int cz = altar.getZ() + Mth.floor(Mth.sin(angle) * radius);
                    Direction facing = facingToward(cx, cz, altar);
                    int fx = StructureBuilder.footprintX(type.width, type.depth, facing);
                    int fz = StructureBuilder.footprintZ(type.width, type.depth, facing);
                    int x0 = cx - fx / 2;
                    int z0 = cz - fz / 2;
                    s.tried++;
                    Site site = evaluate(level, colony, x0, z0, fx, fz, facing,
                            maxSlope, s.rejects, null, type.isGiant());
                    if (site != null) {
                        // The score is lower for better sites. Each block the floor sits above the
                        // lowest sampled ground costs 4, and the random term in [0, 2) breaks ties
                        // between similar sites.
                        double score = radius
                                + (site.origin.getY() - site.groundY) * 4.0
                                + site.penalty
                                + rng.nextFloat() * 2.0;
                        // The quadratic term pulls giants inward. At radius 40 it adds 40.
                        if (type.isGiant()) score += radius * radius / 40.0; // giants prefer staying close
                        // Prefer sites inside the wall.
                        if (!type.isGiant() && radius + half + 1 > ring) score += 15.0;
                        // Keep off the main street axes.
                        if (Math.abs(cx - altar.getX()) <= 1 || Math.abs(cz - altar.getZ()) <= 1) score += 6.0;
                        // Prefer sites close to existing buildings; isolated ones cost extra.
                        int gap = nearestBuildingGap(colony, x0, z0, fx, fz);
                        // With no buildings the gap is MAX_VALUE, which takes the +4.
                        if (gap <= 4) score -= 8.0;
                        else if (gap > 10) score += 4.0;
                        if (score < s.bestScore) {
                            s.bestScore = score;
                            s.best = site;
                        }
                    }
                }
                // Good enough: outer rings cannot score meaningfully better.
                if (s.best != null && s.bestScore < radius + 2) {
                    // The world may have changed since the site was scored.
                    if (stillFree(level, colony, s.type, s.best, null)) {
                        s.done = true;
                        return s.best;
                    }
                    // The stale site is dropped and the search goes on outward, so a later ring
                    // can still win.
                    s.stale++;
                    s.best = null;
                    s.bestScore = Double.MAX_VALUE;
                }
                s.r += radiusStep;
            }
            if (s.best != null) {
                // Re-verify before committing.
                if (stillFree(level, colony, s.type, s.best, null)) {
                    s.done = true;
                    return s.best;
                }
                s.stale++;
                s.best = null;
                s.bestScore = Double.MAX_VALUE;
            }
            // Next pass with a looser slope limit.
            s.slopeIdx++;
            // Each looser pass restarts from the innermost ring. best is already null at this
            // point.
            s.r = reserve;
        }
        // Every slope pass is exhausted. why() now reports the dominant rejection.
        s.done = true;
        return null;
    }

    /**
     * Finds a camp site a few dozen blocks from the player's base, roughly on
     * the side facing the colony.
     */
    public static Site findCampSite(ServerLevel level, ColonyState colony, BlockPos playerBase, RandomSource rng) {
        lastFailure = "площадка у базы игрока не нашлась";
        BlockPos altar = colony.altarPos;
        double vx = altar.getX() - playerBase.getX();
        double vz = altar.getZ() - playerBase.getZ();
        // The distance is at least 1.
        double length = Math.max(1.0, Math.sqrt(vx * vx + vz * vz));
        double base = Math.atan2(vz, vx);
        int footprint = BuildingType.CAMP.footprint();

        for (int i = 0; i < 24; i++) {
            // Directions within ±0.4π (72°) of the line from the player's base toward the altar.
            double angle = base + (rng.nextDouble() - 0.5) * Math.PI * 0.8;
            // Radius 28..44.
            int radius = 28 + rng.nextInt(17);
            // When the altar is not at least 20 blocks beyond the radius, half the distance is
            // used, never below 28. For example, at distance 50 a radius of 31 becomes 28.
            if (radius > length - 20.0) radius = (int) Math.max(28.0, length / 2.0);
            int cx = playerBase.getX() + Mth.floor(Math.cos(angle) * radius);
            int cz = playerBase.getZ() + Mth.floor(Math.sin(angle) * radius);
            // Keeps the camp at least 96 blocks inside the world edge.
            if (!WorldEdge.inside(level, cx, cz, 96)) continue;
            Direction facing = facingToward(cx, cz, playerBase);
            int x0 = cx - footprint / 2;
            int z0 = cz - footprint / 2;
            Site site = evaluate(level, colony, x0, z0, footprint, footprint, facing, 4);
            if (site != null) return site;
        }
        return null;
    }

    public static Direction facingToward(int cx, int cz, BlockPos target) {
        int dx = target.getX() - cx;
        int dz = target.getZ() - cz;
        // Ties on |dx| and |dz| go to the Z axis, and a target on the same spot gives NORTH.
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** True when a recorded player-placed block lies in the footprint or its one-block margin. */
    private static boolean intruders(ColonyState colony, int x0, int z0, int fw, int fd) {
        ru.elnofen.core.colony.ColonyRuntime rt = ru.elnofen.core.colony.ColonyManager.get().runtime(colony);
        if (rt.intruderBlocks.isEmpty()) return false;
        for (net.minecraft.core.BlockPos p : rt.intruderBlocks.keySet()) {
            // This covers the inclusive range x0 - 1 .. x0 + fw, the footprint plus its one-block
            // margin.
            if (p.getX() >= x0 - 1 && p.getX() <= x0 + fw && p.getZ() >= z0 - 1 && p.getZ() <= z0 + fd) return true;
        }
        return false;
    }

    /** Score one exact footprint. Null for anything worth rejecting outright. */
    public static Site evaluate(ServerLevel level, ColonyState colony, int x0, int z0,
                                int fw, int fd, Direction facing, int maxSlope) {
        return evaluate(level, colony, x0, z0, fw, fd, facing, maxSlope, null, null, false);
    }

    public static Site evaluate(ServerLevel level, ColonyState colony, int x0, int z0,
                                int fw, int fd, Direction facing, int maxSlope, int[] rejects) {
        return evaluate(level, colony, x0, z0, fw, fd, facing, maxSlope, rejects, null, false);
    }

    public static Site evaluate(ServerLevel level, ColonyState colony, int x0, int z0,
                                int fw, int fd, Direction facing, int maxSlope, int[] rejects,
                                ru.elnofen.core.colony.TownPlan.Plot own, boolean giant) {
        // Bookkeeping checks run first, so rejected sites cost no terrain reads.
        Reject r = geometry(level, colony, x0, z0, fw, fd, own, giant);
        if (r != null) return reject(rejects, r);
        // Sampled area: the footprint with a one-block margin, plus the
        // approach band in front of the door.
        int sx0 = x0 - 1, sz0 = z0 - 1, sx1 = x0 + fw, sz1 = z0 + fd;
        // EAST falls into default. The band is 4 deep, matching the d = 1..4 approach loop below.
        switch (facing) {
            case NORTH -> sz0 -= 4;
            case SOUTH -> sz1 += 4;
            case WEST -> sx0 -= 4;
            default -> sx1 += 4;
        }
        // Rejects instead of reading terrain in chunks that are not present.
        if (!chunksLoaded(level, sx0, sz0, sx1, sz1)) return reject(rejects, Reject.UNLOADED);
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        // Sized to exactly the footprint plus its one-block margin, the box the loop below walks.
        int[] floors = new int[(fw + 2) * (fd + 2)];
        int floorCount = 0;
        for (int x = x0 - 1; x <= x0 + fw; x++) {
            for (int z = z0 - 1; z <= z0 + fd; z++) {
                int y = top(level, x, z);
                net.minecraft.core.BlockPos surf = new net.minecraft.core.BlockPos(x, y, z);
                // MOTION_BLOCKING counts fluids, so a water column's top is the water itself. The
                // block above is checked too.
                if (!level.getFluidState(surf).isEmpty()
                        || !level.getFluidState(surf.above()).isEmpty()) return reject(rejects, Reject.WATER);
                int ground = groundTop(level, x, z);
                min = Math.min(min, ground);
                max = Math.max(max, ground);
                floors[floorCount++] = ground;
            }
        }
        // The slope is measured on the ground below vegetation.
        if (max - min > maxSlope) return reject(rejects, Reject.SLOPE);
        // Refuse floors too far above or below the altar.
        int floorY = medianFloor(floors, floorCount);
        int drop = Math.abs(floorY - colony.altarPos.getY());
        if (drop > (giant ? 14 : 10)) return reject(rejects, Reject.DROP);
        // The approach in front of the door must be walkable.
        double stepsCost = 0;
        int prev = floorY;
        for (int d = 1; d <= 4; d++) {
            for (int lat = -1; lat <= 1; lat++) {
                net.minecraft.core.BlockPos front = frontColumn(x0, z0, fw, fd, facing, d, lat);
                int topF = top(level, front.getX(), front.getZ());
                net.minecraft.core.BlockPos surfF = new net.minecraft.core.BlockPos(front.getX(), topF, front.getZ());
                if (!level.getFluidState(surfF).isEmpty()
                        || !level.getFluidState(surfF.above()).isEmpty()) return reject(rejects, Reject.DOOR);
                int frontGround = groundTop(level, front.getX(), front.getZ());
                // The approach may fall up to 6 below the floor or rise up to 3 above it, on all
                // three lanes.
                if (floorY - frontGround > 6 || frontGround - floorY > 3) return reject(rejects, Reject.DOOR);
                // Steps are charged on the centre column only.
                if (lat == 0) {
                    int jump = Math.abs(frontGround - prev);
                    // Each step higher than one block costs 4 per extra block. For example, from
                    // floor 64, front heights 64, 66, 66, 69 give jumps 0, 2, 0, 3, so (1 + 2)·4 =
                    // 12.
                    if (jump > 1) stepsCost += (jump - 1) * 4.0;
                    prev = frontGround;
                }
            }
        }
        // Nearby buildings must stand at a similar floor level.
        for (ru.elnofen.core.colony.Building b : colony.buildings) {
            if (b.type.isRing() || b.type.isOutpost()) continue;
            int gap = gapTo(b, x0, z0, fw, fd);
            if (gap > 4) continue;
            int near = Math.abs(floorY - b.origin.getY());
            if (near > 3) return reject(rejects, Reject.NEIGHBOUR_DY);
            // Each block of floor difference to a close neighbour costs 3, on top of the door
            // steps.
            stepsCost += near * 3.0;
        }

        // groundY is the lowest ground in the whole sampled box, margin included. Callers measure
        // the floor's lift against it.
        return new Site(new BlockPos(x0, floorY, z0), facing, min, stepsCost);
    }

    /**
     * The floor level a building stands on: the most common sampled height when
     * it covers at least two fifths of the samples and lies within one block of
     * the median, otherwise the median.
     */
    static int medianFloor(int[] floors, int floorCount) {
        if (floorCount <= 0) return 0;
        int[] s = Arrays.copyOf(floors, floorCount);
        Arrays.sort(s);
        // For an even count this is the upper of the two middle values.
        int median = s[floorCount / 2];
        int best = median, bestRun = 0, run = 1;
        // i runs one past the end so the last run is flushed. Ties keep the earlier, lower height
        // because the test is strict.
        for (int i = 1; i <= floorCount; i++) {
            if (i < floorCount && s[i] == s[i - 1]) { run++; continue; }
            if (run > bestRun) { bestRun = run; best = s[i - 1]; }
            run = 1;
        }
        // The mode wins only if it covers at least two fifths of the samples, done in integers.
        // With 30 samples it needs a run of 12, and it must also lie within one block of the
        // median.
        return bestRun * 10 >= floorCount * 4 && Math.abs(best - median) <= 1 ? best : median;
    }

    /** The bookkeeping part of evaluate: everything that needs no terrain. */
    private static Reject geometry(ServerLevel level, ColonyState colony,
                                    int x0, int z0, int fw, int fd,
                                    ru.elnofen.core.colony.TownPlan.Plot own, boolean giant) {
        BlockPos altar = colony.altarPos;
        int reserve = citadelReserve(colony);

        if (!WorldEdge.insideBox(level, x0 - 1, z0 - 1, x0 + fw, z0 + fd, 8)) return Reject.EDGE;
        if (!ru.elnofen.core.colony.Territory.inside(level, colony, x0 - 1, z0 - 1, x0 + fw, z0 + fd)) {
            return Reject.TERRITORY;
        }

        // The altar plaza stays open.
        if (x0 - 1 <= altar.getX() + reserve && x0 + fw >= altar.getX() - reserve
                && z0 - 1 <= altar.getZ() + reserve && z0 + fd >= altar.getZ() - reserve) {
            return Reject.PLAZA;
        }
        if (onStreet(colony, x0 - 1, z0 - 1, fw + 2, fd + 2)) return Reject.STREET;

        if (occupied(colony, x0, z0, fw, fd)) return Reject.NEIGHBOUR;
        // The search's own plot is excluded, so a building may stand on the plot reserved for it.
        if (colony.townPlan.taken(x0, z0, fw, fd, own)) return Reject.NEIGHBOUR;
        if (intruders(colony, x0, z0, fw, fd)) return Reject.INTRUDER;
        if (DungeonManager.intersects(level,
                x0 - 2, z0 - 2, x0 + fw + 2, z0 + fd + 2, 8)) return Reject.INTRUDER;
        // Sites must also stay out of every other live colony's plaza, buildings, rings and
        // planned plots.
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other == colony || other.destroyed) continue;
            BlockPos opos = other.altarPos;
            int oreserve = citadelReserve(other);
            if (x0 - 1 <= opos.getX() + oreserve && x0 + fw >= opos.getX() - oreserve
                    && z0 - 1 <= opos.getZ() + oreserve && z0 + fd >= opos.getZ() - oreserve) {
                return Reject.NEIGHBOUR;
            }
            if (occupied(other, x0, z0, fw, fd) || crossesAnyRing(other, x0, z0, fw, fd)
                    || other.townPlan.taken(x0, z0, fw, fd, null)) return Reject.NEIGHBOUR;
        }

        // Giant buildings skip only the planned wall rings. Ring buildings still block them.
        return crossesAnyRing(colony, x0, z0, fw, fd, giant) ? Reject.RING : null;
    }

    /** Why a candidate site was refused. */
    public enum Reject {
        /**
         * Ordinals index the rejects arrays, so reordering changes what existing counts mean.
         * why() switches over every value, so each new value needs a case there.
         */
        PLAZA, STREET, NEIGHBOUR, RING, UNLOADED, WATER, SLOPE, DOOR, NEIGHBOUR_DY,
        INTRUDER, STALE, DROP, EDGE, TERRITORY
    }

    private static Site reject(int[] rejects, Reject why) {
        if (rejects != null) rejects[why.ordinal()]++;
        return null;
    }

    public static boolean chunksLoaded(ServerLevel level, int x0, int z0, int x1, int z1) {
        // Shifting by 4 floors toward negative infinity, so -1 maps to chunk -1.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    /** One column in front of the door, {@code depth} rows out, {@code lat} off-centre. */
    public static BlockPos frontColumn(int x0, int z0, int fw, int fd, Direction facing,
                                       int depth, int lat) {
        // Depth 1 is the row touching the footprint. Y is always 0 here, and callers use only X
        // and Z.
        int cx = x0 + fw / 2;
        int cz = z0 + fd / 2;
        return switch (facing) {
            case NORTH -> new BlockPos(cx + lat, 0, z0 - depth);
            case SOUTH -> new BlockPos(cx + lat, 0, z0 + fd - 1 + depth);
            case WEST -> new BlockPos(x0 - depth, 0, cz + lat);
            default -> new BlockPos(x0 + fw - 1 + depth, 0, cz + lat);
        };
    }

    /** Gap in blocks between a building and a footprint (0 = touching or overlapping). */
    private static int gapTo(Building other, int x0, int z0, int fw, int fd) {
        int ox0 = other.origin.getX();
        int oz0 = other.origin.getZ();
        int ox1 = ox0 + other.footprintX() - 1;
        int oz1 = oz0 + other.footprintZ() - 1;
        // This counts empty blocks between the two boxes on each axis and takes the larger, so a
        // diagonal gap counts as its wider axis. For example, another building ending at x 14 and
        // a footprint starting at x 17 give 2. Adjacent or overlapping boxes give 0.
        int gapX = Math.max(0, Math.max(ox0 - (x0 + fw - 1), x0 - ox1) - 1);
        int gapZ = Math.max(0, Math.max(oz0 - (z0 + fd - 1), z0 - oz1) - 1);
        return Math.max(gapX, gapZ);
    }

    /** True when the padded footprint crosses any of the colony's rings. */
    public static boolean crossesAnyRing(ColonyState colony, int x0, int z0, int fw, int fd) {
        return crossesAnyRing(colony, x0, z0, fw, fd, false);
    }

    /**
     * @param ignoreWalls skip the town plan's wall rings (used for giant buildings)
     */
    public static boolean crossesAnyRing(ColonyState colony, int x0, int z0, int fw, int fd, boolean ignoreWalls) {
        // The box is padded by two blocks on every side (x0 - 2 .. x0 + fw + 1).
        int minX = x0 - 2;
        int minZ = z0 - 2;
        int maxX = x0 + fw + 1;
        int maxZ = z0 + fd + 1;
        for (var ring : colony.buildings) {
            if (!ring.type.isRing()) continue;
            // Every ring building counts here, in any state.
            if (crossesRing(colony.altarPos, ringRadius(colony, ring), minX, minZ, maxX, maxZ)) return true;
        }
        // Planned wall rings that have no building yet block too.
        return !ignoreWalls && colony.townPlan.crossesWallRing(colony.altarPos, minX, minZ, maxX, maxZ);
    }

    /**
     * True when a box comes within two blocks of the ring's circle: its nearest
     * point lies inside the ring band and its farthest corner reaches it.
     */
    static boolean crossesRing(BlockPos altar, int ringRadius,
                               int minX, int minZ, int maxX, int maxZ) {
        int ax = altar.getX();
        int az = altar.getZ();
        // Per axis this is the distance from the altar to the box, or 0 when the altar lies within
        // the box's span on that axis.
        int dx = minX > ax ? minX - ax : (maxX < ax ? ax - maxX : 0);
        int dz = minZ > az ? minZ - az : (maxZ < az ? az - maxZ : 0);
        int farX = Math.max(Math.abs(minX - ax), Math.abs(maxX - ax));
        int farZ = Math.max(Math.abs(minZ - az), Math.abs(maxZ - az));
        double nearest = Math.sqrt(dx * dx + dz * dz);
        double furthest = Math.sqrt(farX * farX + farZ * farZ);
        // The box crosses when it overlaps the band radius ± 2. For example, at radius 20, a box
        // whose nearest point is 19 and farthest corner is 25 crosses. A box whose farthest corner
        // is 17 does not.
        return nearest <= ringRadius + 2.0 && furthest >= ringRadius - 2.0;
    }

    /** Does a point sit on any started ring? */
    public static boolean onRing(ColonyState colony, net.minecraft.core.BlockPos pos, double tolerance) {
        for (var b : colony.buildings) if (onRing(colony, b, pos, tolerance)) return true;
        return false;
    }

    /**
     * True when {@code pos} lies on ring {@code b}'s circle (within {@code tolerance}
     * blocks). Planned and destroyed rings never match.
     */
    public static boolean onRing(ColonyState colony, ru.elnofen.core.colony.Building b,
                                 net.minecraft.core.BlockPos pos, double tolerance) {
        if (!b.type.isRing() || b.state == Building.State.PLANNED || b.state == Building.State.DESTROYED) return false;
        int dx = pos.getX() - colony.altarPos.getX();
        int dz = pos.getZ() - colony.altarPos.getZ();
        return Math.abs(Math.sqrt(dx * dx + dz * dz) - ringRadius(colony, b)) <= tolerance;
    }

    /** Radius of the town as laid out by the town plan. */
    public static int townRadius(ColonyState colony) {
        return colony.townPlan.extent(colony);
    }

    /** True when the box overlaps one of the two main streets crossing at the altar. */
    public static boolean onStreet(ColonyState colony, int x0, int z0, int w, int d) {
        BlockPos altar = colony.altarPos;
        // Streets are three blocks wide through the altar and reach four blocks past the larger of
        // town and wall radius.
        int reach = Math.max(townRadius(colony), wallRadius(colony)) + 4;
        int x1 = x0 + w - 1;
        int z1 = z0 + d - 1;
        boolean northSouth = x0 <= altar.getX() + 1 && x1 >= altar.getX() - 1
                && z0 <= altar.getZ() + reach && z1 >= altar.getZ() - reach;
        boolean eastWest = z0 <= altar.getZ() + 1 && z1 >= altar.getZ() - 1
                && x0 <= altar.getX() + reach && x1 >= altar.getX() - reach;
        return northSouth || eastWest;
    }

    /** Smallest gap to any non-ring, non-outpost building; MAX_VALUE when there is none. */
    public static int nearestBuildingGap(ColonyState colony, int x0, int z0, int fw, int fd) {
        int nearest = Integer.MAX_VALUE;
        for (var b : colony.buildings) {
            if (b.type.isRing() || b.type.isOutpost()) continue;
            nearest = Math.min(nearest, gapTo(b, x0, z0, fw, fd));
        }
        return nearest;
    }

    /** Radius of the largest wall that is not destroyed, 18 when there is none. */
    public static int wallRadius(ColonyState colony) {
        int radius = 0;
        for (var b : colony.buildings) {
            if (b.type == BuildingType.WALL && b.state != Building.State.DESTROYED) {
                radius = Math.max(radius, ringRadius(colony, b));
            }
        }
        // 18 is used when no wall stands, matching townExtent's minimum.
        return radius > 0 ? radius : 18;
    }

    /** Radius of the largest wall that has been started and not destroyed, 0 when there is none. */
    public static int builtWallRadius(ColonyState colony) {
        int radius = 0;
        for (var b : colony.buildings) {
            if (b.type == BuildingType.WALL && b.state != Building.State.PLANNED
                    && b.state != Building.State.DESTROYED) {
                radius = Math.max(radius, ringRadius(colony, b));
            }
        }
        return radius;
    }

    /**
     * Radius for the next wall: the first town-plan ring beyond the largest
     * ordered wall, preferably one that cuts no giant building.
     */
    public static int newWallRadius(ColonyState colony) {
        int top = orderedWallRadius(colony);
        int clear = pickRing(colony, top, true);
        if (clear >= 0) return clear;
        int r = pickRing(colony, top, false);
        // When no plan ring lies beyond the largest wall, this returns that wall's radius, at
        // least 18.
        return r >= 0 ? r : Math.max(top, 18);
    }

    private static int pickRing(ColonyState colony, int top, boolean avoidGiants) {
        for (int r : colony.townPlan.ringRadii()) {
            if (r <= top) continue;
            if (!avoidGiants || !cutsGiant(colony, r)) return r;
        }
        return -1;
    }

    /** The largest wall radius ordered, in any state. */
    public static int orderedWallRadius(ColonyState colony) {
        int top = 0;
        for (var b : colony.buildings) if (b.type == BuildingType.WALL) top = Math.max(top, ringRadius(colony, b));
        return top;
    }

    /**
     * True when there is no wall yet, or the town has grown out of it: at least
     * a quarter of its buildings stand outside the circle, or the town extends
     * past the wall minus two blocks.
     */
    public static boolean wallOutgrown(ColonyState colony) {
        int wallRadius = orderedWallRadius(colony);
        if (wallRadius <= 0) return true;
        int outside = 0;
        int total = 0;
        for (var b : colony.buildings) {
            if (b.type.isRing() || b.type.isOutpost()) continue;
            total++;
            net.minecraft.core.BlockPos c = b.center();
            int dx = c.getX() - colony.altarPos.getX();
            int dz = c.getZ() - colony.altarPos.getZ();
            // Comparing squared distances avoids a square root.
            if (dx * dx + dz * dz > wallRadius * wallRadius) outside++;
        }
        // A wall with no counted buildings is never outgrown.
        return total > 0 && (outside * 4 >= total
                || townExtent(colony) > wallRadius - 2);
    }

    public static int ringRadius(ColonyState colony, Building ring) {
        // The ring's origin lies that many blocks west of the altar.
        return Math.max(8, colony.altarPos.getX() - ring.origin.getX());
    }

    /** Clear space around the altar where nothing may stand. */
    public static int citadelReserve(ColonyState colony) {
        // At least 6. A citadel footprint of 11 gives 11/2 + 2 = 7. Citadel rings in any state can
        // enlarge it.
        int r = Math.max(6, ru.elnofen.core.colony.BuildPlanner.citadelType(colony).footprint() / 2 + 2);
        for (var b : colony.buildings) {
            if (b.type.isCitadelRing()) r = Math.max(r, b.type.footprint() / 2 + 2);
        }
        return r;
    }

    /** The central tower, if the colony has one. */
    public static Building citadelRing(ColonyState colony) {
        for (var b : colony.buildings) if (b.type.isCitadelRing() && b.state != Building.State.DESTROYED) return b;
        return null;
    }

    /** How far roads reach into the plaza: just past the citadel tower's half footprint. */
    public static int roadReach(ColonyState colony) {
        Building beacon = citadelRing(colony);
        return beacon == null ? 5 : beacon.type.footprint() / 2 + 1;
    }

    /**
     * How far the settlement reaches from the altar, measured to the farthest
     * building corner plus a margin. Rings and camps are not counted.
     */
    public static int townExtent(ColonyState colony) {
        int extent = 18; // minimum extent
        for (var b : colony.buildings) {
            if (b.type.isRing() || b.type == BuildingType.CAMP) continue;
            int fw = b.footprintX();
            int fd = b.footprintZ();
            int dxA = Math.max(Math.abs(b.origin.getX() - colony.altarPos.getX()),
                    Math.abs(b.origin.getX() + fw - colony.altarPos.getX()));
            int dzA = Math.max(Math.abs(b.origin.getZ() - colony.altarPos.getZ()),
                    Math.abs(b.origin.getZ() + fd - colony.altarPos.getZ()));
            // origin + footprint is one past the far edge. For example, an offset of (+10, +5)
            // with footprint 6×4 gives √(16² + 9²) ≈ 18.4, which rounds up to 19, plus 4 gives 23.
            extent = Math.max(extent, (int) Math.ceil(Math.sqrt(dxA * dxA + dzA * dzA)) + 4);
        }
        return extent;
    }

    /** Whether a ring at radius {@code r} would cut through a giant building. */
    private static boolean cutsGiant(ColonyState colony, int r) {
        for (var b : colony.buildings) {
            if (!b.type.isGiant()) continue;
            if (crossesRing(colony.altarPos, r,
                    b.origin.getX() - 2, b.origin.getZ() - 2,
                    b.origin.getX() + b.footprintX() + 1, b.origin.getZ() + b.footprintZ() + 1)) {
                return true;
            }
        }
        return false;
    }

    /** True when the footprint, padded by four blocks, overlaps a non-ring building. */
    static boolean occupied(ColonyState colony, int x0, int z0, int fw, int fd) {
        for (var b : colony.buildings) {
            if (b.type.isRing()) continue; // rings are checked separately
            int bw = b.footprintX();
            int bd = b.footprintZ();
            // Clear only when at least four empty blocks separate the boxes on some axis. x0 + fw
            // is one past the footprint's last block. Every non-ring building counts, whatever its
            // state.
            boolean clear = x0 + fw + 4 <= b.origin.getX()
                    || b.origin.getX() + bw + 4 <= x0
                    || z0 + fd + 4 <= b.origin.getZ()
                    || b.origin.getZ() + bd + 4 <= z0;
            if (!clear) return true;
        }
        return false;
    }

    /** Is this chosen site still free right now? Re-checked before committing. */
    public static boolean stillFree(ServerLevel level, ColonyState colony, BuildingType type, Site s,
                                    TownPlan.Plot own) {
        // Repeats the plaza, street, neighbour, plot and ring checks from geometry without reading
        // terrain. Edge, territory, intruder and dungeon checks are not repeated.
        Direction facing = s.facing();
        int fw = StructureBuilder.footprintX(type.width, type.depth, facing);
        int fd = StructureBuilder.footprintZ(type.width, type.depth, facing);
        int x0 = s.origin().getX();
        int z0 = s.origin().getZ();
        BlockPos altar = colony.altarPos;
        int reserve = citadelReserve(colony);
        if (x0 - 1 <= altar.getX() + reserve && x0 + fw >= altar.getX() - reserve
                && z0 - 1 <= altar.getZ() + reserve && z0 + fd >= altar.getZ() - reserve) {
            return false;
        }
        if (onStreet(colony, x0 - 1, z0 - 1, fw + 2, fd + 2)) return false;
        if (occupied(colony, x0, z0, fw, fd)) return false;
        if (colony.townPlan.taken(x0, z0, fw, fd, own)) return false;
        // Giants again skip the planned wall rings, as they did during scoring.
        if (crossesAnyRing(colony, x0, z0, fw, fd, type.isGiant())) return false;
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other == colony || other.destroyed) continue;
            if (occupied(other, x0, z0, fw, fd) || crossesAnyRing(other, x0, z0, fw, fd)
                    || other.townPlan.taken(x0, z0, fw, fd, null)) return false;
        }
        return true;
    }

    /**
     * Scores a building on a town-plan plot, using the colony's terrain
     * snapshot instead of live world reads.
     */
    public static Site evaluatePlot(ServerLevel level, ColonyState colony, ColonyRuntime rt,
                                    ru.elnofen.core.colony.TownPlan.Plot plot,
                                    BuildingType type, int[] rejects) {
        Direction facing = ru.elnofen.core.colony.TownPlan.facing(colony, plot);
        int fw = StructureBuilder.footprintX(type.width, type.depth, facing);
        int fd = StructureBuilder.footprintZ(type.width, type.depth, facing);
        BlockPos origin = ru.elnofen.core.colony.TownPlan.origin(plot, fw, fd, facing);
        int x0 = origin.getX();
        int z0 = origin.getZ();

        // A warehouse must fit entirely inside its plot.
        if (type == BuildingType.WAREHOUSE && (plot.w < fw || plot.d < fd)) {
            return reject(rejects, Reject.NEIGHBOUR);
        }
        Reject r = geometry(level, colony, x0, z0, fw, fd, plot, false);
        if (r != null) return reject(rejects, r);
        Terrain terrain = rt.terrain(colony);
        // Any column that differs from the snapshot makes the whole plot stale.
        if (terrain.verify(level, x0 - 1, z0 - 1, fw + 2, fd + 2) > 0) {
            return reject(rejects, Reject.STALE);
        }

        r = colony.townPlan.refresh(terrain, plot);
        if (r != null) return reject(rejects, r);
        int floorY = plot.floorY;
        Terrain.Grade grade = terrain.grade(x0 - 1, z0 - 1, fw + 2, fd + 2);
        // Reference ground one block below the lowest known column; with unknown
        // columns it falls back to the plot's recorded grade.
        int refFloor = (grade.unknown() == 0 ? grade.minY() : floorY - plot.grade) - 1;

        double stepsCost = 0.0;
        int prev = floorY;
        for (int d = 1; d <= 4; d++) {
            BlockPos front = frontColumn(x0, z0, fw, fd, facing, d, 0);
            if (terrain.isWater(front.getX(), front.getZ())) return reject(rejects, Reject.DOOR);
            int h = terrain.heightAt(front.getX(), front.getZ());
            // Unknown columns are skipped and do not update prev, so the next jump is measured
            // from the last known height.
            if (h == Integer.MIN_VALUE) continue; // height unknown
            // Unlike the live check, this test is symmetric and looks at the centre lane only.
            if (Math.abs(floorY - h) > 6) return reject(rejects, Reject.DOOR);
            int jump = Math.abs(h - prev);
            if (jump > 1) stepsCost += (jump - 1) * 4.0;
            prev = h;
        }

        for (ru.elnofen.core.colony.Building b : colony.buildings) {
            if (b.type.isRing() || b.type.isOutpost()) continue;
            int gap = gapTo(b, x0, z0, fw, fd);
            if (gap > 4) continue;
            int near = Math.abs(floorY - b.origin.getY());
            if (near > 3) return reject(rejects, Reject.NEIGHBOUR_DY);
            stepsCost += near * 3.0;
        }
        // refFloor takes the place of the live search's lowest ground.
        return new Site(new BlockPos(x0, floorY, z0), facing, refFloor, stepsCost);
    }

    /** Allowed slopes, widening with each search pass. */
    private static final int[] SLOPE_STEPS = {2, 3, 4, 6};
    /** Allowed slopes for giant buildings. */
    private static final int[] GIANT_SLOPE_STEPS = {3, 5, 7, 9};
    private static final int PLAZA_MIN_RESERVE = 6;
    private static final int CITADEL_YARD_GAP = 2;
    private static final int PLAZA_ROAD_REACH = 5;
}
