// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** A vex: flies (no gravity), may have an owner and a limited life, after which it wastes away. */
public class Vex extends Monster {
    private @Nullable Mob owner;
    private @Nullable BlockPos boundOrigin;
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public @Nullable Mob getOwner() { return owner; }
    public void setOwner(@Nullable Mob owner) { this.owner = owner; }
    public @Nullable BlockPos getBoundOrigin() { return boundOrigin; }
    public void setBoundOrigin(@Nullable BlockPos pos) { boundOrigin = pos; }
    public void setLimitedLife(int ticks) { hasLimitedLife = true; limitedLifeTicks = ticks; }

    @Override public void tick() {
        super.tick();
        if (hasLimitedLife && --limitedLifeTicks <= 0 && level() instanceof ServerLevel sl && isAlive()) {
            limitedLifeTicks = 20;
            hurtServer(sl, damageSources().generic(), 1.0f);
        }
    }
}
