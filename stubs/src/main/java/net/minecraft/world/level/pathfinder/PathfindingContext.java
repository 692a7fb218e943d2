// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The level and mob a node evaluator classifies cells for. */
public class PathfindingContext {
    private final Level level;
    private final Mob mob;

    public PathfindingContext(Level level, Mob mob) {
        this.level = level;
        this.mob = mob;
    }

    public Level level() { return level; }
    public Mob mob() { return mob; }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public PathType getPathTypeFromState(int x, int y, int z) {
        return WalkNodeEvaluator.getPathTypeFromState(getBlockState(new BlockPos(x, y, z)));
    }
}
