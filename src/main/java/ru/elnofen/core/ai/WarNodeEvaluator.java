package ru.elnofen.core.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import ru.elnofen.core.colony.Portcullis;

/**
 * Наземный вычислитель узлов для войска.
 *
 * <p>Листва, бамбук и лоза над твёрдым полом считаются проходимыми. Закрытые калитки и
 * проходимые решётки ({@link Portcullis#passable}) отдаются как {@code DOOR_WOOD_CLOSED}, открытые
 * люки без опоры под ними — как {@code OPEN}.
 */
public final class WarNodeEvaluator extends WalkNodeEvaluator {
    /**
     * Reused for every state lookup to avoid allocation. Each set overwrites it, so states are
     * read before it moves.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /** {@link PathNavigation} с этим вычислителем узлов. */
    public static PathNavigation navigation(Mob mob, Level level) {
        // createPathFinder stores the evaluator in nodeEvaluator, where the navigation reads it.
        return new GroundPathNavigation(mob, level) {
            @Override
            protected PathFinder createPathFinder(int pSearchLimit) {
                nodeEvaluator = new WarNodeEvaluator();
                return new PathFinder(nodeEvaluator, pSearchLimit);
            }
        };
    }

    /** Непостоянная листва, бамбук, росток бамбука или лоза. */
    public static boolean vegetation(BlockState s) {
        // Leaves pass only when not persistent; leaves lacking the PERSISTENT property also count.
        // Bamboo and vines pass regardless.
        return s.is(net.minecraft.tags.BlockTags.LEAVES)
                ? !s.hasProperty(BlockStateProperties.PERSISTENT)
                        || !s.getValue(BlockStateProperties.PERSISTENT)
                : s.is(net.minecraft.world.level.block.Blocks.BAMBOO)
                        || s.is(net.minecraft.world.level.block.Blocks.BAMBOO_SAPLING)
                        || s.is(net.minecraft.world.level.block.Blocks.VINE);
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        // Only BLOCKED, FENCE, TRAPDOOR and ON_TOP_OF_TRAPDOOR results are changed; every other
        // vanilla type passes through.
        PathType type = super.getPathType(context, x, y, z);
        // растительность проходима, если ноги и голова — растительность или не твёрдый блок,
        // хотя бы одно из них — растительность, а под ногами есть опора
        if (type == PathType.BLOCKED) {
            BlockState feet = context.getBlockState(probe.set(x, y, z));
            BlockState head = context.getBlockState(probe.set(x, y + 1, z));
            boolean feetOk = vegetation(feet) || !feet.isSolid(); // растительность или не твёрдое
            boolean headOk = vegetation(head) || !head.isSolid();
            // Two non-solid cells with no vegetation stay BLOCKED as vanilla decided.
            if (feetOk && headOk && (vegetation(feet) || vegetation(head))) {
                BlockState floor = context.getBlockState(probe.set(x, y - 1, z));
                // The floor may itself be vegetation, so a path can run along a leaf canopy.
                if (floor.isSolid() || vegetation(floor)) type = PathType.WALKABLE;
            }
        }
        // проходимая решётка — как закрытая деревянная дверь
        if (type == PathType.BLOCKED && Portcullis.passable(mob, x, y, z))
            if (context.getBlockState(probe.set(x, y, z)).is(net.minecraft.world.level.block.Blocks.IRON_BARS))
                type = PathType.DOOR_WOOD_CLOSED;
        // Runs after the vegetation and bars checks; a closed fence gate maps to the same type as
        // a closed wooden door.
        if (type == PathType.FENCE) {
            // закрытая калитка — как закрытая деревянная дверь
            BlockState g = context.getBlockState(probe.set(x, y, z));
            if (g.getBlock() instanceof FenceGateBlock && g.hasProperty(FenceGateBlock.OPEN)
                    && !g.getValue(FenceGateBlock.OPEN))
                return PathType.DOOR_WOOD_CLOSED;
        }
        // открытый люк без опоры под ним — проём
        if (type == PathType.TRAPDOOR && open(context, x, y, z))
            return noFloor(context, x, y - 1, z) ? PathType.OPEN : type;
        // клетка над открытым люком — тоже проём
        if (type == PathType.ON_TOP_OF_TRAPDOOR && open(context, x, y - 1, z))
            return PathType.OPEN;
        return type;
    }

    private static boolean open(PathfindingContext context, int x, int y, int z) {
        BlockState s = context.getBlockState(new BlockPos(x, y, z));
        return s.is(net.minecraft.tags.BlockTags.TRAPDOORS)
                && s.hasProperty(TrapDoorBlock.OPEN)
                && s.getValue(TrapDoorBlock.OPEN);
    }

    /** Нет опоры: воздух, вода, лава или открытый люк. */
    private static boolean noFloor(PathfindingContext context, int x, int y, int z) {
        PathType below = context.getPathTypeFromState(x, y, z);
        if (below == PathType.OPEN || below == PathType.WATER || below == PathType.LAVA) return true;
        // This recursion treats stacked open trapdoors as having no floor.
        return below == PathType.TRAPDOOR && open(context, x, y, z);
    }
}
