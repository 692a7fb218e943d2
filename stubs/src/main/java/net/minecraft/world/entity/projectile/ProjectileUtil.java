// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Helpers for shooters. */
public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static InteractionHand getWeaponHoldingHand(LivingEntity e, Predicate<Item> isWeapon) {
        return isWeapon.test(e.getMainHandItem().getItem()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, @Nullable ItemStack weapon) {
        // Always a plain Arrow whatever the ammo item is; in the game the ammo's arrow item
        // creates it, so spectral or tipped arrows keep their kind.
        Arrow arrow = new Arrow(shooter.level(), shooter, ammo.isEmpty() ? ammo : ammo.copyWithCount(1), weapon);
        arrow.setBaseDamageFromMob(power);
        return arrow;
    }

    /** The nearest matching entity the entity's view ray meets within range, else the block it looks at. */
    public static HitResult getHitResultOnViewVector(Entity e, Predicate<Entity> filter, double range) {
        return getHitResultOnViewVector(e.level(), e, filter, range, 0.3);
    }

    /** The same among the entities of {@code level}, each box grown by {@code pickRadius}. */
    public static HitResult getHitResultOnViewVector(Level level, Entity e, Predicate<? super Entity> filter, double range, double pickRadius) {
        HitResult block = e.pick(range, 1.0f, false);
        Vec3 from = e.getEyePosition(), dir = e.getViewVector(1.0f);
        double reach = block.getType() == HitResult.Type.MISS ? range : block.getLocation().distanceTo(from);
        Vec3 to = from.add(dir.scale(reach));
        EntityHitResult best = null;
        double bestD = Double.MAX_VALUE;
        AABB sweep = e.getBoundingBox().expandTowards(dir.scale(reach)).inflate(1.0);
        for (Entity o : level.getEntities(e, sweep, filter)) {
            AABB box = o.getBoundingBox().inflate(pickRadius);
            var hit = box.clip(from, to);
            if (box.contains(from) || hit.isPresent()) {
                Vec3 at = hit.orElse(from);
                double d = from.distanceToSqr(at);
                if (d < bestD) { bestD = d; best = new EntityHitResult(o, at); }
            }
        }
        return best != null ? best : block;
    }
}
