package ru.elnofen.core.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.Horde;
import ru.elnofen.core.colony.HordeTier;

/**
 * Орда преодолевает перепад высоты на пути к цели: спрыгивает с уступа вниз к близкой цели
 * или запрыгивает на уступ высотой до {@code tier.leap} блоков.
 */
public final class HordeLeapGoal extends Goal {
    private final Mob mob;
    private int cooldown;
    private double pushX, pushY, pushZ;
    private boolean high; // прыжок вверх на уступ (а не спуск)
    // Прыжки с одного и того же места: после трёх подряд - долгая пауза.
    private net.minecraft.core.BlockPos lastSpot;
    private int tries;

    public HordeLeapGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) { cooldown--; return false; }
        // Only a grounded mob out of water can push off.
        if (!mob.onGround() || mob.isInWater() || !(mob.level() instanceof ServerLevel sl)) return false;

        int colony = Horde.colonyOf(mob);
        if (!Horde.active(colony)) return false;
        // The digging mob holds the token and must stay at its block.
        if (Horde.isDigging(colony, mob.getUUID())) return false; // копающий не прыгает

        BlockPos goal = goalPos(sl);
        if (goal == null) return false;
        var here = mob.blockPosition();
        double dx = goal.getX() + 0.5 - mob.getX(), dz = goal.getZ() + 0.5 - mob.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Within half a block horizontally there is no direction to leap in.
        if (d < 0.5) return false;

        var dir = Direction.getApproximateNearest(dx, 0, dz);
        BlockPos front = here.relative(dir);
        // Неподгруженный чанк - данных нет, ждём.
        if (!ColonyManager.isLoaded(sl, front)) return idle();

        // ─── Спуск: цель на 4..24 блока ниже и не дальше 8 блоков, впереди пусто ───
        int drop = here.getY() - goal.getY();
        // Feet, head and floor in front are all non-solid, so there is a hole ahead.
        if (drop >= 4 && drop <= 24 && d <= 8.0 && !sl.getBlockState(front).isSolid()
                && !sl.getBlockState(front.above()).isSolid()
                && !sl.getBlockState(front.below()).isSolid()) {
            // This is a unit vector toward the goal scaled to 0.32, with no vertical push.
            pushX = dx / d * 0.32;
            pushZ = dz / d * 0.32;
            pushY = 0.0;
            high = false;
            return true;
        }

        // ─── Вверх на уступ высотой 2..leap, над ним два блока свободно ───
        HordeTier tier = Horde.tierOf(mob);
        if (!sl.getBlockState(front).isSolid()) return idle();
        int wall = 1;
        while (wall <= tier.leap && sl.getBlockState(front.above(wall)).isSolid()) wall++;
        // wall < 2 is a one-block step that normal walking handles. wall > leap means the wall is
        // too tall.
        if (wall < 2 || wall > tier.leap) return idle();
        BlockPos land = front.above(wall);
        if (!ColonyManager.isLoaded(sl, land)) return idle();
        // Two blocks of headroom are needed at the landing spot.
        if (sl.getBlockState(land).isSolid() || sl.getBlockState(land.above()).isSolid()) return idle(); // наверху нет места

        // Вертикальный толчок для подъёма на wall блоков (не больше 1.15); если своего прыжка
        // моба хватает - только толчок вперёд.
        double need = Math.min(1.15, Math.sqrt((wall + 0.4) / 6.94));
        double jump = mob.getAttributeValue(Attributes.JUMP_STRENGTH);
        pushY = need > jump ? need : 0.0;
        double horiz = 0.22;
        pushX = dx / d * horiz;
        pushZ = dz / d * horiz;
        high = true;
        return true;
    }

    private boolean idle() { cooldown = 5; return false; }

    private BlockPos goalPos(ServerLevel sl) {
        LivingEntity t = mob.getTarget();
        // Unlike the break goal, there is no dungeon march fallback here.
        return t != null ? t.blockPosition() : Horde.marchTarget(sl, mob);
    }

    @Override
    public boolean canContinueToUse() {
        // Each start is a single impulse, and stop follows right after.
        return false; // один прыжок, дальше ведёт обычная навигация
    }

    @Override
    public void start() {
        net.minecraft.core.BlockPos here = mob.blockPosition();
        // For example, a third leap from the same spot leads to a 100-call pause and a reset.
        tries = (lastSpot != null && lastSpot.closerThan(here, 2.0)) ? tries + 1 : 1;
        lastSpot = here;
        cooldown = tries >= 3 ? 100 : 15;
        if (tries >= 3) { tries = 0; lastSpot = null; }
        mob.getNavigation().stop();
        mob.getJumpControl().jump();
        // The push is added on top of the jump control's own jump.
        mob.push(pushX, pushY, pushZ);
        if (high && mob.level() instanceof ServerLevel sl)
            sl.sendParticles(ParticleTypes.CLOUD, mob.getX(), mob.getY() + 0.1, mob.getZ(), 4, 0.2, 0.05, 0.2, 0.02);
    }
}
