// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Hits the attack target when it is seen within reach, then cools down for the given ticks. */
public class MeleeAttack {
    private MeleeAttack() {}

    public static <T extends Mob> OneShot<T> create(Predicate<T> canAttack, int cooldownBetweenAttacks) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, T mob, long gameTime) {
                LivingEntity target = mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
                // This stub tests visibility with a direct line-of-sight check, unlike Minecraft,
                // which needs the target in the mob's remembered nearest visible living entities.
                if (target == null || mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_COOLING_DOWN)
                        || !canAttack.test(mob) || !mob.isWithinMeleeAttackRange(target) || !mob.hasLineOfSight(target))
                    return false;
                mob.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
                mob.swing(InteractionHand.MAIN_HAND);
                mob.doHurtTarget(level, target);
                mob.getBrain().setMemoryWithExpiry(MemoryModuleType.ATTACK_COOLING_DOWN, true, cooldownBetweenAttacks);
                return true;
            }
        };
    }
}
