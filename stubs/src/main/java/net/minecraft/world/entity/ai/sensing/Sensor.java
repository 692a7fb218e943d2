// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** Fills brain memories from the world every scanRate brain ticks (the first tick scans at once). */
public abstract class Sensor<E extends LivingEntity> {
    private final int scanRate;
    private int timeToTick;

    protected Sensor() {
        this(20);
    }

    protected Sensor(int scanRate) {
        this.scanRate = scanRate;
    }

    public final void tick(ServerLevel level, E entity) {
        if (--timeToTick <= 0) {
            timeToTick = scanRate;
            doTick(level, entity);
        }
    }

    protected abstract void doTick(ServerLevel level, E entity);

    /** How far the entity senses and targets: its follow range. */
    protected static double range(LivingEntity entity) {
        return entity.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    public static boolean isEntityAttackable(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        return isEntityAttackableIgnoringLineOfSight(level, attacker, target) && attacker.hasLineOfSight(target);
    }

    public static boolean isEntityAttackableIgnoringLineOfSight(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        double r = range(attacker);
        return target.isAlive() && target.level() == level && attacker.canAttack(target)
                && !(target instanceof Player p && (p.isSpectator() || p.isCreative()))
                && attacker.distanceToSqr(target) <= r * r;
    }
}
