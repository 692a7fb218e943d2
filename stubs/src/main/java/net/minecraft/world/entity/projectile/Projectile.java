// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import org.jspecify.annotations.Nullable;

/**
 * A flying thing with an owner. Each tick it flies straight by its delta (with gravity unless it
 * has none); the first entity its path touches, or the first solid block, is hit, after Forge's
 * ProjectileImpactEvent has had its say.
 */
public abstract class Projectile extends Entity {
    private @Nullable UUID ownerId;
    private @Nullable Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(@Nullable Entity owner) {
        cachedOwner = owner;
        ownerId = owner == null ? null : owner.getUUID();
    }
    public @Nullable Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerId != null && level() instanceof ServerLevel sl) cachedOwner = sl.getEntity(ownerId);
        return cachedOwner;
    }

    /** Sets the delta toward (x, y, z) at the given speed, spread by inaccuracy. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 d = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(d);
        setYRot((float) Math.toDegrees(Math.atan2(d.x, d.z)));
        setXRot((float) Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
    }

    public static <T extends Projectile> T spawnProjectileUsingShoot(T projectile, ServerLevel level, ItemStack stack,
                                                                   double x, double y, double z, float velocity, float inaccuracy) {
        projectile.shoot(x, y, z, velocity, inaccuracy);
        level.addFreshEntity(projectile);
        return projectile;
    }

    protected boolean canHitEntity(Entity e) {
        return e.isAlive() && e.isAttackable() && !e.isSpectator() && e != getOwner() && e.getVehicle() != getOwner();
    }

    /** Flies one tick; a hit may stop it (then it stays where it hit, or is gone). */
    protected void flyAndHit() {
        Vec3 from = position(), d = getDeltaMovement(), to = from.add(d);
        if (level() instanceof ServerLevel sl) {
            AABB sweep = getBoundingBox().expandTowards(d).inflate(0.3);
            // Matching entities in the swept box are tried in list order, not nearest first as in
            // the game.
            for (Entity e : sl.getEntitiesOfClass(Entity.class, sweep, this::canHitEntity)) {
                if (impact(new EntityHitResult(e, e.position()))) return;
            }
            double len = d.length();
            for (double t = 0; t <= len; t += 0.25) {
                Vec3 at = len == 0 ? from : from.add(d.scale(t / len));
                BlockPos p = BlockPos.containing(at.x, at.y, at.z);
                // Blocks are sampled every 0.25 along the path rather than ray-clipped against
                // their shapes as in the game.
                if (sl.getBlockState(p).isSolid()) {
                    if (impact(new BlockHitResult(at, net.minecraft.core.Direction.getApproximateNearest(-d.x, -d.y, -d.z), p, false))) return;
                    break;
                }
            }
        }
        setPos(to.x, to.y, to.z);
        double drag = isInWater() ? 0.8 : 0.99;
        setDeltaMovement(d.x * drag, isNoGravity() ? d.y * drag : d.y * drag - getDefaultGravity(), d.z * drag);
    }

    /** True when the projectile stopped here. */
    private boolean impact(HitResult hit) {
        ProjectileImpactEvent.ImpactResult r = ProjectileImpactEvent.BUS.fire(new ProjectileImpactEvent(this, hit)).getImpactResult();
        if (r == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY && hit instanceof EntityHitResult) return false;
        if (r == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) { discard(); return true; }
        onHit(hit);
        return isRemoved() || stopsAt(hit);
    }
    protected boolean stopsAt(HitResult hit) { return true; }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult eh) onHitEntity(eh);
        else if (hit instanceof BlockHitResult bh) onHitBlock(bh);
    }
    protected void onHitEntity(EntityHitResult hit) {}
    protected void onHitBlock(BlockHitResult hit) {}

    /**
     * Applies to every projectile that does not override it, arrows included, which in the game
     * fall 0.05 a tick; the game's base class has no gravity.
     */
    @Override protected double getDefaultGravity() { return 0.03; }

    @Override public void tick() {
        super.tick();
        if (!isRemoved()) flyAndHit();
        // The game's base projectile has no such 1200-tick limit.
        if (tickCount > 1200) discard();
    }
}
