// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A boat: carries passengers and moves by its delta (set by whoever paddles it). */
public abstract class AbstractBoat extends Entity {
    private boolean paddleLeft, paddleRight;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) { super(type, level); }

    public void setPaddleState(boolean left, boolean right) { paddleLeft = left; paddleRight = right; }
    public boolean getPaddleState(int side) { return side == 0 ? paddleLeft : paddleRight; }
    @Override public boolean isPickable() { return !isRemoved(); }

    @Override public void tick() {
        super.tick();
        if (isInWater()) setDeltaMovement(getDeltaMovement().x, Math.max(0, getDeltaMovement().y), getDeltaMovement().z);
        moveByDelta();
    }
}
