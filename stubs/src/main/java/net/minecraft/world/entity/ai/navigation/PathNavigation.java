// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * Follows a straight path: each tick it passes the nodes the mob has reached and hands the end of
 * the path to the move control at the current speed.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator nodeEvaluator;
    protected Path path;
    protected double speedModifier;
    private final PathFinder pathFinder;
    private float requiredPathLength = 16.0F;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        // This stub fixes the node budget at 640, where Minecraft derives it from the mob's base
        // follow range times 16.
        this.pathFinder = createPathFinder(640);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    public void setCanOpenDoors(boolean canOpenDoors) { nodeEvaluator.setCanOpenDoors(canOpenDoors); }
    public void setCanFloat(boolean canFloat) { nodeEvaluator.setCanFloat(canFloat); }
    public void setRequiredPathLength(float length) { requiredPathLength = length; }

    /**
     * The accuracy argument is ignored here, and there are none of the range checks that Minecraft
     * makes before searching.
     */
    public Path createPath(BlockPos target, int accuracy) {
        return target == null ? null : pathFinder.findPath(mob, target);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null || newPath.getNodeCount() == 0) {
            path = null;
            return false;
        }
        path = newPath;
        speedModifier = speed;
        return true;
    }

    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    /**
     * This always returns false here, while Minecraft's navigation tracks progress over time and
     * reports a stuck mob.
     */
    public boolean isStuck() { return false; }
    public void stop() { path = null; }

    public void recomputePath() {
        if (path != null) path = createPath(path.getTarget(), 0);
    }

    public void tick() {
        if (isDone()) return;
        // Nodes within reach are passed; the last one only once the mob stands on it.
        while (!path.isDone()) {
            Node n = path.getNextNode();
            double dx = n.x + 0.5 - mob.getX(), dz = n.z + 0.5 - mob.getZ();
            double reach = path.getNextNodeIndex() == path.getNodeCount() - 1 ? 0.1 : 1.0;
            if (dx * dx + dz * dz >= reach) break;
            path.advance();
        }
        if (path.isDone()) return;
        Node end = path.getEndNode();
        // This aims the move control at the last node, whereas Minecraft steers toward the next
        // node on the path.
        mob.getMoveControl().setWantedPosition(end.x + 0.5, end.y, end.z + 0.5, speedModifier);
    }
}
