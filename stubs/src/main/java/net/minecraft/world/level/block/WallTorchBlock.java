// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WallTorchBlock extends WallAttachedBlock {
    public WallTorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
