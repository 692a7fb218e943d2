/*
 * Plans a ring wall around the colony altar as a StructurePlan. build() traces ring columns on a
 * circle of the given radius, pushes cells off buildings, fills the gaps, takes each column's
 * height from the terrain, smooths it, and measures water depth per column. From those columns it
 * picks up to four gates at the cardinal points. On wall level 2 and up it also picks up to four
 * diagonal towers and a set of ladder columns. It then walks the ring once, adding foundations,
 * wall blocks, the inner walkway, machicolations and lights to one StructureBuilder; gates, towers
 * and tower stairs come after that loop, which skips their cells. deckSteps runs last because it
 * needs the full ordered list of walkway slabs, and every helper relies on ring order, the
 * per-index water array and key()-based column sets all referring to the same ring list.
 */
package ru.elnofen.core.structure.plans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.structure.Adornment;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.core.structure.Style;

/**
 * Кольцевая стена вокруг алтаря. Рассматриваются только настоящие здания (не
 * кольцо): колонна, попавшая на дом, сдвигается наружу по лучу.
 *
 * По уровню:
 *   1 - частокол из брёвен, ворота с калитками;
 *   2 - каменная стена с ходом по верху, лестницами и четырьмя башнями;
 *   3 - стена выше, с акцентным низом и навесными бойницами.
 */
public final class WallPlan {

    /**
     * Fixed blocks that count as existing wall; materials() merges them with every palette
     * variant, so ringY descends through an old wall instead of stopping on its top.
     */
    private static final Set<Block> WALL_MATERIALS = Set.of(
            Blocks.OAK_FENCE, Blocks.OAK_FENCE_GATE, Blocks.OAK_LOG,
            Blocks.COBBLESTONE_WALL, Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS,
            Blocks.CHISELED_STONE_BRICKS, Blocks.STONE_BRICK_WALL, Blocks.OAK_DOOR,
            Blocks.LANTERN, Blocks.SOUL_LANTERN, Blocks.TORCH, Blocks.WALL_TORCH,
            Blocks.LADDER, Blocks.IRON_BARS);

    /** До этой глубины воды под колонной фундамент ведётся до дна с запасом. */
    static final int PILE_MAX = 4;
    /** Глубже этого колонна не ставится: на её месте только настил у берега. */
    static final int DEEP_MAX = 8;

    /** Глубина воды под колонной, не больше max. Вне загруженного чанка - 0. */
    static int waterDepth(ServerLevel level, BlockPos col, int max) {
        // An unloaded column reports depth 0, so callers treat it as dry land and use the land
        // foundation.
        if (!level.hasChunk(col.getX() >> 4, col.getZ() >> 4)) return 0;
        // Counting starts one block below the column, because the column's own Y is the wall base.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(col.getX(), col.getY() - 1, col.getZ());
        int n = 0;
        // Counts fluid blocks straight down, stopping at max, at the world floor or at the first
        // block with no fluid; e.g. base 63, water at 62, 61 and 60 and sand at 59 gives 3.
        while (n < max && m.getY() > level.getMinY() && !level.getFluidState(m).isEmpty()) {
            n++;
            m.move(Direction.DOWN);
        }
        return n;
    }

    /** Колонки кольца, где воды глубже DEEP_MAX. */
    static Set<Long> deepColumns(ServerLevel level, List<BlockPos> ring) {
        Set<Long> deep = new HashSet<>();
        // Asking for at most DEEP_MAX + 1 is enough to tell "deeper than DEEP_MAX" apart without
        // scanning the whole water column.
        for (BlockPos col : ring) if (waterDepth(level, col, DEEP_MAX + 1) > DEEP_MAX) deep.add(key(col));
        return deep;
    }

    /** Глубина фундамента на суше: до грунта, но в пределах 5-12 блоков. */
    private static int landFoundation(ServerLevel level, BlockPos col) {
        // Unloaded chunks get the minimum depth of 5.
        if (!level.hasChunk(col.getX() >> 4, col.getZ() >> 4)) return 5;
        int ground = ru.elnofen.core.colony.TownPlanner.groundTop(level, col.getX(), col.getZ());
        // Distance to ground clamped to 5..12; e.g. base 70 over ground 60 gives 10, ground 68
        // gives 5, ground 50 gives 12.
        return Math.max(5, Math.min(12, col.getY() - ground));
    }

    /**
     * Низ стены в колонке: спуск от поверхности сквозь растительность и уже
     * стоящую стену (не больше 24 блоков). Вне загруженного чанка - fallback.
     */
    static int ringY(ServerLevel level, int x, int z, Set<Block> mats) {
        // The fallback here is the world's minimum Y.
        return ringY(level, x, z, mats, level.getMinY());
    }

    /**
     * Result is the Y just above the first block that stops the descent, or the last block looked
     * at if 24 blocks or the floor were reached first.
     */
    static int ringY(ServerLevel level, int x, int z, Set<Block> mats, int fallback) {
        if (!level.hasChunk(x >> 4, z >> 4)) return fallback;
        // Heightmap value minus one is the topmost motion-blocking block, with leaves ignored.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, y, z);
        int floor = level.getMinY() + 1;
        boolean seenCol = false;
        // At most 24 blocks are examined; y is decremented after every skipped block.
        for (int i = 0; y > floor && i < 24; i++, y--) {
            // Воздух пропускается только под уже встреченной стеной; вода всегда останавливает.
            BlockState st = level.getBlockState(m.setY(y));
            // A wall material is skipped like vegetation and also enables skipping air below it,
            // so a wall standing over a hollow is followed down to its footing.
            if (mats.contains(st.getBlock())) seenCol = true;
            else if (st.getFluidState().isEmpty()
                    && ((seenCol && st.isAir()) || TownPlanner.isVegetation(st) || Plans.isPlant(st))) continue;
            else break;
        }
        // After a break y is the stopping block, so y + 1 sits on top of it.
        return y + 1;
    }

    /** Вне загруженного чанка блок считается камнем. */
    private static BlockState state(ServerLevel level, BlockPos pos) {
        // Treating unloaded blocks as stone makes foundation() stop at once there instead of
        // filling into the unknown.
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                ? level.getBlockState(pos) : Blocks.STONE.defaultBlockState();
    }

    /** Блоки стены всех стилей и уровней этого типа палитры: старая стена считается своей. */
    private static Set<Block> materials(Palette p) {
        // Starts from the fixed set, so the result also holds blocks that no palette supplies.
        Set<Block> s = new HashSet<>(WALL_MATERIALS);
        // Every style and tiers 1 to 3 of the same palette type, without adornments, so a wall
        // rebuilt in another style or tier still recognises the old blocks as its own.
        for (Style style : Style.values()) {
            for (int tier = 1; tier <= 3; tier++) {
                Palette v = Palette.of(p.type, tier, EnumSet.noneOf(Adornment.class), style);
                s.add(v.fence);     s.add(v.fenceGate);
                s.add(v.log);       s.add(v.strippedLog); s.add(v.wall);
                s.add(v.wallPost);  s.add(v.wallStairs);  s.add(v.wallSlab);
                s.add(v.accent);    s.add(v.door);        s.add(v.light);
                s.add(v.slab);      s.add(v.stairs);
            }
        }
        return s;
    }

