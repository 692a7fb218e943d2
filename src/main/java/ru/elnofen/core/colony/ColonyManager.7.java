package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;

public final class ColonyManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Поставить в очередь дорогу от входа постройки (через {@link RoadPlanner}). Возвращает,
     *  была ли трасса обработана; {@code roadPending} остаётся, если ни одного блока не добавлено. */
    boolean queueRoad(ServerLevel level, ColonyState colony, Building building) {
        if (building.type.isRing() || building.type == BuildingType.ALTAR) return false;
        StructurePlan structure = plan(level, colony, building);
        BlockPos start = roadStart(structure, building);
        // Without a porch or door point there is nowhere to start, so roadPending is cleared and
        // the building is not retried.
        if (start == null) { building.roadPending = false; return false; }
        /* Куда тянуть: из лагеря — к точке в шести блоках от алтаря с его стороны,
           иначе — по плану улиц (или по запасному маршруту). */
        List<BlockPos> route;
        if (building.type == BuildingType.CAMP) {
            // The camp's road ends at a single point six blocks from the altar, on the side
            // opposite to the direction facingToward returns.
            BlockPos junction = colony.altarPos.relative(
                TownPlanner.facingToward(building.center().getX(), building.center().getZ(),
                    colony.altarPos).getOpposite(), 6);
            route = List.of(junction);
        } else {
            route = colony.townPlan.route(colony, building, start);
            if (route.isEmpty()) route = TownPlan.fallbackRoute(colony, start);
            if (route.isEmpty()) { building.roadPending = false; return false; }
        }
        ColonyRuntime rt = runtime(colony);
        int made = 0;
        BlockPos from = start;
        for (BlockPos to : route) {
            // When a segment's chunks are not loaded, this stops before roadPending is touched, so
            // the building is tried again on a later tick. The return is true only if earlier
            // segments already queued blocks.
            if (!roadLoaded(level, from, to)) return made > 0;  /* дальше не загружено */
            made += rt.roadQueue.addAll(RoadPlanner.road(level, colony, from, to));
            from = to;
        }
        /* Ближайшего готового соседа соединяем с постройкой напрямую. */
        if (building.type != BuildingType.CAMP) {
            Building neighbour = nearestRoadNeighbour(colony, building);
            if (neighbour != null) {
                BlockPos other = roadStart(plan(level, colony, neighbour), neighbour);
                if (other != null && roadLoaded(level, start, other)) {
                    made += rt.roadQueue.addAll(RoadPlanner.road(level, colony, start, other));
                }
            }
        }
        building.roadPending = made > 0;
        return true;
    }

    /** Точка входа постройки для дороги: крыльцо ({@code porch}), иначе — фасадный столб
     *  перед дверью на блок ниже её. */
    private static BlockPos roadStart(StructurePlan structure, Building building) {
        BlockPos pad = structure.firstPoint("porch");
        if (pad != null) return pad;
        BlockPos gate = structure.firstPoint("door");
        return gate == null ? null
            : Plans.frontColumn(gate, building.facing, building.origin,
                building.footprintX(), building.footprintZ()).atY(gate.getY() - 1);
    }

    /** Загружены ли чанки прямоугольника между двумя точками с запасом в три блока. */
    private static boolean roadLoaded(ServerLevel level, BlockPos a, BlockPos b) {
        return TownPlanner.chunksLoaded(level, Math.min(a.getX(), b.getX()) - 3,
            Math.min(a.getZ(), b.getZ()) - 3,
            Math.max(a.getX(), b.getX()) + 3, Math.max(a.getZ(), b.getZ()) + 3);
    }

    /** Ближайшая (в пределах 24 блоков) незапланированная постройка, кроме колец, алтаря и лагеря. */
    private static Building nearestRoadNeighbour(ColonyState colony, Building building) {
        Building best = null;
        // Distances are squared: 24² = 576, and a neighbour must be strictly closer than that.
        double bestDist = 24.0 * 24.0;
        for (Building other : colony.buildings) {
            if (other == building || other.type.isRing() || other.type == BuildingType.ALTAR
                    || other.type == BuildingType.CAMP || other.state == Building.State.PLANNED) continue;
            double dist = other.center().distSqr(building.center());
            if (dist < bestDist) { bestDist = dist; best = other; }
        }
        return best;
    }

    /** Разово для рантайма колонии: если два здания (не кольца, не центр, не форпосты) стоят
     *  внахлёст, более новое (с большим {@link Building#id}) снимается с учёта, его стоимость
     *  по всем уровням возвращается, а тип отмечается для перестройки. */
    private void healOverlaps(ColonyState colony, ColonyRuntime rt) {
        if (rt.overlapsChecked) return;
        rt.overlapsChecked = true;
        ArrayList<Building> doomed = new ArrayList<>();
        for (int i = 0; i < colony.buildings.size(); i++) {
            Building a = colony.buildings.get(i);
            if (a.type.isRing() || a.type.isCenter() || a.type.isOutpost()) continue;
            for (int j = i + 1; j < colony.buildings.size(); j++) {
                Building b = colony.buildings.get(j);
                if (b.type.isRing() || b.type.isCenter() || b.type.isOutpost()) continue;
                if (!footprintsOverlap(a, b)) continue;
                // Of each overlapping pair, the one with the larger id is removed and the older
                // one is kept.
                Building newer = a.id > b.id ? a : b;
                // A building that overlaps several older ones is refunded only once.
                if (!doomed.contains(newer)) doomed.add(newer);
            }
        }
        // Buildings are removed only after both loops have finished, so removing one cannot shift
        // the indexes the pair scan is using.
        for (Building loser : doomed) {
            LOGGER.warn("elnofen: {} — {} стоит внахлёст на более старом здании, снимаю запись "
                + "(наследство расстановки без генплана)", colony, loser);
            /* Вернуть стоимость всех уровней постройки. */
            for (int lv = 1; lv <= Math.max(1, loser.level); lv++) {
                for (Map.Entry<Resource, Integer> e : loser.type.cost(lv).entrySet()) {
                    colony.add(e.getKey(), e.getValue());
                }
            }
            colony.stat("rebuild_" + loser.type.name().toLowerCase(), 1);
            LOGGER.warn("elnofen: {} — {} снято с учёта, ресурсы возвращены полностью, "
                + "тип встанет в очередь перестройки", colony, loser);
            colony.buildings.remove(loser);
            colony.markBuildingsDirty();
            // Integer.valueOf makes each of these calls remove by key or element. If one of these
            // collections is a List, remove(int) would remove by index instead.
            rt.planCache.remove(Integer.valueOf(loser.id));
            rt.buildingWorkers.remove(Integer.valueOf(loser.id));
            rt.buildSections.remove(Integer.valueOf(loser.id));
            rt.finisherJobs.remove(Integer.valueOf(loser.id));
            rt.finisherSince.remove(Integer.valueOf(loser.id));
            rt.plotBoxes.remove(Integer.valueOf(loser.id));
            rt.materializeQueue.remove(Integer.valueOf(loser.id));
            // If the removed building was being materialized, the in-progress state is dropped so
            // it does not keep a plan for a building that no longer exists.
            if (rt.materializeBuildingId == loser.id) {
                rt.materializeBuildingId = -1;
                rt.materializePlan = null;
                rt.materializeFinishing = false;
            }
        }
    }

    private static boolean footprintsOverlap(Building a, Building b) {
        // Footprints are half-open. With origin x=0 and footprint 5, the building covers 0..4, so
        // a neighbour at x=5 only touches and does not overlap.
        return a.origin.getX() < b.origin.getX() + b.footprintX()
            && b.origin.getX() < a.origin.getX() + a.footprintX()
            && a.origin.getZ() < b.origin.getZ() + b.footprintZ()
            && b.origin.getZ() < a.origin.getZ() + a.footprintZ();
    }

    /** Пометить все целые постройки (кроме колец и алтаря) как ждущие дороги. */
    static void markRoadsPending(ColonyState colony) {
        for (Building b : colony.buildings) {
            if (!b.type.isRing() && b.type != BuildingType.ALTAR && b.state == Building.State.INTACT) {
                b.roadPending = true;
            }
        }
    }

    /** Пополнить дорожную очередь: дороги к ждущим постройкам (до шести за раз), магистрали от
     *  алтаря по четырём сторонам и кольцевые улицы по четвертям круга. */
    private void tickRoads(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // The budget is taken only when the queue holds 400 or fewer blocks, because &&
        // short-circuits.
        if (rt.roadQueue.size() > 400 || !TickBudget.take(60)) return;
        int paved = 0;
        for (Building b : colony.buildings) {
            if (!b.roadPending) continue;
            if (b.state != Building.State.INTACT && b.state != Building.State.DAMAGED) continue;
            if (queueRoad(level, colony, b)) markDirty(level);
            // At most six buildings are processed per call, counted whether or not they queued
            // anything.
            if (++paved >= 6) break;
        }
        /* Магистрали от алтаря — если конец ещё не вымощен. */
        TownPlan town = colony.townPlan;
        BlockPos altar = colony.altarPos;
        int reach = town.streetReach(colony);
        for (Direction face : Direction.Plane.HORIZONTAL) {
            // The check uses one block short of the street end. An unloaded end reads as paved and
            // is skipped.
            BlockPos end = altar.relative(face, reach - 1);
            if (roadLaid(level, end)) continue;
            // Avenues start four blocks out from the altar.
            BlockPos fromPos = altar.relative(face, 4);
            BlockPos toPos = altar.relative(face, reach);
            if (!roadLoaded(level, fromPos, toPos)) continue;   /* не загружено — пропускаем */
            /* Магистраль в две полосы: вторая — сдвинута по часовой стрелке. */
            Direction side = face.getClockWise();
            rt.roadQueue.addAll(RoadPlanner.road(level, colony, fromPos, toPos));
            // The second lane runs one block to the clockwise side of the first, giving a
            // two-block-wide avenue.
            rt.roadQueue.addAll(RoadPlanner.road(level, colony, fromPos.relative(side), toPos.relative(side)));
        }
        /* Кольцевые улицы — по четвертям дуги; четверть пропускается, если её середина уже вымощена. */
        for (int ring : town.ringStreetsDue(colony)) {
            for (int sector = 0; sector < 4; sector++) {
                // Each sector spans a quarter turn in radians: 0..π/2, π/2..π, and so on.
                List<BlockPos> arc = TownPlan.arcPoints(altar, ring,
                    sector * (Math.PI / 2), (sector + 1) * (Math.PI / 2));
                // Arcs with fewer than two points cannot form a segment.
                if (arc.size() < 2 || roadLaid(level, arc.get(arc.size() / 2))) continue;
                BlockPos arcFrom = arc.get(0), arcTo = arc.get(arc.size() - 1);
                if (!roadLoaded(level, arcFrom, arcTo)) continue;
                // Consecutive arc points are joined pairwise, so the curve is built from short
                // straight pieces.
                for (int i = 1; i < arc.size(); i++) {
                    rt.roadQueue.addAll(RoadPlanner.road(level, colony, arc.get(i - 1), arc.get(i)));
                }
            }
        }
    }

    private boolean roadLaid(ServerLevel level, BlockPos pos) {
        // Unloaded positions count as paved so callers never queue road into chunks they cannot
        // see.
        if (!isLoaded(level, pos)) return true;           /* не загружено — не трогаем */
        BlockPos top = new BlockPos(pos.getX(), TownPlanner.top(level, pos.getX(), pos.getZ()), pos.getZ());
        return RoadPlanner.isRoad(level.getBlockState(top));
    }

    public boolean hasRoadWork(ColonyState colony) {
        return !runtime(colony).roadQueue.isEmpty();
    }

    public PlannedBlock pollRoad(ColonyState colony) {
        return runtime(colony).roadQueue.poll();
    }

    public void pushRoadFront(ColonyState colony, PlannedBlock block) {
        runtime(colony).roadQueue.addFirst(block);
    }

    /** Поставить блок с обновлением соседей. */
    public static void placeBlock(ServerLevel level, BlockPos pos, BlockState state) {
        placeBlock(level, null, pos, state);
    }

    /** То же, с колонией: блок получает её геральдику, содержимое на месте вывозится,
     *  живые существа выселяются. */
    public static void placeBlock(ServerLevel level, @Nullable ColonyState colony, BlockPos pos, BlockState state) {
        // The shape is fitted to neighbours before branding. Contents and entities are cleared
        // before setBlock, and stamping runs only after the block is in the world.
        BlockState toSet = HeraldryKeeper.brand(colony, prepare(level, pos, state));
        Storage.evacuate(level, colony, pos, toSet);
        evictLiving(level, pos, toSet);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, toSet, 3);
        HeraldryKeeper.stamp(level, colony, pos, toSet);
    }

    /** Поставить блок без обновления соседей. */
    public static void placeBlockQuiet(ServerLevel level, BlockPos pos, BlockState state) {
        placeBlockQuiet(level, null, pos, state);
    }

    /** То же, с колонией — как {@link #placeBlock(ServerLevel, ColonyState, BlockPos, BlockState)},
     *  но без обновления соседей. */
    public static void placeBlockQuiet(ServerLevel level, @Nullable ColonyState colony, BlockPos pos, BlockState state) {
        BlockState toSet = HeraldryKeeper.brand(colony, prepare(level, pos, state));
        Storage.evacuate(level, colony, pos, toSet);
        evictLiving(level, pos, toSet);
        // Flag 18 sends the change to clients but skips neighbour shape updates.
        level.setBlock(pos, toSet, 18);
        HeraldryKeeper.stamp(level, colony, pos, toSet);
    }

    /** Подогнать форму блока под соседей; если подгонка даёт воздух — оставить исходный. */
    private static BlockState prepare(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir()) return state;
        BlockState shaped = Block.updateFromNeighbourShapes(state, level, pos);
        // If neighbour shaping turns the block into air, the requested state is placed unchanged.
        return shaped.isAir() ? state : shaped;
    }

    /** Пересобрать форму стоящего блока по текущим соседям; меняет блок только если форма другая. */
    public static void refreshShape(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        BlockState shaped = Block.updateFromNeighbourShapes(state, level, pos);
        // Block states are shared instances, so a reference comparison is enough to detect that
        // the shape changed.
        if (shaped != state) level.setBlock(pos, shaped, 18);   /* без обновления соседей */
    }

    /** Пока нет войны и тревоги — раз в день дразнилка с наступлением ночи, а утром, если еды
     *  меньше 30% запаса, — о голоде. */
    private void tickDayLife(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        if (colony.destroyed || colony.warActive() || colony.alarmActive(level.getGameTime())) return;
        long clock = level.getOverworldClockTime();
        // A day is 24000 ticks. The taunt windows are 12000..12599 for night and 1000..1599 for
        // the morning.
        long day = clock / 24000L;
        long timeOfDay = clock % 24000L;
        // Because of else-if, at most one taunt fires per call. Each day number is remembered so a
        // taunt fires once a day.
        if (timeOfDay >= 12000L && timeOfDay < 12600L && rt.nightTauntDay != day) {
            rt.nightTauntDay = day;
            taunt(level, colony, "night", null, 600L);
        } else if (timeOfDay >= 1000L && timeOfDay < 1600L
            && rt.hungryTauntDay != day && colony.get(Resource.FOOD) < colony.cap(Resource.FOOD) * 3 / 10) {
            rt.hungryTauntDay = day;
            taunt(level, colony, "hungry", null, 600L);
        }
    }

    /** В полдень, раз в день, в мирное время — звон колокола алтаря, тотема или лагеря;
     *  бодрствующие жители рядом смотрят на колокол и радуются. */
    private void tickNoonBell(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        long now = level.getGameTime();
        long clock = level.getOverworldClockTime();
        long day = clock / 24000L;
        long timeOfDay = clock % 24000L;
        // The noon window is 5900..6300 ticks inclusive.
        if (timeOfDay < 5900L || timeOfDay > 6300L || rt.noonBellDay == day) return;
        if (colony.destroyed || colony.warActive() || colony.alarmActive(now)
            || colony.playerReportFresh(now)) return;
        // The budget is only spent after the cheaper peace checks have passed.
        if (!TickBudget.take(20)) return;
        /* Первый загруженный колокол из планов алтаря, тотема и лагеря. */
        BlockPos bell = null;
        for (BuildingType type : new BuildingType[] {
            BuildingType.ALTAR, BuildingType.TOTEM, BuildingType.CAMP }) {
            Building b = colony.nearestBuilding(type, colony.altarPos, true);
            if (b == null) continue;
            StructurePlan plan = cachedPlan(colony, b);
            if (plan == null) continue;
            BlockPos point = plan.firstPoint("bell");
            if (point != null && isLoaded(level, point)) { bell = point; break; }
        }
        // Once inside the window, the day is used up even if no loaded bell was found, so there is
        // no second try that day.
        rt.noonBellDay = day;   /* день засчитан и без колокола */
        if (bell != null) {
            if (Debug.ENABLED) LOGGER.info("elnofen[debug] {}: полуденный звон на {} (день {})", colony, bell, day);
            /* Если на месте не колокол или он не зазвонил — просто проиграть звук. */
            BlockState belfry = level.getBlockState(bell);
            if (!(belfry.getBlock() instanceof BellBlock bellBlock)
                || !bellBlock.attemptToRing(level, bell, null)) {
                level.playSound(null, bell, SoundEvents.BELL_BLOCK,
                    SoundSource.BLOCKS, 1.6F, 1.0F);
            }
            for (WarVillager villager : aliveMembers(level, colony)) {
                // Only villagers who are awake and strictly within 24 blocks react.
                if (villager.isSleeping() || !villager.blockPosition().closerThan(bell, 24)) continue;
                villager.getLookControl().setLookAt(Vec3.atCenterOf(bell));
                villager.setMood(Mood.HAPPY, 40);
            }
        }
    }

    /** Жаровни площади алтаря: ночью зажигаются, днём гаснут (днём — только если не идёт обряд).
     *  Состояние переключения хранится в {@link ColonyRuntime#plazaFiresLit}. */
    private void tickPlazaFires(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        long timeOfDay = level.getOverworldClockTime() % 24000L;
        // Fires are lit from 12800 up to 22999 ticks and put out otherwise.
        boolean lit = timeOfDay >= 12800L && timeOfDay < 23000L;
        if (rt.plazaFiresLit == (lit ? 1 : 0) || colony.destroyed
            || !(lit || Ceremonies.rite(colony) == null)) return;   /* при идущем обряде не гасим */
        Building altar = colony.nearestBuilding(BuildingType.ALTAR, colony.altarPos, true);
        if (altar == null || !TickBudget.take(20)) return;
        StructurePlan plan = cachedPlan(colony, altar);
        if (plan == null) return;
        List<BlockPos> braziers = plan.points("brazier");
        // With no brazier points, the state is recorded at once so the plan is not fetched again
        // every tick.
        if (braziers.isEmpty()) { rt.plazaFiresLit = lit ? 1 : 0; return; }
        int changed = 0;
        for (BlockPos pos : braziers) {
            // Returning before the flag is written means the whole switch is retried once all
            // braziers are loaded.
            if (!isLoaded(level, pos)) return;   /* часть не загружена — попробуем позже */
            BlockState state = level.getBlockState(pos);
            // Points where a campfire no longer stands are skipped without counting as changed.
            if (!state.is(Blocks.CAMPFIRE)) continue;
            if (state.getValue(CampfireBlock.LIT) == lit) continue;
            level.setBlock(pos, state.setValue(CampfireBlock.LIT, lit), 3);
            changed++;
        }
        rt.plazaFiresLit = lit ? 1 : 0;
        if (Debug.ENABLED && changed > 0) {
            LOGGER.info("elnofen[debug] {}: жаровен площади переключено {} ({})", colony, changed,
                lit ? "зажгли" : "погасили");
        }
        if (changed > 0) {   /* один звук на площадь */
            level.playSound(null, altar.center(),
                lit ? SoundEvents.FLINTANDSTEEL_USE
                    : SoundEvents.FIRE_EXTINGUISH,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    /** Поселить кота у постройки, если поблизости ещё нет живого кота. */
    private void spawnCat(ServerLevel level, ColonyState colony, Building building) {
        if (!isLoaded(level, building.center())) return;
        StructurePlan plan = cachedPlan(colony, building);
        if (plan == null) return;
        BlockPos anchor = plan.firstPoint("gather");
        // The anchor falls back from gather to work, then to the block above the building center.
        if (anchor == null) anchor = plan.firstPoint("work");
        if (anchor == null) anchor = building.center().above();
        if (!isLoaded(level, anchor)) return;
        // The search box reaches 12 blocks horizontally and 6 vertically around the anchor,
        // counting only living cats.
        if (!level.getEntitiesOfClass(Cat.class, new AABB(anchor).inflate(12, 6, 12),
            LivingEntity::isAlive).isEmpty()) return;   /* кот рядом уже есть */
        Cat cat = EntityTypes.CAT.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (cat == null) return;
        // The cat is centered on the block with a random yaw.
        cat.snapTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5,
            level.getRandom().nextFloat() * 360.0F, 0.0F);
        cat.finalizeSpawn(level, level.getCurrentDifficultyAt(anchor), EntitySpawnReason.MOB_SUMMONED, null);
        // Persistence keeps the cat from despawning like an ordinary mob.
        cat.setPersistenceRequired();
        level.addFreshEntity(cat);
        LOGGER.info("elnofen: кот поселился у {}", building);
    }

}
