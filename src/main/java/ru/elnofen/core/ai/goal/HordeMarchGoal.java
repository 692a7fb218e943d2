package ru.elnofen.core.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import ru.elnofen.core.colony.Horde;

/**
 * Моб Мора идёт к цели орды ({@link Horde#marchTarget}): к алтарю колонии, а базовый отряд - к
 * базе врага. Путь до стены тоже годится: моб упирается в неё, и {@link HordeBreakGoal} видит, что
 * он застрял.
 */
public final class HordeMarchGoal extends Goal {
    /** Within 3 blocks (9 = 3²) of the goal, as in HordeBreakGoal, the march is over. */
    private static final double ARRIVED_SQ = 9.0;
    /** Ticks between path updates. */
    private static final int REPATH = 20;

    private final Mob mob;
    private BlockPos target;
    private int cooldown, repath;

    public HordeMarchGoal(Mob mob) {
        this.mob = mob;
        // Only MOVE is claimed, so the mob's own look and targeting goals run alongside.
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // A mob with a target fights instead of marching.
        if (mob.getTarget() != null) return false;
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = 10;
        if (!marching() || !(mob.level() instanceof ServerLevel sl)) return false;
        target = Horde.marchTarget(sl, mob);
        return target != null && mob.blockPosition().distSqr(target) > ARRIVED_SQ;
    }

    /** The horde is on, and the mob does not hold the dig token (the digger stays at its block). */
    private boolean marching() {
        int colony = Horde.colonyOf(mob);
        return Horde.active(colony) && !Horde.isDigging(colony, mob.getUUID());
    }

    @Override
    public boolean canContinueToUse() {
        return target != null && mob.getTarget() == null && marching()
                && mob.blockPosition().distSqr(target) > ARRIVED_SQ;
    }

    @Override
    public void start() {
        // 0 so the first tick paths at once.
        repath = 0;
    }

    @Override
    public void stop() {
        target = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (--repath > 0) return;
        repath = REPATH;
        if (!(mob.level() instanceof ServerLevel sl)) return;
        BlockPos fresh = Horde.marchTarget(sl, mob);
        // A null result keeps the old target; canContinueToUse ends the goal once the horde is over.
        if (fresh != null) target = fresh;
        // The path is renewed even when it is partial and ends at a wall: the mob keeps pressing
        // there instead of giving up, which is what lets the break goal find it stuck.
        mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.0);
    }
}
