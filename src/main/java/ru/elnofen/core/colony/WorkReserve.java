package ru.elnofen.core.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.WarVillager;

/**
 * ЗАПАС ТРУДА — кто из жителей остаётся на своей работе, когда деревня
 * поднимается по тревоге или уходит на войну.
 */
public final class WorkReserve {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private WorkReserve() {
    }

    /**
     * Сколько рук запасается в каждом деле при заданном числе работников.
     * Фермерам и строителям — половина, прочим запасаемым делам — треть,
     * но не меньше одного.
     */
    public static int reservedCount(ru.elnofen.core.colony.Job job, int total) {
        // A zero or negative headcount reserves nobody, so the max(1, …) floor below never
        // reserves from an empty job.
        if (total <= 0) return 0;
        return switch (job) {
            // Half rounded up: 5 farmers keep 3, and a lone farmer is always kept.
            case FARMER     -> Math.max(1, (total + 1) / 2);
            case BUILDER    -> Math.max(1, (total + 1) / 2);
            // A third rounded down, lifted to one: 7 keep 2, and 2 keep 1.
            case LUMBERJACK -> Math.max(1, total / 3);
            case MINER      -> Math.max(1, total / 3);
            case HUNTER     -> Math.max(1, total / 3);
            case SCHOLAR    -> Math.max(1, total / 3);
            default         -> 0;
        };
    }

    /** Какие дела держит запас вообще. */
    public static boolean reservable(ru.elnofen.core.colony.Job job) {
        return job == ru.elnofen.core.colony.Job.FARMER
                || job == ru.elnofen.core.colony.Job.BUILDER
                || job == ru.elnofen.core.colony.Job.LUMBERJACK
                || job == ru.elnofen.core.colony.Job.MINER
                || job == ru.elnofen.core.colony.Job.HUNTER
                || job == ru.elnofen.core.colony.Job.SCHOLAR;
    }

    /** Считает ли колония этого жителя в мирном запасе своего же дела. */
    public static boolean reserved(ServerLevel level, ColonyState colony,
                                   WarVillager body) {
        ru.elnofen.core.colony.Job job = body.getJob();
        // A destroyed colony or a job outside the reservable set never holds reserve.
        if (colony == null || colony.destroyed || !reservable(job)) return false;
        // Когда колония поднимает всех, запаса нет.
        long gt = level.getGameTime();
        if (ru.elnofen.core.colony.Army.allHands(colony, gt)) return false;
        ColonyManager mgr = ColonyManager.get();
        java.util.List<WarVillager> members = mgr.aliveMembers(level, colony);
        // The snapshot must be sorted in UUID natural order, because rank() searches it with
        // binarySearch.
        java.util.UUID[] ranks = mgr.runtime(colony).reserveRanks(members, job, gt);
        int rank = WorkReserve.rank(ranks, body.getUUID());
        // The count comes from the snapshot length, not from the live member list. Only the first
        // reservedCount entries stay at work.
        return rank >= 0 && rank < reservedCount(job, ranks.length);
    }

    /**
     * Бросит ли этого жителя работу из-за тревоги колонии.
     * <p>
     * Боевые роли и общий сбор бросают всегда. Мирные жители с инструментом-оружием
     * поднимаются только при высокой угрозе и если они не в запасе: в первые
     * 200 тиков тревоги — все, позже — лишь те, кто ближе 32 блоков к месту тревоги.
     */
    public static boolean alarmStopsWork(ServerLevel level, ColonyState colony,
                                         WarVillager body) {
        if (colony == null) return false;
        long gt = level.getGameTime();
        if (!colony.alarmActive(gt)) return false;
        ru.elnofen.core.colony.Job job = body.getJob();
        // Боевые роли и общий сбор бросают работу всегда.
        if (job.isWarParty() || ru.elnofen.core.colony.Army.allHands(colony, gt)) return true;
        // Без инструмента, годного для боя, житель на тревогу не идёт.
        if (!JobCombat.toolFighter(job)) return false;
        // Слабая угроза мирных жителей не поднимает.
        if (ru.elnofen.core.colony.Army.threatLevel(colony, gt) < 3) return false;
        // Запасник остаётся на работе при любой тревоге.
        if (reserved(level, colony, body)) return false;
        // В начале тревоги поднимаются все, затем — только находящиеся рядом с ней.
        long since = colony.alarmSince >= 0 ? gt - colony.alarmSince : 0L;
        // A negative alarmSince gives since = 0, so the alarm counts as just started and every
        // eligible villager rises.
        if (since <= 200L) return true;
        BlockPos at = ru.elnofen.core.colony.Alarm.alarmPoint(colony, gt);
        // After the first 200 ticks a null alarm point raises no one. Otherwise the villager must
        // be strictly closer than 32 blocks.
        return at != null && body.blockPosition().closerThan(at, 32);
    }

    /**
     * Должен ли житель бросить обычную работу: нет живой колонии, тушит пожар,
     * поднят тревогой или идёт с отрядом на войну.
     */
    public static boolean stopsWork(ServerLevel level, ColonyState colony,
                                    WarVillager body) {
        if (colony == null || colony.destroyed) return true;
        // Пожарный отряд бросает обычную работу.
        if (!Duty.is(body, Duty.Kind.FIREFIGHT)
                && !ColonyManager.get().runtime(colony).fireCrew.containsKey(body.getId())) {
            // These checks run only for villagers outside the fire crew. Firefighters fall through
            // to true.
            if (alarmStopsWork(level, colony, body)) return true;
            if (colony.warActive() && body.inWarParty(colony)) return true;
            return false;
        }
        return true;
    }

    /** Номер участника в снимке запаса, либо точка вставки, если его там нет. */
    private static int rank(java.util.UUID[] ranks, java.util.UUID id) {
        int r = java.util.Arrays.binarySearch(ranks, id);
        // A missing id yields its insertion point, for example r = -3 gives 2, and the caller then
        // compares it with reservedCount.
        return r >= 0 ? r : -r - 1;
    }

}
