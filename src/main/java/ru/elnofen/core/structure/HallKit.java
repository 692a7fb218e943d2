package ru.elnofen.core.structure;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Общий набор крупных строительных блоков для домов и ратуши: корпус, перекрытия,
 * окна, лестницы, балкон, угловые башни и три вида крыши: двускатная, шатровая
 * и плоская с зубцами.
 */
public final class HallKit {

    /** Имя точки на полу этажа. */
    public static final String FLOOR_POINT = "floor";

    /** Ширина фасадного балкона (блоков). */
    private static final int BALCONY_W = 7;

    /** На сколько блоков башни поднимаются над основанием крыши. */
    private static final int TOWER_RISE = 3;

    private HallKit() {}

    /** Сколько нижних рядов стен каменные на данном уровне. */
    public static int stoneRows(int level) {
        return level >= 3 ? 2 : level >= 2 ? 1 : 0;
    }

    /**
     * Строит корпус по спецификации со смещением {@code (ox, oz)}.
     *
     * @return верхняя точка здания
     * @throws IllegalStateException если корпус не помещается в чертёж
     */
    public static int build(StructureBuilder b, Palette palette, Spec spec, int level, int ox, int oz, Block floor) {
        // Checked before the offset is changed, so a hull that does not fit leaves the builder
        // untouched.
        if (ox < 0 || oz < 0 || ox + spec.w > b.width() || oz + spec.d > b.depth()) {
            throw new IllegalStateException("чертёж: корпус " + spec.w + "×" + spec.d
                    + " со смещением " + ox + "," + oz + " не помещается в "
                    + b.width() + "×" + b.depth());
        }
        // Restored at the end so the caller keeps its own offset; the hull is drawn in local
        // coordinates starting at 0.
        int savedX = b.offsetX();
        int savedZ = b.offsetZ();
        b.offset(ox, oz);
        int top = spec.top();
        int maxX = spec.w - 1;
        int maxZ = spec.d - 1;

        // === земля и объём ===
        b.clear(0, 1, 0, maxX, top + 1, maxZ);
        b.foundation(0, 0, maxX, maxZ, palette.foundation);
        b.fill(0, 0, 0, maxX, 0, maxZ, floor);

        // === каркас ===
        int wallTop = spec.wallTop();
        // Capped at wallTop so the stone band never exceeds the walls; when it covers every row,
        // no house-wall band is drawn.
        int stone = Math.min(wallTop, palette.stoneRows(level));
        if (stone > 0) {
            b.walls(0, 0, maxX, maxZ, 1, stone, palette.wall);
        }
        if (stone < wallTop) {
            b.walls(0, 0, maxX, maxZ, stone + 1, wallTop, palette.houseWall);
        }
        // Drawn after both wall bands so the posts replace the wall blocks at the corners.
        b.corners(0, 0, maxX, maxZ, 1, wallTop, palette.post());

        // === перекрытия ===
        for (int k = 1; k < spec.floors; k++) {
            b.fill(1, spec.floorY(k), 1, maxX - 1, spec.floorY(k), maxZ - 1, palette.planks);
            beams(b, palette, spec.w, spec.d, spec.floorY(k));
        }

        // Runs after walls and floors; the balcony, built later, cuts through any windows in its
        // opening.
        windows(b, palette, spec);

        // === крыша ===
        roof(b, palette, spec);

        // === лестницы ===
        if (spec.innerStairs) {
            stairs(b, palette, spec);
        }

        // === балкон и башни ===
        if (spec.balconyFront && spec.floors >= 2) {
            balcony(b, palette, spec);
        }
        // Built after floors, roof and stairs, so the tower walls and, for size 4 and up, the
        // hollowed core replace what those put in the corners.
        if (spec.towerSize > 0) {
            int rise = spec.roofBase() + TOWER_RISE;
            tower(b, palette, 0, 0, spec.towerSize, rise);
            tower(b, palette, spec.w - spec.towerSize, 0, spec.towerSize, rise);
            tower(b, palette, 0, spec.d - spec.towerSize, spec.towerSize, rise);
            tower(b, palette, spec.w - spec.towerSize, spec.d - spec.towerSize, spec.towerSize, rise);
        }

        // === фасад ===
        facade(b, palette, spec.doorX(), Math.min(wallTop, spec.floorH - 1), spec.roof == Roof.FLAT_RIM);
        // Just inside the door, one block behind the front wall.
        b.point(FLOOR_POINT, spec.doorX(), 1, 1);
        b.offset(savedX, savedZ);
        return top;
    }

