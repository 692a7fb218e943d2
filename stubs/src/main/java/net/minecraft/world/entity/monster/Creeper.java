// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A creeper: it walks up to its target and swells when within 3 blocks; after 30 ticks of swelling
 * it bursts, hurting the living entities within 3 blocks (blocks are left as they are), and is gone.
 */
public class Creeper extends Monster {
    private int swell, swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int d) { swellDir = d; }
    public boolean isIgnited() { return ignited; }
    public void ignite() { ignited = true; }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        LivingEntity t = getTarget();
        if (t != null && t.isAlive()) {
            if (tickCount % 10 == 0) getNavigation().moveTo(t, 1.0);
            swellDir = distanceToSqr(t) < 9.0 ? 1 : -1;
        } else swellDir = -1;
        if (ignited) swellDir = 1;
        swell = Math.max(0, swell + swellDir);
        if (swell >= 30) {
            for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.0), e -> e != this && e.isAlive())) {
                float dmg = (float) (12.0 * (1.0 - Math.sqrt(le.distanceToSqr(this)) / 6.0));
                if (dmg > 0) le.hurtServer(level, damageSources().explosion(this, this), dmg);
            }
            discard();
        }
    }
}
