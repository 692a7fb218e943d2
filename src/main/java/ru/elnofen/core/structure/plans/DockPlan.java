package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/** Причал: мостик 5x5 на сваях, с навесом, бочками и местом для лодки. */
public final class DockPlan {

    /** Глубина свай под настилом. */
    private static final int PILE_DEPTH = 2;

    private DockPlan() {
    }

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        int w = 5;
        int d = 5;
        StructureBuilder b = new StructureBuilder(origin, facing, w, d, groundY);

        b.clear(1, 4);
        b.floor(Blocks.OAK_PLANKS);
        // сваи через каждые два блока по левому и правому краю
        for (int z = 2; z <= d - 1; z += 2) {
            // With PILE_DEPTH 2 each pile fills y=-2..-1 under the deck. For d=5 the loop places
            // piles at z=2 and z=4.
            b.fill(0, -PILE_DEPTH, z, 0, -1, z, Blocks.OAK_FENCE);
            b.fill(w - 1, -PILE_DEPTH, z, w - 1, -1, z, Blocks.OAK_FENCE);
        }

        // стойки навеса
        b.fill(0, 1, 0, 0, 2, 0, Blocks.OAK_FENCE);
        b.fill(w - 1, 1, 0, w - 1, 2, 0, Blocks.OAK_FENCE);
        b.fill(0, 1, 2, 0, 2, 2, Blocks.OAK_FENCE);
        b.fill(w - 1, 1, 2, w - 1, 2, 2, Blocks.OAK_FENCE);
        // навес из плит над береговой частью
        for (int x = 0; x <= w - 1; x++) {
            for (int z = 0; z <= 2; z++) {
                // The slabs at y=3 rest on the fence posts at z=0 and z=2, which reach y=2.
                b.slab(x, 3, z, Blocks.OAK_SLAB, SlabType.BOTTOM);
            }
        }
        // бочки у берега
        b.facing(1, 1, 0, Blocks.BARREL, Direction.UP);
        b.point("barrel", 1, 1, 0);
        b.facing(w - 2, 1, 0, Blocks.BARREL, Direction.UP);
        b.point("barrel", w - 2, 1, 0);
        // перила на дальнем конце и фонарь
        b.fill(0, 1, 3, 0, 1, 4, Blocks.OAK_FENCE);
        b.fill(w - 1, 1, 3, w - 1, 1, 4, Blocks.OAK_FENCE);
        // The lantern sits on the far-corner rail at (w-1,1,4).
        b.decor(w - 1, 2, 4, Blocks.LANTERN);

        // The door point is at z=-1 and the boat point at z=5, both just outside the 0..4
        // footprint at either end.
        b.point("door", 2, 1, -1);
        b.point("work", 1, 1, 4);
        b.point("work", 3, 1, 4);
        b.point("work", 2, 1, 2);
        b.point("boat", 2, 1, 5);
        return b.build();
    }
}