    /** Занята ли клетка целым зданием (вместе с полосой в блок вокруг него). */
    static boolean blocked(ColonyState st, int x, int z) {
        // Ring-type buildings and destroyed ones never block, so the wall can reuse its own old
        // ring.
        for (Building b : st.buildings) {
            // Skips ring buildings and destroyed ones; every other building is checked.
            if (b.type.isRing() || b.state == Building.State.DESTROYED) continue;
            // Inclusive X range origin-1..origin+footprintX; e.g. origin 10 and footprint 5 cover
            // 9..15, one extra cell on each side of 10..14.
            if (x >= b.origin.getX() - 1 && x <= b.origin.getX() + b.footprintX()
                    && z >= b.origin.getZ() - 1 && z <= b.origin.getZ() + b.footprintZ()) return true;
        }
        return false;
    }

    /**
     * Packs X and Z with Y fixed at 0, so the same column at different heights has one key.
     */
    private static long key(int x, int z) { return BlockPos.asLong(x, 0, z); }
    /**
     * Used for ring, gate and deep-water sets, which therefore ignore height.
     */
    static long key(BlockPos p) { return key(p.getX(), p.getZ()); }

    /** Точка на луче от алтаря сквозь `q`, на радиусе `radius + k`. */
    static BlockPos radial(BlockPos altar, BlockPos q, int radius, int k) {
        // Scales the offset from the altar by (radius + k) / radius and rounds, keeping q's Y;
        // e.g. altar (0,0), q (10,0), radius 10 gives (9,0) for k = -1 and (11,0) for k = 1, and q
        // (7,7) with k = -1 gives (6,6).
        int x = altar.getX() + (int) Math.round((q.getX() - altar.getX()) * (double) (radius + k) / radius);
        int z = altar.getZ() + (int) Math.round((q.getZ() - altar.getZ()) * (double) (radius + k) / radius);
        return new BlockPos(x, q.getY(), z);
    }

    private static Direction toward(BlockPos a, BlockPos b) {
        // Facing is whatever TownPlanner.facingToward returns for the pair; used for ladders,
        // stairs and merlins.
        return TownPlanner.facingToward(a.getX(), a.getZ(), b);
    }

    /**
     * Контур кольца: клетки окружности радиуса `radius`, упорядоченные по углу.
     * Разрывы между соседними клетками заполняются ломаной по осям, чтобы
     * стена была сплошной.
     */
    static List<BlockPos> ringShape(ColonyState colony, int radius) {
        // Points are returned at Y 0; ringColumns sets the heights afterwards.
        BlockPos altar = colony.altarPos;
        List<BlockPos> pts = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        // The scan box is one wider than the radius on each side so cells whose distance rounds
        // down to the radius are not missed.
        for (int dx = -radius - 1; dx <= radius + 1; dx++) {
            for (int dz = -radius - 1; dz <= radius + 1; dz++) {
                // Keeps cells whose rounded distance equals the radius; e.g. radius 10 keeps dx =
                // dz = 7 because sqrt(98) is about 9.9.
                if (Math.round(Math.sqrt(dx * dx + dz * dz)) != radius) continue;
                int x = altar.getX() + dx, z = altar.getZ() + dz;
                // Клетка на здании сдвигается наружу по лучу, не дальше чем на 4 блока.
                if (blocked(colony, x, z)) {
                    // Tries outward offsets 1 to 4 along the same ray and takes the first free
                    // cell; if all four are blocked the cell is dropped and the bridging below has
                    // to close the hole.
                    boolean free = false;
                    for (int s = 1; s <= 4 && !free; s++) {
                        int sx = altar.getX() + (int) Math.round(dx * (double) (radius + s) / radius);
                        int sz = altar.getZ() + (int) Math.round(dz * (double) (radius + s) / radius);
                        if (!blocked(colony, sx, sz)) { x = sx; z = sz; free = true; }
                    }
                    // A dropped cell is not recorded in seen, so a later bridge step may still use
                    // that key.
                    if (!free) continue;
                }
                // Two blocked cells can be pushed to the same spot; seen keeps only the first.
                if (seen.add(key(x, z))) pts.add(new BlockPos(x, 0, z));
            }
        }
        // Sorting by atan2 angle puts the cells in order around the altar, so neighbours in the
        // list are neighbours on the ring.
        pts.sort(Comparator.comparingDouble(
                q -> Math.atan2(q.getZ() - altar.getZ(), q.getX() - altar.getX())));
        List<BlockPos> pillars = new ArrayList<>(pts.size() + 16);
        for (int i = 0; i < pts.size(); i++) {
            BlockPos a = pts.get(i);
            // The modulo links the last cell back to the first, closing the ring.
            BlockPos b = pts.get((i + 1) % pts.size());
            boolean corner = false;
            pillars.add(a);
            int sx = b.getX() - a.getX(), sz = b.getZ() - a.getZ();
            // Neighbours within one block need no bridging; an orthogonal step needs nothing more,
            // a diagonal one gets one corner cell.
            if (Math.abs(sx) <= 1 && Math.abs(sz) <= 1) {
                // Диагональный шаг закрывается угловой клеткой, дальней от алтаря.
                if (sx != 0 && sz != 0) {
                    BlockPos cx = new BlockPos(a.getX() + sx, 0, a.getZ());
                    BlockPos cz = new BlockPos(a.getX(), 0, a.getZ() + sz);
                    // The corner farther from the altar is chosen; e.g. from (10,0) to (9,1) the
                    // candidates are (9,0) at 81 and (10,1) at 101, so (10,1) is added.
                    BlockPos pick = altar.distSqr(cx) >= altar.distSqr(cz) ? cx : cz;
                    // seen is updated before the blocked check, so a blocked corner is never
                    // retried elsewhere in the ring.
                    if (seen.add(key(pick)) && !blocked(colony, pick.getX(), pick.getZ())) {
                        pillars.add(pick);
                    }
                }
                corner = true;
            }

            if (!corner) {
                // Разрыв: сначала шаги по одной оси, потом по другой, выбирая угол дальше от алтаря.
                boolean xFirst = altar.distSqr(new BlockPos(b.getX(), 0, a.getZ()))
                        >= altar.distSqr(new BlockPos(a.getX(), 0, b.getZ()));
                // px and pz walk from a toward b one block at a time.
                int px = a.getX(), pz = a.getZ();
                for (int phase = 0; phase < 2; phase++) {
                    // When alongX is true the step moves along X, otherwise along Z. xFirst decides
                    // which axis comes in phase 0.
                    boolean alongX = (phase == 0) == xFirst;
                    // Each phase runs until its axis matches b; a phase whose axis already matches
                    // does nothing.
                    while (alongX ? px != b.getX() : pz != b.getZ()) {
                        if (alongX) px += Integer.signum(b.getX() - px);
                        else pz += Integer.signum(b.getZ() - pz);
                        // b itself is not added here because it is added as the a of the next
                        // iteration. E.g. from (12,3) to (12,6): xFirst is false (153 < 180),
                        // phase 0 adds (12,4) and (12,5), then stops at (12,6).
                        if (px == b.getX() && pz == b.getZ()) break;
                        // Steps that land on a building or an already used cell are skipped, which
                        // can leave a gap that gaps() will count.
                        if (seen.add(key(px, pz)) && !blocked(colony, px, pz))
                            pillars.add(new BlockPos(px, 0, pz));
                    }
                }
            }
        }
        return pillars;
    }

