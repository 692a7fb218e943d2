/*
 * Keeps fence gates open along a villager's current path while the PATH memory is present. Each
 * tick it opens gates on the previous and next path nodes whenever the next node changes, and
 * again every 10 ticks while it stays the same. Every 10 brain ticks it also asks NavTuning to
 * close gates, and it does so once more in stop, when the path is gone.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.entity.WarVillager;

/**
 * Идёт по активному пути и открывает ворота (FenceGate) на предыдущем и следующем
 * узле; раз в 10 тиков закрывает ворота за спиной.
 */
public final class InteractWithFenceGate extends Behavior<WarVillager> {
    /**
     * The next node last handled; a new node triggers an immediate reopen.
     */
    private net.minecraft.world.level.pathfinder.Node lastNode;
    /**
     * Ticks left before gates on the same node are reopened.
     */
    private int cooldown;

    public InteractWithFenceGate() {
        // Runs while PATH is present; the very large durations mean the PATH memory, not the
        // timer, ends it.
        super(Map.of(MemoryModuleType.PATH, MemoryStatus.VALUE_PRESENT), 1000000, 1000000);
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        lastNode = null;
        cooldown = 0;
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        // Ends as soon as the PATH memory is cleared.
        return hasRequiredMemories(body);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        net.minecraft.world.level.pathfinder.Path path = body.getNavigation().getPath();
        if (path == null) {
            // When navigation holds no path, the path stored in brain memory is used instead.
            path = body.getBrain().getMemory(MemoryModuleType.PATH).orElse(null);
        }
        if (path != null && !path.isDone()) {
            net.minecraft.world.level.pathfinder.Node node = path.getNextNode();
            // Short-circuit: cooldown counts down only while the node is unchanged. Example: same
            // node with cooldown 10 reopens after 10 ticks.
            if (node != lastNode || --cooldown <= 0) {
                lastNode = node;
                cooldown = 10;
                // Открываем на предыдущем и на следующем узле пути.
                net.minecraft.world.level.pathfinder.Node prev = path.getPreviousNode();
                if (prev != null) NavTuning.openGateAt(level, body, prev.asBlockPos());
                NavTuning.openGateAt(level, body, node.asBlockPos());
            }
        }

        // Раз в 10 тиков закрываем ворота за спиной.
        if (body.brainTicks() % 10 == 0) {
            NavTuning.closeGates(level, body, false);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        // Cleared so the next run treats its first node as new.
        lastNode = null;
        NavTuning.closeGates(level, body, false); // путь закончился — ворота за спиной закрываем
    }
}
