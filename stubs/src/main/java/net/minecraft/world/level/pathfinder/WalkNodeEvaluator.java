// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.pathfinder;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Ground cells: a free cell over a solid one is walkable; doors, gates, fluids and fire by state. */
public class WalkNodeEvaluator extends NodeEvaluator {

    public static PathType getPathTypeFromState(BlockState s) {
        if (s.isAir()) return PathType.OPEN;
        if (s.getFluidState().is(FluidTags.LAVA)) return PathType.LAVA;
        if (s.is(BlockTags.FIRE)) return PathType.FIRE;
        if (s.getBlock() instanceof DoorBlock) {
            if (s.getValue(DoorBlock.OPEN)) return PathType.DOOR_OPEN;
            return s.is(BlockTags.WOODEN_DOORS) ? PathType.DOOR_WOOD_CLOSED : PathType.DOOR_IRON_CLOSED;
        }
        if (s.is(BlockTags.TRAPDOORS)) return PathType.TRAPDOOR;
        if (s.getBlock() instanceof FenceGateBlock) return s.getValue(FenceGateBlock.OPEN) ? PathType.OPEN : PathType.FENCE;
        if (s.getFluidState().is(FluidTags.WATER)) return PathType.WATER;
        return s.isSolid() ? PathType.BLOCKED : PathType.OPEN;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        PathType type = context.getPathTypeFromState(x, y, z);
        if (type != PathType.OPEN) return type;
        PathType below = context.getPathTypeFromState(x, y - 1, z);
        switch (below) {
            case BLOCKED, FENCE: type = PathType.WALKABLE; break;
            case TRAPDOOR: return PathType.ON_TOP_OF_TRAPDOOR;
            case FIRE, LAVA: return PathType.DAMAGING;
            case DOOR_WOOD_CLOSED, DOOR_IRON_CLOSED, DOOR_OPEN: return PathType.WALKABLE_DOOR;
            default: return type;
        }
        // A walkable cell beside fire or water is marked so the mob pays for the neighbour.
        int[][] around = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : around) {
            PathType side = context.getPathTypeFromState(x + d[0], y, z + d[1]);
            if (side == PathType.FIRE || side == PathType.LAVA) return PathType.FIRE_IN_NEIGHBOR;
            if (side == PathType.WATER) type = PathType.WATER_BORDER;
        }
        return type;
    }
}