    /** Сколько раз между соседними колоннами контура пробел больше одного шага. */
    public static int gaps(ColonyState st, int radius) {
        // Rebuilds the same shape that build() would use, without heights.
        List<BlockPos> shape = ringShape(st, radius);
        int n = 0;
        for (int i = 0; i < shape.size(); i++) {
            BlockPos a = shape.get(i), b = shape.get((i + 1) % shape.size());
            // A step longer than one block on either axis means the wall has a hole between these
            // columns.
            if (Math.abs(a.getX() - b.getX()) > 1 || Math.abs(a.getZ() - b.getZ()) > 1) n++;
        }
        return n;
    }

    /**
     * Heights come from ringY with the altar's Y as the fallback for unloaded chunks, so unloaded
     * columns sit level with the altar.
     */
    static List<BlockPos> ringColumns(ServerLevel level, ColonyState colony, int radius, Set<Block> mats) {
        BlockPos altar = colony.altarPos;
        List<BlockPos> shape = ringShape(colony, radius);
        List<BlockPos> out = new ArrayList<>(shape.size());
        for (BlockPos q : shape) {
            out.add(new BlockPos(q.getX(),
                    ringY(level, q.getX(), q.getZ(), mats, altar.getY()), q.getZ()));
        }
        // Smoothing happens here, so every caller of ringColumns gets the same smoothed heights.
        smooth(out);
        return out;
    }

