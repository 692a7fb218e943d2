package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Expansion;
import ru.elnofen.core.colony.Frontier;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Караван: колонисты идут к цели за вожаком (переселенцы {@link Expansion}, обоз
 * {@link Frontier}). Группа берётся через {@link #groupOf(WarVillager)}.
 *
 * <p>Вожак ждёт отставших, остальные держатся рядом с ним.
 */
public final class CaravanBehavior extends Behavior<WarVillager> {

    /** Вожак ждёт отставшего, если тот дальше минимума, но ближе максимума (квадраты расстояний). */
    private static final double LEADER_WAIT_MIN_SQR = 36.0;
    private static final double LEADER_WAIT_MAX_SQR = 1600.0;
    /** Дальше этого (квадрат расстояния) ведомый догоняет вожака. */
    private static final double FOLLOW_SQR = 16.0;

    /** Счётчик тиков: решения принимаются раз в 10 тиков. */
    private int ticks;

    public CaravanBehavior() {
        // Runs for at least 100 and at most 12000 ticks per start. It is then re-checked by the
        // start conditions.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 12_000);
    }

    /** Группа жителя: переселенцы, иначе обоз. */
    public static @Nullable Group groupOf(WarVillager body) {
        // A settler group takes precedence over a convoy group.
        Group settler = Expansion.groupOf(body);
        return settler != null ? settler : Frontier.groupOf(body);
    }

    /** Идёт ли житель в переселении или в обозе. */
    public static boolean marching(WarVillager body) {
        return Expansion.isSettler(body) || Frontier.isConvoy(body);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        return marching(body) && !body.isPanicking() && groupOf(body) != null;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long now) {
        ticks = 0;
        Group group = groupOf(body);
        body.setMood(group != null && group.leads(body) ? Mood.STAR : Mood.HOUSE, 40);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long now) {
        return marching(body) && !body.isPanicking() && groupOf(body) != null;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long now) {
        // Decisions run every 10th tick. The later checks for ticks % 60 and % 100 therefore only
        // fire on multiples of 10.
        if (++ticks % 10 != 0) {
            return;
        }
        Group group = groupOf(body);
        if (group == null) {
            return;
        }
        BlockPos target = group.target();
        if (group.leads(body)) {
            tickLeader(level, body, group, target);
        } else {
            tickFollower(level, body, group, target);
        }
    }

    /**
     * Вожак ведёт группу к цели и ждёт самого дальнего отставшего.
     */
    private void tickLeader(ServerLevel level, WarVillager leader, Group group, BlockPos target) {
        WarVillager laggard = null;
        // Only members between 6 and 40 blocks away count as laggards. Members closer than that
        // are treated as together, and those farther away are left behind.
        double worst = LEADER_WAIT_MIN_SQR;
        for (UUID memberId : group.members()) {
            // Unloaded or missing entities fail the instanceof check and are skipped.
            if (memberId.equals(group.leader())
                    || !(level.getEntity(memberId) instanceof WarVillager member)
                    || !member.isAlive()) {
                continue;
            }
            double d = member.distanceToSqr(leader);
            if (d > worst && d < LEADER_WAIT_MAX_SQR) {
                worst = d;
                laggard = member;
            }
        }
        // Within 6 blocks of the target the leader stops waiting and finishes the march.
        if (laggard != null && !leader.blockPosition().closerThan(target, 6.0)) {
            // Стоим и ждём отставшего.
            leader.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            leader.getLookControl().setLookAt(laggard, 30f, 30f);
            if (ticks % 100 == 0) {
                leader.setMood(Mood.TIRED, 30);
            }
            return;
        }
        // The leader stops within 3 blocks of the target.
        if (!leader.blockPosition().closerThan(target, 3.0)) {
            // Путь обновляется раз в 60 тиков или когда цели ходьбы нет.
            if (ticks % 60 == 0 || !leader.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                BehaviorHelper.walkToNow(leader, target, 0.85f, 3);
            }
        } else {
            leader.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /** Хвост идёт за вожаком, близко, чтобы колонна была колонной, а не россыпью. */
    private void tickFollower(ServerLevel level, WarVillager body, Group group, BlockPos target) {
        // If the leader is dead or not loaded, followers head straight for the target.
        WarVillager leader = level.getEntity(group.leader()) instanceof WarVillager member
                && member.isAlive() ? member : null;
        BlockPos follow = leader != null ? leader.blockPosition() : target;
        double d = leader != null ? leader.distanceToSqr(body) : body.blockPosition().distSqr(target);
        // Followers catch up once they are more than 4 blocks away (squared distance 16).
        if (d > FOLLOW_SQR) {
            BehaviorHelper.walkToNow(body, follow, 0.95f, 2);
        } else {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            if (leader != null) {
                body.getLookControl().setLookAt(leader, 30f, 30f);
            }
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long now) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    /** Чей обоз и куда. */
    public record Group(UUID leader, List<UUID> members, BlockPos target) {
        public boolean leads(WarVillager body) {
            return body.getUUID().equals(leader);
        }
    }
}
