// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
// What ladders, wall torches and wall signs share: a horizontal facing and a full block behind.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

abstract class WallAttachedBlock extends HorizontalDirectionalBlock {
    WallAttachedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos behind = pos.relative(state.getValue(FACING).getOpposite());
        return level.getBlockState(behind).isCollisionShapeFullBlock(level, behind);
    }
}
