/*
 * Audits a StructurePlan before it is built. The planned blocks go into a position-to-state map
 * that answers every neighbour query: positions the plan does not cover read as air above origin Y
 * and as stone at or below it. From that map check counts blocks by kind and flags decor with
 * nothing to rest on, blocks beyond the plot footprint, structural blocks with six air neighbours
 * and doors without an outside step. It then walks breadth-first from the doors over standable
 * cells and ladders to score each named point. The ServerLevel overload of hanging instead
 * compares an already built structure in the world with the plan.
 */
package ru.elnofen.core.structure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Дешёвый аудит плана постройки до сборки: декор без опоры, блоки за пятном
 * участка, висящие несущие блоки, ступени у дверей и достижимость точек.
 * Отдельно {@link #hanging(net.minecraft.server.level.ServerLevel, StructurePlan, BlockPos, Direction, int, int)}
 * проверяет уже построенное в мире.
 */
public final class PlanCheck {

    /** Метки, на которые человек встаёт — их достижимость обязана быть 100%. */
    private static final Set<String> STAND = Set.of(
        "work", "gather", "stall", "seat", "top", "heal", "desk", "board", "ceremony", "guard",
        "post", "gate", "walk", "rampart", "perch", "tower", "gallery", "train", "floor", "ladder");

    /** Метки, которые не проверяются на достижимость (как и все {@code frame_*}). */
    private static final Set<String> SKIP = Set.of("door", "porch", "plot", "sign", "shutter", "portcullis", "step");

    /** Сколько блоков за пятном и висящих блоков перечислять в отчёте поимённо. */
    private static final int OUTSIDE_LISTED = 6;

    private PlanCheck() {
    }

    /** Отчёт аудита. Всё уже человекочитаемо — команда просто выводит строки. */
    public record Report(int structural, int decor, int air, int quiet,
                         /** Декор, повисший в воздухе (формат {@code name@(x,y,z)}). */
                         List<String> unsupported,
                         /** Достижимость точек: метка → {@code "ok/всего"} + список недостижимых. */
                         Map<String, String> reach,
                         /** Двери: есть ли ступень снаружи. */
                         List<String> doors,
                         /** Блоки за пятном участка (кроме ряда прямо перед фасадом). */
                         List<String> outside,
                         /** Из них несущих блоков дальше чем на шаг за пятном. */
                         int outsideStructural,
                         /** Несущие блоки выше земли, у которых все шесть соседей — воздух.
                         Формат {@code name@(x,y,z)}. */
                         List<String> floating) {

        /**
         * The outside and floating lists print only their first OUTSIDE_LISTED entries after the
         * full count, so nine outside blocks show "за пятном: 9" and six names. Labels come out in
         * the reach map's own order, which is alphabetical when the map was built by check.
         */
        public String text() {
            StringBuilder sb = new StringBuilder();
            sb.append("несущих ").append(structural).append(", декора ").append(decor)
                .append(", воздуха ").append(air).append(", тихих ").append(quiet);
            sb.append("; декор без опоры: ").append(unsupported.size());
            for (String s : unsupported) sb.append(' ').append(s);
            if (!outside.isEmpty()) {
                sb.append("; за пятном: ").append(outside.size());
                if (outsideStructural > 0) {
                    sb.append(" (НЕСУЩИХ ").append(outsideStructural)
                        .append(" — размер чертежа не совпадает с типом)");
                }
                for (int i = 0; i < Math.min(OUTSIDE_LISTED, outside.size()); i++) sb.append(' ').append(outside.get(i));
            }
            if (!floating.isEmpty()) {
                sb.append("; висящих: ").append(floating.size());
                for (int i = 0; i < Math.min(OUTSIDE_LISTED, floating.size()); i++) sb.append(' ').append(floating.get(i));
            }
            sb.append("; двери: ").append(String.join(", ", doors));
            sb.append("; точки:");
            reach.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
            return sb.toString();
        }

        /**
         * Чистый = ни декора без опоры, ни несущих далеко за пятном, ни висящих
         * блоков, ни недостижимой точки, ни двери без ступени.
         */
        public boolean clean() {
            // The reach and door tests look for the substring "НЕТ" that check writes for missing
            // points and for doors without a step, so those markers and this test must change
            // together. Non-structural blocks outside the footprint, and structural ones only one
            // step beyond it, do not make a plan unclean.
            if (!unsupported.isEmpty() || outsideStructural > 0 || !floating.isEmpty()) return false;
            for (String v : reach.values()) if (v.contains("НЕТ")) return false;
            for (String d : doors) if (d.contains("НЕТ")) return false;
            return true;
        }
    }

    /**
     * A margin of zero means the blueprint may not extend past the footprint on any side.
     */
    public static Report check(StructurePlan plan, BlockPos origin, Direction front, int width, int depth) {
        return check(plan, origin, front, width, depth, 0);
    }

    /**
     * @param margin на сколько блоков с каждой стороны чертёж может выходить
     *               за пятно типа
     */
    public static Report check(StructurePlan plan, BlockPos origin, Direction front,
                               int width, int depth, int margin) {
        // The first pass fills the lookup map and the bounding box. If two entries share a
        // position, the later one wins in the map but both are counted.
        Map<BlockPos, BlockState> placed = new HashMap<>();
        int structural = 0, decor = 0, air = 0, quiet = 0;
        // Starting at the extreme integers lets the first block set both corners. For an empty
        // plan the box stays inverted, so inside() accepts nothing.
        BlockPos.MutableBlockPos min = new BlockPos.MutableBlockPos(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        BlockPos.MutableBlockPos max = new BlockPos.MutableBlockPos(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (PlannedBlock b : plan.blocks()) {
            placed.put(b.pos(), b.state());
            min.set(Math.min(min.getX(), b.pos().getX()), Math.min(min.getY(), b.pos().getY()), Math.min(min.getZ(), b.pos().getZ()));
            max.set(Math.max(max.getX(), b.pos().getX()), Math.max(max.getY(), b.pos().getY()), Math.max(max.getZ(), b.pos().getZ()));
            // The order of the tests decides the kind: a block flagged structural counts as
            // structural even if its state is air, and only non-quiet, non-air, non-structural
            // blocks count as decor.
            if (b.structural()) structural++;
            else if (b.quiet()) quiet++;
            else if (b.state().isAir()) air++;
            else decor++;
        }
        // The builder is used here only for local(), which turns world positions into coordinates
        // relative to the plot. The code reads l[0] against width and l[2] against depth.
        StructureBuilder sb = new StructureBuilder(origin, front, width, depth, origin.getY() - 1);

        List<String> unsupported = new ArrayList<>();
        List<String> outside = new ArrayList<>();
        List<String> floating = new ArrayList<>();
        int outsideStructural = 0;
        for (PlannedBlock b : plan.blocks()) {
            // Only decor is tested for support, using the planned neighbours and the air/stone
            // default for everything else.
            if (!b.structural() && !b.quiet() && !b.state().isAir() && !supported(placed, origin, b.pos(), b.state())) {
                unsupported.add(name(b.state()) + "@" + loc(sb, b.pos()));
            }
            // Несущий блок выше земли без единого соседа висит в воздухе.
            if (b.structural() && b.pos().getY() > origin.getY() && hanging(placed, origin, b.pos())) {
                floating.add(name(b.state()) + "@" + loc(sb, b.pos()));
            }
            if (!b.quiet() && !b.state().isAir()) {
                // Quiet and air blocks never count as outside.
                int[] l = sb.local(b.pos());
                // Ряд прямо перед фасадом (z=-1) на ширину пятна с запасом в шаг
                // за пятно не считается.
                boolean facade = l[2] == -1 && l[0] >= -1 && l[0] <= width;
                // A block is out when local x falls outside [-margin, width+margin) or local z
                // outside [-margin, depth+margin), unless it sits in the facade row.
                boolean out = (l[0] < -margin || l[0] >= width + margin || l[2] < -margin || l[2] >= depth + margin) && !facade;
                if (out) {
                    outside.add(name(b.state()) + "@" + loc(sb, b.pos()));
                    // Structural blocks are counted only one step further out. With width 5 and
                    // margin 0, x=5 or x=-1 is listed but not counted, while x=6 or x=-2 also adds
                    // to outsideStructural.
                    if (b.structural() && (l[0] < -margin - 1 || l[0] > width + margin
                        || l[2] < -margin - 1 || l[2] > depth + margin)) outsideStructural++;
                }
            }
        }

        // Достижимость: от дверей по стоячим клеткам и по лестницам вверх и вниз.
        Set<BlockPos> reach = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        List<String> doors = new ArrayList<>();
        // Every door point gets a step line, but it seeds the search only if a person can stand on
        // it.
        for (BlockPos d : plan.points("door")) {
            if (standable(placed, origin, d)) {
                reach.add(d);
                queue.add(d);
            }
            // The cell one step toward front of the door has a step when the block under it is a
            // stair, or when that cell or the one below it is standable.
            BlockPos out = d.relative(front);
            BlockState step = placed.get(out.below());
            boolean hasStep = (step != null && step.getBlock() instanceof StairBlock)
                || standable(placed, origin, out) || standable(placed, origin, out.below());
            doors.add(loc(sb, d) + (hasStep ? " ступень есть" : " ступени НЕТ"));
        }
        // Breadth-first search. Each reached cell enters the set before it is queued, so no cell
        // is expanded twice.
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            boolean ladder = isLadder(placed.get(cur));
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // Шаг на блок вверх или вниз, если над головой свободно.
                for (int dy = -1; dy <= 1; dy++) {
                    // Going up (dy=1) also needs the cell two above the current one to be
                    // passable, so the head does not hit anything on the way up. Going down needs
                    // the cell two above the target to be passable. For example, stepping from
                    // y=10 to y=11 also needs y=12 above the current cell to be clear.
                    BlockPos n = cur.relative(dir).above(dy);
                    // The bounding-box limit keeps the search finite: unplanned ground reads as
                    // stone with air above it, so without the limit every cell of that endless
                    // flat plane would be standable.
                    if (reach.contains(n) || !inside(n, min, max)) continue;
                    if (standable(placed, origin, n)
                        && (dy <= 0 || passable(placed, origin, cur.above(2)))
                        && (dy >= 0 || passable(placed, origin, n.above(2)))) {
                        reach.add(n);
                        queue.add(n);
                    }
                }
            }
            // Ladders add vertical moves, but only between ladder blocks directly above or below
            // one another. The target does not have to be standable.
            if (ladder) {
                for (BlockPos n : new BlockPos[]{cur.above(), cur.below()}) {
                    if (!reach.contains(n) && isLadder(placed.get(n))) {
                        reach.add(n);
                        queue.add(n);
                    }
                }
            }
        }

        // A TreeMap keeps the labels sorted in the report.
        Map<String, String> reachReport = new TreeMap<>();
        for (var e : plan.points().entrySet()) {
            if (SKIP.contains(e.getKey()) || e.getKey().startsWith("frame_")) continue;
            boolean standsOn = STAND.contains(e.getKey());
            int ok = 0;
            List<String> missing = new ArrayList<>();
            for (BlockPos p : e.getValue()) {
                // Стоячая точка должна быть достигнута сама, остальным хватает
                // достигнутой клетки рядом.
                boolean got = standsOn ? reach.contains(p) : near(reach, p);
                if (got) ok++;
                else missing.add(loc(sb, p));
            }
            // For example, 2 of 3 points reached gives "2/3 НЕТ:(1,0,4)", where the listed
            // coordinates are local.
            reachReport.put(e.getKey(), ok + "/" + e.getValue().size()
                + (missing.isEmpty() ? "" : " НЕТ:" + String.join(",", missing)));
        }
        return new Report(structural, decor, air, quiet, unsupported, reachReport, doors, outside, outsideStructural, floating);
    }

    /**
     * Neighbours the plan does not cover read as air above origin Y and stone at or below it. So a
     * structural block one above origin Y always has stone beneath it unless the plan puts air or
     * nothing solid there.
     */
    private static boolean hanging(Map<BlockPos, BlockState> placed, BlockPos origin, BlockPos p) {
        for (Direction dir : Direction.values()) {
            if (!at(placed, origin, p.relative(dir)).isAir()) return false;
        }
        return true;
    }

    /**
     * Проверка уже построенного: какие блоки плана не встали в мире и какой
     * декор не удержится на своём месте.
     */
    public static List<String> hanging(net.minecraft.server.level.ServerLevel world, StructurePlan plan,
                                       BlockPos origin, Direction front, int width, int depth) {
        // Unlike check, this reads the live world state at each planned position.
        StructureBuilder sb = new StructureBuilder(origin, front, width, depth, origin.getY() - 1);
        List<String> issues = new ArrayList<>();
        for (PlannedBlock b : plan.blocks()) {
            // Quiet and air entries are not checked against the world.
            if (b.quiet() || b.state().isAir()) continue;
            net.minecraft.world.level.block.state.BlockState now = world.getBlockState(b.pos());
            // Only the block type is compared, not properties such as facing. When the type
            // differs, the report names the block now in the world, and the support test is
            // skipped.
            if (!now.is(b.state().getBlock())) {
                issues.add((b.structural() ? "несущий " : "декор ") + name(b.state()) + "@" + loc(sb, b.pos())
                    + " не встал (" + name(now) + ")");
                continue;
            }
            // Декор встал, но без опоры мир его не удержит.
            if (!b.structural() && !now.canSurvive(world, b.pos())) {
                issues.add("декор " + name(b.state()) + "@" + loc(sb, b.pos()) + " без опоры");
            }
        }
        return issues;
    }

    /**
     * The search box extends two blocks sideways and above the planned blocks but only one below
     * them.
     */
    private static boolean inside(BlockPos p, BlockPos min, BlockPos max) {
        return p.getX() >= min.getX() - 2 && p.getX() <= max.getX() + 2
            && p.getZ() >= min.getZ() - 2 && p.getZ() <= max.getZ() + 2
            && p.getY() >= min.getY() - 1 && p.getY() <= max.getY() + 2;
    }

    /**
     * Scans the 27 cells of the cube centred on p.
     */
    private static boolean near(Set<BlockPos> reach, BlockPos p) {
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                for (int y = -1; y <= 1; y++)
                    if (reach.contains(p.offset(x, y, z))) return true;
        return false;
    }

    /**
     * The plan's own entry wins, even when it is air below ground.
     */
    private static BlockState at(Map<BlockPos, BlockState> placed, BlockPos origin, BlockPos p) {
        BlockState s = placed.get(p);
        if (s != null) return s;
        // Вне плана выше земли — воздух, на уровне земли и ниже — камень.
        return p.getY() > origin.getY() ? Blocks.AIR.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    private static boolean passable(Map<BlockPos, BlockState> placed, BlockPos origin, BlockPos p) {
        return passable(at(placed, origin, p));
    }

    /**
     * Doors and fence gates count as passable whatever their open state, but trapdoors only when
     * OPEN is true. Any other block is passable when its collision shape, taken with an empty
     * block getter, is empty.
     */
    private static boolean passable(BlockState s) {
        if (s.isAir()
            || s.getBlock() instanceof DoorBlock
            || s.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock
            || s.getBlock() instanceof LadderBlock
            || s.getBlock() instanceof net.minecraft.world.level.block.CarpetBlock) return true;
        if (s.getBlock() instanceof TrapDoorBlock) return s.getValue(TrapDoorBlock.OPEN);
        return s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    /**
     * Bottom-half stairs, bottom slabs and beds fill only part of the cell, so a person standing
     * there needs no floor under them.
     */
    private static boolean low(BlockState s) {
        return (s.getBlock() instanceof StairBlock && s.getValue(StairBlock.HALF) == net.minecraft.world.level.block.state.properties.Half.BOTTOM)
            || (s.getBlock() instanceof SlabBlock && s.getValue(SlabBlock.TYPE) == SlabType.BOTTOM)
            || s.getBlock() instanceof BedBlock;
    }

    /**
     * Null-safe, because the caller passes map lookups for positions the plan may not contain.
     */
    private static boolean isLadder(BlockState s) {
        return s != null && s.getBlock() instanceof LadderBlock;
    }

    /**
     * A ladder cell is standable when the head cell is passable or also a ladder. Otherwise the
     * head must be passable, and the feet cell must be either a low block or passable with a
     * non-passable block under it. For example, air over stone with air above is standable.
     */
    private static boolean standable(Map<BlockPos, BlockState> placed, BlockPos origin, BlockPos p) {
        BlockState feet = at(placed, origin, p);
        BlockState head = at(placed, origin, p.above());
        if (isLadder(feet)) return passable(head) || isLadder(head);
        if (!passable(head)) return false;
        if (low(feet)) return true;
        return passable(feet) && !passable(at(placed, origin, p.below()));
    }

    // Декор, которому нужна опора: настенному — за спиной, висячему фонарю —
    // сверху, напольному — снизу.
    private static boolean supported(Map<BlockPos, BlockState> placed, BlockPos origin, BlockPos pos, BlockState state) {
        // Wall torches, wall banners and wall signs need a non-air block on the side opposite
        // their facing, that is, behind them.
        if (state.getBlock() instanceof WallTorchBlock) {
            return !at(placed, origin, pos.relative(state.getValue(WallTorchBlock.FACING).getOpposite())).isAir();
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.WallBannerBlock) {
            return !at(placed, origin, pos.relative(state.getValue(net.minecraft.world.level.block.WallBannerBlock.FACING).getOpposite())).isAir();
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.WallSignBlock) {
            return !at(placed, origin, pos.relative(state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING).getOpposite())).isAir();
        }
        // A hanging lantern needs a block above it; a standing one needs a block below.
        if (state.getBlock() instanceof net.minecraft.world.level.block.LanternBlock) {
            return state.getValue(net.minecraft.world.level.block.LanternBlock.HANGING)
                ? !at(placed, origin, pos.above()).isAir()
                : !at(placed, origin, pos.below()).isAir();
        }
        // Because && binds tighter than ||, any block not in this floor list passes at once. Floor
        // torches, carpets, moss carpet, snow, standing banners, pressure plates, flower pots and
        // campfires pass only if the block below is not air.
        return !state.is(Blocks.TORCH) && !state.is(Blocks.SOUL_TORCH)
            && !(state.getBlock() instanceof net.minecraft.world.level.block.CarpetBlock)
            && !state.is(Blocks.MOSS_CARPET) && !state.is(Blocks.SNOW)
            && !(state.getBlock() instanceof net.minecraft.world.level.block.BannerBlock)
            && !(state.getBlock() instanceof net.minecraft.world.level.block.PressurePlateBlock)
            && !(state.getBlock() instanceof net.minecraft.world.level.block.FlowerPotBlock)
            && !(state.getBlock() instanceof net.minecraft.world.level.block.CampfireBlock)
            || !at(placed, origin, pos.below()).isAir();
    }

    /**
     * Keeps the text after the last dot of the description id, so "block.minecraft.oak_planks"
     * becomes "oak_planks".
     */
    private static String name(BlockState s) {
        String id = s.getBlock().getDescriptionId();
        int dot = id.lastIndexOf('.');
        return dot >= 0 ? id.substring(dot + 1) : id;
    }

    /**
     * Formats plot-local coordinates as "(x,y,z)", the form used in every report line.
     */
    private static String loc(StructureBuilder sb, BlockPos p) {
        int[] l = sb.local(p);
        return "(" + l[0] + "," + l[1] + "," + l[2] + ")";
    }
}
