// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** With no attack target, takes the one the finder offers, if the mob can attack it. */
public class StartAttacking {
    private StartAttacking() {}

    @FunctionalInterface
    public interface TargetFinder<E> {
        Optional<? extends LivingEntity> get(ServerLevel level, E entity);
    }

    public static <E extends Mob> OneShot<E> create(TargetFinder<E> finder) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, E mob, long gameTime) {
                if (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return false;
                Optional<? extends LivingEntity> target = finder.get(level, mob);
                if (target.isEmpty() || !mob.canAttack(target.get())) return false;
                mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target.get());
                mob.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
                return true;
            }
        };
    }
}
