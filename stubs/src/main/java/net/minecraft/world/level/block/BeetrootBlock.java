// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BeetrootBlock extends CropBlock {
    public BeetrootBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected IntegerProperty getAgeProperty() { return BlockStateProperties.AGE_3; }
}
