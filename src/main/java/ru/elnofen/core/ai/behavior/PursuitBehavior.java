/*
 * Drives a colony villager's part in a shared colony pursuit. It runs while Pursuit.chasing holds
 * and the villager is not sleeping, panicking, retreating or feinting, and it acts on every tenth
 * tick. Each acting tick reads the villager's role from the colony's Pursuit: ambushers are handed
 * to Tricks, a live visible target is approached through reach, and otherwise the villager walks
 * to its sweep point or to the target's last known position. When progress stalls it tries
 * NavTuning.tryBuildStep, and it counts each built step both in the shared Pursuit and in climbed,
 * which stop reports to Vertical.pursuitEnded and then clears.
 */
package ru.elnofen.core.ai.behavior;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.Tricks;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.SiegePlan;
import ru.elnofen.core.colony.Simulation;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

public final class PursuitBehavior extends Behavior<WarVillager> {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Ticks since start. Work runs only when it is a multiple of 10, and multiples of 40, 60 and
     * 100 pace re-pathing, moods and debug logging.
     */
    private int timer;
    /**
     * Stall counter fed through BehaviorHelper.stuckTicks. It is reset after a built step and
     * whenever the villager is within reach of its goal.
     */
    private int stuck;
    /**
     * One-element holder for the last recorded position, handed to BehaviorHelper.stuckTicks
     * together with stuck; start seeds it with the current position.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Last walk target this behavior set. A goal that differs from it forces an immediate re-path
     * instead of waiting for the periodic refresh.
     */
    private BlockPos lastGoal;
    /**
     * Ступенек, построенных за эту погоню, — для {@link Vertical#pursuitEnded}.
     */
    private int climbed;

    public PursuitBehavior() {
        // No required memories; the vanilla Behavior bounds are 200 ticks minimum and 2400 ticks
        // maximum run time.
        super(Map.of(), 200, 2400);
    }

    /**
     * Учитывает построенную ступеньку и в общей погоне, и в этом поведении.
     */
    private void climb(Pursuit pursuit) {
        pursuit.climbs++;
        climbed++;
    }

    /** Условие одно для «можно начинать» и «можно продолжать». */
    private static boolean applies(WarVillager body) {
        return Pursuit.chasing(body)
                && !body.isSleeping()
                && !body.isPanicking()
                && !body.isRetreating()
                && !Tricks.feinting(body);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // стаггер: проверка только на одном из каждых десяти тиков мозга
        return body.brainTicks() % 10 == 4 && applies(body);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        return applies(body);
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        this.timer = 0;
        this.stuck = 0;
        this.lastPos[0] = body.position();
        this.lastGoal = null;
        // Ranged jobs show ARROW and the others show SWORD.
        body.setMood(body.getJob().isRanged() ? Mood.ARROW : Mood.SWORD, 40);
        // свежая погоня: отложенная остановка снимается
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony != null) {
            Pursuit.of(colony).stopPending = false;
        }
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        // The increment comes before the check, so the first acting tick is at timer 10.
        timer++;
        if (timer % 10 != 0) {
            return;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) {
            return;
        }
        Pursuit pursuit = Pursuit.of(colony);
        // Roles are keyed by entity id. A villager without an entry still passes applies, but it
        // does nothing here.
        Pursuit.Role role = pursuit.roles.get(body.getId());
        if (role != null) {
            // Called for every role holder, including one that is digging, because it comes before
            // the digging check.
            body.noteMission(gameTime);
        }
        if (role == null || Pursuit.digging(body)) {
            // без роли или занят копанием — здесь делать нечего
            return;
        }

