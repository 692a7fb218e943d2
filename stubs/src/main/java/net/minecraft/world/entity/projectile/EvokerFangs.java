// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** Evoker fangs: after their warm-up they bite (6 magic damage) what stands on them, then vanish. */
public class EvokerFangs extends Entity {
    private int warmupDelayTicks, lifeTicks = 22;
    private @Nullable LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, @Nullable LivingEntity owner) {
        this(EntityTypes.EVOKER_FANGS, level);
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        setYRot(yRot);
        setPos(x, y, z);
    }

    public @Nullable LivingEntity getOwner() { return owner; }

    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        // No entity event is sent, so clients get no bite animation or sound, which the game
        // signals once the warm-up ends.
        if (--warmupDelayTicks == -8) {
            for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0.0, 0.2), LivingEntity::isAlive)) {
                if (le != owner && (owner == null || !owner.isAlliedTo(le)))
                    le.hurtServer(sl, owner == null ? damageSources().magic() : damageSources().indirectMagic(this, owner), 6.0f);
            }
        }
        if (warmupDelayTicks < 0 && --lifeTicks < 0) discard();
    }
}
