// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;

/**
 * Drops the attack target once it is dead, gone, not attackable, or has been out of reach for more
 * than 200 ticks, and tells the callback.
 */
public class StopAttackingIfTargetInvalid {
    private StopAttackingIfTargetInvalid() {}

    @FunctionalInterface
    public interface TargetErasedCallback<E> {
        void accept(ServerLevel level, E entity, LivingEntity target);
    }

    public static <E extends Mob> OneShot<E> create(TargetErasedCallback<E> onErased) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, E mob, long gameTime) {
                Optional<LivingEntity> found = mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET);
                if (found.isEmpty()) return false;
                LivingEntity target = found.get();
                long since = mob.getBrain().getMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE).orElse(gameTime);
                if (target.isAlive() && target.level() == level && mob.canAttack(target) && gameTime - since <= 200
                        && !(target instanceof Player p && (p.isSpectator() || p.isCreative()))) return false;
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                onErased.accept(level, mob, target);
                return true;
            }
        };
    }
}
