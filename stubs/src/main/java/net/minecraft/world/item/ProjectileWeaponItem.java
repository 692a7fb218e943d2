// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** A weapon that shoots ammunition. */
public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = s -> s.is(Items.ARROWS);
    public static final Predicate<ItemStack> ARROW_OR_FIREWORK = ARROW_ONLY.or(s -> s.is(Items.FIREWORK_ROCKET));

    protected ProjectileWeaponItem(Properties properties) { super(properties); }

    /** What it can shoot from the inventory. */
    public abstract Predicate<ItemStack> getAllSupportedProjectiles();

    /** What it can shoot when held in the other hand. */
    public Predicate<ItemStack> getSupportedHeldProjectiles() { return getAllSupportedProjectiles(); }

    /** Ammunition in the off hand, then in the main hand, else nothing. */
    public static ItemStack getHeldProjectile(LivingEntity entity, Predicate<ItemStack> isAmmo) {
        if (isAmmo.test(entity.getItemInHand(InteractionHand.OFF_HAND))) return entity.getItemInHand(InteractionHand.OFF_HAND);
        if (isAmmo.test(entity.getItemInHand(InteractionHand.MAIN_HAND))) return entity.getItemInHand(InteractionHand.MAIN_HAND);
        return ItemStack.EMPTY;
    }
}
