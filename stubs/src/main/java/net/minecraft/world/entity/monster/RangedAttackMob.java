// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

/** A mob that shoots at its target. */
public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float power);
}
