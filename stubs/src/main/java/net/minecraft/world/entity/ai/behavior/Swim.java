// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/**
 * While in water or lava, jumps (swims up) with the given chance each tick. T only names the mob
 * kind: the behaviour works on any Mob, and callers override tick(level, Mob, time).
 */
public class Swim<T extends Mob> extends Behavior<Mob> {
    private final float chance;

    public Swim(float chance) {
        super(Map.of());
        this.chance = chance;
    }

    private static boolean inLiquid(Mob mob) {
        return mob.isInWater() || mob.isInLava();
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Mob mob) {
        return inLiquid(mob);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, Mob mob, long gameTime) {
        return inLiquid(mob);
    }

    @Override
    protected void tick(ServerLevel level, Mob mob, long gameTime) {
        if (mob.getRandom().nextFloat() < chance) mob.getJumpControl().jump();
    }
}
