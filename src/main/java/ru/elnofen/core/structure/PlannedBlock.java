package ru.elnofen.core.structure;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Один блок будущей постройки: куда и чем. {@link #structural} — блоки несущего
 * каркаса, {@link #quiet} — блоки, которые аудит плана не проверяет.
 */
public record PlannedBlock(BlockPos pos, BlockState state, boolean structural, boolean quiet) {

    /**
     * Any of these soil blocks may stand in for any other when checking a built block against the
     * plan.
     */
    private static final Set<Block> SOIL = Set.of(
        Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT,
        Blocks.PODZOL, Blocks.MYCELIUM, Blocks.DIRT_PATH, Blocks.FARMLAND, Blocks.MUD);

    /** Несущий, если блок не воздух. */
    public PlannedBlock(BlockPos pos, BlockState state) {
        // Never quiet; every non-air block becomes load-bearing.
        this(pos, state, !state.isAir(), false);
    }

    public PlannedBlock(BlockPos pos, BlockState state, boolean structural) {
        this(pos, state, structural, false);
    }

    /**
     * Совпадает ли блок в мире с планом: на месте воздуха хватает нетвёрдого
     * блока, почва заменима любой почвой, флаг — флагом того же вида.
     */
    public boolean matches(BlockState current) {
        // Planned air accepts any block whose isSolid() is false, fluids included; cleared() is
        // the stricter form.
        return state.isAir()
            ? current.isAir() || !current.isSolid()
            : current.is(state.getBlock())
                || (SOIL.contains(state.getBlock()) && SOIL.contains(current.getBlock()))
                || sameBanner(current);
    }

    private boolean sameBanner(BlockState current) {
        Block planned = state.getBlock();
        Block here = current.getBlock();
        // A banner of any colour matches, but a floor banner never matches a wall banner.
        return (planned instanceof BannerBlock && here instanceof BannerBlock)
            || (planned instanceof WallBannerBlock && here instanceof WallBannerBlock);
    }

    /**
     * Как {@link #matches}, но на месте воздуха не должно остаться и жидкости.
     */
    public boolean cleared(BlockState current) {
        return state.isAir()
            ? current.isAir() || (!current.isSolid() && current.getFluidState().isEmpty())
            : matches(current);
    }
}
