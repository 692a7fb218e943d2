// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LadderBlock extends WallAttachedBlock {
    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
