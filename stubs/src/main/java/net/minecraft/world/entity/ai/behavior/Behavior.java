// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/**
 * A timed behaviour: it starts when its entry memories match and checkExtraStartConditions holds,
 * runs for a random duration in [min, max] while canStillUse holds, and always ends through stop.
 */
public abstract class Behavior<E extends LivingEntity> implements BehaviorControl<E> {
    public enum Status { STOPPED, RUNNING }

    protected final Map<MemoryModuleType<?>, MemoryStatus> entryCondition;
    private final int minDuration;
    private final int maxDuration;
    private Status status = Status.STOPPED;
    private long endTimestamp;

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition) {
        this(entryCondition, 60);
    }

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition, int duration) {
        this(entryCondition, duration, duration);
    }

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition, int minDuration, int maxDuration) {
        this.entryCondition = entryCondition;
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
    }

    @Override public Status getStatus() { return status; }
    @Override public Set<MemoryModuleType<?>> getRequiredMemories() { return entryCondition.keySet(); }

    @Override
    public final boolean tryStart(ServerLevel level, E entity, long gameTime) {
        if (!hasRequiredMemories(entity) || !checkExtraStartConditions(level, entity)) return false;
        status = Status.RUNNING;
        endTimestamp = gameTime + minDuration + level.getRandom().nextInt(maxDuration + 1 - minDuration);
        start(level, entity, gameTime);
        return true;
    }

    @Override
    public final void tickOrStop(ServerLevel level, E entity, long gameTime) {
        if (!timedOut(gameTime) && canStillUse(level, entity, gameTime)) tick(level, entity, gameTime);
        else doStop(level, entity, gameTime);
    }

    @Override
    public final void doStop(ServerLevel level, E entity, long gameTime) {
        status = Status.STOPPED;
        stop(level, entity, gameTime);
    }

    protected void start(ServerLevel level, E entity, long gameTime) {}
    protected void tick(ServerLevel level, E entity, long gameTime) {}
    protected void stop(ServerLevel level, E entity, long gameTime) {}
    protected boolean canStillUse(ServerLevel level, E entity, long gameTime) { return false; }
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) { return true; }

    protected boolean timedOut(long gameTime) {
        return gameTime > endTimestamp;
    }

    protected boolean hasRequiredMemories(E entity) {
        for (Map.Entry<MemoryModuleType<?>, MemoryStatus> e : entryCondition.entrySet())
            if (!entity.getBrain().checkMemory(e.getKey(), e.getValue())) return false;
        return true;
    }

    @Override
    public String debugString() {
        return getClass().getSimpleName();
    }
}
