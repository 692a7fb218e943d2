// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A firework rocket: rises for its life time, then bursts (is gone). */
public class FireworkRocketEntity extends Projectile {
    private ItemStack item = ItemStack.EMPTY;
    private int lifetime;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); setNoGravity(true); }
    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        item = stack.copy();
        lifetime = 10 + random.nextInt(6) + random.nextInt(7);
        setDeltaMovement(random.nextGaussian() * 0.001, 0.05, random.nextGaussian() * 0.001);
    }

    public ItemStack getItem() { return item; }

    @Override public void tick() {
        setDeltaMovement(getDeltaMovement().multiply(1.15, 1.0, 1.15).add(0, 0.04, 0));
        super.tick();
        if (tickCount > lifetime) discard();
    }
}
