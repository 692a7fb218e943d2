// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A sapling: a first growth step marks it, the second puts up a small tree of its wood. */
public class SaplingBlock extends VegetationBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;
    private final Supplier<Block> log;
    private final Supplier<Block> leaves;

    public SaplingBlock(Supplier<Block> log, Supplier<Block> leaves, BlockBehaviour.Properties properties) {
        super(properties);
        this.log = log;
        this.leaves = leaves;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(STAGE); }

    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.cycle(STAGE), Block.UPDATE_NONE);
            return;
        }
        // Minecraft grows the tree from its tree grower's configured feature, while this stub
        // builds a plain trunk and leaf cap instead.
        int height = 4 + random.nextInt(3);
        for (int y = 1; y <= height; y++) if (!level.getBlockState(pos.above(y)).canBeReplaced()) return;
        BlockState leaf = leaves.get().defaultBlockState();
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int r = dy > height - 1 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = pos.offset(dx, dy, dz);
                    if (level.getBlockState(at).canBeReplaced()) level.setBlock(at, leaf, Block.UPDATE_ALL);
                }
        }
        for (int y = 0; y < height; y++) level.setBlock(pos.above(y), log.get().defaultBlockState(), Block.UPDATE_ALL);
    }
}