        LivingEntity target = body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (Debug.ENABLED && timer % 100 == 0) {
            LOGGER.info("elnofen/pursue-body: {} роль {} цель {} ходьба {} застрял {} недостижимо {}",
                    body.getVillagerName(), role,
                    target != null ? target.blockPosition().toShortString() : "-",
                    NavTuning.walkTargetPos(body) != null ? NavTuning.walkTargetPos(body).toShortString() : "-",
                    body.stuckTicks(),
                    NavTuning.unreachableFor(body, gameTime));
        }
        // Ambushers return here whether or not they have a target.
        if (role == Pursuit.Role.AMBUSH) {
            Tricks.tickAmbusher(level, colony, pursuit, body, target, gameTime);
            return;
        }
        if (target != null && target.isAlive()) {
            // цель видна: выходим из засады и пробиваемся к ней
            Tricks.leaveAmbush(body);
            reach(level, colony, pursuit, body, target, gameTime);
            return;
        }

        // Цели нет: прочёсывающие идут к своей точке, остальные — к последнему известному месту цели.
        Tricks.leaveAmbush(body);
        BlockPos goal = role == Pursuit.Role.SWEEP
                ? pursuit.points.get(body.getId())
                : pursuit.lastKnown;
        if (goal == null) {
            return;
        }
        // лучникам достаточно подойти на расстояние выстрела
        int reachDist = body.getJob().isRanged() ? 6 : 2;
        // closerThan is strict. A melee villager (reachDist 2) counts as arrived under 3.5 blocks,
        // and a ranged one (reachDist 6) under 7.5 blocks.
        if (body.blockPosition().closerThan(goal, reachDist + 1.5)) {
            if (timer % 60 == 0) {
                body.setMood(Mood.EYE, 30);
            }
            stuck = 0;
            return;
        }
        // Re-path when the goal changed, on every sixth acting tick, or when the walk target
        // memory has been cleared.
        if (!goal.equals(lastGoal) || timer % 60 == 0 || !body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
            BehaviorHelper.walkToNow(body, goal, 0.65F, reachDist);
            lastGoal = goal;
        }
        stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
        // Either the local stall count has reached 60 or navigation has reported the target
        // unreachable for more than 60 ticks.
        if (stuck >= 60 || NavTuning.unreachableFor(body, gameTime) > 60L) {
            // застряли — пробуем построить ступеньку
            if (NavTuning.tryBuildStep(level, colony, body, goal, gameTime)) {
                this.stuck = 0;
                climb(pursuit);
            }
        }
    }

    /**
     * Пробивается к видимой цели: отмечает недостижимость (высота, глубина, вода),
     * подходит к основанию под целью и строит ступеньки, подкапывает или спускается.
     */
    private void reach(ServerLevel level, ColonyState colony, Pursuit pursuit,
                       WarVillager body, LivingEntity target, long gameTime) {
        // dy is a whole-block height difference. The horizontal distance runs from the villager's
        // exact position to the centre of the target's block, with no vertical part.
        BlockPos targetPos = target.blockPosition();
        BlockPos feet = body.blockPosition();
        int dy = targetPos.getY() - feet.getY();
        double dx = targetPos.getX() + 0.5 - body.getX();
        double dz = targetPos.getZ() + 0.5 - body.getZ();
        double distSq = dx * dx + dz * dz;
        boolean stalled = NavTuning.unreachableFor(body, gameTime) > 40L
                || body.stuckTicks() >= 40;

        // цель в воздухе: ступеньки не строим, ближний бой держится под ней
        boolean sky = dy >= 3 && Vertical.airborne(level, target);
        if (sky) {
            // 32 * 32 limits the check to targets within 32 blocks horizontally.
            if (distSq <= 32 * 32) {
                Vertical.unreachable(body, Vertical.Why.SKY);
            }
            if (body.getJob().isRanged()) {
                return;
            }
            if (timer % 40 == 0 || !body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                // The base under an airborne target is re-chosen every 40 ticks, or sooner when
                // there is no walk target.
                BlockPos under = base(level, targetPos, feet);
                if (under != null) {
                    BehaviorHelper.walkToNow(body, under, 0.65F, 2);
                    lastGoal = under;
                }
            }
            return;
        }

        // вблизи отмечаем, почему цель недостижима: высота, глубина или вода
        if (distSq <= 32 * 32) {
            // The checks are an else-if chain, so at most one reason is noted per call, with
            // height taking priority, then depth, then water.
            if (dy > Vertical.climbLimit(level, colony, body, gameTime)) {
                pursuit.noteUnreachable("height", gameTime);
            } else if (dy < -8 && SiegePlan.digTarget(colony, body) == null
                    && !Vertical.canDescend(level, colony, body, gameTime)) {
                pursuit.noteUnreachable("depth", gameTime);
            } else if (stalled && Simulation.underwater(level, target)
                    && !DiveBehavior.canDive(level, colony, body, target)) {
                pursuit.noteUnreachable("water", gameTime);
            }
        }

        // цель высоко и рядом — сначала пробуем подкоп
        if (dy < 4 || !(distSq <= 3.5 * 3.5)
                || !Vertical.undercut(level, colony, body, target, gameTime)) {
            if (dy >= 3 && distSq <= 16 * 16) {
                Pursuit.climbing(body, colony, gameTime, 40L);
                // 3.2 squared is about 1.79 blocks. Beyond that the villager walks to a base
                // column; closer in, it stands still and builds upward.
                if (distSq > 3.2) {
                    BlockPos base = base(level, targetPos, feet);
                    if (Debug.ENABLED && timer % 100 == 0) {
                        LOGGER.info("elnofen/pursue-body: {} лезть: dy {} flat {} основание {}",
                                body.getVillagerName(), dy, (int) Math.sqrt(distSq), base);
                    }
                    if (base != null) {
                        if (!base.equals(lastGoal) || timer % 40 == 0
                                || !body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                            BehaviorHelper.walkToNow(body, base, 0.65F, 1);
                            lastGoal = base;
                        }
                        if (stalled && NavTuning.tryBuildStep(level, colony, body, targetPos, gameTime)) {
                            climb(pursuit);
                        }
                    } else if (stalled && NavTuning.tryBuildStep(level, colony, body, targetPos, gameTime)) {
                        climb(pursuit);
                    }
                } else {
                    body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    body.getNavigation().stop();
                    // A step is only attempted from the ground or from water, not mid-jump.
                    if (body.onGround() || body.isInWater()) {
                        // прямо под целью — строим ступеньку вверх
                        if (NavTuning.tryBuildStep(level, colony, body, targetPos, gameTime)) {
                            climb(pursuit);
                            if (timer % 40 == 0) {
                                body.setMood(Mood.BUILD, 30);
                            }
                        }
                    }
                }
            } else if (dy <= -3 && stalled) {
                Vertical.descend(level, colony, pursuit, body, target, gameTime);
            }
        }
    }

    /**
     * Ближайшая к ногам клетка рядом с целью, где поверхность ниже цели хотя бы на два блока
     * и не глубже шести блоков под ногами; {@code null}, если такой нет.
     */
    private static BlockPos base(ServerLevel level, BlockPos target, BlockPos feet) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans the eight columns around the target, skipping the target's own column.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int x = target.getX() + dx;
                int z = target.getZ() + dz;
                // The loaded check uses the villager's feet height, not the surface height.
                if (!ColonyManager.isLoaded(level, new BlockPos(x, feet.getY(), z))) {
                    continue;
                }
                int top = TownPlanner.groundTop(level, x, z);
                // слишком высоко (почти у цели) или слишком глубоко под нами
                if (top >= target.getY() - 1 || top < feet.getY() - 6) {
                    continue;
                }
                BlockPos candidate = new BlockPos(x, top + 1, z);
                double dist = candidate.distSqr(feet);
                // The comparison is strict, so on equal distances the first column in scan order
                // wins.
                if (dist < bestDist) {
                    bestDist = dist;
                    best = candidate;
                }
            }
        }
        return best;
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState colony = ColonyManager.colonyOf(body);
        // Called even when colony is null; climbed is then cleared so the next run counts from
        // zero.
        Vertical.pursuitEnded(level, colony, body, climbed, gameTime);
        climbed = 0;
        Tricks.leaveAmbush(body);
        if (colony != null) {
            Tricks.pursuitStopped(level, colony, body, Pursuit.of(colony), gameTime);
        }
    }
}
