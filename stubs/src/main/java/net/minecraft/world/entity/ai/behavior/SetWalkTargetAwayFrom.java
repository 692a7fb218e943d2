// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.phys.Vec3;

/**
 * When the remembered entity is nearer than desiredDistance, walks away from it. An existing walk
 * target is replaced only if mayReplace, and not when it already leads away at this speed.
 */
public class SetWalkTargetAwayFrom {
    private SetWalkTargetAwayFrom() {}

    public static OneShot<PathfinderMob> entity(MemoryModuleType<? extends Entity> memory, float speedModifier,
            int desiredDistance, boolean mayReplace) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, PathfinderMob mob, long gameTime) {
                Optional<? extends Entity> from = mob.getBrain().getMemory(memory);
                if (from.isEmpty()) return false;
                Vec3 at = mob.position(), threat = from.get().position();
                double ax = at.x - threat.x, az = at.z - threat.z;
                if (ax * ax + (at.y - threat.y) * (at.y - threat.y) + az * az >= desiredDistance * desiredDistance) return false;
                Optional<WalkTarget> current = mob.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
                if (current.isPresent()) {
                    if (!mayReplace) return false;
                    Vec3 to = current.get().getTarget().currentPosition();
                    if (current.get().getSpeedModifier() == speedModifier && (to.x - at.x) * ax + (to.z - at.z) * az > 0) return false;
                }
                double len = Math.sqrt(ax * ax + az * az);
                if (len < 1.0E-3) {
                    double a = mob.getRandom().nextDouble() * Math.PI * 2;
                    ax = Math.cos(a);
                    az = Math.sin(a);
                    len = 1.0;
                }
                // This stub aims straight away from the threat at the mob's own height; Minecraft
                // instead samples random land positions away from it, up to 16 blocks out, in up
                // to ten tries.
                double run = desiredDistance + 6;
                BlockPos pos = BlockPos.containing(at.x + ax / len * run, mob.getY(), at.z + az / len * run);
                mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(pos, speedModifier, 0));
                return true;
            }
        };
    }
}
