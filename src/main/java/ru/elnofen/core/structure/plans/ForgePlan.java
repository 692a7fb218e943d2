/*
 * Builds a 7x5 smithy plan on a StructureBuilder and returns b.build(). It places a stone floor
 * and walls, barred windows with shutters and a gable, then the furnace, anvil, smithing table,
 * cauldron and grindstone inside. Level swaps materials and adds extras at 2 and 3, such as the
 * blast furnace, the entrance path and a barrel. The height that HouseKit.gableX returns is
 * carried into the chimney call.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Кузница 7x5: печь (со второго уровня — доменная), наковальня, кузнечный
 * стол, котёл и точило. Каменная часть стен растёт с уровнем.
 */
public final class ForgePlan {

    private ForgePlan() {
    }

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 7, 5, groundY);

        Block window = p.barsWindow();
        Block furnace = level >= 2 ? Blocks.BLAST_FURNACE : Blocks.FURNACE;

        b.clear(1, 10);
        b.clearRing(1, 10);
        b.foundation(p.foundation);
        b.floor(p.wall);

        // каменный пояс высотой в уровень (не выше 3), выше — стена дома
        int wallHeight = level >= 3 ? 3 : level;
        b.walls(0, 0, 6, 4, 1, wallHeight, p.wall);
        if (wallHeight < 3) {
            b.walls(0, 0, 6, 4, wallHeight + 1, 3, p.houseWall);
        }
        // Corner posts are placed after both wall fills, over the full y=1..3 height.
        b.corners(0, 0, 6, 4, 1, 3, p.post());
        // дорожка от входа
        if (level >= 2) {
            b.fill(3, 0, 0, 3, 0, 2, level >= 3 ? p.accent : p.path);
        }

        b.window(1, 2, 0, window);
        b.window(5, 2, 0, window);
        b.window(0, 2, 2, window);
        b.window(6, 2, 2, window);
        b.window(1, 2, 4, window);
        b.window(5, 2, 4, window);
        HouseKit.shutters(b, p, level, 7, 5, Direction.NORTH, 0, 2, 4, 6);
        HouseKit.shutters(b, p, level, 7, 5, Direction.SOUTH, 0, 2, 4, 6);
        HouseKit.shutters(b, p, level, 7, 5, Direction.WEST, 1, 3);
        HouseKit.shutters(b, p, level, 7, 5, Direction.EAST, 1, 3);
        HouseKit.facade(b, p, 3, 3);
        int gableTop = HouseKit.gableX(b, p, 7, 5, 4, level >= 3 ? p.wall : p.houseWall);

        // печь у задней стены, лицом ко входу
        b.facing(3, 1, 3, furnace, Direction.NORTH);
        b.point("hearth", 3, 1, 3);
        // труба над печью, выше конька
        p.chimney(b, 3, 3, 2, gableTop + 1);
        // The anvil stands directly in front of the furnace at (3,1,2), and the work point sits
        // diagonally from it at (4,1,1).
        b.facing(3, 1, 2, Blocks.ANVIL, Direction.EAST);
        b.point("anvil", 3, 1, 2);
        b.point("work", 4, 1, 1);
        b.set(2, 1, 3, Blocks.SMITHING_TABLE);
        b.set(4, 1, 3, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        b.set(5, 1, 3, Blocks.GRINDSTONE.defaultBlockState()
                .setValue(GrindstoneBlock.FACE, AttachFace.FLOOR)
                .setValue(GrindstoneBlock.FACING, Direction.WEST));
        b.facing(1, 1, 2, Blocks.CHEST, Direction.EAST);
        b.point("chest", 1, 1, 2);
        b.set(1, 1, 1, Blocks.HAY_BLOCK);
        b.set(1, 1, 3, level >= 3 ? Blocks.IRON_BLOCK : Blocks.HAY_BLOCK);
        // столик из забора с плитой
        b.set(5, 1, 2, p.fence);
        b.decor(5, 2, 2, p.pressurePlate);
        if (level >= 2) {
            b.facing(5, 1, 1, Blocks.BARREL, Direction.UP);
        }
        // The palette's lanternLight picks between two hanging lights and two wall torches on the
        // back wall, each pair at x=2 and x=4.
        if (p.lanternLight()) {
            p.hangingLight(b, 2, 3, 2);
            p.hangingLight(b, 4, 3, 2);
        } else {
            b.wallTorch(2, 3, 3, Direction.NORTH);
            b.wallTorch(4, 3, 3, Direction.NORTH);
        }

        // знамёна на фасаде
        p.banner(b, 1, 3, -1, Direction.NORTH, level >= 3);
        p.banner(b, 5, 3, -1, Direction.NORTH, level >= 3);

        HouseKit.eaves(b, p, 7, 4);
        p.runner(b, 3, 1, 4, 1);
        return b.build();
    }
}
