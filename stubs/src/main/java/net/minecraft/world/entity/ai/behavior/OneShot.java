// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** A behaviour that does its work in one try and never stays running. */
public abstract class OneShot<E extends LivingEntity> implements BehaviorControl<E> {
    @Override public Behavior.Status getStatus() { return Behavior.Status.STOPPED; }
    @Override public Set<MemoryModuleType<?>> getRequiredMemories() { return Set.of(); }

    @Override
    public final boolean tryStart(ServerLevel level, E entity, long gameTime) {
        return trigger(level, entity, gameTime);
    }

    public abstract boolean trigger(ServerLevel level, E entity, long gameTime);

    @Override public void tickOrStop(ServerLevel level, E entity, long gameTime) {}
    @Override public void doStop(ServerLevel level, E entity, long gameTime) {}
    @Override public String debugString() { return getClass().getSimpleName(); }
}
