// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Fire burns on top of a solid block or beside something flammable. */
    @Override
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos) {
        if (level.getBlockState(pos.below()).isSolid()) return true;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values())
            if (level.getBlockState(pos.relative(d)).isFlammable(level, pos.relative(d), d.getOpposite())) return true;
        return false;
    }

    /** Fire may go into an empty spot where it can burn. */
    public static boolean canBePlacedAt(net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.core.Direction direction) {
        return level.getBlockState(pos).isAir() && getState(level, pos).canSurvive(level, pos);
    }

    /** Soul fire on soul sand or soil, plain fire elsewhere. */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return (below.is(Blocks.SOUL_SAND) ? Blocks.SOUL_FIRE : Blocks.FIRE).defaultBlockState();
    }
}
