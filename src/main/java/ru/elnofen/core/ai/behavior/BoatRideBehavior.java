/*
 * Hands control to BoatNav while a villager is on a water crossing. A villager that BoatNav counts
 * as orphaned is rescued once, when the behavior starts. The run lasts only while BoatNav.crossing
 * holds, and each tick is delegated to BoatNav.tick.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import ru.elnofen.core.ai.BoatNav;
import ru.elnofen.core.entity.WarVillager;

/** Переправа на лодке: пока {@link BoatNav#crossing} истинно, движение ведёт {@link BoatNav#tick}.
 *  Оставшийся без лодки спасается через {@link BoatNav#rescue}. */
public final class BoatRideBehavior extends Behavior<WarVillager> {

    public BoatRideBehavior() {
        // No memory requirements. Runs for 20 to 12000 ticks.
        super(Map.of(), 20, 12000);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        return BoatNav.crossing(v) || BoatNav.orphaned(v);
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long now) {
        // Rescue happens only here, at start. An orphaned villager that is not crossing fails
        // canStillUse and stops right after.
        if (BoatNav.orphaned(v)) BoatNav.rescue(level, v);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long now) {
        return BoatNav.crossing(v);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long now) {
        // BoatNav.tick moves the villager with the current game time for as long as the crossing
        // lasts.
        BoatNav.tick(level, v, now);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long now) {
        // Сбрасываем цель ходьбы.
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }
}
