// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;

/** Walks to the attack target until it is seen within melee reach, then stops walking. */
public class SetWalkTargetFromAttackTargetIfTargetOutOfReach {
    private SetWalkTargetFromAttackTargetIfTargetOutOfReach() {}

    public static OneShot<Mob> create(float speedModifier) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, Mob mob, long gameTime) {
                LivingEntity target = mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
                if (target == null) return false;
                // This stub tests visibility with a direct line-of-sight check, unlike Minecraft,
                // which looks the target up in the remembered nearest visible living entities.
                if (mob.isWithinMeleeAttackRange(target) && mob.hasLineOfSight(target)) {
                    mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                } else {
                    mob.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
                    mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(new EntityTracker(target, false), speedModifier, 0));
                }
                return true;
            }
        };
    }
}
