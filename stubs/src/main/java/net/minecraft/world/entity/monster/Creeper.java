// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A creeper: once ignited it swells for 30 ticks, then is gone (its blast is the level's business). */
public class Creeper extends Monster {
    private int swell, swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int d) { swellDir = d; }
    public boolean isIgnited() { return ignited; }
    public void ignite() { ignited = true; }

    @Override public void tick() {
        if (isAlive() && !level().isClientSide()) {
            if (ignited) swellDir = 1;
            swell = Math.max(0, swell + swellDir);
            if (swell >= 30) discard();
        }
        super.tick();
    }
}
