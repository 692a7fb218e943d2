// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;

/** Classifies cells for the path finder. */
public abstract class NodeEvaluator {
    protected Mob mob;
    protected boolean canOpenDoors;
    protected boolean canFloat;

    public void prepare(Mob mob) {
        this.mob = mob;
    }

    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);
}
