package ru.elnofen.core.ai.behavior.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.BoatNav;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.CommandMode;

/** Общий код поведений: проверка занятости, подача целей движения и выборка рабочих точек здания. */
public final class BehaviorHelper {

    // Скорости хода по роду работы
    public static final float SPEED_STROLL = 0.45f, SPEED_WORK = 0.55f, SPEED_BRISK = 0.60f,
            SPEED_HURRY = 0.65f, SPEED_FLEE = 0.75f;

    private BehaviorHelper() {
    }

    /** Занят сном / боем / поиском помощи / приказом игрока / миссией — повседневные поведения отступают. */
    public static boolean busy(WarVillager body) {
        return body.isSleeping() || body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                || body.isSeekingAid() || CommandMode.ordered(body) || Relations.onMission(body)
                // переправа на лодке
                || BoatNav.crossing(body);
    }

    /** То же, но дело {@code own} считается своим и занятостью не является. */
    public static boolean busyExcept(WarVillager body, ru.elnofen.core.ai.Duty.Kind own) {
        if (body.isSleeping() || body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET))
            return true;
        ru.elnofen.core.ai.Duty.Kind kind = ru.elnofen.core.ai.Duty.of(body);
        // Any other duty counts as busy. Having no duty falls through to the remaining checks.
        if (kind != null && kind != own) return true;
        return ru.elnofen.core.colony.Expansion.isSettler(body)
                || ru.elnofen.core.colony.Frontier.isConvoy(body)
                || ru.elnofen.core.colony.Feud.isRaider(body)
                || BoatNav.crossing(body)
                || (own != ru.elnofen.core.ai.Duty.Kind.ESCORT
                        && ru.elnofen.core.ai.behavior.EscortBehavior.isEscorting(body));
    }

    /** Подаёт цель движения сразу, перезаписывая текущую. */
    public static void walkToNow(WarVillager body, BlockPos pos, float speed, int closeEnough) {
        BehaviorUtils.setWalkAndLookTargetMemories(body, pos, speed, closeEnough);
    }

    /** То же для живой цели. */
    public static void walkToNow(WarVillager body, LivingEntity target, float speed, int closeEnough) {
        BehaviorUtils.setWalkAndLookTargetMemories(body, target, speed, closeEnough);
    }

    /** Подаёт цель, только если в памяти ещё нет цели движения. */
    public static void walkTo(WarVillager body, BlockPos pos, float speed, int closeEnough) {
        // An existing walk target is never replaced, so a behaviour that needs to redirect must
        // use walkToNow.
        if (!body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET))
            walkToNow(body, pos, speed, closeEnough);
    }

    /**
     * Счётчик застревания: растёт, пока тело почти не сдвигается с запомненной позиции, иначе
     * сбрасывается в 0. {@code lastPos} — состояние вызывающего поведения.
     *
     * <p>Если цель движения недостижима дольше 100 тиков, возвращает {@code 100000} — заведомо
     * больше любого порога застревания.
     */
    public static int stuckTicks(WarVillager body, Vec3[] lastPos, int stuck) {
        net.minecraft.world.entity.ai.Brain<WarVillager> rb = body.getBrain();
        if (rb.hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)) {
            // The memory is known to be present here. The MAX_VALUE fallback would make the
            // difference negative, so it never triggers the early return.
            long since = rb.getMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE).orElse(Long.MAX_VALUE);
            // 100 ticks is about five seconds at 20 ticks per second.
            if (body.level().getGameTime() - since > 100L)
                return 100000;
        }
        Vec3 pos = body.position();
        // 2.25 is 1.5 blocks squared. The anchor is not moved while counting, so slow drift keeps
        // counting until it leaves that radius. The first call, with a null anchor, just records
        // the position.
        if (lastPos[0] != null && pos.distanceToSqr(lastPos[0]) < 2.25)
            return stuck + 1;
        // The anchor is re-set only after a real move, which restarts the count from 0.
        lastPos[0] = pos;
        return 0;
    }

    /**
     * Рабочая точка с ключом {@code key} в ближайшем здании типа {@code type}: случайная или
     * ближайшая к телу. Точек нет — над центром здания; здания нет — {@code null}.
     */
    public static BlockPos nearestPoint(ServerLevel level, ColonyState colony, WarVillager body,
                                        BuildingType type, String key, boolean random) {
        ru.elnofen.core.colony.Building building = colony.nearestBuilding(type, body.blockPosition(), true);
        if (building == null) return null;
        ru.elnofen.core.structure.StructurePlan plan =
                ru.elnofen.core.colony.ColonyManager.get().plan(level, colony, building);
        java.util.List<BlockPos> list = plan.points(key);
        // This check also guarantees that nextInt below gets a positive bound.
        if (list.isEmpty())
            return building.center().above();
        if (random)
            return list.get(body.getRandom().nextInt(list.size()));
        BlockPos nearest = null;
        double bestDist = Double.MAX_VALUE;
        // On equal distances, the earliest point in the list wins because the comparison is
        // strict.
        for (BlockPos candidate : list) {
            double dist = candidate.distSqr(body.blockPosition());
            if (dist < bestDist) {
                bestDist = dist;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /** Все рабочие точки здания с заданным ключом. */
    public static java.util.List<BlockPos> points(ServerLevel level, ColonyState colony,
                                                  ru.elnofen.core.colony.Building building, String key) {
        return ru.elnofen.core.colony.ColonyManager.get().plan(level, colony, building).points(key);
    }

    /**
     * Куда уходить: к двери здания, в котором стоит тело, а без двери — к центру этого здания;
     * вне зданий — к точке сбора колонии.
     */
    public static BlockPos escapeTarget(ServerLevel level, ColonyState colony, WarVillager body) {
        // The rally point is returned as-is when the body is inside no building.
        BlockPos rally = colony.rally();
        ru.elnofen.core.colony.Building building = ru.elnofen.core.ai.NavTuning.buildingUnder(colony, body.blockPosition());
        if (building == null) return rally;
        BlockPos door = ru.elnofen.core.colony.ColonyManager.get().plan(level, colony, building)
                .firstPoint("door");
        return door != null ? door : building.center().above();
    }

    /** Ближайший к телу действующий лагерь, если он ближе алтаря, иначе алтарь. */
    public static BlockPos home(ColonyState colony, WarVillager body) {
        BlockPos best = colony.altarPos;
        // The altar wins ties. Camps are measured to their centre, but the result is the block
        // above the centre.
        double bestDist = best.distSqr(body.blockPosition());
        for (ru.elnofen.core.colony.Building building : colony.buildings) {
            if (building.type != ru.elnofen.core.colony.BuildingType.CAMP || !building.isFunctional())
                continue;
            double dist = building.center().distSqr(body.blockPosition());
            if (dist < bestDist) {
                bestDist = dist;
                best = building.center().above();
            }
        }
        return best;
    }

    /** AABB вокруг набора точек с запасом по краям. */
    public static net.minecraft.world.phys.AABB boxOf(java.util.List<BlockPos> pts) {
        // Expects at least one point. With none, the bounds stay at the Integer extremes and the
        // box is inverted.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : pts) {
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        // Block p spans p..p+1, so the box adds 1.5 blocks horizontally on each side, 1 below and
        // 1.5 above. Example: a single point (0,64,0) gives x and z from -1.5 to 2.5 and y from 63
        // to 66.5.
        return new net.minecraft.world.phys.AABB(minX - 1.5, minY - 1.0, minZ - 1.5,
                maxX + 2.5, maxY + 2.5, maxZ + 2.5);
    }
}
