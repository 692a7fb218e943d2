/*
 * Drives a builder villager through a colony construction plan one block at a time, and paves
 * queued road blocks when no building is chosen. checkExtraStartConditions gates on job, status
 * and pending colony work. start ranks the build queue, then either loads the chosen building's
 * plan or switches to road mode. tick places the block at index, walks, scaffolds or places from a
 * distance when it cannot reach, and sets a delay before the next block. The index and its
 * exclusive bound sectionTo form the shared work window: start, advance and pickSection move index
 * and then call skipDone to step past finished blocks. stop removes scaffolds, releases section
 * claims and hands back an unfinished road block.
 */
package ru.elnofen.core.ai.behavior;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Строитель возводит постройки колонии блок за блоком по плану.
 * Когда строить нечего, мостит дороги.
 */
public final class BuildStructureBehavior extends Behavior<WarVillager> {

    /**
     * Written to only when Debug.ENABLED is set.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Squared eye distance of 10 blocks: when a stuck builder is this close to the block, he
     * switches to remote placement instead of skipping it.
     */
    private static final double FALLBACK_REACH_SQ = 100.0;
    /**
     * Once one block has stayed unreachable this many ticks (targetTicks), the same give-up branch
     * runs as for MAX_STUCK_TICKS.
     */
    private static final int MAX_TARGET_TICKS = 600;
    /** Через сколько тиков без подхода к блоку пробовать ставить леса. */
    private static final int SCAFFOLD_AFTER = 30;

    /**
     * Stays -1 in road mode; canStillUse looks the building up by this id each tick.
     */
    private int buildingId = -1;
    /**
     * Loaded in start for building mode, and null in road mode and after stop.
     */
    private StructurePlan plan;
    /**
     * Position in plan.blocks(). It only rewinds on a finish retry or when pickSection falls back
     * to the whole plan.
     */
    private int index;
    /** Активная секция плана и её верхняя граница. */
    private int sectionIdx = -1;
    /**
     * Exclusive upper bound of the window. It equals plan.size() when no section is held
     * (sectionIdx -1).
     */
    private int sectionTo;
    /**
     * Ticks left before the next placement. In building mode the builder swings on every fourth of
     * them.
     */
    private int delay;
    /**
     * Updated by BehaviorHelper.stuckTicks. Building mode acts at MAX_STUCK_TICKS (120) and road
     * mode at 40.
     */
    private int stuckTicks;
    /** Сколько тиков место под блоком занято кем-то живым. */
    private int occupiedTicks;
    /**
     * Ticks the current block has been out of reach. advance resets it, so scaffolding (from 30)
     * and giving up (at 600) are counted per block.
     */
    private int targetTicks;
    /** Позиция с прошлой проверки stuckTicks (см. BehaviorHelper.stuckTicks). */
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Setting this ends the run through canStillUse.
     */
    private boolean done;

    /** Дорожный режим: ходит и мостит дорогу. */
    private boolean roadMode;
    /**
     * Current road block taken from the colony queue. When it is null, road mode finishes.
     */
    private PlannedBlock road;
    /**
     * Counts placements for experience: one point every 12 blocks in building mode and every 20 in
     * road mode.
     */
    private int placed;
    /**
     * Caps full-plan replays after finishBuild refuses the building; only replays that still find
     * unfinished blocks count.
     */
    private int finishRetries;
    /**
     * Earliest game time for the next start check. It spaces checks 10 ticks apart, or 100 after a
     * failed finish.
     */
    private long nextCheck;
    /** Поставленные строителем блоки лесов. */
    private final java.util.ArrayList<BlockPos> scaffold = new java.util.ArrayList<>();
    /** Материал лесов: фундамент из палитры колонии. */
    private net.minecraft.world.level.block.state.BlockState scaffoldState;
    /**
     * Counts unreachable ticks past SCAFFOLD_AFTER, so tryScaffold runs on every tenth one. It
     * resets only in start.
     */
    private int scaffoldTicks;

    /**
     * Debug counters, read only by the log lines. start does not reset them, so they add up across
     * runs.
     */
    private int dbgScaffolds;
    private int dbgCleared;
    private int dbgSalvaged;
    private int dbgSkipped;
    private int dbgRemote;
    private int dbgQuiet;
    private int dbgOccupied;

    /**
     * Needs no brain memories. Runs last between 200 and 4000 ticks.
     */
    public BuildStructureBehavior() {
        super(java.util.Map.of(), 200, 4000);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager villager) {
        long now = level.getGameTime();
        // Cheap early exit while throttled.
        if (now < nextCheck) return false;

        // Periodic builder status dump. It only fires on ticks divisible by 200 that also get past
        // the throttle.
        if (Debug.ENABLED && villager.getJob() == ru.elnofen.core.colony.Job.BUILDER
                && now % 200 == 0) {
            LOGGER.info("elnofen/build-check: {} {}", villager.getVillagerName(),
                    debugState(level, villager));
        }

        if (villager.getJob() != Job.BUILDER) return false;
        if (villager.needsDeposit() || villager.isRetreating() || villager.isPanicking()) return false;
        if (villager.isSeekingBed()) return false;
        if (BehaviorHelper.busy(villager)) return false;

        // The throttle is set only after the villager-side checks pass, so a busy or retreating
        // builder is re-checked every tick.
        nextCheck = now + 10;
        ColonyState colony = ColonyManager.colonyOf(villager);
        if (colony == null || colony.destroyed) return false;
        // На тревоге строитель бросает работу.
        if (WorkReserve.alarmStopsWork(level, colony, villager)) return false;
        // Pending road work alone is enough to start, even with an empty build queue.
        return colony.hasBuildWork() || ColonyManager.get().hasRoadWork(colony);
    }

