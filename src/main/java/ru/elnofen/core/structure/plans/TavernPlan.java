/*
 * Builds the block plan for a 9 × 7 tavern on one StructureBuilder, in a fixed order: clear the
 * site, lay the foundation, raise the shell through HouseKit, then windows, shutters, door, sign,
 * awning, gable roof, counter, hall furniture and lights, and finally return b.build(). The seed
 * decides the mirroring and which of two hall layouts is placed. The palette decides materials and
 * whether lanterns or torches are used. The tier adds iron bars in the gable and a bookshelf from
 * tier 3 up.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Таверна — 9 × 7. Зеркалирование и расстановка мебели в зале зависят от сида.
 */
public final class TavernPlan {
    private TavernPlan() {}

    public static StructurePlan build(Palette p, BlockPos base, Direction front, int groundY, int tier) {
        // Passes seed 0, and the long-table test below requires seed != 0, so this overload always
        // builds the separate-tables layout.
        return build(p, base, front, groundY, tier, 0L);
    }

    public static StructurePlan build(Palette p, BlockPos base, Direction front, int groundY, int tier, long seed) {
        int w = 9;
        int d = 7;
        StructureBuilder b = new StructureBuilder(base, front, w, d, groundY);
        // Mirroring is taken from the seed before any block is placed.
        b.mirror(HouseKit.mirrored(seed));
        // One upward-facing barrel state, reused for the three barrels behind the counter.
        BlockState barrel = Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
        b.clear(1, 11);
        b.clearRing(1, 11);
        b.foundation(p.foundation);
        HouseKit.box(b, p, w, d, 4, tier, p.planks);
        // Окна: фасад по бокам от двери, торцы и задняя стена.
        for (int x : new int[] {1, 2, 6, 7}) b.window(x, 2, 0, p.window);
        b.window(0, 2, 2, p.window); b.window(0, 2, 4, p.window);
        b.window(8, 2, 2, p.window); b.window(8, 2, 4, p.window);
        b.window(2, 2, 6, p.window); b.window(6, 2, 6, p.window);
        HouseKit.shutters(b, p, tier, w, d, Direction.NORTH, 0, 3, 5, 8);
        HouseKit.shutters(b, p, tier, w, d, Direction.SOUTH, 1, 3, 5, 7);
        HouseKit.shutters(b, p, tier, w, d, Direction.WEST, 1, 3, 5);
        HouseKit.shutters(b, p, tier, w, d, Direction.EAST, 1, 3, 5);
        b.door(4, 0, Direction.NORTH, p.door);
        p.step(b, 4, 0, -1, Direction.SOUTH);
        p.signboard(b, 4, 3, -1, Direction.NORTH);        // вывеска — табличка на стене над дверью
        for (int xx = 3; xx <= 5; xx++) b.slab(xx, 4, -1, p.roofSlab, SlabType.BOTTOM); // козырёк
        if (p.lanternLight()) {                            // два фонаря под козырьком по бокам двери
            p.hangingLight(b, 3, 3, -1);
            p.hangingLight(b, 5, 3, -1);
        } else {
            b.wallTorch(3, 3, -1, Direction.NORTH);
            b.wallTorch(5, 3, -1, Direction.NORTH);
        }
        b.gableRoofZ(0, 0, w - 1, d - 1, 5, p.roofStairs, p.roofSlab, p.roofFiller, 1);
        b.gableEndsZ(0, 0, w - 1, d - 1, 5, 1, p.houseWall);
        HouseKit.beams(b, p, w, d, 5);                       // потолочные балки
        // Height of the gable top for width 9, base level 5 and step 1; the two ridge ornaments go
        // one block above it, one row in from the front (z 1) and back (z 5) walls.
        int ridge = StructureBuilder.gableTop(w, 5, 1);
        p.ridgeDecor(b, 4, ridge + 1, 1);
        p.ridgeDecor(b, 4, ridge + 1, d - 2);
        // Clears x 1..7, y 5..6, z 1..5, the span inside the walls at x 0 and 8 and z 0 and 6, so
        // the hall opens into the roof space where the hall lanterns hang at y 6.
        b.cut(1, 5, 1, 7, 6, 5); // открытое пространство под крышей
        b.window(4, 6, 0, p.window); // окно во фронтоне над козырьком
        // Iron bars at y 7 sit directly above the gable window at (4, 6, 0).
        if (tier >= 3) b.window(4, 7, 0, Blocks.IRON_BARS);
        // Стойка: доски с плитой сверху.
        for (int z = 1; z <= 2; z++) {
            // Counter column at x = w − 3 = 6 for z 1 and 2, so the chest and work point at x 7
            // are behind it.
            b.set(w - 3, 1, z, p.planks);
            b.slab(w - 3, 2, z, Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM);
        }
        // Интерьер за стойкой: сундук, коптильня, бочки.
        b.facing(w - 2, 1, 1, Blocks.CHEST, Direction.WEST);
        b.point("chest", w - 2, 1, 1);
        b.point("work", w - 2, 1, 2); // рабочее место за стойкой
        b.facing(w - 2, 1, 4, Blocks.SMOKER, Direction.WEST);
        b.set(w - 2, 1, 5, barrel); b.set(w - 2, 2, 5, barrel);
        b.set(w - 3, 1, 5, barrel);
        // По сиду половина таверн ставит длинный стол с лавками вместо отдельных столов.
        if (seed != 0 && (HouseKit.mix(seed) >>> 12 & 1L) != 0) {
            // For x 1..3, a fence with a pressure plate forms the tabletop along z 3, with stair
            // benches on z 2 facing south and on z 4 facing north; each bench block is also a
            // "seat" point.
            for (int x = 1; x <= 3; x++) {
                b.set(x, 1, 3, p.fence); b.decor(x, 2, 3, p.pressurePlate);
                b.stairs(x, 1, 2, p.stairs, Direction.SOUTH, Half.BOTTOM);
                b.stairs(x, 1, 4, p.stairs, Direction.NORTH, Half.BOTTOM);
                b.point("seat", x, 1, 2); b.point("seat", x, 1, 4);
            }
            // The shelf, jukebox and tier-3 bookshelf at z = d − 2 = 5 repeat in both branches, so
            // changing one branch's shelf does not change the other's.
            b.set(1, 1, d - 2, p.planks); b.set(2, 1, d - 2, p.planks); // полка
            b.set(1, 2, d - 2, Blocks.JUKEBOX);                         // проигрыватель на полке
            if (tier >= 3) b.set(3, 1, d - 2, Blocks.BOOKSHELF);
        } else {
            // With integer division d / 2 = 3 and w / 2 = 4, the tables are anchored at (2, 1),
            // (2, 3) and (4, 4).
            HouseKit.table(b, p, 2, 1, Direction.Axis.X, true);
            HouseKit.table(b, p, 2, d / 2, Direction.Axis.X, true);
            HouseKit.table(b, p, w / 2, d / 2 + 1, Direction.Axis.X, true);
            b.set(1, 1, d - 2, p.planks); b.set(2, 1, d - 2, p.planks);
            b.set(1, 2, d - 2, Blocks.JUKEBOX);
            if (tier >= 3) b.set(3, 1, d - 2, Blocks.BOOKSHELF);
        }
        // Освещение зала: фонари под потолком или настенные факелы.
        if (p.lanternLight()) {
            // Hangs at y 6 inside the cleared roof space: (2, 6, 2), (6, 6, 2) and (4, 6, 4).
            p.hangingLight(b, 2, 6, 2);
            p.hangingLight(b, w - 3, 6, 2);
            p.hangingLight(b, w / 2, 6, d / 2 + 1);
        } else {
            // The height argument here is d / 2 = 3, so the torches are at (1, 3, 2) facing east,
            // (7, 3, 3) facing west and (4, 3, 5) facing north.
            b.wallTorch(1, d / 2, 2, Direction.EAST);
            b.wallTorch(w - 2, d / 2, 3, Direction.WEST);
            b.wallTorch(w / 2, d / 2, d - 2, Direction.NORTH);
        }
        // Знамёна над козырьком.
        p.banner(b, 3, 6, -1, Direction.NORTH, tier >= 3);
        p.banner(b, 5, 6, -1, Direction.NORTH, tier >= 3);
        p.flower(b, w - 2, 2, 1); p.flower(b, w - 3, 2, d - 2);
        // x = −1 and x = w = 9 are one block outside the side walls, at eave height 4.
        p.eaveLight(b, -1, 4, 2);
        p.eaveLight(b, w, 4, 2);
        p.runner(b, w / 2, 1, d / 2 + 1, 3);                    // дорожка на полу
        return b.build();
    }
}