    /** Балки по периметру на уровне {@code y}. */
    public static void beams(StructureBuilder b, Palette palette, int w, int d, int y) {
        Block post = palette.post();
        int maxX = w - 1;
        int maxZ = d - 1;
        for (int x = 0; x < w; x++) {
            b.pillar(x, y, 0, post, Direction.Axis.X);
            b.pillar(x, y, maxZ, post, Direction.Axis.X);
        }
        for (int z = 1; z < maxZ; z++) {
            b.pillar(0, y, z, post, Direction.Axis.Z);
            b.pillar(maxX, y, z, post, Direction.Axis.Z);
        }
    }

    /** Фасад: дверь, ступенька, табличка, навес и фонарь. */
    public static void facade(StructureBuilder b, Palette palette, int doorX, int wallH, boolean awning) {
        b.door(doorX, 0, Direction.NORTH, palette.door);
        palette.step(b, doorX, 0, -1, Direction.SOUTH);
        palette.signboard(b, doorX + 1, 3, -1, Direction.NORTH);
        if (awning) {
            // Навес из перевёрнутых ступенек над дверью.
            for (int x = doorX - 1; x <= doorX + 1; x++) {
                b.stairs(x, wallH + 1, -1, palette.roofStairs, Direction.NORTH, Half.TOP);
            }
        }
        palette.facadeLight(b, doorX, wallH);
    }

    /** Ряды окон по фасадам на всех этажах, обходя дверь и башни. */
    private static void windows(StructureBuilder b, Palette palette, Spec spec) {
        Block glass = palette.window;
        int maxX = spec.w - 1;
        int maxZ = spec.d - 1;
        for (int k = 0; k < spec.floors; k++) {
            // Two rows above each floor slab.
            int y = spec.floorY(k) + 2;
            // Every second block from 2, keeping windows off the corner posts.
            for (int x = 2; x <= maxX - 2; x += 2) {
                // Keeps the door and the blocks beside it free on the ground floor; this skip also
                // drops the back-wall window at the same x.
                if (k == 0 && Math.abs(x - spec.doorX()) <= 1) {
                    continue;
                }
                if (!spec.inTower(x, 0)) {
                    b.window(x, y, 0, glass);
                }
                if (!spec.inTower(x, maxZ)) {
                    b.window(x, y, maxZ, glass);
                }
            }
            for (int z = 2; z <= maxZ - 2; z += 2) {
                if (!spec.inTower(0, z)) {
                    b.window(0, y, z, glass);
                }
                if (!spec.inTower(maxX, z)) {
                    b.window(maxX, y, z, glass);
                }
            }
        }
    }

    /**
     * Внутренние лестницы зигзагом между этажами; при выходе на плоскую крышу —
     * и до неё.
     */
    private static void stairs(StructureBuilder b, Palette palette, Spec spec) {
        // With a flat roof and inner stairs, one extra flight runs from the top floor up onto the
        // roof.
        int last = spec.roofAccess() ? spec.floors : spec.floors - 1;
        int x2 = spec.stairX2();
        // The span from x1 to x2 is floorH blocks; e.g. w 15, no towers, floorH 5 gives x2 11 and
        // x1 7.
        int x1 = x2 - (spec.floorH - 1);

        for (int k = 0; k < last; k++) {
            boolean even = k % 2 == 0;
            int y = spec.walkY(k);
            // Марши идут вдоль задней стены, чередуя направление.
            if (even) { // справа налево
                // Even flights lie at d-2 and odd ones at d-3, so consecutive flights run side by
                // side instead of overlapping.
                b.staircase(x2, y, spec.d - 2, Direction.WEST, spec.floorH, palette.stairs, palette.planks);
                // Marks the landing where this flight arrives on the next floor.
                b.point(FLOOR_POINT, x1 - 1, spec.walkY(k + 1), spec.d - 2);
            } else {   // слева направо
                b.staircase(x1, y, spec.d - 3, Direction.EAST, spec.floorH, palette.stairs, palette.planks);
                b.point(FLOOR_POINT, x2, spec.walkY(k + 1), spec.d - 4);
            }
        }
    }

