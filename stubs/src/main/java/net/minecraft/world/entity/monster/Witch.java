// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.monster;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A witch; its ranged attack weakens or slows the target (as a thrown potion would). */
public class Witch extends Monster implements RangedAttackMob {
    public Witch(EntityType<? extends Witch> type, Level level) { super(type, level); }

    @Override public void performRangedAttack(LivingEntity target, float power) {
        if (distanceToSqr(target) > 64.0) return;
        target.addEffect(new MobEffectInstance(random.nextBoolean() ? MobEffects.SLOWNESS : MobEffects.WEAKNESS, 400), this);
    }
}
