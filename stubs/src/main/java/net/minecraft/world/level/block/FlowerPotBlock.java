// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A pot, empty or holding a plant. */
public class FlowerPotBlock extends Block {
    private final Supplier<Block> potted;

    public FlowerPotBlock(Supplier<Block> potted, BlockBehaviour.Properties properties) {
        super(properties);
        this.potted = potted;
    }

    public Block getPotted() { return potted.get(); }
}