    @Override
    protected void start(ServerLevel level, WarVillager villager, long now) {
        ColonyState colony = ColonyManager.colonyOf(villager);
        // Without a colony the run is flagged done, so canStillUse ends it at once.
        if (colony == null) { done = true; roadMode = false; plan = null; return; }
        done = false;
        delay = 0;
        // Per-run state is reset here because one behavior instance serves every run of this
        // villager.
        remote = false;
        stuckTicks = 0; occupiedTicks = 0; targetTicks = 0; placed = 0;
        finishRetries = 0; retargetTicks = 0; scaffoldTicks = 0;
        scaffold.clear(); scaffoldState = null;
        // Seeds the stuck detector so the first comparison uses the current position.
        lastPos[0] = villager.position();
        // Cleared again in stop.
        villager.setOnDuty(true);

        // Сначала самая срочная постройка, при равной срочности — ближайшая.
        // Постройку, над которой уже работает другой и где нет свободной секции, отодвигаем.
        List<Building> queue = colony.buildQueue();
        Building target = null;
        int bestRank = Integer.MAX_VALUE;
        double bestDist = Double.MAX_VALUE;
        long gt = level.getGameTime();
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        // Впроголодь в первую очередь строят то, что даёт пищу.
        boolean hungry = hungryForFood(colony);
        for (Building b : queue) {
            boolean urgent = b.isRepair() || (hungry && feeds(b.type));
            // Rank 0 is urgent (a repair, or a food building while hungry), 1 is already under
            // construction, 2 is repairing and fire-touched, 3 is not repairing, and 4 is
            // repairing otherwise. Example: a repairing, fire-touched building at rank 2 beats a
            // fresh planned one at rank 3.
            int rank = urgent ? 0
                    : b.state == Building.State.BUILDING ? 1
                    : !b.repairing ? 3
                    : runtime.fireTouched.contains(b.id) ? 2 : 4;
            // +3 when another builder holds it and no section is free. Example: an in-progress
            // building drops from 1 to 4 and ties with untouched repairs, and the tie then goes to
            // the nearer one.
            if (ColonyManager.get().workedByOther(colony, b.id, villager.getId(), gt)
                    && !ColonyManager.get().sectionRoom(colony, b, villager.getId(), gt)) {
                rank += 3;
            }
            // Squared distance is enough, because it is only compared.
            double dist = b.center().distSqr(villager.blockPosition());
            if (rank < bestRank || (rank == bestRank && dist < bestDist)) {
                bestRank = rank;
                bestDist = dist;
                target = b;
            }
        }
        // The fire mark is consumed once a repairing building is picked.
        if (target != null && target.repairing) {
            runtime.fireTouched.remove(target.id);
        }
        // Не чаще раза в 300 тиков колония переключает строителя на дороги,
        // если только он не строит еду впроголодь.
        if (target != null && (!hungry || !feeds(target.type)) && ColonyManager.get().hasRoadWork(colony)
                && gt - runtime.lastRoadShiftTick > 300) {
            runtime.lastRoadShiftTick = gt;
            target = null;
        }
        // Road mode: take the next queued road block. An empty queue ends the run.
        if (target == null) {
            roadMode = true;
            buildingId = -1;
            plan = null;
            road = ColonyManager.get().pollRoad(colony);
            if (road != null) {
                BehaviorHelper.walkToNow(villager, road.pos(), 0.55F, 3);
            } else {
                done = true;
            }
            return;
        }
        roadMode = false;
        buildingId = target.id;
        plan = ColonyManager.get().plan(level, colony, target);

        // Первый строитель запускает стройку: PLANNED/DAMAGED/DESTROYED переходят в BUILDING.
        if (target.state == Building.State.PLANNED || target.state == Building.State.DAMAGED
                || target.state == Building.State.DESTROYED) {
            if (target.isRepair()) { target.progress = 0; target.repairing = true; }
            target.state = Building.State.BUILDING;
            ColonyManager.markDirty(level);
        }
        index = 0;
        sectionIdx = -1;
        // Default window is the whole plan. pickSection may narrow it.
        sectionTo = plan.size();
        // Крупную постройку строители делят по секциям.
        if (plan.size() > 3000 && plan.sectionCount() > 1) {
            pickSection(level, colony, target, villager, gt);
        } else {
            skipDone(level);
        }
        // No base height here, so even high blocks are approached directly.
        walkToCurrent(level, villager);
    }

    /** Нет источника еды и запас пищи мал. */
    private static boolean hungryForFood(ru.elnofen.core.colony.ColonyState colony) {
        return ru.elnofen.core.colony.Economy.noFoodSource(colony)
                && colony.get(ru.elnofen.core.colony.Resource.FOOD) < 40;
    }

