// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** Turns the head toward LOOK_TARGET while it is visible; erases it when done. */
public class LookAtTargetSink extends Behavior<Mob> {
    public LookAtTargetSink(int minDuration, int maxDuration) {
        super(Map.of(MemoryModuleType.LOOK_TARGET, MemoryStatus.VALUE_PRESENT), minDuration, maxDuration);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, Mob mob, long gameTime) {
        return mob.getBrain().getMemory(MemoryModuleType.LOOK_TARGET).filter(t -> t.isVisibleBy(mob)).isPresent();
    }

    @Override
    protected void tick(ServerLevel level, Mob mob, long gameTime) {
        mob.getBrain().getMemory(MemoryModuleType.LOOK_TARGET)
                .ifPresent(t -> mob.getLookControl().setLookAt(t.currentPosition()));
    }

    @Override
    protected void stop(ServerLevel level, Mob mob, long gameTime) {
        mob.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
    }
}