    /**
     * Сглаживание высот кольца: медиана трёх соседей убирает одиночные выбросы,
     * затем перепад к предыдущей колонне ограничивается одним блоком.
     */
    static void smooth(List<BlockPos> ring) {
        int n = ring.size();
        // Fewer than three columns are left as they are, since the median needs two distinct
        // neighbours.
        if (n < 3) return;
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            int a = ring.get((i + n - 1) % n).getY(), b = ring.get(i).getY(), d = ring.get((i + 1) % n).getY();
            // Median of previous, current and next; e.g. 64, 70, 65 gives max(64, min(70, 65)) =
            // 65, so a single spike disappears.
            c[i] = Math.max(Math.min(a, b), Math.min(Math.max(a, b), d));
        }
        // Оба прохода тянутся к медианным высотам, а не к уже сдвинутым.
        int[] y = c.clone();
        // Two passes let the wrap from the last column back to the first see the last column's
        // clamped value.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                int prev = y[(i + n - 1) % n];
                // Clamps to within one block of the previous column; e.g. previous 64 and median
                // 68 gives 65.
                y[i] = Math.max(prev - 1, Math.min(prev + 1, c[i]));
            }
        }
        // Replaces each list entry with a copy at the new height; X and Z are unchanged.
        for (int i = 0; i < n; i++) ring.set(i, ring.get(i).atY(y[i]));
    }

    static List<Gate> gates(BlockPos altar, List<BlockPos> ring, int radius) {
        // With no deep set every column may hold a gate.
        return gates(altar, ring, radius, Set.of());
    }

    static List<Gate> gates(BlockPos altar, List<BlockPos> ring, int radius, Set<Long> deep) {
        List<Gate> gates = new ArrayList<>(4);
        // One gate per horizontal direction, so the result holds at most four.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Вход - колонна кольца, ближайшая к точке на радиусе по этой стороне света.
            BlockPos go = altar.relative(d, radius);
            BlockPos best = null;
            double bd = Double.MAX_VALUE;
            for (BlockPos p : ring) {
                // Над глубокой водой ворот не ставим.
                if (deep.contains(key(p))) continue;
                double dd = (p.getX() - go.getX()) * (p.getX() - go.getX())
                        + (p.getZ() - go.getZ()) * (p.getZ() - go.getZ());
                // The strict comparison keeps the first column found on ties.
                if (dd < bd) { bd = dd; best = p; }
            }
            // No gate on this side when every column is over deep water or the ring is empty.
            if (best == null) continue;
            // The gate runs along the wall: c is one step clockwise from best, left one step the
            // other way, right one step beyond c.
            Direction side = d.getClockWise();
            BlockPos as = best.relative(side);
            // Opening cells a and c, flanking post cells left and right, and the outward direction
            // d.
            gates.add(new Gate(best, as, best.relative(side.getOpposite()), as.relative(side), d));
        }
        return gates;
    }

    private static double flat2(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Squared distance to the nearest gate's a cell, or Double.MAX_VALUE when there are no gates.
     */
    private static double gateDist2(List<Gate> gates, BlockPos col) {
        double best = Double.MAX_VALUE;
        for (Gate g : gates) best = Math.min(best, flat2(g.a, col));
        return best;
    }

    /** Проходит ли в двух-трёх колоннах от этой граница глубокой воды. */
    private static boolean nearShore(int[] water, int i) {
        // Wraps indices around the ring.
        int n = water.length;
        // Looks only two and three columns away, not at direct neighbours; e.g. for i = 10 it
        // tests deep 8 beside dry 9, deep 12 beside dry 11, and the same at distance 3.
        for (int d = 2; d <= 3; d++) {
            int l = (i - d + n) % n, r = (i + d) % n;
            if ((water[l] > DEEP_MAX && water[(l + 1) % n] <= DEEP_MAX)
                    || (water[r] > DEEP_MAX && water[(r - 1 + n) % n] <= DEEP_MAX)) return true;
        }
        return false;
    }

    /** Внутренняя клетка - сосед колонны по стороне, а не по диагонали. */
    private static boolean cardinalInner(BlockPos col, BlockPos inner) {
        // A diagonal offset does not share a face with the column, so a ladder there would have
        // nothing to lean on.
        int dx = Math.abs(col.getX() - inner.getX());
        int dz = Math.abs(col.getZ() - inner.getZ());
        return dx + dz == 1;
    }

    /**
     * Колонны под лестницы на ход: в первом проходе - рядом с воротами и у
     * берега, во втором - редкие по периметру вдали от ворот. Не у башен и не
     * слишком близко друг к другу.
     */
    private static Set<Integer> ladderColumns(ColonyState colony, List<BlockPos> ring, Set<Long> ringKeys,
                                              Set<Long> gates, List<Gate> gateList, List<BlockPos> towers,
                                              List<Integer> towerIdx, int[] water, int radius, int h) {
        // Holds ring indices, not positions.
        Set<Integer> out = new HashSet<>();
        int n = ring.size();
        // placed persists across both passes, so pass 1 is spaced against ladders from pass 0.
        List<BlockPos> placed = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < n; i++) {
            BlockPos col = ring.get(i);
            // Deep water, gate cells and tower footprints never take a ladder.
            if (water[i] > DEEP_MAX || gates.contains(key(col)) || inTower(towers, col)) continue;
            double g2 = gateDist2(gateList, col);
            // Pass 0 wants columns 3 to 4 blocks from a gate (squared 9..16) or near a deep-water
            // edge; pass 1 wants every 24th index, offset 12, farther than 6 blocks from any gate.
            boolean want = pass == 0
                    ? (g2 >= 9 && g2 <= 16) || nearShore(water, i)
                    : (i % 24 == 12 && g2 > 36);
            if (!want) continue;
            // The ladder stands on the cell one block toward the altar.
            BlockPos inner = radial(colony.altarPos, col, radius, -1);
            // The inner cell must share a face with the column and be free of ring, towers and
            // buildings.
            if (!cardinalInner(col, inner) || ringKeys.contains(key(inner))
                    || inTower(towers, inner) || blocked(colony, inner.getX(), inner.getZ())) continue;
            // Не на лестнице башни и не вплотную к ней.
            boolean near = false;
            for (int t : towerIdx) {
                // ahead counts columns forward from the tower; addTowerStairs runs forward from
                // the tower index, so up to h + 1 ahead and one behind are refused. E.g. n = 100,
                // tower at 20, h = 4 refuses indices 19 to 25.
                int ahead = Math.floorMod(i - t, n);
                if (ahead <= h + 1 || Math.floorMod(t - i, n) <= 1) { near = true; break; }
            }
            if (near) continue;
            boolean spaced = true;
            // Minimum gap is 5 blocks in pass 0 and 12 in pass 1; a column already chosen is at
            // distance 0 and so cannot be added twice.
            for (BlockPos p : placed) if (flat2(p, col) < (pass == 0 ? 25 : 144)) { spaced = false; break; }
            if (!spaced) continue;
            out.add(i);
            placed.add(col);
        }
        }
        return out;
    }

    private static void ladder(StructureBuilder b, Palette p, ServerLevel level,
                               BlockPos col, BlockPos inner, int top) {
        // The ladder faces from the column toward the inner cell, so it rests against the wall's
        // inner face.
        Direction facing = toward(col, inner);
        // Лестница спускается до грунта под внутренней клеткой.
        int ground = level.hasChunk(inner.getX() >> 4, inner.getZ() >> 4)
                ? TownPlanner.groundTop(level, inner.getX(), inner.getZ()) : col.getY() - 1;
        // Bottom is never below the column base and never above top - 1, so at least two rungs are
        // placed; e.g. base 64, top 67, ground 60 gives 64, and ground 65 gives 66.
        int bottom = Math.max(Math.min(col.getY(), top - 1), Math.min(ground + 1, top - 1));
        BlockState ls = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
        // Up to three blocks of foundation under the lowest rung.
        foundation(b, p, level, inner.atY(bottom), 3);
        // Rungs fill up to top, including the walkway cell, so no slab is put on a ladder column.
        for (int y = bottom; y <= top; y++) b.setWorld(inner.atY(y), ls, true, StructureBuilder.Phase.STRUCTURE);
        // Two blocks of headroom are cleared above the top rung.
        b.cutWorld(inner.atY(top + 1));
        b.cutWorld(inner.atY(top + 2));
        // Marks the ladder foot as a named point.
        b.pointWorld("ladder", inner.atY(bottom));
    }

    public static StructurePlan build(Palette p, ServerLevel level, ColonyState colony,
                                      int radius, int wallLevel) {
        BlockPos altar = colony.altarPos;
        // Includes old wall blocks of every style, so heights are measured to the wall's footing.
        Set<Block> mats = materials(p);

        List<BlockPos> ring = ringColumns(level, colony, radius, mats);
        // Column keys of the ring; inner and outer cells that fall on the ring are not built over.
        Set<Long> keys = new HashSet<>();
        for (BlockPos q : ring) keys.add(key(q));
        // Every placement below uses world coordinates through setWorld, cutWorld and pointWorld.
        StructureBuilder b = new StructureBuilder(altar, Direction.NORTH, 1, 1, altar.getY() - 1);

        // Wall height 3 on level 1, 4 on level 2, 5 on level 3 and above; level 1 ignores it
        // except in the ladder check.
        int wallH = wallLevel >= 3 ? 5 : (wallLevel == 2 ? 4 : 3);
        Set<Long> deep = new HashSet<>();
        int n = ring.size();
        // water is indexed like ring; pier, nearShore and the landfall test rely on that.
        int[] water = new int[n];
        for (int i = 0; i < n; i++) {
            water[i] = waterDepth(level, ring.get(i), DEEP_MAX + 1);
            if (water[i] > DEEP_MAX) deep.add(key(ring.get(i)));
        }
        // Gates are chosen after the depths so they avoid deep water.
        List<Gate> gates = gates(altar, ring, radius, deep);
        // Плиты хода по порядку кольца - для ступеней на перепадах.
        List<BlockPos> deck = new ArrayList<>();
        // All four gate cells are kept out of the column loop; addGate builds them later.
        Set<Long> gateKeys = new HashSet<>();
        for (Gate g : gates) {
            gateKeys.add(key(g.a));
            gateKeys.add(key(g.c));
            gateKeys.add(key(g.left));
            gateKeys.add(key(g.right));
        }

        List<BlockPos> towers = new ArrayList<>();
        List<Integer> towerIdx = new ArrayList<>();
        // Towers and ladders exist only from level 2, where there is a walkway to reach.
        if (wallLevel >= 2) {
            for (int k = 0; k < 4; k++) {
                // Башни на диагоналях, если их клетки 3x3 не заняты зданиями.
                double ang = Math.PI / 4 + k * Math.PI / 2;
                int bx = altar.getX() + (int) Math.round(radius * Math.cos(ang));
                int bz = altar.getZ() + (int) Math.round(radius * Math.sin(ang));
                // Only the four corners of the 3x3 footprint are tested against buildings.
                if (blocked(colony, bx - 1, bz - 1) || blocked(colony, bx + 1, bz + 1)
                        || blocked(colony, bx - 1, bz + 1) || blocked(colony, bx + 1, bz - 1)) continue;
                // Высота и индекс - от ближайшей колонны кольца.
                int bi = -1;
                double bg2 = Double.MAX_VALUE;
                for (int i = 0; i < ring.size(); i++) {
                    BlockPos q = ring.get(i);
                    double dd = (q.getX() - bx) * (q.getX() - bx) + (q.getZ() - bz) * (q.getZ() - bz);
                    if (dd < bg2) { bg2 = dd; bi = i; }
                }
                // Only an empty ring leaves bi at -1.
                if (bi < 0) continue;
                // The tower takes its height from the nearest ring column, and its index is where
                // addTowerStairs starts.
                towers.add(new BlockPos(bx, ring.get(bi).getY(), bz));
                towerIdx.add(bi);
            }
        }

        // Level 1 has no walkway, so it gets no ladders.
        Set<Integer> ladders = wallLevel >= 2
                ? ladderColumns(colony, ring, keys, gateKeys, gates, towers, towerIdx, water, radius, wallH)
                : Set.of();
        // A standing lantern when the palette uses lanterns, otherwise a torch.
        BlockState light = p.lanternLight() ? p.light.defaultBlockState().setValue(LanternBlock.HANGING, false)
                : Blocks.TORCH.defaultBlockState();
        BlockState logV = p.log.defaultBlockState();
        // Forces an upright log where the block has an axis.
        if (logV.hasProperty(RotatedPillarBlock.AXIS)) logV = logV.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState slab = p.wallSlab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        boolean slits = Economy.wallSlits(colony);
        boolean machines = Economy.wallMachicolations(colony);

        // seq is the 1-based position of the current column, so seq - 1 indexes water and ladders.
        int seq = 0;
        // Counts walkway slabs, so a walk point falls on every fourth one.
        int dk = 0;
        // Предыдущая плита хода; сбрасывается на воротах, башнях и глубокой воде.
        BlockPos prevDeck = null;
        // Columns are visited in ring order; prevDeck and deck depend on it.
        for (BlockPos col : ring) {
            seq++;
            int depth = water[seq - 1];
            // No wall over deep water; pier may put a landing slab there, and the walkway chain is
            // broken.
            if (depth > DEEP_MAX) { prevDeck = null; pier(b, p, ring, water, seq - 1); continue; }
            // Gate and tower cells are built later, and the walkway chain is broken there too.
            if (gateKeys.contains(key(col)) || inTower(towers, col)) { prevDeck = null; continue; }

            // На суше фундамент до грунта, на мелководье - до дна, глубже - через колонну.
            if (depth == 0) foundation(b, p, level, col, landFoundation(level, col));
            else if (depth <= PILE_MAX) foundation(b, p, level, col, depth + 2);
            else if (seq % 2 == 0) foundation(b, p, level, col, depth + 1);
            // A column is at landfall when either ring neighbour is over deep water; e.g. seq 5
            // checks indices 3 and 5 around index 4.
            boolean landfall = water[(seq - 2 + n) % n] > DEEP_MAX || water[seq % n] > DEEP_MAX;
            // Every sixth column and every landfall column becomes a solid accent pillar with a
            // light on top.
            boolean capped = seq % 6 == 0 || landfall;
            boolean odd = seq % 2 == 1;
            // Slits fall on every fourth column (seq 2, 6, 10, …), never on a capped one, and only
            // on level 2 and up when the colony allows them.
            boolean slitHere = wallLevel >= 2 && slits && !capped && seq % 4 == 2;
            int top;
            if (wallLevel == 1) {
                // Частокол: брёвна через одно ниже, с забором сверху.
                int cap = odd ? 3 : 4;
                for (int k = 0; k < cap; k++)
                    b.setWorld(col.above(k), logV, true, StructureBuilder.Phase.STRUCTURE);
                if (odd)
                    b.setWorld(col.above(3), p.fence.defaultBlockState(), true, StructureBuilder.Phase.STRUCTURE);
                top = 3;
            }
            else {
                // Rows 0..wallH-1; a capped column is all accent, a slit column has bars in row 2,
                // and level 3 uses accent for row 0.
                for (int y = 0; y < wallH; y++) {
                    BlockState bs;
                    if (capped) bs = p.accent.defaultBlockState();
                    else if (slitHere && y == 2) bs = Blocks.IRON_BARS.defaultBlockState();
                    else bs = (wallLevel >= 3 && y == 0 ? p.accent : p.wall).defaultBlockState();
                    b.setWorld(col.above(y), bs, true, StructureBuilder.Phase.STRUCTURE);
                }
                top = wallH - 1;
                // Capped and odd columns get a wall post on top, giving a crenellated edge, and
                // top rises by one.
                if (capped || odd) {
                    b.setWorld(col.above(wallH), p.wallPost.defaultBlockState(), true, StructureBuilder.Phase.STRUCTURE);
                    top = wallH;
                }
                // The walkway and ladder use the cell one block toward the altar.
                BlockPos inner = radial(altar, col, radius, -1);
                // A ladder column has no slab and is not added to deck, so deckSteps never turns
                // it into a stair.
                if (ladders.contains(seq - 1)) {
                    // The walkway surface sits wallH - 1 above the base, one block under a plain
                    // wall's top.
                    BlockPos walk = inner.atY(col.getY() + wallH - 1);
                    ladder(b, p, level, col, inner, walk.getY());
                    bridgeWalk(b, colony, towers, keys, prevDeck, walk, slab);
                    prevDeck = walk;
                }
                // Ход по стене: плита на внутренней клетке, на блок ниже верха стены.
                else if (!keys.contains(key(inner)) && !inTower(towers, inner)
                        && !blocked(colony, inner.getX(), inner.getZ())) {
                    BlockPos walk = inner.atY(col.getY() + wallH - 1);
                    b.setWorld(walk, slab, false, StructureBuilder.Phase.STRUCTURE);
                    bridgeWalk(b, colony, towers, keys, prevDeck, walk, slab);
                    prevDeck = walk;
                    deck.add(walk);
                    dk++;
                    // Every fourth slab gets a walk point one block above it.
                    if (dk % 4 == 0) b.pointWorld("walk", walk.above());
                    // Post points go next to deep water, and on every twelfth column more than 14
                    // blocks (196 squared) from any gate.
                    if (landfall) b.pointWorld("post", walk.above());
                    else if (seq % 12 == 6 && gateDist2(gates, col) > 196)
                        b.pointWorld("post", walk.above());
                }

                // Навесные бойницы: перевёрнутая ступень снаружи под верхом стены.
                if (wallLevel >= 3 && machines && !capped) {
                    // One block outward from the column.
                    BlockPos outer = radial(altar, col, radius, 1);
                    if (!keys.contains(key(outer)) && !blocked(colony, outer.getX(), outer.getZ())) {
                        // An upside-down stair facing the altar, two blocks under the wall's top
                        // row, overhangs the outer face.
                        BlockState es = p.wallStairs.defaultBlockState()
                                .setValue(StairBlock.FACING, toward(outer, altar))
                                .setValue(StairBlock.HALF, Half.TOP);
                        b.setWorld(outer.atY(col.getY() + wallH - 2),
                                es, true, StructureBuilder.Phase.STRUCTURE);
                    }
                }
            }
            // Clears the space above the wall top, or above the post when one was added.
            clearAbove(b, level, col.above(top + 1));

            // On capped columns the light stands directly on the top block.
            if (capped) b.setWorld(col.above(top + 1), light, false, StructureBuilder.Phase.DECOR);
        }

        // Gates are added after the loop, which skipped their four cells.
        for (Gate g : gates) {
            addGate(b, p, level, g, wallLevel, wallH);
            // Named points two blocks outside and two blocks inside the opening.
            b.pointWorld("gate", g.a.relative(g.outward, 2));
            b.pointWorld("post", g.a.relative(g.outward.getOpposite(), 2));
        }
        for (int i = 0; i < towers.size(); i++) {
            // Towers are 6 tall, 7 on level 3.
            int th = 6 + (wallLevel >= 3 ? 1 : 0);
            addTower(b, p, level, towers.get(i), altar, wallLevel, th);
            // Stairs start from the ring column nearest the tower, the same index ladderColumns
            // kept clear.
            addTowerStairs(b, p, colony, ring, keys, towerIdx.get(i), towers.get(i), wallH, radius);
        }
        // Runs after every slab is in place, because it looks at both neighbours of each slab.
        deckSteps(b, p, deck);
        return b.build();
    }

    /** Где соседняя плита хода на блок выше, плита заменяется ступенью к ней. */
    private static void deckSteps(StructureBuilder b, Palette p, List<BlockPos> deck) {
        // deck is in ring order but has holes at gates, towers, deep water and ladder columns;
        // touching keeps stairs from forming across them.
        for (int i = 0; i < deck.size(); i++) {
            BlockPos col = deck.get(i);
            BlockPos prev = i > 0 ? deck.get(i - 1) : null;
            BlockPos next = i + 1 < deck.size() ? deck.get(i + 1) : null;
            boolean climbs = next != null && touching(col, next) && next.getY() == col.getY() + 1;
            boolean drops = prev != null && touching(col, prev) && prev.getY() == col.getY() + 1;
            // A slab with a higher neighbour on both sides, or on neither, stays a slab.
            if (climbs == drops) continue;
            // E.g. slabs at heights 66, 66, 67: the middle one climbs and becomes a stair facing
            // the 67 slab; the last one has no higher neighbour and stays.
            BlockPos top = climbs ? next : prev;
            BlockState stair = p.wallStairs.defaultBlockState()
                    .setValue(StairBlock.FACING, toward(col, top));
            b.setWorld(col, stair, false, StructureBuilder.Phase.STRUCTURE);
        }
    }

    private static boolean touching(BlockPos a, BlockPos b) {
        // True for neighbours on the eight surrounding cells and for the same cell.
        return Math.abs(a.getX() - b.getX()) <= 1 && Math.abs(a.getZ() - b.getZ()) <= 1;
    }

    /**
     * Над глубокой водой в одной-двух колоннах от берега кладётся плита
     * на высоте не выше береговой колонны.
     */
    private static void pier(StructureBuilder b, Palette p, List<BlockPos> ring, int[] water, int i) {
        int n = ring.size();
        // Whether each immediate neighbour is shallow enough to hold a wall.
        boolean prev = water[(i - 1 + n) % n] <= DEEP_MAX;
        boolean next = water[(i + 1) % n] <= DEEP_MAX;
        // prev2 means the column before is deep but the one before that is not.
        boolean prev2 = !prev && water[(i - 2 + n) % n] <= DEEP_MAX && water[(i - 1 + n) % n] > DEEP_MAX;
        boolean next2 = !next && water[(i + 2) % n] <= DEEP_MAX && water[(i + 1) % n] > DEEP_MAX;
        // Returns when shore is not within two columns on either side, so open water gets nothing.
        if (!prev && !next && !prev2 && !next2) return;
        BlockPos col = ring.get(i);
        // The previous side is preferred, then the nearest shore column; e.g. i = 10 with water
        // deep at 9 and shallow at 8 uses index 8.
        BlockPos ref = ring.get(prev || prev2 ? (i - (prev ? 1 : 2) + n) % n : (i + (next ? 1 : 2)) % n);
        // The slab goes at the lower of this column's height and the shore column's height.
        b.setWorld(col.atY(Math.min(col.getY(), ref.getY())),
                p.slab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM), false, StructureBuilder.Phase.STRUCTURE);
    }

    /** Диагональный шаг хода заполняется плитой на клетке ближе к алтарю. */
    private static void bridgeWalk(StructureBuilder b, ColonyState colony, List<BlockPos> towers,
                                   Set<Long> ringKeys, BlockPos prev, BlockPos deck, BlockState slab) {
        // prevDeck is null after a gate, tower or deep column, so the walkway is not joined across
        // those.
        if (prev == null) return;
        int dx = deck.getX() - prev.getX(), dz = deck.getZ() - prev.getZ();
        // Only exact diagonal steps with at most one block of height change need a joining slab.
        if (Math.abs(dx) != 1 || Math.abs(dz) != 1 || Math.abs(deck.getY() - prev.getY()) > 1) return;
        BlockPos altar = colony.altarPos;
        BlockPos straightX = new BlockPos(prev.getX() + dx, 0, prev.getZ());
        BlockPos straightZ = new BlockPos(prev.getX(), 0, prev.getZ() + dz);
        // Unlike the wall corners in ringShape, the walkway fills the corner nearer the altar,
        // inside the wall.
        BlockPos knot = altar.distSqr(straightX) <= altar.distSqr(straightZ) ? straightX : straightZ;
        if (ringKeys.contains(key(knot)) || inTower(towers, knot)
                || blocked(colony, knot.getX(), knot.getZ())) return;
        // The joining slab takes the lower of the two heights.
        b.setWorld(knot.atY(Math.min(prev.getY(), deck.getY())), slab, false, StructureBuilder.Phase.STRUCTURE);
    }

    private static boolean inTower(List<BlockPos> towers, BlockPos p) {
        // Any cell within the 3x3 square around a tower centre, whatever its Y.
        for (BlockPos t : towers)
            if (Math.abs(p.getX() - t.getX()) <= 1 && Math.abs(p.getZ() - t.getZ()) <= 1) return true;
        return false;
    }

    /** Фундамент вниз до первой твёрдой опоры, не глубже maxDepth. */
    private static void foundation(StructureBuilder b, Palette p, ServerLevel level, BlockPos col, int maxDepth) {
        // Fills from one block under col down to maxDepth, stopping at the first solid block that
        // is not a plant; e.g. maxDepth 5 at base 64 with air at 63 and 62 and dirt at 61 fills 63
        // and 62.
        for (int d = 1; d <= maxDepth; d++) {
            BlockPos below = col.below(d);
            BlockState st = state(level, below);
            // Solid plants do not count as support.
            if (st.isSolid() && !Plans.isPlant(st)) break;
            b.setWorld(below, p.foundation.defaultBlockState(), false, StructureBuilder.Phase.FOUNDATION);
        }
    }

    /** Срезает над колонной грунт (первые два блока) и растительность (до пяти блоков). */
    private static void clearAbove(StructureBuilder b, ServerLevel level, BlockPos from) {
        // Unloaded columns are left as they are.
        if (!level.hasChunk(from.getX() >> 4, from.getZ() >> 4)) return;
        for (int i = 0; i < 5; i++) {
            BlockPos pos = from.above(i);
            BlockState st = level.getBlockState(pos);
            // The first two blocks are cut if they are terrain; the next three only if they are
            // vegetation or plants.
            boolean po = i < 2 ? Plans.isTerrain(st)
                    : (TownPlanner.isVegetation(st) || Plans.isPlant(st));
            if (po) b.cutWorld(pos);
        }
    }

    /** Ступени с внутренней стороны кольца от башни вверх к ходу по стене. */
    private static void addTowerStairs(StructureBuilder b, Palette p, ColonyState colony,
                                       List<BlockPos> ring, Set<Long> ringKeys, int idx0,
                                       BlockPos center, int h, int radius) {
        // Walks forward along the ring from the tower's index and stops after h - 1 stairs or once
        // it has gone all the way round.
        BlockPos altar = colony.altarPos;
        int n = ring.size();
        int steps = 0;
        int base = Integer.MIN_VALUE;
        for (int k = 1; k < n && steps < h - 1; k++) {
            BlockPos col = ring.get((idx0 + k) % n);
            // Ring columns inside the tower's 3x3 square are passed over, not counted.
            if (Math.abs(col.getX() - center.getX()) <= 1 && Math.abs(col.getZ() - center.getZ()) <= 1) continue;
            BlockPos inner = radial(altar, col, radius, -1);
            // The first obstructed inner cell ends the flight, so the stairs stay continuous.
            if (ringKeys.contains(key(inner)) || blocked(colony, inner.getX(), inner.getZ())) break;
            // The flight's base comes from the first usable column, not the tower.
            if (base == Integer.MIN_VALUE) base = col.getY();
            BlockPos nxt = ring.get((idx0 + k + 1) % n);
            // Each stair faces the next ring column, so the flight runs along the wall.
            BlockState st = p.wallStairs.defaultBlockState()
                    .setValue(StairBlock.FACING, toward(col, nxt));
            // Each step rises one block, with wall blocks filled underneath; e.g. h = 4, base 64
            // puts stairs at 64, 65 and 66.
            int top = base + steps;
            b.setWorld(inner.atY(top), st, false, StructureBuilder.Phase.STRUCTURE);
            for (int y = base; y < top; y++)
                b.setWorld(inner.atY(y), p.wall.defaultBlockState(), false, StructureBuilder.Phase.STRUCTURE);
            // Three blocks of headroom are cleared over each stair.
            for (int y = 1; y <= 3; y++) b.cutWorld(inner.atY(top + y));
            steps++;
        }
    }

    /** Башня 3x3: лестница в центре, дверь в сторону алтаря, бойницы и зубцы на углах. */
    private static void addTower(StructureBuilder b, Palette p, ServerLevel level,
                                 BlockPos center, BlockPos altar, int wallLevel, int h) {
        // out is the cardinal direction from the tower toward the altar along the larger offset;
        // ties pick the Z axis, e.g. offset (-14,-14) gives NORTH.
        int ox = altar.getX() - center.getX(), oz = altar.getZ() - center.getZ();
        Direction out = Math.abs(ox) > Math.abs(oz)
                ? (ox > 0 ? Direction.EAST : Direction.WEST)
                : (oz > 0 ? Direction.SOUTH : Direction.NORTH);

        BlockState wall = p.wall.defaultBlockState();
        BlockState upperWall = (wallLevel >= 3 ? p.accent : p.wall).defaultBlockState();
        BlockState post = p.wallPost.defaultBlockState();

        // The door is on the altar side of the 3x3 square.
        BlockPos door = center.relative(out);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos cell = center.offset(dx, 0, dz);
            boolean corner = dx != 0 && dz != 0;
            boolean shaft = dx == 0 && dz == 0;
            // Each of the nine cells gets up to five blocks of foundation.
            foundation(b, p, level, cell, 5);

            if (shaft) {
                // The centre column is a ladder shaft from the base to height h.
                BlockState ls = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, out);
                for (int y = 0; y <= h; y++) b.setWorld(cell.above(y), ls, true, StructureBuilder.Phase.STRUCTURE);
                clearAbove(b, level, cell.above(h + 2));
                continue;
            }

            // Compares X and Z only; Y is the same for every cell.
            boolean gate = cell.getX() == door.getX() && cell.getZ() == door.getZ();
            for (int y = 0; y < h; y++) {
                BlockPos at = cell.above(y);
                // Проём под дверь.
                if (gate && y <= 1) continue;
                // Non-corner cells get bars in row 3, and also in row 5 on level 3; corners use
                // the accent on level 3.
                boolean slit = !corner && (y == 3 || (wallLevel >= 3 && y == 5));
                BlockState bs = slit ? Blocks.IRON_BARS.defaultBlockState()
                        : corner ? upperWall : wall;
                b.setWorld(at, bs, true, StructureBuilder.Phase.STRUCTURE);
            }
            // A roof row at h covers every non-shaft cell.
            b.setWorld(cell.above(h), wall, true, StructureBuilder.Phase.STRUCTURE);
            // Corner posts above the roof act as merlons.
            if (corner) b.setWorld(cell.above(h + 1), post, true, StructureBuilder.Phase.STRUCTURE);
            clearAbove(b, level, cell.above(h + 2));
        }

        // A two-block door: lower and upper halves placed one above the other.
        BlockState door2 = p.door.defaultBlockState().setValue(DoorBlock.FACING, out)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        b.setWorld(door, door2, true, StructureBuilder.Phase.STRUCTURE);
        b.setWorld(door.above(), door2.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER),
                true, StructureBuilder.Phase.STRUCTURE);

        // The light sits at h + 2 on the (+1,+1) corner, on top of that corner's post.
        BlockPos lamp = center.offset(1, h + 2, 1);
        b.setWorld(lamp, p.lanternLight() ? p.light.defaultBlockState()
                : Blocks.TORCH.defaultBlockState(), false, StructureBuilder.Phase.DECOR);

        // The perch is the roof cell on the side away from the altar.
        BlockPos perch = center.relative(out.getOpposite()).above(h + 1);
        if (p.roofDecor != null) {
            BlockPos cx = center.offset(-1, h + 1, 0);
            // The roof ornament at (-1,0) is skipped when it is the perch cell, which happens when
            // the door faces EAST.
            if (!cx.equals(perch))
                b.setWorld(cx, p.roofDecor, false, StructureBuilder.Phase.DECOR);
        }
        // The banner hangs two blocks out from the centre on the far side, at h - 1, or h - 3 on
        // level 3.
        BlockPos perchA = center.relative(out.getOpposite(), 2).above(h - 1 - (wallLevel >= 3 ? 2 : 0));
        // Placed only where nothing else is already planned at that position.
        if (!b.hasEntry(perchA)) {
            BlockState flag = p.wallBanner(out.getOpposite());
            b.setWorld(perchA, flag, false, StructureBuilder.Phase.DECOR);
        }
        b.pointWorld("perch", perch);
        b.pointWorld("gallery", center.relative(out.getClockWise()).above(h + 1));
        b.pointWorld("tower", door.relative(out));
    }

    /**
     * Ворота: проём в две клетки с мощением по обе стороны. На уровне 1 -
     * открытые калитки между брёвнами, выше - решётка, надвратная галерея
     * и кровля из плит.
     */
    private static void addGate(StructureBuilder b, Palette p, ServerLevel level, Gate g, int wallLevel, int h) {
        // side is clockwise from outward, the same axis gates() used to lay out a, c, left and
        // right.
        Direction outward = g.outward, inward = outward.getOpposite(), side = outward.getClockWise();
        int y = g.a.getY();
        BlockPos a = g.a.atY(y), c = g.c.atY(y), left = g.left.atY(y), right = g.right.atY(y);
        // Level 1 paves with cobblestone, higher levels with the palette's path block.
        BlockState path = (wallLevel >= 2 ? p.path : net.minecraft.world.level.block.Blocks.COBBLESTONE).defaultBlockState();

        // Every gate cell gets up to five blocks of foundation.
        for (BlockPos p0 : List.of(a, c, left, right)) foundation(b, p, level, p0, 5);

        // Пол проёма и свободный проход высотой в три блока.
        for (BlockPos p0 : List.of(a, c)) {
            // Floor under both opening cells and three blocks of headroom above them.
            b.setWorld(p0.below(), path, true, StructureBuilder.Phase.FOUNDATION);
            for (int i = 0; i < 3; i++) b.cutWorld(p0.above(i));
        }

        // Мощение на два блока наружу и внутрь, где под ногами нет твёрдой опоры.
        for (BlockPos p0 : List.of(a, c)) for (int i = 1; i <= 2; i++)
            for (BlockPos q : List.of(p0.relative(outward, i), p0.relative(inward, i))) {
                // In unloaded chunks the block below counts as stone, so no paving is added there.
                BlockState st = level.hasChunk(q.getX()>>4, q.getZ()>>4)
                        ? level.getBlockState(q.below()) : net.minecraft.world.level.block.Blocks.STONE.defaultBlockState();
                if (!st.isSolid() || Plans.isPlant(st))
                    b.setWorld(q.below(), path, false, StructureBuilder.Phase.FOUNDATION);
            }

        if (wallLevel == 1) {
            // Open fence gates facing outward in both opening cells.
            BlockState gate = p.fenceGate.defaultBlockState().setValue(FenceGateBlock.FACING, outward)
                    .setValue(FenceGateBlock.OPEN, true);
            b.setWorld(a, gate, true, StructureBuilder.Phase.STRUCTURE);
            b.setWorld(c, gate, true, StructureBuilder.Phase.STRUCTURE);
            BlockState logb = p.log.defaultBlockState();
            // The lintel log lies along the wall axis over the opening, three blocks up.
            if (logb.hasProperty(RotatedPillarBlock.AXIS)) logb = logb.setValue(RotatedPillarBlock.AXIS, side.getAxis());
            b.setWorld(a.above(3), logb, true, StructureBuilder.Phase.STRUCTURE);
            b.setWorld(c.above(3), logb, true, StructureBuilder.Phase.STRUCTURE);
            BlockState logw = p.log.defaultBlockState();
            // Gate posts use upright logs.
            if (logw.hasProperty(RotatedPillarBlock.AXIS)) logw = logw.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
            BlockState cap = p.wallSlab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
            for (BlockPos t : List.of(left, right)) {
                // Столб ворот с факелом сверху, изнутри - плита и ступень для подъёма.
                for (int i = 0; i < 4; i++) b.setWorld(t.above(i), logw, true, StructureBuilder.Phase.STRUCTURE);
                b.setWorld(t.above(4), net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState(), false, StructureBuilder.Phase.DECOR);
                // A top slab one block up, just inside each post, with a stair two blocks in to
                // climb onto it.
                BlockPos walk = t.relative(inward).atY(y + 1);
                b.setWorld(walk, cap, false, StructureBuilder.Phase.STRUCTURE);
                b.cutWorld(walk.above());
                b.cutWorld(walk.above(2));
                BlockPos step = t.relative(inward, 2).atY(y);
                b.setWorld(step, p.wallStairs.defaultBlockState().setValue(StairBlock.FACING, outward),
                        false, StructureBuilder.Phase.STRUCTURE);
                // A walk point above each inner slab.
                b.pointWorld("walk", walk.above());
            }
        } else {
            BlockState wall = (wallLevel >= 3 ? p.accent : p.wall).defaultBlockState();
            BlockState bars = net.minecraft.world.level.block.Blocks.IRON_BARS.defaultBlockState();
            // Gate posts and the gallery floor sit one block above the wall height.
            int gateH = h + 1;

            // Решётка над проёмом, начиная с третьего блока.
            for (BlockPos t : List.of(a, c)) {
                // Bars from row 3 to h, leaving the three cleared blocks below as the passage.
                for (int i = 3; i <= h; i++)
                    b.setWorld(t.above(i), bars, true, StructureBuilder.Phase.STRUCTURE);
                b.pointWorld("portcullis", t);
            }
            // Side posts rise gateH blocks as solid wall.
            for (BlockPos p0 : List.of(left, right))
                for (int i = 0; i < gateH; i++)
                    b.setWorld(p0.above(i), wall, true, StructureBuilder.Phase.STRUCTURE);

            // Надвратная галерея шириной в три блока поперёк стены.
            List<BlockPos> deck = List.of(left, a, c, right);
            // Three rows across the wall (inner, centre, outer) under each of the four gate cells,
            // floored at y + gateH.
            for (int i = 0; i < deck.size(); i++) {
                BlockPos d = deck.get(i);
                // turn marks the two end cells, left and right, which get posts instead of bars.
                boolean turn = i == 0 || i == deck.size() - 1;
                for (int t = -1; t <= 1; t++) {
                    BlockPos col = t == 0 ? d : d.relative(t < 0 ? inward : outward, 1);
                    b.setWorld(col.atY(y + gateH), p.wall.defaultBlockState(), true, StructureBuilder.Phase.STRUCTURE);
                    BlockPos up = col.atY(y + gateH + 1);
                    // The outer row gets bars, or posts at the ends; the inner and centre rows get
                    // posts only at the ends.
                    if (t > 0)
                        b.setWorld(up, turn ? p.wallPost.defaultBlockState() : bars, true, StructureBuilder.Phase.STRUCTURE);
                    else if (turn)
                        b.setWorld(up, p.wallPost.defaultBlockState(), true, StructureBuilder.Phase.STRUCTURE);
                    // Two blocks above the gallery are cleared.
                    b.cutWorld(col.atY(y + gateH + 2));
                    b.cutWorld(col.atY(y + gateH + 3));
                }
            }

            // Ступени с хода по стене на галерею с обеих сторон.
            for (int i = 0; i < 2; i++) {
                BlockPos s = i == 0 ? left : right;
                Direction ds = i == 0 ? side.getOpposite() : side;
                // jamb is one cell past each post along the wall and one cell inward, on the
                // walkway side.
                BlockPos jamb = s.relative(ds).relative(inward);
                // A wall block at walkway height with a stair on it facing the gate leads up
                // toward the gallery.
                b.setWorld(jamb.atY(y + h - 1), p.wall.defaultBlockState(), false, StructureBuilder.Phase.STRUCTURE);
                b.setWorld(jamb.atY(y + h), p.wallStairs.defaultBlockState().setValue(StairBlock.FACING, ds.getOpposite()),
                        false, StructureBuilder.Phase.STRUCTURE);
                // Two blocks of headroom above that stair.
                b.cutWorld(jamb.atY(y + h + 1));
                b.cutWorld(jamb.atY(y + h + 2));
            }

            BlockState roof = (p.wallSlab != p.roofSlab ? p.roofSlab : p.wallSlab)
                    .defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
            for (int i = 0; i < deck.size(); i++) {
                BlockPos d = deck.get(i);
                boolean turn = i == 0 || i == deck.size() - 1;
                for (int t = -1; t <= 1; t++) {
                    BlockPos col = t == 0 ? d : d.relative(t < 0 ? inward : outward, 1);
                    // Posts at the inner ends hold up the roof; slabs cover all twelve gallery
                    // cells at y + gateH + 3.
                    if (turn && t < 0)
                        b.setWorld(col.atY(y + gateH + 2), p.wallPost.defaultBlockState(), true, StructureBuilder.Phase.STRUCTURE);
                    b.setWorld(col.atY(y + gateH + 3), roof, false, StructureBuilder.Phase.STRUCTURE);
                }
            }
            // Post and walk points sit on the gallery over cell a.
            b.pointWorld("post", a.atY(y + gateH + 1));
            // Hanging lights just inside the opening, at row h.
            BlockState lamp = (p.lanternLight() ? p.light : net.minecraft.world.level.block.Blocks.LANTERN)
                    .defaultBlockState().setValue(LanternBlock.HANGING, true);
            b.setWorld(a.relative(inward).above(h), lamp, false, StructureBuilder.Phase.DECOR);
            b.setWorld(c.relative(inward).above(h), lamp, false, StructureBuilder.Phase.DECOR);
            BlockState torch = p.lanternLight() ? p.light.defaultBlockState().setValue(LanternBlock.HANGING, false)
                    : net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState();
            // Standing lights on the outer end posts of the gallery.
            b.setWorld(left.relative(outward).atY(y + gateH + 2), torch, false, StructureBuilder.Phase.DECOR);
            b.setWorld(right.relative(outward).atY(y + gateH + 2), torch, false, StructureBuilder.Phase.DECOR);
            b.pointWorld("walk", a.atY(y + gateH + 1));
        }

        // Настенные факелы и знамёна снаружи по бокам проёма.
        BlockState wt = net.minecraft.world.level.block.Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, outward);
        // Torch two blocks up and banner three blocks up, each only where nothing else is planned.
        for (BlockPos t : List.of(left, right)) {
            BlockPos fa = t.relative(outward).above(2);
            if (!b.hasEntry(fa)) b.setWorld(fa, wt, false, StructureBuilder.Phase.DECOR);
            BlockPos ba = t.relative(outward).above(3);
            if (!b.hasEntry(ba)) b.setWorld(ba, p.wallBanner(outward), false, StructureBuilder.Phase.DECOR);
        }
    }

    /**
     * a and c are the opening cells, left and right the flanking post cells, and outward points
     * away from the altar.
     */
    record Gate(BlockPos a, BlockPos c, BlockPos left, BlockPos right, Direction outward) {}
}
