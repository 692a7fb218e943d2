/*
 * Replants a felled tree's spot with a sapling matching its log. saplingFor maps a log block to a
 * sapling by substrings of its registry path. plant checks in turn that the position is loaded,
 * outside the colony's town radius plus TOWN_MARGIN, free, on dirt or grass and survivable,
 * returning false at the first failure. On success it places the block, plays a grass sound and
 * swings the villager's hand if one is given.
 */
package ru.elnofen.core.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.WarVillager;

/**
 * Посадка саженца на месте срубленного дерева.
 */
public final class Saplings {

    /** Запас к радиусу города, внутри которого саженцы не сажают. */
    private static final int TOWN_MARGIN = 4;

    private Saplings() {
    }

    /**
     * Саженец для породы ствола; {@code null} для незерских стволов и бамбука.
     */
    public static Block saplingFor(Block log) {
        if (log == null) {
            return null;
        }
        // The path is the registry name without its namespace, so stripped logs and wood blocks
        // match too; for example, a stripped birch log yields a birch sapling.
        String path = BuiltInRegistries.BLOCK.getKey(log).getPath();
        // "dark_oak" и "pale_oak" проверяются раньше прочих пород.
        if (path.contains("dark_oak")) {
            return Blocks.DARK_OAK_SAPLING;
        }
        if (path.contains("pale_oak")) {
            return Blocks.PALE_OAK_SAPLING;
        }
        if (path.contains("spruce")) {
            return Blocks.SPRUCE_SAPLING;
        }
        if (path.contains("birch")) {
            return Blocks.BIRCH_SAPLING;
        }
        if (path.contains("jungle")) {
            return Blocks.JUNGLE_SAPLING;
        }
        if (path.contains("acacia")) {
            return Blocks.ACACIA_SAPLING;
        }
        if (path.contains("cherry")) {
            return Blocks.CHERRY_SAPLING;
        }
        if (path.contains("mangrove")) {
            return Blocks.MANGROVE_PROPAGULE;
        }
        // Nether stems and bamboo blocks get no sapling; plant treats null as a refusal.
        if (path.contains("crimson") || path.contains("warped") || path.contains("bamboo")) {
            return null;
        }
        // Any other path, including plain oak and unknown logs, falls back to oak.
        return Blocks.OAK_SAPLING;
    }

    /**
     * Сажает саженец в {@code root}, если место свободно, под ним земля и это не внутри города.
     */
    public static boolean plant(ServerLevel level, ColonyState colony, WarVillager body, BlockPos root, Block log) {
        // A null or unloaded root is rejected before any block is read.
        if (root == null || !ColonyManager.isLoaded(level, root)) {
            return false;
        }
        // Example: a town radius of 20 keeps saplings at least 24 blocks from the altar; without a
        // colony or altar the check is skipped.
        if (colony != null && colony.altarPos != null
                && root.closerThan(colony.altarPos, TownPlanner.townRadius(colony) + TOWN_MARGIN)) {
            return false;
        }
        BlockState state = level.getBlockState(root);
        // Only air or a replaceable block may be overwritten.
        if (!(state.isAir() || state.canBeReplaced())) {
            return false;
        }
        BlockState groundState = level.getBlockState(root.below());
        // The ground must be in the dirt tag or be a grass block.
        if (!(groundState.is(BlockTags.DIRT) || groundState.is(Blocks.GRASS_BLOCK))) {
            return false;
        }
        Block sapling = saplingFor(log);
        if (sapling == null) {
            return false;
        }
        BlockState saplingState = sapling.defaultBlockState();
        // The sapling's own survival rule is the last gate before placing.
        if (!saplingState.canSurvive(level, root)) {
            return false;
        }
        // Clients are told of the change and neighbours are updated.
        level.setBlock(root, saplingState, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        level.playSound(null, root, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.8F, 1.0F);
        if (body != null) {
            body.swing(InteractionHand.MAIN_HAND);
        }
        return true;
    }
}
