// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A blaze's fireball: flies straight without gravity, burns and hurts (5) what it hits. */
public class SmallFireball extends Projectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }
    public SmallFireball(Level level, LivingEntity owner, Vec3 movement) {
        this(EntityTypes.SMALL_FIREBALL, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setDeltaMovement(movement);
    }

    @Override protected void onHitEntity(EntityHitResult hit) {
        if (!(level() instanceof ServerLevel sl) || hit.getEntity().fireImmune()) return;
        hit.getEntity().igniteForSeconds(5.0f);
        hit.getEntity().hurtServer(sl, damageSources().fireball(this, getOwner()), 5.0f);
    }
    /**
     * Hitting a block does nothing here, while the game sets fire beside the block when the
     * shooter is not a mob or mob griefing is on.
     */
    @Override protected void onHit(HitResult hit) {
        super.onHit(hit);
        discard();
    }
    @Override public void tick() {
        super.tick();
        if (tickCount > 100) discard();
    }
}
