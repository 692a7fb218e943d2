// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * An arrow: damage is its speed times the base damage (more if critical); it sticks in the block
 * it hits, where a player may pick it up, and is gone after a minute.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow, inGround;
    private int life;
    private ItemStack pickupItem = ItemStack.EMPTY;
    private @Nullable ItemStack weapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, @Nullable ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        this.pickupItem = pickupItem.copyWithCount(1);
        this.weapon = weapon;
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    public void setBaseDamage(double d) { baseDamage = d; }
    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamageFromMob(float power) { baseDamage = power * 2.0 + random.nextGaussian() * 0.25; }
    public void setCritArrow(boolean b) { critArrow = b; }
    public boolean isCritArrow() { return critArrow; }
    public ItemStack getPickupItemStackOrigin() { return pickupItem; }
    public @Nullable ItemStack getWeaponItem() { return weapon; }
    public boolean isInGround() { return inGround; }

    /**
     * No piercing, knockback or tipped effects are applied, unlike the game.
     */
    @Override protected void onHitEntity(EntityHitResult hit) {
        if (!(level() instanceof ServerLevel sl)) return;
        float dmg = (float) Math.ceil(Math.max(0.0, getDeltaMovement().length() * baseDamage));
        if (critArrow) dmg += random.nextInt((int) dmg / 2 + 2);
        if (isOnFire()) hit.getEntity().igniteForSeconds(5.0f);
        if (hit.getEntity().hurtServer(sl, damageSources().arrow(this, getOwner()), dmg)) discard();
        else setDeltaMovement(getDeltaMovement().scale(-0.1));
    }
    @Override protected void onHitBlock(BlockHitResult hit) {
        inGround = true;
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
    }
    @Override protected boolean stopsAt(HitResult hit) { return true; }

    @Override public void tick() {
        if (!inGround) { super.tick(); return; }
        baseTick();
        if (++life >= 1200) discard();
        // Only ALLOWED arrows are picked up here; the game also lets creative players take
        // CREATIVE_ONLY ones.
        if (pickup == Pickup.ALLOWED && level() instanceof ServerLevel sl) {
            for (Player p : sl.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0), Player::isAlive)) {
                if (p.getInventory().add(pickupItem.copy())) { discard(); break; }
            }
        }
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