    /** Фасадный балкон на верхнем этаже. */
    private static void balcony(StructureBuilder b, Palette palette, Spec spec) {
        int k = spec.floors - 1;
        int y1 = spec.walkY(k);
        int y2 = spec.wallTop();
        // half is 3, so the balcony spans up to 7 blocks around the door, clamped to 2..w-3; e.g.
        // w 15 gives 4..10.
        int half = (BALCONY_W - 1) / 2;
        int bx1 = Math.max(2, spec.doorX() - half);
        int bx2 = Math.min(spec.w - 3, spec.doorX() + half);

        // Проём в фасаде и внутренняя стена балкона с проходом и окнами.
        b.cut(bx1, y1, 0, bx2, y2, 1);
        // The inner wall is set back to z 2, making the balcony two blocks deep; the side walls at
        // z 1 close the gaps at its ends.
        b.fill(bx1, y1, 2, bx2, y2, 2, palette.houseWall);
        b.fill(bx1 - 1, y1, 1, bx1 - 1, y2, 1, palette.houseWall);
        b.fill(bx2 + 1, y1, 1, bx2 + 1, y2, 1, palette.houseWall);
        // Two-high doorway from the top floor onto the balcony, in line with the entrance.
        b.cut(spec.doorX(), y1, 2, spec.doorX(), y1 + 1, 2);
        b.window(bx1 + 1, y1 + 1, 2, palette.window);
        b.window(bx2 - 1, y1 + 1, 2, palette.window);

        // Ограждение и столбы по краям до верха стены.
        b.fill(bx1, y1, 0, bx2, y1, 0, palette.fence);
        b.set(bx1, y1, 0, palette.post());
        b.set(bx2, y1, 0, palette.post());
        b.fill(bx1, y1 + 1, 0, bx1, y2, 0, palette.post());
        b.fill(bx2, y1 + 1, 0, bx2, y2, 0, palette.post());

        // Фонари под козырёк и баннеры по бокам.
        palette.hangingLight(b, bx1 + 1, y2, 1);
        palette.hangingLight(b, bx2 - 1, y2, 1);
        b.decor(bx1, y1 + 2, 1, palette.wallBanner(Direction.NORTH));
        b.decor(bx2, y1 + 2, 1, palette.wallBanner(Direction.NORTH));
    }

    /** Крыша нужного типа на уровне {@code roofBase}. */
    private static void roof(StructureBuilder b, Palette palette, Spec spec) {
        int maxX = spec.w - 1;
        int maxZ = spec.d - 1;
        int y = spec.roofBase();
        switch (spec.roof) {
            case GABLE_X -> {
                b.gableRoofX(0, 0, maxX, maxZ, y, palette.roofStairs, palette.roofSlab, palette.roofFiller, 1);
                b.gableEndsX(0, 0, maxX, maxZ, y, 1, palette.houseWall);
                beams(b, palette, spec.w, spec.d, y);
                // The ridge height is taken from the depth d, so the slopes face front and back.
                attic(b, spec.w, spec.d, y, (spec.d + 1) / 2);
                int top = StructureBuilder.gableTop(spec.d, y, 1);
                palette.ridgeDecor(b, 1, top + 1, spec.d / 2);
                palette.ridgeDecor(b, maxX - 1, top + 1, spec.d / 2);
            }
            case HIP -> {
                b.hipRoof(0, 0, maxX, maxZ, y, palette.roofStairs, palette.roofFiller, 1);
                beams(b, palette, spec.w, spec.d, y);
                // Keeps a two-block rim of ceiling and opens the rest into the hip roof space.
                b.cut(2, y, 2, maxX - 2, y, maxZ - 2); // дыра в потолке
            }
            case FLAT_RIM -> {
                b.fill(0, y, 0, maxX, y, maxZ, palette.wall);
                b.crenellation(0, 0, maxX, maxZ, y + 1, palette.wallPost, 2, spec::inTower);
            }
        }
    }

