// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

/** The bow: drawn while used, shoots arrows. */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) { super(properties); }

    /** Draw power 0..1 after the bow has been drawn for that many ticks (full at 20). */
    public static float getPowerForTime(int ticks) {
        float f = ticks / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    /** Lets a bow change the arrow it shoots; a plain bow keeps it. */
    public AbstractArrow customArrow(AbstractArrow arrow) { return arrow; }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }
}
