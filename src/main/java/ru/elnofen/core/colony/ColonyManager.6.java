package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.BuildStructureBehavior;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;

public final class ColonyManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    public boolean finishBuild(ServerLevel level, ColonyState colony, Building b) {
        // Already intact, at its target level and not repairing means there is nothing to finish.
        if (b.state == Building.State.INTACT && b.targetLevel <= b.level && !b.repairing) return true;
        if (!planLoaded(level, colony, b)) return false;
        long now = level.getGameTime();
        TickBudget.spend(300);
        ColonyRuntime rt = runtime(colony);
        // The threshold is 0.98. A building with 85–98% of its frame in place is accepted only
        // after 5 failed finish attempts in a row. The counter lives in rt.finishFails and is
        // cleared on success.
        final float integrity = IntegrityChecker.measure(level, plan(level, colony, b));
        if (integrity < 0.98F) {
            // Каркас не сошёлся: после 5 отказов принимаем постройку, если на месте хотя бы 85%.
            int tries = rt.finishFails.merge(b.id, 1, Integer::sum);
            boolean good = integrity >= 0.85F;
            if (tries >= 5 && good) {
                LOGGER.info("elnofen: {} принято с {}% каркаса — остаток блоков поставить не удалось",
                        b, (int) (integrity * 100));
                // An accepted building does not return here. It falls through into the normal
                // finish, and b.accepted keeps the real fraction because the reset below only
                // happens at 0.98 or more.
                b.accepted = integrity;
            } else if (tries >= 5
                    && b.repairing && b.state == Building.State.INTACT
                    && b.targetLevel <= b.level) {
                // Застрявший косметический ремонт снимаем и откладываем повтор.
                rt.finishFails.remove(b.id);
                b.repairing = false;
                // 20 ticks × 60 × 5 = 6000 ticks, the same delay as a normal repair finish.
                b.repairRetryTick = now + 20L * 60 * 5; // следующий заход ремонта — через 5 мин
                LOGGER.debug("elnofen: косметический ремонт {} отложен — блоки поставить не удалось ({}%)",
                        b, (int) (integrity * 100));
                return true;
            } else {
                // Logs at most once per 600 ticks per building.
                if (now - b.lastCheckTick >= 600) {
                    b.lastCheckTick = now;
                    LOGGER.info("elnofen: {} не завершено — структурных блоков на месте {}%",
                            b, (int) (integrity * 100));
                }
                return false;
            }
        }
        rt.finishFails.remove(b.id);
        if (integrity >= 0.98F) b.accepted = 0F;
        // Опасная начинка взводится только здесь — когда каркас уже цел.
        placeHazards(level, colony, b);
        // upgrade, repair and basis must be read before level and targetLevel are overwritten
        // below. Otherwise every finish would look like a plain build.
        boolean upgrade = b.level > 0 && b.targetLevel > b.level;
        boolean repair = b.repairing || b.isRepair();
        // Финал ремонта: кулдаун следующего осмотра.
        boolean wasRepairing = b.repairing;
        b.repairing = false;
        if (wasRepairing && b.state == Building.State.INTACT && b.targetLevel <= b.level)
            b.repairRetryTick = now + 6000L;
        // Постройка с нуля или апгрейд — отметка upgradedTick.
        boolean basis = b.level == 0 || b.targetLevel > b.level;
        // Math.max keeps the level from dropping if targetLevel is below it.
        b.level = Math.max(b.level, b.targetLevel);
        b.targetLevel = b.level;
        b.state = Building.State.INTACT;
        colony.markBuildingsDirty();
        b.integrity = 1f;
        b.progress = 0;
        if (basis) b.upgradedTick = now;
        b.materializePending = false;
        b.planRev = Plans.revision(b.type);
        runtime(colony).buildSections.remove(b.id);
        b.lastCheckTick = now;