    /** Вырезает чердачное пространство под двускатной крышей слоями. */
    public static void attic(StructureBuilder b, int w, int d, int yBase, int layers) {
        for (int i = 0; i < layers; i++) {
            // Layers 0 and 1 have the same width; each later layer narrows by one on both sides.
            // E.g. d 7, 4 layers: z 1..5, 1..5, 2..4, 3..3.
            int j = Math.max(1, i);
            int k = Math.min(d - 2, d - 1 - i);
            if (j > k) { // скаты крыши сошлись: нечего прорезать
                break;
            }
            b.cut(1, yBase + i, j, w - 2, yBase + i, k);
        }
    }

    /**
     * Угловая башня высотой до {@code y2} с зубцами; у больших внутри винтовая
     * лестница до площадки.
     */
    public static void tower(StructureBuilder b, Palette palette, int x0, int z0, int size, int y2) {
        int x1 = x0 + size - 1;
        int z1 = z0 + size - 1;
        b.walls(x0, z0, x1, z1, 1, y2, palette.wall);
        b.corners(x0, z0, x1, z1, 1, y2, palette.accent);

        if (size >= 4) {
            // Верхний ряд спирали: не выше y2 - 1 и с остатком 3 по модулю 4.
            int last = y2 - 1 - Math.floorMod((y2 - 1) - 3, 4);
            // Reaches y2+1 to clear the core through the crenellation row and remove whatever
            // floors and roof left inside.
            b.cut(x0 + 1, 1, z0 + 1, x1 - 1, y2 + 1, z1 - 1);
            spiral(b, palette, x0 + 1, z0 + 1, last);
            b.set(x0 + 1, last, z0 + 2, palette.wall); // площадка у выхода со спирали
            // Пост на площадке.
            b.point("perch", x0 + 1, last + 1, z0 + 2);
            b.crenellation(x0, z0, x1, z1, y2 + 1, palette.wallPost, 2);
        } else {
            // Small towers get a solid cap, with crenels one row higher; top() counts rise+2 for
            // that row.
            b.fill(x0, y2 + 1, z0, x1, y2 + 1, z1, palette.wall);
            b.crenellation(x0, z0, x1, z1, y2 + 2, palette.wallPost, 2);
        }
    }

    /**
     * Винтовая лестница 2×2 с опорами под ступенями.
     *
     * @param yLast ряд верхней ступени; ряды от 1 до {@code yLast}
     */
    private static void spiral(StructureBuilder b, Palette palette, int x, int z, int yLast) {
        for (int y = 1; y <= yLast; y++) {
            // Phases 0..3 step east, south, west, north around the cells (x,z), (x+1,z),
            // (x+1,z+1), (x,z+1).
            int k = (y - 1) % 4;
            if (y >= 2) {
                // Each step from row 2 up rests on a block; on row 1 the floor carries it.
                b.set(spiralX(x, k), y - 1, spiralZ(z, k), palette.wall);
            }
            b.stairs(spiralX(x, k), y, spiralZ(z, k), palette.wallStairs, spiralDir(k), Half.BOTTOM);
        }
    }

    /** Координаты и направление ступени спирали для фазы {@code k}. */
    private static int spiralX(int x, int k) {
        return k == 1 || k == 2 ? x + 1 : x;
    }

    private static int spiralZ(int z, int k) {
        return k >= 2 ? z + 1 : z;
    }