    /**
     * Farms, animal pens and docks count as food buildings for the hunger priority.
     */
    private static boolean feeds(ru.elnofen.core.colony.BuildingType type) {
        return type == ru.elnofen.core.colony.BuildingType.FARM
                || type == ru.elnofen.core.colony.BuildingType.ANIMAL_PEN
                || type == ru.elnofen.core.colony.BuildingType.DOCK;
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager villager, long now) {
        ColonyState colony = ColonyManager.colonyOf(villager);
        // Repeats the start gates and adds done and, in building mode, that the building still
        // exists.
        return !done
                && villager.getJob() == Job.BUILDER
                && !villager.isRetreating()
                && !villager.isPanicking()
                && !villager.needsDeposit()
                && !villager.isSeekingBed()
                && !BehaviorHelper.busy(villager)
                && colony != null
                && !colony.destroyed
                && !WorkReserve.alarmStopsWork(level, colony, villager)
                && (roadMode || colony.building(buildingId) != null);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager villager, long now) {
        ColonyState colony = ColonyManager.colonyOf(villager);
        if (colony == null) { done = true; return; }
        if (roadMode) { tickRoad(level, villager, colony); return; }
        Building building = colony.building(buildingId);
        if (building == null || plan == null) { done = true; return; }
        // Refreshes this builder's claim on the building every tick; workedByOther in other
        // builders' start reads it.
        ColonyManager.get().touchBuilding(colony, building.id, villager.getId(), now);
        // Same refresh for the section claim that sectionTaken checks.
        if (sectionIdx >= 0) ColonyManager.get().touchSection(colony, building.id, sectionIdx, villager.getId(), now);

        // Section window exhausted: free its scaffolds and claim before choosing again.
        // pickSection may fall back to the whole plan with sectionIdx -1.
        if (sectionIdx >= 0 && index >= sectionTo) {
            // Секция готова: убрать её леса и взять следующую.
            dropScaffold(level, villager);
            ColonyManager.get().releaseSections(colony, building.id, villager.getId());
            pickSection(level, colony, building, villager, now);
            walkToCurrent(level, villager);
            return;
        }

        // Whole-plan window exhausted: finishBuild decides whether the building is handed over.
        if (index >= sectionTo) {
            if (ColonyManager.get().finishBuild(level, colony, building)) {
                dropScaffold(level, villager);
                villager.addXp(6);
                villager.setMood(Mood.HAPPY, 60);
                done = true;          // постройка завершена
            } else {
                // Постройка не сдана: пройти план заново, но не больше трёх раз подряд.
                index = 0;
                sectionIdx = -1;
                sectionTo = plan.size();
                skipDone(level);
                if (index < plan.size() && ++finishRetries <= 3) {
                    walkToCurrent(level, villager);
                } else {
                    done = true;
                    // After giving up, the start check waits 100 ticks.
                    nextCheck = now + 100;
                }
            }
            return;
        }

        PlannedBlock pb = plan.blocks().get(index);
        // Quiet blocks are never placed; they only move the index.
        if (pb.quiet()) { dbgQuiet++; advance(level, colony, building, villager); return; }
        // Блок в незагруженном чанке пропускаем.
        if (!ColonyManager.isLoaded(level, pb.pos())) {
            dbgSkipped++; advance(level, colony, building, villager); return;
        }
        Vec3 target = Vec3.atCenterOf(pb.pos());
        // Once remote is set, reach is not checked again until advance or a placement clears it.
        boolean reachable = remote || reachable(villager, pb);

        // Debug dump every 100 ticks of the building phase.
        if (ru.elnofen.core.Debug.ENABLED && ++debugTicks % 100 == 0) {
            LOGGER.info("elnofen/build: {} b#{} {}/{}{} reach={} stuck={} occ={} delay={} at {} -> {} {} walk={} nav={} подпорок={}(сейчас {}) снято мелочи={} пропущено недостижимых={} пропущено занятых={} пропущено тихих={}",
                    villager.getVillagerName(), building.id, index, plan.size(), sectionLabel(),
                    reachable, stuckTicks, occupiedTicks, delay,
                    villager.blockPosition().toShortString(), pb.pos().toShortString(),
                    pb.state().getBlock().getName().getString(),
                    villager.getBrain().hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET),
                    villager.getNavigation().isInProgress(),
                    dbgScaffolds, scaffold.size(), dbgCleared, dbgSkipped, dbgOccupied, dbgQuiet);
        }

        if (!reachable) {
            targetTicks++;
            // The stuck counter is only updated while out of reach; a placement resets it.
            stuckTicks = BehaviorHelper.stuckTicks(villager, lastPos, stuckTicks);
            // Высокие блоки ведут к уровню основания постройки.
            walkToCurrent(level, villager, building.origin.getY());
            // Долго не может подойти: пробует подняться на лесах.
            if (targetTicks >= SCAFFOLD_AFTER && ++scaffoldTicks % 10 == 0) {
                tryScaffold(level, colony, villager, building, pb);
            }
            // Give-up branch: within 10 blocks of the eye the builder keeps the block and places
            // it remotely; farther away the block is skipped.
            if (stuckTicks >= MAX_STUCK_TICKS || targetTicks >= MAX_TARGET_TICKS) {
                stuckTicks = 0;
                if (villager.getEyePosition().distanceToSqr(target) <= FALLBACK_REACH_SQ) {
                    remote = true;   // ставит издалека
                    dbgRemote++;
                } else {
                    dbgSkipped++; advance(level, colony, building, villager);
                }
            }
            return;
        }

