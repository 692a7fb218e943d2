// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/**
 * A lingering cloud: after its wait time, every 5 ticks it gives its potion's effects to living
 * entities inside its radius; the radius changes per tick and per use, and it ends after its duration.
 */
public class AreaEffectCloud extends Entity {
    private PotionContents potionContents = PotionContents.EMPTY;
    private float radius = 3.0f, radiusOnUse, radiusPerTick;
    private int duration = -1, waitTime = 20, durationOnUse;
    private @Nullable LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); noPhysics = true; }
    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityTypes.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void setOwner(@Nullable LivingEntity owner) { this.owner = owner; }
    public @Nullable LivingEntity getOwner() { return owner; }
    public float getRadius() { return radius; }
    public void setRadius(float r) { radius = r; }
    public void setRadiusOnUse(float r) { radiusOnUse = r; }
    public void setRadiusPerTick(float r) { radiusPerTick = r; }
    public int getDuration() { return duration; }
    public void setDuration(int d) { duration = d; }
    public void setDurationOnUse(int d) { durationOnUse = d; }
    public void setWaitTime(int t) { waitTime = t; }
    public void setPotionContents(PotionContents p) { potionContents = p; }

    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        if (duration != -1 && tickCount - waitTime >= duration || radius < 0.5f) { discard(); return; }
        if (tickCount < waitTime) return;
        if (radiusPerTick != 0) radius += radiusPerTick;
        if (tickCount % 5 != 0) return;
        // The real cloud records each entity it hits and skips it until its reapplication delay
        // has passed. This stub keeps no such record, so an entity that stays inside gets the
        // effects again on every fifth tick.
        for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius, 0.5, radius), LivingEntity::isAlive)) {
            double dx = le.getX() - getX(), dz = le.getZ() - getZ();
            if (dx * dx + dz * dz > radius * radius) continue;
            for (MobEffectInstance e : potionContents.getAllEffects()) le.addEffect(new MobEffectInstance(e), this);
            if (radiusOnUse != 0) radius += radiusOnUse;
            if (durationOnUse != 0 && duration != -1) duration += durationOnUse;
        }
    }
}
