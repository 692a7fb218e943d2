// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Fired when a projectile hits something; listeners may change what the hit does. */
public class ProjectileImpactEvent extends EntityEvent {
    public static final EventBus<ProjectileImpactEvent> BUS = EventBus.create(ProjectileImpactEvent.class);
    private final HitResult ray;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
    }

    public Projectile getProjectile() { return (Projectile) getEntity(); }

    public HitResult getRayTraceResult() { return ray; }

    public ImpactResult getImpactResult() { return result; }

    public void setImpactResult(ImpactResult result) { this.result = result; }

    public enum ImpactResult {
        /** The hit goes on as usual. */
        DEFAULT,
        /** The entity hit is ignored and the projectile flies on. */
        SKIP_ENTITY,
        /** The projectile stops here, hitting as usual. */
        STOP_AT_CURRENT,
        /** The projectile stops here and does no damage. */
        STOP_AT_CURRENT_NO_DAMAGE
    }
}
