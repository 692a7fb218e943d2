// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/** Builds straight paths: one node per block along the line from the mob to the target. */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * Lays one node per step along the straight line to the target and always marks the path
     * reachable, whatever types the nodes get, where Minecraft's path finder searches around
     * obstacles.
     */
    public Path findPath(Mob mob, BlockPos target) {
        nodeEvaluator.prepare(mob);
        PathfindingContext context = new PathfindingContext(mob.level(), mob);
        BlockPos from = mob.blockPosition();
        int dx = target.getX() - from.getX(), dy = target.getY() - from.getY(), dz = target.getZ() - from.getZ();
        int steps = Math.min(Math.max(Math.abs(dx), Math.abs(dz)), maxVisitedNodes);
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            int x = from.getX() + (int) Math.round(dx * t), z = from.getZ() + (int) Math.round(dz * t);
            nodes.add(node(context, x, from.getY() + (int) Math.round(dy * t), z));
        }
        if (nodes.isEmpty()) nodes.add(node(context, target.getX(), target.getY(), target.getZ()));
        return new Path(nodes, target, true);
    }

    private Node node(PathfindingContext context, int x, int y, int z) {
        Node node = new Node(x, y, z);
        node.type = nodeEvaluator.getPathType(context, x, y, z);
        return node;
    }
}