    private static Direction spiralDir(int k) {
        return switch (k) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.SOUTH;
            case 2 -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    /**
     * Прорезает выход из спирали на высоте {@code walkY} через стену башни
     * со стороны {@code side}.
     *
     * @return координата выхода вдоль стены или {@code -1}, если подходящей клетки нет
     */
    public static int spiralExit(StructureBuilder b, int x0, int z0, int size, int walkY, Direction side) {
        // Only one of these is used: wallX for east/west exits, wallZ for north/south ones.
        int wallX = side == Direction.WEST ? x0 : x0 + size - 1; // стена со стороны выхода
        int wallZ = side == Direction.NORTH ? z0 : z0 + size - 1;
        for (int k = 0; k < 4; k++) {
            // r 0 means this cell's step is on walkY, and r 1 means its step is right below walkY.
            int r = Math.floorMod(walkY - 1 - k, 4);
            // Можно ли стоять на клетке фазы k на высоте walkY.
            boolean stands = r != 2 || (walkY == 1 && k != 0);
            int cx = spiralX(x0 + 1, k);
            int cz = spiralZ(z0 + 1, k);
            int wx = cx + side.getStepX();
            int wz = cz + side.getStepZ();
            // The cell must border the chosen wall directly, not sit on the far side of the core.
            boolean onWall = side.getAxis() == Direction.Axis.X ? wx == wallX : wz == wallZ;
            if (stands && onWall) {
                b.cut(wx, walkY, wz, wx, walkY + 2, wz);
                // The coordinate along the wall: z for east/west exits, x for north/south ones.
                return side.getAxis() == Direction.Axis.X ? wz : wx;
            }
        }
        return -1;
    }

    public enum Roof { GABLE_X, HIP, FLAT_RIM }

    /**
     * Устройство дома.
     *
     * @param w            ширина корпуса
     * @param d            глубина корпуса
     * @param floors       количество этажей
     * @param floorH       высота этажа в блоках
     * @param roof         тип крыши
     * @param towerSize    размер угловых башен ({@code 0} — без башен)
     * @param balconyFront балкон на фасаде
     * @param innerStairs  внутренние лестницы между этажами
     */
    public record Spec(int w, int d, int floors, int floorH, Roof roof,
                       int towerSize, boolean balconyFront, boolean innerStairs) {

        /** Высота перекрытия этажа {@code k}. */
        public int floorY(int k) {
            return k * floorH;
        }

        /** Уровень, по которому ходят на этаже {@code k}. */
        public int walkY(int k) {
            return floorY(k) + 1;
        }

        /** Верхний ряд стен. */
        public int wallTop() {
            return floors * floorH - 1;
        }

        /** Уровень крыши. */
        public int roofBase() {
            return floors * floorH;
        }

        /** Дверь по центру переднего фасада. */
        public int doorX() {
            return w / 2;
        }

        /** Правый край лестниц с учётом угловой башни. */
        public int stairX2() {
            // One block off the side wall and clear of a corner tower's width.
            return w - 2 - towerSize;
        }

        /** Есть ли выход на плоскую крышу. */
        public boolean roofAccess() {
            return roof == Roof.FLAT_RIM && innerStairs;
        }

        /** Верхняя точка крыши. */
        public int roofTop() {
            return switch (roof) {
                case GABLE_X -> StructureBuilder.gableTop(d, roofBase(), 1);
                // E.g. w 9, d 7: roofBase + 5 - 1 = roofBase + 4.
                case HIP -> roofBase() + (Math.min(w, d) + 3) / 2 - 1;
                case FLAT_RIM -> roofBase() + 1;
            };
        }

        /** Верхняя точка здания: крыша или зубцы башен, что выше. */
        public int top() {
            // Small-tower crenels sit at rise+2; this keeps top() at or above them when the roof
            // is lower.
            return towerSize > 0 ? Math.max(roofTop(), roofBase() + TOWER_RISE + 2) : roofTop();
        }

        boolean inTower(int x, int z) {
            // True in any of the four towerSize×towerSize corner squares.
            return towerSize > 0
                    && (x < towerSize || x >= w - towerSize)
                    && (z < towerSize || z >= d - towerSize);
        }
    }
}
