// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Turns a wanted position (or a strafe) into the mob's horizontal delta movement for this tick;
 * like the game's, a request lasts one tick, so callers repeat it while they want to move.
 */
public class MoveControl<T extends Mob> {
    public enum Operation { WAIT, MOVE_TO, STRAFE }

    protected final T mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(T mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        strafeForwards = forwards;
        strafeRight = right;
        speedModifier = 0.5;
        operation = Operation.STRAFE;
    }

    /** Blocks per tick at this speed modifier: about 0.35 of the mob's movement speed. */
    protected double step(double speed) {
        return 0.35 * speed * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    public void tick() {
        Vec3 delta = mob.getDeltaMovement();
        if (operation == Operation.STRAFE) {
            float yaw = (float) Math.toRadians(mob.getYRot());
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            double len = Math.sqrt(strafeForwards * strafeForwards + strafeRight * strafeRight);
            if (len > 1.0E-4) {
                double k = step(speedModifier) / len;
                mob.setDeltaMovement((fx * strafeForwards - fz * strafeRight) * k, delta.y,
                        (fz * strafeForwards + fx * strafeRight) * k);
            }
        } else if (operation == Operation.MOVE_TO) {
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < 1.0E-4) {
                mob.setDeltaMovement(0.0, delta.y, 0.0);
            } else {
                double k = Math.min(step(speedModifier), dist) / dist;
                mob.setDeltaMovement(dx * k, delta.y, dz * k);
                mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx))) - 90.0F);
            }
        }
        operation = Operation.WAIT;
    }
}
