package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.AltarBlock;

/**
 * Алтарь гильдии.
 *
 * <p>Постройка растёт вместе с уровнем:
 * <ul>
 *   <li>1 — площадка с блоком алтаря, факелы, котёл, сундук и колокол;</li>
 *   <li>2 — жаровни, ступени у алтаря и портик вокруг площадки;</li>
 *   <li>3 — обсидиановые столбы, галерея и зубцы на крыше портика;</li>
 *   <li>4 — акцентные стены портика и обсидиановые столбы у ворот;</li>
 *   <li>5 — маяки на столбах и золотые блоки у углов.</li>
 * </ul>
 */
public final class AltarPlan {

    private AltarPlan() {}

    /** Уровень, с которого у портика появляется галерея. */
    static final int GALLERY_LEVEL = 3;

    /** Высота настила галереи и её перил. */
    private static final int GALLERY_Y = 3;
    private static final int RAIL_Y = 4;

    // Площадка 9x9, в центре стоит блок алтаря.
    private static final int CENTER = 4;

    /**
     * Builds the 9x9 altar for the given level. From level 2 the portico reaches two cells outside
     * the footprint, from -2 to 10 on both axes.
     */
    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 9, 9, groundY);
        Block m = p.wall;
        Block hall = level >= 2 ? p.floor : p.path;
        Block outer = level >= 4 ? Blocks.OBSIDIAN : level >= 2 ? p.wall : p.path;
        Block brass = p.accent;

        b.clear(1, 6);
        b.foundation(p.foundation);

        // Площадка, вымощенная кольцами вокруг центра.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                int dx = Math.abs(x - CENTER);
                int dz = Math.abs(z - CENTER);
                // Ring is the Chebyshev distance from the centre: ring 0 is the altar cell and
                // ring 4 the outer edge. For (6,2): dx 2, dz 2, ring 2.
                int ring = Math.max(dx, dz);
                Block cell = ring <= 1 ? m
                    : ring == 2 ? hall
                    : ring == 3 ? m : outer;
                // углы внешнего кольца - акцентом
                if (ring == 4 && (x == 0 || x == 8) && (z == 0 || z == 8)) cell = brass;
                // со второго уровня диагонали второго кольца - акцентом, середина - обсидианом
                if (level >= 2 && ring == 2 && dx == dz) cell = brass;
                // The overrides run after the ring choice, so later ones win. Ring 1 never gets
                // accent, so obsidian here only replaces the wall block.
                if (level >= 2 && ring <= 1) cell = Blocks.OBSIDIAN;
                b.set(x, 0, z, cell);
            }
        }

        // Блок алтаря в центре.
        b.set(CENTER, 1, CENTER, AltarBlock.stateFor(p.type, level));
        // со второго уровня - ступени с четырёх сторон
        if (level >= 2) {
            Block step = p.wallStairs;
            b.stairs(CENTER, 1, CENTER - 1, step, Direction.SOUTH, Half.BOTTOM);
            b.stairs(CENTER, 1, CENTER + 1, step, Direction.NORTH, Half.BOTTOM);
            b.stairs(CENTER - 1, 1, CENTER, step, Direction.EAST, Half.BOTTOM);
            b.stairs(CENTER + 1, 1, CENTER, step, Direction.WEST, Half.BOTTOM);
        }

        // Угловые столбы; материал, высота и навершие зависят от уровня.
        Block pillar = level >= 3 ? Blocks.OBSIDIAN : level == 2 ? p.wallPost : p.log;
        // Levels 1-2 give 3, level 3 gives 4, level 4 gives 5, level 5 and up give 6. The top
        // piece always sits at pillarHeight + 1.
        int pillarHeight = level >= 5 ? 6 : level >= 4 ? 5 : level >= 3 ? 4 : 3;
        for (int[] corner : new int[][]{{0, 0}, {8, 0}, {0, 8}, {8, 8}}) {
            for (int y = 1; y <= pillarHeight; y++) b.set(corner[0], y, corner[1], pillar);
            if (level >= 5) b.decor(corner[0], pillarHeight + 1, corner[1], Blocks.BEACON);
            else if (level >= 3) b.decor(corner[0], pillarHeight + 1, corner[1], Blocks.SOUL_LANTERN);
            else p.light(b, corner[0], pillarHeight + 1, corner[1]);
        }
        // с четвёртого уровня - обсидиановые столбы с фонарями у ворот
        if (level >= 4) {
            // The z = 0 side is left out because the door point lies on that side.
            for (int[] gate : new int[][]{{0, 4}, {8, 4}, {4, 8}}) {
                b.set(gate[0], 1, gate[1], Blocks.OBSIDIAN);
                b.decor(gate[0], 2, gate[1], Blocks.SOUL_LANTERN);
            }
        }
        // с пятого - золотые блоки у углов
        if (level >= 5) {
            // These are set after the pavement, so they replace outer-ring cells next to each
            // corner.
            for (int[] node : new int[][]{{1, 0}, {7, 0}, {0, 1}, {8, 1}, {0, 7}, {8, 7}, {1, 8}, {7, 8}}) {
                b.set(node[0], 0, node[1], Blocks.GOLD_BLOCK);
            }
        }

        // Жаровни по углам площадки, на первом уровне - факелы.
        for (int[] r : new int[][]{{1, 1}, {7, 1}, {1, 7}, {7, 7}}) {
            if (level >= 2) {
                b.campfire(r[0], 1, r[1], Direction.NORTH);
                b.point("brazier", r[0], 1, r[1]);
            } else {
                b.torch(r[0], 1, r[1]);
            }
        }
        // Котёл с водой в каменной обкладке.
        Block stone = p.wallPost;
        // The cauldron's fourth neighbour, (7,1,1), is the brazier or torch cell, so three stones
        // are enough to close it in.
        b.set(7, 1, 2, Blocks.WATER_CAULDRON);
        b.set(6, 1, 2, stone);
        b.set(8, 1, 2, stone);
        b.set(7, 1, 3, stone);
        if (level >= 2) b.slab(7, 2, 2, p.wallSlab, SlabType.BOTTOM);
        b.decor(1, 1, 3, level >= 2 ? Blocks.POTTED_POPPY : Blocks.POTTED_DANDELION);
        b.decor(2, 1, 1, Blocks.POTTED_DANDELION);
        if (level >= 2) {
            b.decor(1, 1, 5, Blocks.FLOWERING_AZALEA);
            b.decor(7, 1, 6, Blocks.AZALEA);
        }
        // скамьи у задней стороны площадки
        Block bench = p.stairs;
        b.stairs(3, 1, 7, bench, Direction.SOUTH, Half.BOTTOM);
        b.stairs(5, 1, 7, bench, Direction.SOUTH, Half.BOTTOM);

        // Сундук, бочка и колокол гильдии.
        boolean gallery = level >= GALLERY_LEVEL;
        // With the gallery the log stops at y = 2 and the fence above the bell is skipped. That
        // leaves (8,3,5) and (7,3,5) free for the gallery deck at y = 3.
        b.fill(8, 1, 5, 8, gallery ? 2 : 3, 5, p.log);
        if (!gallery) b.set(7, 3, 5, p.fence);
        // The bell hangs at y = 2, straight above the chest at (7,1,5).
        b.bell(7, 2, 5, Direction.NORTH, true);
        b.decor(7, 1, 5, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.WEST));
        b.point("chest", 7, 1, 5);
        b.decor(8, 1, 6, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
        b.point("barrel", 8, 1, 6);

        // Со второго уровня вокруг площадки ставится портик, вход переносится в его ворота.
        if (level >= 2) {
            hall(b, p, level);
            // z = -2 is the portico's front wall line, where its centre gate opens.
            b.point("door", CENTER, 1, -2);
        } else {
            b.point("door", CENTER, 1, 0);
        }

        // знамёна у угловых столбов
        if (gallery) {
            // CENTER - 4 = 0 and CENTER + 4 - 1 = 7, so the banners sit at x = 1 and x = 7 on rows
            // z = 0 and z = 8. Each hangs on the corner pillar beside it.
            b.decor(1, 2, CENTER - 4, p.wallBanner(Direction.EAST));
            b.decor(CENTER + 4 - 1, 2, CENTER - 4, p.wallBanner(Direction.WEST));
            b.decor(1, 2, CENTER + 4, p.wallBanner(Direction.EAST));
            b.decor(CENTER + 4 - 1, 2, CENTER + 4, p.wallBanner(Direction.WEST));
        }

        // ---- Точки, по которым идёт гильдия ----
        // места сбора
        for (int[] seat : new int[][]{{2, 2}, {4, 2}, {5, 2}, {2, 4}, {6, 4}, {2, 6}, {4, 6}, {6, 6}}) {
            // Some of these cells repeat as ceremony points below.
            b.point("gather", seat[0], 1, seat[1]);
        }
        // места лечения вокруг алтаря
        for (int[] pt : new int[][]{{3, 3}, {5, 3}, {3, 5}, {5, 5}}) {
            // These are the diagonal cells of ring 1. The stairs added from level 2 take only the
            // straight sides.
            b.point("heal", pt[0], 1, pt[1]);
        }
        // места церемонии
        for (int[] pt : new int[][]{{4, 1}, {7, 4}, {4, 7}, {1, 4}, {2, 2}, {5, 2}, {2, 6}, {6, 6}}) {
            b.point("ceremony", pt[0], 1, pt[1]);
        }
        return b.build();
    }

    /**
     * Портик вокруг площадки: стены с воротами с четырёх сторон, угловые столбы и плоская
     * крыша с проёмом над центром.
     */
    private static void hall(StructureBuilder b, Palette p, int level) {
        // lo and hi put the portico walls two cells outside the 0..8 footprint. eave is the wall
        // height and ridge the roof layer.
        int lo = -2;
        int hi = 10;
        int eave = 5;
        int ridge = 6;
        boolean gallery = level >= GALLERY_LEVEL;
        Block wall = level >= 4 ? p.accent : p.wall;
        Block pillar = gallery ? p.accent : p.wallPost;

        // Настил вокруг площадки: сама площадка уже вымощена.
        for (int x = lo; x <= hi; x++) {
            for (int z = lo; z <= hi; z++) {
                // The footprint keeps the pavement laid in build.
                if (x >= 0 && x <= 8 && z >= 0 && z <= 8) continue;
                for (int y = 1; y <= ridge + 1; y++) b.air(x, y, z);
                // Despite the name, this marks the lines x = 4 and z = 4 that run to the gates.
                // Those cells get path and the rest get floor.
                boolean ring = x == CENTER || z == CENTER;
                b.set(x, 0, z, ring ? p.path : p.floor);
            }
        }
        b.foundation(lo, lo, hi, lo + 1, p.foundation);
        b.foundation(lo, hi - 1, hi, hi, p.foundation);
        b.foundation(lo, 0, lo + 1, 8, p.foundation);
        b.foundation(hi - 1, 0, hi, 8, p.foundation);

        // Стены с проёмами ворот.
        for (int y = 1; y <= eave; y++) {
            for (int t = lo; t <= hi; t++) {
                if (gate(t, y)) continue;
                b.set(t, y, lo, wall);
                b.set(t, y, hi, wall);
                b.set(lo, y, t, wall);
                b.set(hi, y, t, wall);
            }
        }
        // столбы портика в углах
        for (int[] c : new int[][]{{lo, lo}, {hi, lo}, {lo, hi}, {hi, hi}}) {
            // These overwrite the wall ends at the portico corners and rise to the ridge, with a
            // light one block above.
            for (int y = 1; y <= ridge; y++) b.set(c[0], y, c[1], pillar);
            p.light(b, c[0], ridge + 1, c[1]);
        }
        // Крыша; над центром, угловыми столбами площадки и портика - без настила.
        for (int x = lo; x <= hi; x++) {
            for (int z = lo; z <= hi; z++) {
                boolean core = x >= 2 && x <= 6 && z >= 2 && z <= 6;
                // These are the footprint corners: from level 4 their pillar or its lantern
                // reaches y = 6, so the roof must not take that cell.
                boolean roofed = (x == 0 || x == 8) && (z == 0 || z == 8);
                boolean corner = (x == lo || x == hi) && (z == lo || z == hi);
                // With the gallery the edge is a solid wall, which carries the crenellation placed
                // one block above.
                boolean rim = gallery && (x == lo || x == hi || z == lo || z == hi);
                if (core || roofed || corner) continue;
                if (rim) b.set(x, ridge, z, wall);
                else b.slab(x, ridge, z, p.roofSlab, SlabType.BOTTOM);
            }
        }
        if (gallery) parapet(b, p, lo, hi, ridge + 1);

        // ограда вокруг проёма над центром
        for (int t = 2; t <= 6; t++) {
            b.set(t, ridge, 2, p.fence);
            b.set(t, ridge, 6, p.fence);
            b.set(2, ridge, t, p.fence);
            b.set(6, ridge, t, p.fence);
        }

        // Столбы у ворот; при галерее они доходят только до её настила.
        int post = gallery ? eave / 2 : eave;
        // Posts at t = 2 and 6 flank the three-wide gate (3..5), one cell inside each wall.
        for (int[] c : new int[][]{
            {2, lo + 1}, {6, lo + 1}, {2, hi - 1}, {6, hi - 1},
            {lo + 1, 2}, {lo + 1, 6}, {hi - 1, 2}, {hi - 1, 6}}) {
            for (int y = 1; y <= post; y++) b.set(c[0], y, c[1], pillar);
        }

        // С галереей свет стоит на ней, иначе - подвесные фонари под крышей.
        if (gallery) gallery(b, p, lo, hi);
        else for (int[] c : new int[][]{
                {0, lo + 1}, {8, lo + 1}, {0, hi - 1}, {8, hi - 1},
                {lo + 1, 0}, {lo + 1, 8}, {hi - 1, 0}, {hi - 1, 8}}) {
            // ridge - 1 = 5, right under the roof layer.
            p.hangingLight(b, c[0], ridge - 1, c[1]);
        }

        // Знамёна внутри портика; при галерее - ниже её настила.
        int banner = gallery ? eave / 2 : eave - 2;
        b.decor(0, banner, lo + 1, p.wallBanner(Direction.SOUTH));
        b.decor(8, banner, lo + 1, p.wallBanner(Direction.SOUTH));
        b.decor(0, banner, hi - 1, p.wallBanner(Direction.NORTH));
        b.decor(8, banner, hi - 1, p.wallBanner(Direction.NORTH));
        b.decor(lo + 1, banner, 0, p.wallBanner(Direction.EAST));
        b.decor(lo + 1, banner, 8, p.wallBanner(Direction.EAST));
        b.decor(hi - 1, banner, 0, p.wallBanner(Direction.WEST));
        b.decor(hi - 1, banner, 8, p.wallBanner(Direction.WEST));

        // точки под портиком
        for (int[] pt : new int[][]{{4, lo + 1}, {4, hi - 1}, {lo + 1, 4}, {hi - 1, 4}}) {
            b.point("gather", pt[0], 1, pt[1]);
        }
        // точки ворот
        for (int[] pt : new int[][]{{CENTER, lo}, {CENTER, hi}, {lo, CENTER}, {hi, CENTER}}) {
            // There is one gate point per wall line, at the middle of the gate opening.
            b.point("gate", pt[0], 1, pt[1]);
        }
    }

    /**
     * Галерея внутри портика на высоте трёх блоков: настил, перила, свет и лестницы наверх.
     */
    private static void gallery(StructureBuilder b, Palette p, int lo, int hi) {
        // Настил - от третьего кольца наружу, перила - по третьему кольцу.
        for (int t = lo + 1; t <= hi - 1; t++) {
            for (int z = lo + 1; z <= hi - 1; z++) {
                int ring = Math.max(Math.abs(t - CENTER), Math.abs(z - CENTER));
                // ring >= 3 covers ring 3 out to the cells just inside the walls (lo + 1, hi - 1).
                // Cells that already hold a block are kept.
                if (ring >= 3 && !b.occupied(t, 3, z)) {
                    b.set(t, 3, z, p.planks);
                }
                // The rail runs along the inner edge of the deck at y = 4.
                if (ring == 3) b.set(t, 4, z, p.fence);
            }
        }
        // свет на галерее
        for (int[] pt : new int[][]{{2, 1}, {6, 1}, {2, 7}, {6, 7}, {1, 2}, {1, 6}, {7, 2}, {7, 6}}) {
            // All these cells are on ring 3, so each light stands on a rail fence at y = 5.
            p.light(b, pt[0], 5, pt[1]);
        }
        // лестницы на галерею
        b.staircase(1, 1, hi - 2, Direction.EAST, 3, p.stairs, p.planks);
        b.staircase(hi - 1, 4, CENTER + 1, Direction.SOUTH, 2, p.stairs, p.planks);
        // точки обхода галереи
        b.point("gallery", CENTER + 0, 4, hi - 1);
        b.point("gallery", CENTER + 0, 4, lo + 1);
        b.point("gallery", lo + 1, 4, CENTER + 0);
    }

    /** Зубцы по краю крыши портика и точки дозора на ней. */
    private static void parapet(StructureBuilder b, Palette p, int lo, int hi, int y) {
        // The predicate matches exactly the four portico corners, where the corner lights already
        // stand at this height.
        b.crenellation(lo, lo, hi, hi, y, p.wallPost, 2, (x, z) -> (x == lo || x == hi) && (z == lo || z == hi));
        // точки дозора
        b.point("perch", CENTER, y - 1, lo + 1);
        b.point("perch", CENTER, y - 1, hi - 1);
        b.point("perch", lo + 1, y - 1, CENTER);
        b.point("perch", hi - 1, y - 1, CENTER);
    }

    /**
     * Returns true for cells left open. The wall ends lo and hi never match, so the corners stay
     * solid.
     */
    private static boolean gate(int t, int y) {
        // проём шириной три, высотой три - по центру каждой стены
        if (t >= CENTER - 1 && t <= CENTER + 1) return y <= 3;
        // и узкие проёмы по бокам
        return (t == 1 || t == 7) && y <= 2;
    }
}
