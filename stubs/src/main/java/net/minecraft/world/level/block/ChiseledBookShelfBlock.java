// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ChiseledBookShelfBlock extends HorizontalDirectionalBlock {
    /**
     * Unlike the game's shelf, which keeps its books in a block entity, this stub keeps only the
     * slot flags.
     */
    public static final java.util.List<BooleanProperty> SLOT_OCCUPIED_PROPERTIES = java.util.List.of(BlockStateProperties.CHISELED_BOOKSHELF_SLOTS);

    public ChiseledBookShelfBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState s = defaultBlockState();
        for (BooleanProperty slot : SLOT_OCCUPIED_PROPERTIES) s = s.setValue(slot, false);
        registerDefaultState(s);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        SLOT_OCCUPIED_PROPERTIES.forEach(builder::add);
    }
}
