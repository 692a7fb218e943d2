// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown trident (base damage 8). */
public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); setBaseDamage(8.0); }
    public ThrownTrident(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityTypes.TRIDENT, owner, level, stack, stack);
        setBaseDamage(8.0);
    }
    @Override protected double getDefaultGravity() { return 0.05; }
}
