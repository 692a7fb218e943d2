// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Forge's hooks into vanilla code, as far as the mod calls them. */
public class ForgeHooks {
    /** The ammunition an entity shoots from a weapon: here the ammunition it found. */
    public static ItemStack getProjectile(LivingEntity entity, ItemStack projectileWeapon, ItemStack projectile) {
        return projectile;
    }
}
