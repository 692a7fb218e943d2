// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A pillager: shoots crossbow bolts (arrows) at its target. */
public class Pillager extends Monster implements RangedAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) { super(type, level); }

    @Override public void performRangedAttack(LivingEntity target, float power) {
        if (!(level() instanceof ServerLevel sl)) return;
        Arrow arrow = new Arrow(sl, this, new ItemStack(Items.ARROW), getMainHandItem());
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        // The inaccuracy is a fixed 4 and there is no crossbow charging. Minecraft charges the
        // crossbow first and sets inaccuracy from the difficulty.
        arrow.shoot(dx, target.getY(0.3333) - arrow.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6f, 4f);
        sl.addFreshEntity(arrow);
    }
}
