// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** A lightning strike: unless visual only, it strikes the entities beside it once, then is gone. */
public class LightningBolt extends Entity {
    private boolean visualOnly;
    private @Nullable ServerPlayer cause;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void setVisualOnly(boolean b) { visualOnly = b; }
    public boolean isVisualOnly() { return visualOnly; }
    public void setCause(@Nullable ServerPlayer p) { cause = p; }
    public @Nullable ServerPlayer getCause() { return cause; }

    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        if (life == 2 && !visualOnly) {
            for (Entity e : sl.getEntitiesOfClass(Entity.class, getBoundingBox().inflate(3.0, 3.0, 3.0), e -> e != this && e.isAlive()))
                e.thunderHit(sl, this);
        }
        if (--life < 0) discard();
    }
}
