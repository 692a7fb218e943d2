// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** A splash potion: where it breaks, living entities within 4 blocks get its effects. */
public class ThrownSplashPotion extends ThrowableItemProjectile {
    public ThrownSplashPotion(EntityType<? extends ThrownSplashPotion> type, Level level) { super(type, level); }
    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack stack) { super(EntityTypes.SPLASH_POTION, level, owner, stack); }

    @Override protected double getDefaultGravity() { return 0.05; }

    @Override protected void onHit(HitResult hit) {
        if (level() instanceof ServerLevel sl) {
            PotionContents potion = getItem().getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0), LivingEntity::isAlive)) {
                // Every entity within 4 blocks gets the full effects; the game scales durations
                // and instant strength down with distance from the splash.
                if (le.distanceToSqr(this) < 16.0) for (MobEffectInstance e : potion.getAllEffects()) le.addEffect(new MobEffectInstance(e), getOwner());
            }
        }
        super.onHit(hit);
    }
}
