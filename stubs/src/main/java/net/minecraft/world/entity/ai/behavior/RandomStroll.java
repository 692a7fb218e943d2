// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;

/** With no walk target, walks to a random spot up to 10 blocks away. */
public class RandomStroll {
    private RandomStroll() {}

    public static OneShot<PathfinderMob> stroll(float speedModifier) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, PathfinderMob mob, long gameTime) {
                if (mob.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) return false;
                RandomSource r = mob.getRandom();
                mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(
                        mob.blockPosition().offset(r.nextInt(21) - 10, 0, r.nextInt(21) - 10), speedModifier, 0));
                return true;
            }
        };
    }
}