        // The plan is fetched before invalidatePlan below; after that the cache no longer holds
        // it.
        StructurePlan done = cachedPlan(colony, b);
        Signage.writeBuilding(level, colony, b, done);
        if (b.type == BuildingType.ADVENTURERS_GUILD || b.type == BuildingType.GUILD_HALL) {
            Signage.writeQuestBoard(level, colony, List.of());
        }
        // Привал возвёл палатку — точка сбора сохранена в колонии.
        if (b.type == BuildingType.CAMP && done != null) {
            BlockPos rally = done.firstPoint("gather");
            colony.rallyPoint = rally != null ? rally : b.center();
        }
        if (b.type == BuildingType.TAVERN || b.type == BuildingType.MARKET) spawnCat(level, colony, b);
        invalidatePlan(colony, b.id);
        markDirty(level);
        level.playSound(null, b.center(), SoundEvents.VILLAGER_WORK_TOOLSMITH,
                SoundSource.NEUTRAL, 1f, 1f);
        MutableComponent btype = Component.translatable(b.type.translationKey());
        if (repair) {
            colony.stat("repairs", 1);
            actionbarNear(level, colony.altarPos,
                    Component.translatable("elnofen.colony.repaired", btype));
            taunt(level, colony, "repaired");
        } else if (upgrade) {
            colony.stat("upgrades", 1);
            actionbarNear(level, colony.altarPos,
                    Component.translatable("elnofen.colony.upgraded",
                            btype, b.level));
        } else {
            colony.stat("built", 1);
            actionbarNear(level, colony.altarPos,
                    Component.translatable("elnofen.colony.built", btype));
            taunt(level, colony, "built");
            // Первая постройка колонии, которую ещё не видел ни один игрок.
            if (colony.stat("built") == 1 && colony.lastPlayerSeenTick < 0 && !colony.destroyed
                    && !Relations.worstStage(level, colony)
                            .atLeast(Relations.Stage.WARY))
                announce(level, colony.altarPos, Component.translatable(
                        "elnofen.story.settling", colony.displayName(), btype), 0);
        }
        LOGGER.info("elnofen: готово {} ({})", b, colony);
        if (b.type == BuildingType.CAMP)
            announceAll(level.getServer(),
                    Component.translatable("elnofen.colony.camp_built"), 2);
        // Кольцевые постройки и алтарь дороги не получают.
        if (!b.type.isRing() && b.type != BuildingType.ALTAR) b.roadPending = true;
        DoorKeeper.serve(level, colony, b);
        queueRoad(level, colony, b);
        JobAssigner.assign(colony, aliveMembers(level, colony), now);
        for (WarVillager wv : aliveMembers(level, colony)) {
            wv.applyGear(colony);
            if (wv.blockPosition().closerThan(b.center(), 20)) wv.setMood(Mood.HOUSE, 50);
        }
        ColonyEvents.post(new ColonyEvents.BuildingFinished(colony, b, repair, upgrade));
        return true;
    }

    /**
     * Взвод опасных блоков плана в уже возведённом каркасе — только там, где блок ещё
     * не совпадает с планом и рядом нет живых существ. Если в плане есть quiet-блоки,
     * задание финишёра сбрасывается, чтобы тихий проход прошёл заново.
     */
    private void placeHazards(ServerLevel level, ColonyState colony, Building b) {
        StructurePlan p = cachedPlan(colony, b);
        if (p == null) return;
        int armed = 0;
        boolean lootPending = false;
        for (PlannedBlock pb : p.blocks()) {
            // Quiet blocks are never placed here; tickQuietFill does that. Finding one only resets
            // the finisher job so the quiet pass runs again.
            if (pb.quiet()) { lootPending = true; continue; }
            // Chunk coordinates are block coordinates >> 4. Blocks in unloaded chunks are skipped
            // rather than read.
            if (!BuildStructureBehavior.isHazard(pb.state()) || !level.hasChunk(pb.pos().getX() >> 4, pb.pos().getZ() >> 4)) continue;
            BlockState now = level.getBlockState(pb.pos());
            if (pb.matches(now)) continue; // уже взведено
            // Не ставим опасный блок под живым существом.
            AABB strip = new AABB(pb.pos()).inflate(0.5, 1.5, 0.5);
            if (!level.getEntitiesOfClass(LivingEntity.class, strip).isEmpty())
                continue;
            armed++;
            NavTuning.forgetTempBlock(colony, pb.pos());
            placeBlockQuiet(level, colony, pb.pos(), pb.state());
        }
        if (lootPending) {
            ColonyRuntime.FinisherJob hj = runtime(colony)
                    .finisherJobs.computeIfAbsent(b.id, k -> new ColonyRuntime.FinisherJob());
            hj.missing = List.of(); hj.cursor = 0; hj.scanTick = -1; hj.share = -1;
            hj.stall = 0; hj.forced = false; hj.announced = false; hj.quietDone = false;
            hj.quietCursor = 0; hj.quietSweep = 0;
        }
        if (armed > 0 && Debug.ENABLED)
            LOGGER.info("elnofen/build: {} заряжено опасных блоков {}", b, armed);
    }

    /**
     * Доводка построек, застрявших в стройке: досыпает недостающие блоки плана
     * без строителя, пачками, не больше одной пачки за тик.
     */
    private void tickFinisher(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        for (Building b : colony.buildings) {
            if (b.state != Building.State.BUILDING || b.materializePending) {
                rt.finisherSince.remove(b.id);
                ColonyRuntime.FinisherJob hj = rt.finisherJobs.get(b.id);
                // Готовой постройке остаётся только тихий проход, пока он не закончен.
                if (hj != null && !hj.quietDone && !b.materializePending
                        && b.state == Building.State.INTACT) {
                    // A return ends the whole tick, so at most one building gets work per tick.
                    if (planLoaded(level, colony, b) && tickQuietFill(level, colony, b, hj)) return;
                } else {
                    rt.finisherJobs.remove(b.id);
                }
                continue;
            }
            if (!planLoaded(level, colony, b)) continue;
            var job = rt.finisherJobs.computeIfAbsent(b.id,
                    k -> new ColonyRuntime.FinisherJob());
            // Сначала quiet-хвост (мебель/растения) — своим бюджетом.
            if (tickQuietFill(level, colony, b, job))
                    return;
            long[] ban = rt.buildingWorkers.get(b.id);
            // ban[1] is the tick the log reports as "был N тиков назад". Without it, finisherSince
            // pins the tick this building was first seen here.
            long stuckAt = ban != null ? ban[1]
                    : rt.finisherSince.computeIfAbsent(b.id, k -> now);
            int fails = rt.finishFails.getOrDefault(b.id, 0);
            // После 2 отказов завершения финишёр не ждёт 1800 тиков.
            boolean pathDead = fails >= 2;
            // 1800 ticks of waiting, skipped once finishing has failed twice.
            if (!pathDead && now - stuckAt < 1800) continue;
            if (job.cursor < job.missing.size()) {
                finisherBatch(level, colony, rt, b, job);
                return; // один срез на тик
            }

            StructurePlan p = cachedPlan(colony, b);
            // Below 90% progress the builders are left alone unless the path is dead or the job
            // was forced.
            if (p != null && b.progress < 0.9 * p.size() && !pathDead && !job.forced)
                continue; // строители ещё работают
            // Большой план перечитываем не чаще раза в 600 тиков.
            if (p != null && p.size() > 3000 && job.scanTick >= 0 && now - job.scanTick < 600) continue;
            if (!TickBudget.take(400)) return;
            p = plan(level, colony, b);
            // Сколько структурных блоков реально стоит.
            int structured = 0;
            int structuredDone = 0;
            List<PlannedBlock> missing = new ArrayList<>();
            for (PlannedBlock pb : p.blocks()) {
                BlockState cur = level.getBlockState(pb.pos());
                boolean same = BuildStructureBehavior.matchesDone(pb, cur);
                if (pb.structural()) {
                    structured++;
                    if (same) structuredDone++;
                }
                // Стоящий в мире алтарь, которого нет в плане, недостающим не считается.
                if (!same && !(cur.is(WarPlatform.ALTAR_BLOCK.get())
                        && !pb.state().is(WarPlatform.ALTAR_BLOCK.get())))
                    missing.add(pb);
            }
            // A plan with no structural blocks counts as fully built.
            float share = structured == 0 ? 1f : (float) structuredDone / structured;
            // Застой: доля структуры не выросла с прошлого скана.
            job.stall = (job.share < 0 || share > job.share + 0.001f) ? 0 : job.stall + 1;
            job.share = share;
            job.scanTick = now;
            // Forcing needs both 4 finish failures and 2 scans in a row without growth.
            boolean stuck = fails >= 4 && job.stall >= 2;
            boolean done = share >= 0.98F
                    || (p.sections().isEmpty()
                            && b.progress >= 0.98F * p.size())
                    || job.forced || stuck;
            if (Debug.ENABLED) {
                StringBuilder sample = new StringBuilder();
                for (int i = 0; i < Math.min(3, missing.size()); i++) {
                    PlannedBlock pb = missing.get(i);
                    sample.append(i > 0 ? ", " : "")
                            .append(pb.state().getBlock().getName().getString())
                            .append('@').append(pb.pos().toShortString());
                }
                LOGGER.info("elnofen/finisher: {} b#{} {} совпадений {}/{} прогресс {}/{} "
                        + "строитель {} осталось {} [{}] отказов {} застой {} тихих {} вмешательств {} -> {}",
                        colony, b.id, b.type, structuredDone, structured,
                        b.progress, p.size(),
                        ban != null ? "был " + (now - ban[1]) + " тиков назад" : "не касался",
                        missing.size(), sample, fails, job.stall, job.quietPlaced, rt.finisherRuns,
                        done ? (job.forced || stuck ? "доводим силой" : "доводим") : "ждём");
            }
            if (done) {
                // The takeover is logged and counted once per job.
                if ((stuck || job.forced) && !job.announced) {
                    job.forced = true;
                    job.announced = true;
                    rt.finisherRuns++;
                    LOGGER.info("elnofen: доводчик берёт {} на себя — строители встали ({} отказов "
                                    + "завершения, доля {} % не растёт, осталось {} блоков)",
                            b, fails, (int) (share * 100), missing.size());
                }
                job.missing = missing;
                job.cursor = 0;
                finisherBatch(level, colony, rt, b, job);
                return;
            }
        }
    }

    private void finisherBatch(ServerLevel level, ColonyState colony, ColonyRuntime rt, Building b,
            ColonyRuntime.FinisherJob job) {
        int from = job.cursor;
        // At most 60 blocks per call. For example, 150 missing blocks take three calls: 60, 60 and
        // 30.
        int to = Math.min(job.missing.size(), from + 60);
        StructurePlan p = cachedPlan(colony, b);
        for (int i = from; i < to; i++) {
            PlannedBlock pb = job.missing.get(i);
            // Positions skipped as unloaded are not retried from this list. They show up again on
            // the next scan.
            if (!isLoaded(level, pb.pos())) continue;
            NavTuning.forgetTempBlock(colony, pb.pos());
            placeBlockQuiet(level, colony, pb.pos(), shutterAware(level, colony, b, p, pb));
        }
        // Формы обновляем после того, как поставлен весь срез.
        for (int i = from; i < to; i++) {
            BlockPos pos = job.missing.get(i).pos();
            if (!isLoaded(level, pos)) continue;
            refreshShape(level, pos);
            for (Direction d : Direction.values()) refreshShape(level, pos.relative(d));
        }
        job.cursor = to;
        if (job.cursor >= job.missing.size()) {
            int placed = job.missing.size();
            job.missing = List.of();
            job.cursor = 0;
            rt.finisherSince.remove(b.id);
            // If finishing fails, the building stays in BUILDING and the next scan builds a new
            // list.
            if (finishBuild(level, colony, b)) {
                LOGGER.info("elnofen: доводчик завершил {} ({} блоков без строителя)", b, placed);
                // The job is kept until the quiet pass is done, because tickFinisher keeps feeding
                // it for INTACT buildings.
                if (job.quietDone) rt.finisherJobs.remove(b.id);
            }
        }
    }

    private boolean tickQuietFill(ServerLevel level, ColonyState colony, Building b, ColonyRuntime.FinisherJob job) {
        if (job.quietDone) return false;
        StructurePlan p = cachedPlan(colony, b);
        if (p == null) return false;
        if (!TickBudget.take(60)) return false;
        List<PlannedBlock> blocks = p.blocks();
        int cursor = job.quietCursor;
        int scanned = 0;
        int placed = 0;
        // Each call scans at most 1024 entries and places at most 180. It resumes from quietCursor
        // on the next call.
        while (cursor < blocks.size() && scanned < 1024 && placed < 180) {
            PlannedBlock pb = blocks.get(cursor++);
            scanned++;
            if (pb.quiet() && isLoaded(level, pb.pos())
                    && !pb.matches(level.getBlockState(pb.pos()))) {
                NavTuning.forgetTempBlock(colony, pb.pos());
                placeBlockQuiet(level, colony, pb.pos(), pb.state());
                placed++;
            }
        }
        job.quietCursor = cursor;
        job.quietPlaced += placed;
        job.quietSweep += placed;
        if (cursor >= blocks.size()) {
            job.quietCursor = 0;
            // Полный проход без единой постановки — тихий хвост закончен.
            job.quietDone = job.quietSweep == 0;
            job.quietSweep = 0;
        }
        // Returning true makes the caller end its tick.
        return placed > 0;
    }
}