        villager.getLookControl().setLookAt(target);

        // The delay counts down only while the block is reachable, so walking time does not use it
        // up.
        if (delay > 0) {
            delay--;
            if (delay % 4 == 0) villager.swing(InteractionHand.MAIN_HAND);
            return;
        }
        // Only real placements check occupancy; clearing to air ignores entities. isOccupied may
        // move the builder himself off the spot and report it free.
        if (!pb.state().isAir() && isOccupied(level, villager, pb.pos(), building)) {
            // Место занято слишком долго: пропускаем блок.
            if (++occupiedTicks > 100) {
                dbgOccupied++;
                advance(level, colony, building, villager);
            }
            return;
        }
        occupiedTicks = 0;

        // Время на снос считаем до того, как блок убран.
        int digTicks = pb.state().isAir() ? clearTicks(level, villager, pb.pos()) : 1;
        showMaterial(villager, pb);
        place(level, villager, pb);
        placed++;
        if (placed % 12 == 0) villager.addXp(1);
        villager.workMood(Mood.BUILD);
        advance(level, colony, building, villager);

        // Level 1 gives 6 and level 5 or higher gives 2; level 3 gives 4. Later subtractions can
        // drive base to 0 or below, and the max(2, …) floor below handles that for placements.
        int base = 6 - Math.min(4, villager.getLevel() - 1);
        if (colony.active(ru.elnofen.core.colony.Research.SHARP_TOOLS)) base -= 2;
        base -= ru.elnofen.core.colony.Economy.buildDelayBonus(colony);
        // Repairs with fastRepair halve base by integer division, so 5 becomes 2.
        if ((building.repairing || building.isRepair())
                && ru.elnofen.core.colony.Economy.fastRepair(colony)) {
            base /= 2;
        }
        // Giant buildings under monuments: base 4 becomes round(2.67) = 3.
        if (building.type.isGiant() && ru.elnofen.core.colony.Economy.monuments(colony)) {
            base = Math.round(base / 1.5F);
        }
        // Характер меняет темп: лентяй медленнее, силач быстрее.
        float mult;
        // Trait multiplier: LAZY 1.35, GLUTTON 1.1, COWARD 1.05, NIMBLE 0.9, STRONG 0.8, all
        // others 1.0.
        switch (villager.getTrait()) {
            case LAZY:
                mult = 1.35F;
                break;
            case STRONG:
                mult = 0.8F;
                break;
            case NIMBLE:
                mult = 0.9F;
                break;
            case GLUTTON:
                mult = 1.1F;
                break;
            case COWARD:
                mult = 1.05F;
                break;
            default:
                mult = 1.0F;
                break;
        }
        // При тревоге, угрозе или войне строят быстрее.
        long buildNow = level.getGameTime();
        // Any of alarm, threat 40 or higher, or active war makes building 25% faster.
        if (colony.alarmActive(buildNow)
                || colony.threat >= 40
                || colony.warActive()) mult *= 0.75F;
        // Random factor from 0.8 to 1.2, times the balance setting, times 0.75 with ARTEL
        // research.
        mult *= (0.8F + villager.getRandom().nextFloat() * 0.4F)
                * ru.elnofen.core.colony.Balance.buildDelayMult()
                * (colony.active(ru.elnofen.core.colony.Research.ARTEL) ? 0.75F : 1.0F);

        // Clearing waits the precomputed dig ticks (1 to 8). Placing waits at least 2. Example:
        // base 4, STRONG 0.8, random 1.0, other factors 1 gives round(3.2) = 3 ticks.
        delay = pb.state().isAir() ? digTicks : Math.max(2, Math.round(base * mult));
        stuckTicks = 0;
        remote = false;
    }

    private void tickRoad(ServerLevel level, WarVillager villager, ColonyState colony) {
        if (road == null) { done = true; return; }
        Vec3 target = Vec3.atCenterOf(road.pos());
        // 37.5 squared is about 6.1 blocks from the eye.
        boolean reachable = villager.getEyePosition().distanceToSqr(target) <= 37.5;
        if (!reachable) {
            stuckTicks = BehaviorHelper.stuckTicks(villager, lastPos, stuckTicks);
            BehaviorHelper.walkTo(villager, road.pos(), 0.55F, 3);
        }
        // After 40 stuck ticks the builder paves anyway from wherever he stands.
        if (reachable || stuckTicks >= 40) {
            if (delay > 0) { delay--; return; }
            villager.getLookControl().setLookAt(target);
            net.minecraft.world.level.block.state.BlockState now = level.getBlockState(road.pos());
            // A block that already matches is not placed but still counts as handled; the next one
            // is polled regardless.
            if (!road.cleared(now)) {
                showMaterial(villager, road);
                place(level, villager, road);
                villager.workMood(Mood.BUILD);
                placed++;
                if (placed % 20 == 0) villager.addXp(1);
            }
            road = ColonyManager.get().pollRoad(colony);
            stuckTicks = 0;
            // Fixed three-tick pause between road blocks.
            delay = 3;
            if (road == null) { done = true; }
            else BehaviorHelper.walkToNow(villager, road.pos(), 0.55F, 3);
        }
    }

    /* ------------------------------------------------------------------------
     * Помощники
     * ---------------------------------------------------------------------- */

    private void advance(ServerLevel level, ColonyState colony, Building b, WarVillager villager) {
        // All per-block counters reset here, so the scaffold and give-up timers start fresh for
        // each block.
        index++;
        occupiedTicks = 0;
        targetTicks = 0;
        remote = false;
        skipDone(level);
        // Kept as a maximum so replays and section jumps never lower the saved progress.
        b.progress = Math.max(b.progress, index);
        // Saves about every ten blocks rather than on each one.
        if (index % 10 == 0) ColonyManager.markDirty(level);
        // Checks against the plan size, not sectionTo, so the builder also walks toward the first
        // block past a finished section.
        if (index < plan.size()) walkToCurrent(level, villager);
    }

    /**
     * Стоит ли на блоке кто-то живой. Если там только сам строитель,
     * он отходит на соседнее место, и блок считается свободным.
     */
    private static boolean isOccupied(ServerLevel level, WarVillager self, BlockPos pos, Building b) {
        // Any live entity whose box meets the block cell counts.
        List<LivingEntity> here = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos), LivingEntity::isAlive);
        if (here.isEmpty()) return false;
        // When the builder is the only one there, he relocates and the spot counts as free. If
        // anyone else is present, even alongside him, it counts as taken.
        if (here.size() == 1 && here.get(0) == self) {
            BlockPos free = null;
            // Сначала ищем место по сторонам относительно фасада постройки.
            Direction[] dirs = { b.facing, b.facing.getOpposite(), b.facing.getClockWise(), b.facing.getCounterClockWise() };
            // Searches rings 1 to 3 in the facing, back, clockwise and counter-clockwise
            // directions, at the same height or one up. The first standable cell wins.
            for (int r = 1; r <= 3 && free == null; r++) {
                search:
                for (Direction d : dirs) {
                    for (int dy = 0; dy <= 1; dy++) {
                        BlockPos cand = pos.relative(d, r).above(dy);
                        if (ColonyManager.standable(level, cand)) { free = cand; break search; }
                    }
                }
            }
            // Falls back to the general ring search in approach, which may return pos itself.
            if (free == null) free = approach(level, pos);
            self.getNavigation().stop();
            // Teleports only if a different cell was found; navigation is stopped either way.
            if (!free.equals(pos)) {
                self.teleportTo(free.getX() + 0.5, free.getY(), free.getZ() + 0.5);
            }
            return false;
        }
        return true;
    }

    /** За сколько тиков снести то, что стоит на месте блока. */
    private static int clearTicks(ServerLevel level, WarVillager body, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Air and replaceable blocks (grass and the like) take one tick.
        if (!state.isAir() && !state.canBeReplaced()) {
            // Example: dig time 40 gives 5 ticks, 100 is capped at 8, and 3 rounds to 0 and is
            // raised to 1.
            return Math.max(1, Math.min(8, Hazards.digTicks(level, body, pos, state) / 8));
        }
        return 1;
    }

    /** Показывает в руке то, чем ставится блок. */
    private void showMaterial(WarVillager body, PlannedBlock pb) {
        // Тропу прокладывают лопатой.
        if (pb.state().is(Blocks.DIRT_PATH)) {
            body.holdDisplay(new ItemStack(Items.IRON_SHOVEL));
            return;
        }
        if (pb.state().isAir()) return;
        // Blocks without an item form give an empty stack, which is not shown.
        ItemStack held = new ItemStack(pb.state().getBlock().asItem());
        if (!held.isEmpty()) body.holdDisplay(held);
    }

    private void place(ServerLevel level, WarVillager body, PlannedBlock pb) {
        BlockState planned = pb.state();
        BlockPos pos = pb.pos();
        // Алтарь трогает только план, в котором на его месте алтарь.
        if (level.getBlockState(pos).is(ru.elnofen.core.WarPlatform.ALTAR_BLOCK.get())
                && !planned.is(ru.elnofen.core.WarPlatform.ALTAR_BLOCK.get())) {
            return;
        }
        BlockState before = level.getBlockState(pos);
        // Positions outside build height and blocks Plans.unbreakable flags are left as they are,
        // with no placement.
        if (level.isOutsideBuildHeight(pos)
                || ru.elnofen.core.structure.Plans.unbreakable(level, pos, before)) return;
        // Clearing a non-air block plays the break effect for its state and salvages one unit.
        if (planned.isAir() && !before.isAir()) {
            level.levelEvent(2001, pos, net.minecraft.world.level.block.Block.getId(before));
            // Снесённые брёвна и камень идут в запасы колонии.
            ColonyState got = ColonyManager.colonyOf(body);
            if (got != null) {
                if (before.is(net.minecraft.tags.BlockTags.LOGS)) {
                    // The counter adds whatever got.add returns, not a fixed 1.
                    dbgSalvaged += got.add(ru.elnofen.core.colony.Resource.WOOD, 1);
                } else if (ru.elnofen.core.colony.Storage.resourceOf(
                        new ItemStack(before.getBlock()))
                        == ru.elnofen.core.colony.Resource.STONE) {
                    dbgSalvaged += got.add(ru.elnofen.core.colony.Resource.STONE, 1);
                }
            }
        }
        // Заменяемую мелочь (траву и т.п.) сначала ломаем без дропа.
        if (!planned.isAir() && !before.isAir() && before.canBeReplaced()
                && before.getFluidState().isEmpty()) {
            level.destroyBlock(pos, false);
            dbgCleared++;
        }
        // Блок плана заменяет леса на этом месте.
        scaffold.remove(pos);
        ru.elnofen.core.ai.NavTuning.forgetTempBlock(ColonyManager.colonyOf(body), pos);
        ColonyManager.placeBlock(level, ColonyManager.colonyOf(body), pos, planned);
        body.swing(InteractionHand.MAIN_HAND);
        // Sound and particles only for real placements, not clearing.
        if (!planned.isAir()) {
            level.playSound(null, pos, planned.getSoundType().getPlaceSound(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.0F);
            ru.elnofen.core.ai.behavior.util.WorkFx.puff(level, body,
                    net.minecraft.core.particles.ParticleTypes.CLOUD,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    3, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /** Берёт свободную секцию с недостроенными блоками. После двух уже готовых
     * секций сдаётся и работает по всему плану. */
    private void pickSection(ServerLevel level, ColonyState colony, Building b, WarVillager body, long gt) {
        ColonyManager manager = ColonyManager.get();
        int refusals = 0;
        // Sections are tried in order. Empty ones and ones claimed by others are passed over.
        for (int s = 0; s < plan.sectionCount(); s++) {
            StructurePlan.Section sec = plan.section(s);
            if (sec.size() == 0) continue;
            if (manager.sectionTaken(colony, b.id, s, body.getId(), gt)) continue;
            sectionIdx = s;
            sectionTo = sec.to();
            index = sec.from();
            // skipDone runs inside the section bounds set just above.
            skipDone(level);
            if (index < sectionTo) {
                manager.touchSection(colony, b.id, s, body.getId(), gt);
                return;
            }
            // A free but already finished section counts as a refusal. Example: sections 0 and 1
            // are free but done, so the loop breaks before reaching section 2 and falls back to
            // the whole plan.
            if (++refusals >= 2) break;
        }
        // Fallback when every section is taken or refused: the whole plan with no claim.
        sectionIdx = -1;
        sectionTo = plan.size();
        index = 0;
        skipDone(level);
    }

    /** Пропускает уже готовые, тихие и незагруженные блоки. */
    private void skipDone(ServerLevel level) {
        // MIN_VALUE serves as a never-seen chunk key, so the first block always triggers a load
        // check.
        long loadedChunk = Long.MIN_VALUE;
        boolean loaded = false;
        while (index < sectionTo) {
            PlannedBlock pb = plan.blocks().get(index);
            // Загруженность проверяем один раз на чанк.
            long chunk = net.minecraft.world.level.ChunkPos.pack(pb.pos());
            if (chunk != loadedChunk) {
                loadedChunk = chunk;
                loaded = ColonyManager.isLoaded(level, pb.pos());
            }
            // Quiet and unloaded blocks are skipped before reading the world state, so unloaded
            // chunks are never read here.
            if (pb.quiet()) { index++; dbgQuiet++; continue; }
            if (!loaded) { index++; dbgSkipped++; continue; }
            net.minecraft.world.level.block.state.BlockState current = level.getBlockState(pb.pos());
            // Stops at the first unfinished block. index then points at the next work item, or
            // equals sectionTo.
            if (!matchesDone(pb, current)) break;
            index++;
        }
    }

    /** Готов ли блок плана; опасные блоки считаются готовыми всегда. */
    public static boolean matchesDone(PlannedBlock pb, BlockState cur) {
        // Planned lava, fire, soul fire and magma count as done whatever the world holds, so the
        // builder never places them.
        return isHazard(pb.state()) ? true : pb.cleared(cur);
    }

    public static boolean isHazard(BlockState state) {
        return state.is(Blocks.LAVA) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.MAGMA_BLOCK);
    }

    private static final int MAX_STUCK_TICKS = 120;

    private String sectionLabel() {
        // Section number is shown 1-based for the log.
        return plan != null && sectionIdx >= 0
                ? " секция " + (sectionIdx + 1) + "/" + plan.sectionCount() + " ("
                  + plan.section(sectionIdx).name() + ")"
                : "";
    }

    /** Строитель ставит текущий блок издалека. */
    private boolean remote;

    private static boolean reachable(WarVillager body, PlannedBlock pb) {
        double dist = body.getEyePosition().distanceToSqr(Vec3.atCenterOf(pb.pos()));
        // Within 6 blocks of the eye, any block is in reach.
        if (dist <= 36.0) return true;

        // Воздух (снос) достаётся чуть дальше и высоко над головой.
        if (pb.state().isAir()) {
            // Clearing reaches 8 blocks, or any height up to 24 above the feet within 8 blocks
            // horizontally.
            if (dist <= 64.0) return true;
            double dx = pb.pos().getX() + 0.5 - body.getX();
            double dz = pb.pos().getZ() + 0.5 - body.getZ();
            double dy = pb.pos().getY() - body.getY();
            if (dy > 0 && dy <= 24 && dx * dx + dz * dz <= 64.0) return true;
        }
        // Otherwise only the overhead column counts.
        return overhead(body, pb.pos());
    }

    /** Блок над головой: выше на 1–12 блоков и не дальше 4,5 по горизонтали. */
    private static boolean overhead(WarVillager body, BlockPos pos) {
        double dx = pos.getX() + 0.5 - body.getX();
        double dz = pos.getZ() + 0.5 - body.getZ();
        double dy = pos.getY() - body.getY();
        // Example: a block 1 level up is not overhead, while one 5 up and 3 blocks away
        // horizontally is (9 is at most 20.25).
        if (dy <= 1 || dy > 12) return false;
        return dx * dx + dz * dz <= 4.5 * 4.5;
    }

    /**
     * Ставит под собой блок лесов и поднимается на него, чтобы дотянуться
     * до блока выше. Не больше 10 блоков лесов на строителя.
     */
    private boolean tryScaffold(ServerLevel level, ColonyState colony, WarVillager body, Building b, PlannedBlock pb) {
        // Capped at 10 scaffold blocks per run, and blocked entirely when mob griefing is off.
        if (colony == null || scaffold.size() >= 10 || !ru.elnofen.core.colony.Balance.mobGriefing()) return false;
        BlockPos at = body.blockPosition();
        // Только стоя на земле или в воде и не в панике.
        if ((!body.onGround() && !body.isInWater()) || body.isPanicking()) return false;
        if (at.equals(pb.pos())) return false;
        // Only for targets at least two levels above the builder's feet and within 5 blocks
        // horizontally.
        if (pb.pos().getY() - at.getY() < 2) return false;
        double dx = pb.pos().getX() + 0.5 - body.getX();
        double dz = pb.pos().getZ() + 0.5 - body.getZ();
        if (dx * dx + dz * dz > 25.0) return false;
        if (!ColonyManager.isLoaded(level, at)) return false;
        if (!NavTuning.canScaffold(level, colony, body, at)) return false;
        // Над головой должно быть место для подъёма.
        if (level.getBlockState(at.above(2)).isSolid()) return false;
        net.minecraft.world.level.block.state.BlockState mat = scaffoldMaterial(colony, b);
        NavTuning.payScaffold(colony);

        // Lifts the builder one block before filling his old feet cell, so the block does not
        // appear inside him. Resetting fallDistance avoids fall damage from the jump.
        body.getNavigation().stop();
        body.teleportTo(body.getX(), at.getY() + 1.0, body.getZ());
        body.fallDistance = 0.0;
        ColonyManager.placeBlock(level, colony, at, mat);
        body.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        level.playSound(null, at, mat.getSoundType().getPlaceSound(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.1F);
        ru.elnofen.core.ai.behavior.util.WorkFx.puff(level, body,
                net.minecraft.core.particles.ParticleTypes.CLOUD,
                at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.02);
        // Recorded both here and as a timed temporary block, because dropScaffold removes only
        // cells present in both.
        scaffold.add(at.immutable());
        ru.elnofen.core.ai.NavTuning.noteTempBlock(colony, at, mat.getBlock(), level.getGameTime());
        ColonyManager.markDirty(level);
        dbgScaffolds++;
        stuckTicks = 0;
        return true;
    }

    /** Материал лесов: фундамент палитры колонии для уровня постройки. */
    private net.minecraft.world.level.block.state.BlockState scaffoldMaterial(ColonyState colony, Building b) {
        // Cached per run, because start resets scaffoldState. Uses the foundation block of the
        // palette for the colony type and the building's plan level.
        if (scaffoldState == null) {
            scaffoldState = ru.elnofen.core.structure.Palette.of(colony.villagerType, b.planLevel()).foundation.defaultBlockState();
        }
        return scaffoldState;
    }

    /** Убирает свои леса: только временные блоки своего материала, на которых никто не стоит. */
    private void dropScaffold(ServerLevel level, WarVillager body) {
        if (scaffold.isEmpty()) return;
        // Newest first, so the higher blocks of a stack come off before the lower ones.
        for (int i = scaffold.size() - 1; i >= 0; i--) {
            BlockPos at = scaffold.get(i);
            if (!ColonyManager.isLoaded(level, at)) continue;
            net.minecraft.world.level.block.state.BlockState now = level.getBlockState(at);
            boolean temp = ru.elnofen.core.ai.NavTuning.isTempBlock(ColonyManager.colonyOf(body), at);
            // Skips cells that are no longer temporary, changed material, or have a live entity in
            // the cells above them.
            if (temp && scaffoldState != null
                    && now.is(scaffoldState.getBlock())
                    && level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(at.above()).inflate(0, 1, 0), LivingEntity::isAlive).isEmpty()) {
                level.levelEvent(2001, at, net.minecraft.world.level.block.Block.getId(now));
                level.removeBlock(at, false);
            }
        }
        // The list is cleared even for blocks left standing, so those are no longer tracked.
        scaffold.clear();
    }

    /** Ищет место, где можно стоять, в пределах 3 блоков от цели. */
    private static BlockPos approach(ServerLevel level, BlockPos pos) {
        if (!ColonyManager.isLoaded(level, pos)) return pos;
        if (ColonyManager.standable(level, pos)) return pos;
        // Rings of radius 1 to 3 at the same height. At each ring cell it tries one and two levels
        // up before the matching level down.
        for (int r = 1; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Только кольцо радиуса r.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    if (!ColonyManager.isLoaded(level, pos.offset(dx, 0, dz))) continue;
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos up = pos.offset(dx, dy, dz);
                        if (ColonyManager.standable(level, up)) return up;
                        if (dy > 0) {
                            BlockPos down = pos.offset(dx, -dy, dz);
                            if (ColonyManager.standable(level, down)) return down;
                        }
                    }
                }
            }
        }
        // Returns the target itself when nothing standable is found.
        return pos;
    }


    /** Тики до повторной прокладки пути, если цель ходьбы далеко от текущего блока. */
    private int retargetTicks;

    private void walkToCurrent(ServerLevel level, WarVillager body) {
        walkToCurrent(level, body, Integer.MIN_VALUE);
    }

    /** Ведёт к текущему блоку; блоки выше base + 3 заменяются точкой на высоте base. */
    private void walkToCurrent(ServerLevel level, WarVillager body, int base) {
        // Bounded by the plan size rather than sectionTo.
        if (plan == null || index >= plan.size()) return;
        BlockPos tc = plan.blocks().get(index).pos();
        // Example: with base 64, a block at y 70 is approached at y 64, while one at y 67 is
        // approached as is.
        if (base != Integer.MIN_VALUE && tc.getY() > base + 3) tc = tc.atY(base);
        BlockPos target = tc;
        BlockPos walkTo = NavTuning.walkTargetPos(body);
        // Without a walk target the builder paths at once.
        if (walkTo == null) {
            retargetTicks = 0;
            BehaviorHelper.walkToNow(body, approach(level, target), 0.55F, 2);
        } else {
            // An existing walk target within 6 blocks of the goal is kept. Otherwise the builder
            // re-paths only every 10th call, which limits path churn.
            if (walkTo.distSqr(target) <= 6 * 6 || ++retargetTicks < 10) return;
            retargetTicks = 0;
            BehaviorHelper.walkToNow(body, approach(level, target), 0.55F, 2);
        }
    }

    private static String debugState(ServerLevel level, WarVillager body) {
        ColonyState col = ColonyManager.colonyOf(body);
        return "hp=" + (int) body.getHealth() + "/" + (int) body.getMaxHealth()
                + " deposit=" + body.needsDeposit() + "(" + body.lootCount() + ")"
                + " retreat=" + body.isRetreating()
                + " panic=" + body.isPanicking()
                + " sleep=" + body.isSleeping()
                + " attack=" + body.getBrain().hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET)
                + " mission=" + ru.elnofen.core.colony.Relations.onMission(body)
                + " alarm=" + (col != null && col.alarmActive(level.getGameTime()))
                + " activity=" + body.getBrain().getActiveNonCoreActivity().map(a -> a.getName()).orElse("-")
                + " at " + body.blockPosition().toShortString();
    }

    private int debugTicks;

    /** Убирает леса, освобождает секции и возвращает недоделанную дорогу в очередь. */
    @Override
    protected void stop(ServerLevel level, WarVillager villager, long now) {
        // Final debug summary of the run's counters.
        if (Debug.ENABLED) {
            LOGGER.info("elnofen/build-stop: {} done={} idx={}{} подпорок={} снято мелочи={} зачтено срезанных={} недостижимых-издалека={} пропущено занятых={} пропущено тихих={} {}",
                    villager.getVillagerName(), done, index, sectionLabel(),
                    dbgScaffolds, dbgCleared, dbgSalvaged, dbgSkipped, dbgOccupied, dbgQuiet, debugState(level, villager));
        }
        // Scaffolds are removed however the run ends.
        dropScaffold(level, villager);
        // Section claims are released only when one is held in building mode.
        if (sectionIdx >= 0 && buildingId >= 0) {
            ColonyState col = ColonyManager.colonyOf(villager);
            if (col != null) ColonyManager.get().releaseSections(col, buildingId, villager.getId());
        }
        sectionIdx = -1;
        villager.setOnDuty(false);
        // Clears the walk target so this behavior's last path does not carry over.
        villager.getBrain().eraseMemory(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
        if (roadMode) {
            ColonyState col = ColonyManager.colonyOf(villager);
            // The 300-tick road spacing counts from the end of this stint, not its start.
            if (col != null) ColonyManager.get().runtime(col).lastRoadShiftTick = now;
        }
        // The unfinished road block goes back to the front of the queue, so the next road stint
        // picks it up first.
        if (roadMode && road != null) {
            ColonyState col = ColonyManager.colonyOf(villager);
            if (col != null) ColonyManager.get().pushRoadFront(col, road);
            road = null;
        }
        plan = null;
    }
}
