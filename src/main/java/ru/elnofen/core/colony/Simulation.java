/*
 * Moves colonies between an awake state, where members exist as villager entities, and a dormant
 * state, where they live as MemberSnapshot records in colony.dormant and their work is simulated
 * as numbers. sleep turns live villagers and bodiless members into snapshots, pulls active war
 * states back to REGROUP and clears the per-colony ColonyRuntime; wake flips the flags and
 * rebuilds the queue of buildings waiting to appear in the world. While awake, tickAwake spreads
 * two jobs over many calls: materializeStep places the blocks of buildings finished during sleep,
 * and spawnStep returns snapshots to the world under a level-wide cap. While dormant, tickDormant
 * credits resources from job counts, charges food upkeep, advances building, research, recruiting
 * and XP, and rolls random events. Transient state is read from
 * ColonyManager.get().runtime(colony), and persistent changes are flagged with
 * ColonyManager.markDirty.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.entity.Trait;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;

/** Сон/пробуждение колоний, ленивая материализация зданий и симуляция заморозки. */
public final class Simulation {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds only static methods; the private constructor keeps it from being instantiated.
     */
    private Simulation() {}

    /**
     * Есть ли игрок в радиусе radius от альтаря или любого здания колонии.
     * Расстояние считается в плоскости XZ, по вертикали — отсечка высотой мира.
     */
    public static boolean playerNear(ServerLevel level, ColonyState colony, double radius) {
        // Both player checks compare squared distances, so r2 is computed once and no square root
        // is taken per player.
        double r2 = radius * radius;
        // Кэш верхней границы: дальше неё от альтаря ни одно здание в радиус не попадёт
        // (+1 на округление). Пересчитывается при смене радиуса или числа зданий.
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // The bound is rebuilt when it was never computed (negative), when it was made for another
        // radius, or when the building count changed; example: radius 64 and a farthest building
        // centre 30 blocks from the altar give reach 95 and reachRadius2 9025.
        if (rt.reachRadius2 < 0.0 || rt.reachRadiusFor != radius || rt.reachBuildings != colony.buildings.size()) {
            double maxCenter = 0;
            for (Building b : colony.buildings) {
                // BlockPos.distSqr measures in three dimensions, which is never smaller than the
                // flat distance, so the bound stays on the generous side for the flat checks
                // below.
                maxCenter = Math.max(maxCenter, Math.sqrt(b.center().distSqr(colony.altarPos)));
            }
            double reach = radius + maxCenter + 1.0;
            rt.reachRadius2 = reach * reach;
            rt.reachRadiusFor = radius;
            rt.reachBuildings = colony.buildings.size();
        }
        // Each player is tested first against the altar, then, only if still plausibly close,
        // against every building centre; the first hit returns true.
        for (ServerPlayer player : level.players()) {
            BlockPos p = player.blockPosition();
            // Игрок дальше высоты мира по вертикали не считается
            if (Math.abs(p.getY() - colony.altarPos.getY()) > level.getHeight()) {
                continue;
            }
            // flatDistSqr ignores Y, so height above or below the altar matters only through the
            // world-height cutoff above.
            double d2 = Balance.flatDistSqr(p, colony.altarPos);
            if (d2 <= r2) {
                return true;
            }
            // Дальше любого здания колонии — перебор зданий не нужен
            if (d2 > rt.reachRadius2) {
                continue;
            }
            // Reached only for players between radius and reach from the altar; any building
            // centre within radius of such a player is found by this linear scan.
            for (Building b : colony.buildings) {
                if (Balance.flatDistSqr(p, b.center()) <= r2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Положение ближних игроков относительно рельефа: 0 — обычное, 1 — высоко
     * над землёй, 2 — глубоко под ней, 3 — под водой. При переходе в
     * недостижимое состояние (с перезарядкой) шлёт {@link ColonyEvents.PlayerUnreachable}.
     */
    public static void trackVertical(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // nearPlayers comes from the runtime, so which players count as near is decided there, not
        // by playerNear.
        List<ServerPlayer> near = rt.nearPlayers(level, colony);
        // Returns early only when there are no near players and nothing stored to forget;
        // otherwise stale entries still need clearing below.
        if (near.isEmpty() && rt.playerVertical.isEmpty()) {
            return;
        }
        for (ServerPlayer player : near) {
            UUID id = player.getUUID();
            BlockPos pos = player.blockPosition();
            int state = 0;
            // Unloaded chunks are not read; a player standing over one keeps state 0, the ordinary
            // state.
            if (level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                int ground = TownPlanner.groundTop(level, pos.getX(), pos.getZ());
                // Вода проверяется первой, затем высота и глубина
                if (underwater(level, player)) {
                    state = 3;
                } else if (pos.getY() - ground >= 48) {
                    state = 1;
                } else if (ground - pos.getY() >= 16) {
                    state = 2;
                }
            }
            // put returns the state stored on the previous call, or null for a player seen for the
            // first time, and the event check below compares against it.
            Integer prev = rt.playerVertical.put(id, state);
            // Метка времени хранится только для текущего состояния
            rt.playerAbove.remove(id);
            rt.playerBelow.remove(id);
            rt.playerUnderwater.remove(id);
            // All three maps were cleared first, so a player sits in at most one of them, and
            // because the put runs on every call the value is the latest tick observed in that
            // state, not the tick it was entered.
            switch (state) {
                case 1 -> rt.playerAbove.put(id, now);
                case 2 -> rt.playerBelow.put(id, now);
                case 3 -> rt.playerUnderwater.put(id, now);
                default -> {}
            }
            // The event fires only on a change into a non-zero state; the cooldown is checked
            // last, so it is consulted only for such a change, keyed by colony id and player UUID
            // with a 1200-tick window.
            if (state != 0 && (prev == null || prev != state)
                    && Relations.cooldownReady("unreach:" + colony.id + ":" + id, now, 1200L)) {
                ColonyEvents.PlayerUnreachable.Reason reason = switch (state) {
                    case 1 -> ColonyEvents.PlayerUnreachable.Reason.HEIGHT;
                    case 2 -> ColonyEvents.PlayerUnreachable.Reason.DEPTH;
                    default -> ColonyEvents.PlayerUnreachable.Reason.WATER;
                };
                ColonyEvents.post(new ColonyEvents.PlayerUnreachable(colony, player, reason));
            }
        }
        // Забываем игроков, которые больше не рядом.
        if (rt.playerVertical.size() > near.size()) {
            // The inner scan is linear in the near list, and the three timestamp maps are cleared
            // with the state entry so none keeps an orphaned id.
            rt.playerVertical.keySet().removeIf(id -> {
                for (ServerPlayer p : near) {
                    if (p.getUUID().equals(id)) {
                        return false;
                    }
                }
                rt.playerAbove.remove(id);
                rt.playerBelow.remove(id);
                rt.playerUnderwater.remove(id);
                return true;
            });
        }
    }

    /** Под водой: сущность в воде, и три блока от уровня глаз вверх — тоже вода. */
    public static boolean underwater(ServerLevel level, LivingEntity who) {
        // isUnderWater already covers the eyes being in water; the loop below asks for more depth.
        if (!who.isUnderWater()) {
            return false;
        }
        // above(0) is the eye block itself, so the eye block and the two above it must all hold
        // water; any other fluid or air returns false.
        BlockPos eye = BlockPos.containing(who.getEyePosition());
        for (int i = 0; i < 3; i++) {
            if (!level.getFluidState(eye.above(i)).is(FluidTags.WATER)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isActive(ServerLevel level, ColonyState colony) {
        // Activity is judged by whether the altar position currently ticks entities, not by player
        // distance.
        return level.isPositionEntityTicking(colony.altarPos);
    }

    /** Подгрузить чанки вокруг альтаря тикетом PORTAL. */
    public static void requestLoad(ServerLevel level, ColonyState colony) {
        ServerChunkCache cache = level.getChunkSource();
        // Radius 4 counts chunks around the altar's chunk; the ticket is only added here, and
        // nothing in this class removes it.
        int radius = 4;
        cache.addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(colony.altarPos), radius);
    }

    /**
     * Retires one live villager into a dormant snapshot: loot goes to the colony first, so the
     * snapshot is taken from the emptied villager, and the entity is discarded only after its
     * world effects are released.
     */
    public static void absorb(ServerLevel level, ColonyState colony, WarVillager villager) {
        // Сначала добыча сдаётся колонии
        stowLoot(level, colony, villager);
        // Новый снимок сливается с прогрессом прежнего
        MemberSnapshot previous = colony.dormantSnapshot(villager.getUUID());
        colony.dormant.removeIf(snap -> snap.uuid().equals(villager.getUUID()));
        colony.dormant.add(MemberSnapshot.of(villager).mergeProgress(previous));
        colony.members.remove(villager.getUUID());
        // The cached alive list still holds this villager, so it is invalidated before anything
        // reads it again.
        ColonyManager.get().runtime(colony).invalidateAlive();
        villager.releaseWorldEffects(level);
        villager.discard();
        ColonyManager.markDirty(level);
    }

    /** Сдача добычи жителя колонии; что не влезло — в тайник. */
    private static void stowLoot(ServerLevel level, ColonyState colony, WarVillager villager) {
        // A villager carrying no loot skips the whole hand-over.
        if (villager.lootCount() > 0) {
            // The stock vector is captured before depositing so Economy.attribute can credit the
            // villager with the difference the deposit made.
            int[] inv = Economy.snapshot(colony);
            villager.depositTo(level, colony, null);
            Economy.attribute(colony, villager, inv);
            // Whatever the deposit could not place is still reported by lootCount and goes to the
            // stash instead.
            if (villager.lootCount() > 0) {
                villager.stashLoot(colony);
            }
        }
    }

    /**
     * Counts member UUIDs over every colony in the level, not entities that are actually loaded;
     * spawnStep uses it as the level-wide cap measure.
     */
    public static int awakeVillagers(ServerLevel level) {
        int count = 0;
        for (ColonyState colony : ColonyManager.colonies(level)) {
            count += colony.members.size();
        }
        return count;
    }

    public static void sleep(ServerLevel level, ColonyState colony, long now) {
        // Calling sleep on a sleeping colony does nothing.
        if (colony.asleep) {
            return;
        }
        ColonyManager manager = ColonyManager.get();
        ColonyRuntime rt = manager.runtime(colony);
        // The alive cache is dropped first so aliveMembers reflects the world now, not a list from
        // earlier ticks.
        rt.invalidateAlive();
        List<WarVillager> alive = manager.aliveMembers(level, colony);
        int count = 0;
        // Высаженные в поле участники похода остаются в мире
        boolean rushLanded = ShadowMarch.landed(colony);
        for (WarVillager villager : alive) {
            if (rushLanded && ShadowMarch.inField(colony, villager)) {
                continue;
            }
            // Loot is stowed for every retiring villager, including one the sentinel claim takes
            // next.
            stowLoot(level, colony, villager);
            // A villager taken by Sentinels.claim leaves the world without a snapshot from this
            // loop and is not added to the logged count.
            if (Sentinels.claim(level, colony, rt, villager, now)) {
                villager.releaseWorldEffects(level);
                villager.discard();
                continue;
            }
            // Same merge as in absorb: the older snapshot is read before it is removed, then the
            // fresh one takes its place.
            MemberSnapshot snap = colony.dormantSnapshot(villager.getUUID());
            colony.dormant.removeIf(s -> s.uuid().equals(villager.getUUID()));
            colony.dormant.add(MemberSnapshot.of(villager).mergeProgress(snap));
            colony.members.remove(villager.getUUID());
            villager.releaseWorldEffects(level);
            villager.discard();
            count++;
        }
        // Члены без живого тела: снимок из кэша, из прежнего сна или новый по умолчанию
        int cached = 0;
        int fallback = 0;
        // Iterates over a copy because members.remove runs inside the loop; by now members holds
        // ids whose body was absent, ids claimed by sentinels, and ids left in the field.
        for (UUID uuid : new ArrayList<>(colony.members)) {
            if (rushLanded && ShadowMarch.march(colony).fielded.contains(uuid)) {
                continue;
            }
            MemberSnapshot snap = rt.roster.get(uuid);
            if (snap == null) {
                snap = colony.dormantSnapshot(uuid);
            }
            // Fallback case: one random trait drives both the stored trait and the generated name,
            // and the counter feeds the log line.
            if (snap == null) {
                Trait trait = Trait.random(level.getRandom());
                snap = new MemberSnapshot(uuid, Names.villagerName(level.getRandom(), trait),
                        Job.NONE, 0, Map.of(), trait, 1f, colony.villagerType, false, colony.id);
                fallback++;
            } else {
                cached++;
            }
            // prior is looked up again and may be the very object chosen as snap when the roster
            // had no entry.
            MemberSnapshot prior = colony.dormantSnapshot(uuid);
            colony.dormant.removeIf(s -> s.uuid().equals(uuid));
            // withColony stamps the current colony id on the snapshot whichever of the three
            // sources it came from.
            colony.dormant.add(snap.withColony(colony.id).mergeProgress(prior));
            colony.members.remove(uuid);
        }
        // Без похода в поле активные военные состояния сводятся к REGROUP
        ColonyState.WarState prev = colony.warState;
        if (!rushLanded) {
            // Only the five listed states become REGROUP with the target cleared and the timer
            // restarted; every other state passes unchanged, and a landed march keeps the war
            // state as it is.
            switch (prev) {
                case MUSTER, STRIKE, SIEGE, RAID, RETREAT ->
                        {
                            colony.warState = ColonyState.WarState.REGROUP;
                            colony.warSince = now;
                            colony.warTarget = null;
                            LOGGER.info("elnofen: {} война {} -> {} (сон)", colony, prev, colony.warState);
                        }
                default -> {}
            }
        }
        // Начатая, но не материализуемая стройка сбрасывает прогресс
        for (Building building : colony.buildings) {
            // The same reset runs again in wake, so such a building resumes from zero after either
            // transition; buildings already waiting to materialize keep their progress.
            if (building.state == Building.State.BUILDING && building.progress > 0
                    && !building.materializePending) {
                building.progress = 0;
            }
        }
        colony.asleep = true;
        colony.dormantSince = now;
        // Guild.stow receives the runtime before rt.clear wipes it, so it can still read the
        // runtime's current contents.
        Guild.stow(colony, rt);
        Sentinels.fill(level, colony, now);
        // Снимки высаженных в поле сохраняются в кэше через очистку
        Map<UUID, MemberSnapshot> keep = new HashMap<>();
        if (rushLanded) {
            for (UUID u : ShadowMarch.march(colony).fielded) {
                MemberSnapshot m = rt.roster.get(u);
                if (m != null) {
                    keep.put(u, m);
                }
            }
        }
        // Clearing empties the roster too; the fielded snapshots saved in keep are the only
        // entries put back.
        rt.clear();
        rt.invalidateAlive();
        rt.roster.putAll(keep);
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} засыпает: сохранено {} жителей, из кэша {}, без данных {}", colony, count,
                cached, fallback);
        // Events are posted last, after the colony is fully asleep and the runtime reset.
        if (prev != colony.warState) {
            ColonyEvents.post(new ColonyEvents.WarStateChanged(colony, prev, colony.warState));
        }
        ColonyEvents.post(new ColonyEvents.ColonySlept(colony));
    }

    public static void wake(ServerLevel level, ColonyState colony, long now) {
        // Calling wake on an awake colony does nothing.
        if (!colony.asleep) {
            return;
        }
        colony.asleep = false;
        // -1 marks that the colony is not dormant.
        colony.dormantSince = -1;
        colony.lastActiveTick = now;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // The player-near timestamp starts at the wake tick instead of a stale value from before
        // sleep.
        rt.lastPlayerNearTick = now;
        // The queue is emptied and then refilled by requeuePending, so ids queued before sleep are
        // not duplicated; pendingScanned is set so the runtime treats the pending scan as done.
        rt.materializeQueue.clear();
        rt.pendingScanned = true;
        // Здания, ждущие материализации, заново ставятся в очередь
        ColonyManager.get().requeuePending(colony, rt);
        Sentinels.onWake(level, colony, now);
        for (Building b : colony.buildings) {
            // Same progress reset as in sleep, for partly built buildings that are not waiting to
            // materialize.
            if (b.state == Building.State.BUILDING && b.progress > 0 && !b.materializePending) {
                b.progress = 0;
            }
        }
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} просыпается: спящих {}, зданий к материализации {}", colony,
                colony.dormant.size(), rt.materializeQueue.size());
        ColonyEvents.post(new ColonyEvents.ColonyWoke(colony));
    }

    public static void tickAwake(ServerLevel level, ColonyState colony, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Each step waits for its own retry tick, which the steps push forward after failures such
        // as unloaded chunks.
        if (rt.hasMaterializeWork() && now >= rt.materializeRetryTick) {
            materializeStep(level, colony, rt, now);
        }
        // Спящие жители постепенно возвращаются в мир
        if (!colony.dormant.isEmpty() && now >= rt.spawnRetryTick) {
            spawnStep(level, colony, rt, now);
        }
    }

    /**
     * Runs one slice of a state machine kept in the runtime: materializeBuildingId -1 means idle,
     * otherwise materializePlan, materializeIndex and materializeFinishing describe the building
     * in progress, and each call continues where the previous one stopped.
     */
    private static void materializeStep(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        ColonyManager manager = ColonyManager.get();
        if (rt.materializeBuildingId < 0) {
            Integer id = rt.materializeQueue.poll();
            if (id == null) {
                return;
            }
            Building building = colony.building(id);
            // Stale ids, for buildings removed or no longer pending, are dropped from the queue
            // without a retry.
            if (building == null || !building.materializePending) {
                return;
            }
            if (!ColonyManager.planLoaded(level, colony, building)) {
                // Чанки не загружены — откладываем в конец очереди
                rt.materializeQueue.addLast(id);
                // The delay holds back the whole queue, because the retry tick gates every call,
                // not only this building.
                rt.materializeRetryTick = now + 100;
                return;
            }
            // Building the plan needs 400 units of tick budget; without it the id returns to the
            // front and is tried on the next call with no delay.
            if (!TickBudget.take(400)) {
                rt.materializeQueue.addFirst(id);
                return;
            }
            // The plan is built once and kept in the runtime until the building finishes, so the
            // index stays valid across calls.
            rt.materializePlan = manager.plan(level, colony, building);
            rt.materializeBuildingId = id;
            rt.materializeIndex = 0;
            rt.materializeFinishing = false;
        }
        Building building = colony.building(rt.materializeBuildingId);
        StructurePlan plan = rt.materializePlan;
        // If the building vanished or the plan was lost, the step returns to idle; the building is
        // not requeued here.
        if (building == null || plan == null) {
            rt.materializeBuildingId = -1;
            rt.materializePlan = null;
            rt.materializeFinishing = false;
            return;
        }
        // Every call that gets this far takes 60 units of budget, in either phase.
        if (!TickBudget.take(60)) {
            return;
        }
        // Две фазы: сначала расстановка блоков (до 60 за тик), затем обновление форм (до 240 за тик)
        if (!rt.materializeFinishing) {
            int done = 0;
            BlockPos lastDone = null;
            // materializeIndex moves past each entry before the skip checks, so skipped entries
            // are never revisited and do not count toward the 60 placed per call.
            while (rt.materializeIndex < plan.blocks().size()) {
                PlannedBlock pb = plan.blocks().get(rt.materializeIndex);
                // An unloaded block stops the call without advancing, so the next attempt, 40
                // ticks later, resumes on this same block.
                if (!ColonyManager.isLoaded(level, pb.pos())) {
                    rt.materializeRetryTick = now + 40;
                    return;
                }
                rt.materializeIndex++;
                BlockState cur = level.getBlockState(pb.pos());
                // Поставленное игроком воздухом не стираем
                if ((pb.state().isAir() && Plans.playerPlaced(colony, pb.pos()))
                        || pb.cleared(cur)
                        // Альтарь не перекрывается чужим блоком
                        || (cur.is(WarPlatform.ALTAR_BLOCK.get())
                                && !pb.state().is(WarPlatform.ALTAR_BLOCK.get()))) {
                    continue;
                }
                // The state placed is whatever shutterAware returns for the planned block, written
                // through placeBlockQuiet.
                ColonyManager.placeBlockQuiet(
                        level, colony, pb.pos(), ColonyManager.shutterAware(level, colony, building, plan, pb));
                lastDone = pb.pos();
                done++;
                if (done >= 60) {
                    break;
                }
            }
            // Пыль и звук — только если рядом есть игрок
            if (lastDone != null && rt.nearestPlayer(level, colony, building.center(), 48) != null) {
                level.sendParticles(
                        ParticleTypes.CLOUD,
                        lastDone.getX() + 0.5,
                        lastDone.getY() + 0.5,
                        lastDone.getZ() + 0.5,
                        6,
                        0.6,
                        0.6,
                        0.6,
                        0.02);
                // The mason sound plays only when a call lands on a tick divisible by 20, so it is
                // rarer than the dust.
                if (now % 20 == 0) {
                    level.playSound(
                            null, lastDone, SoundEvents.VILLAGER_WORK_MASON, SoundSource.NEUTRAL, 0.5f, 1.0f);
                }
            }
            if (rt.materializeIndex < plan.blocks().size()) {
                return;
            }
            // Reaching the end of the list switches to the shape phase and restarts the index at
            // zero over the same blocks.
            rt.materializeFinishing = true;
            rt.materializeIndex = 0;
        }
        // Фаза форм: обновление соседств у уже поставленных блоков
        int shapes = 0;
        int shapeCap = 240;
        // Only non-air entries count toward the 240 cap; air entries advance the index for free.
        while (rt.materializeIndex < plan.blocks().size() && shapes < shapeCap) {
            PlannedBlock pb = plan.blocks().get(rt.materializeIndex);
            if (!ColonyManager.isLoaded(level, pb.pos())) {
                rt.materializeRetryTick = now + 40;
                return;
            }
            rt.materializeIndex++;
            if (!pb.state().isAir()) {
                ColonyManager.refreshShape(level, pb.pos());
                shapes++;
            }
        }
        if (rt.materializeIndex < plan.blocks().size()) {
            return;
        }
        // From here the building is complete: pending cleared, integrity full, and planRev set to
        // the current revision for its type.
        rt.materializeFinishing = false;
        building.materializePending = false;
        // Только что построенное — в полной целости
        building.integrity = 1f;
        building.lastCheckTick = now;
        building.planRev = Plans.revision(building.type);
        Signage.writeBuilding(level, colony, building, plan);
        // The cached plan is dropped after the signs are written, since they use the plan passed
        // in.
        manager.invalidatePlan(colony, building.id);
        rt.materializeBuildingId = -1;
        rt.materializePlan = null;
        level.playSound(null, building.center(), SoundEvents.VILLAGER_WORK_MASON, SoundSource.NEUTRAL, 1.0f, 1.1f);
        // Each flag is removed as it is read so the message is shown once; founding wins over
        // revision, and built_away is the default text.
        boolean atFounding = rt.materializeAtFounding.remove(building.id);
        boolean revision = rt.materializeRevision.remove(building.id);
        ColonyManager.actionbarNear(
                level,
                building.center(),
                Component.translatable(
                        atFounding ? "elnofen.story.founding_ready"
                                : revision ? "elnofen.colony.plan_revised" : "elnofen.colony.built_away",
                        colony.displayName(),
                        Component.translatable(building.type.translationKey())));
        if (building.type == BuildingType.CAMP) {
            // Точка сбора — метка "gather" плана, иначе центр лагеря
            StructurePlan planned = manager.plan(level, colony, building);
            BlockPos gather = planned.firstPoint("gather");
            colony.rallyPoint = gather != null ? gather : building.center();
        }
        // A road is queued only once the building stands in the world.
        manager.queueRoad(level, colony, building);
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: материализовано {} ({})", building, colony);
    }

    private static void spawnStep(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        ColonyManager manager = ColonyManager.get();
        // The cap is level-wide: awakeVillagers sums members over every colony, so one colony's
        // spawns use up room for the others.
        int maxActive = Balance.maxActiveVillagers();
        int actNow = awakeVillagers(level);
        if (actNow >= maxActive) {
            rt.spawnRetryTick = now + 100;
            return;
        }
        int spawned = 0;
        // At most two per call and never past the cap; example: a cap of 50 with 49 awake allows
        // one.
        while (!colony.dormant.isEmpty() && spawned < 2 && actNow + spawned < maxActive) {
            // The head of the dormant list is always taken, so snapshots return in list order.
            MemberSnapshot snap = colony.dormant.get(0);
            // Тело в мире ещё живо — возвращаем его колонии вместо нового
            if (level.getEntity(snap.uuid()) instanceof WarVillager existing && existing.isAlive()) {
                manager.reclaimDormant(level, colony, existing);
                spawned++;
                continue;
            }
            // The dormant size is passed as the index, spreading successive spawns over houses and
            // spawn spots as the list shrinks.
            BlockPos spot = homeSpot(level, colony, snap, colony.dormant.size());
            // A failure pauses the whole step for 20 ticks instead of moving to the next snapshot,
            // and the snapshot stays at the head.
            if (spot == null) {
                rt.spawnRetryTick = now + 20;
                break;
            }
            WarVillager revived = manager.spawnSnapshot(level, colony, snap, spot);
            if (revived == null) {
                rt.spawnRetryTick = now + 20;
                break;
            }
            // The snapshot leaves dormant only after spawnSnapshot returned an entity.
            colony.dormant.remove(snap);
            spawned++;
        }
        if (spawned > 0) {
            rt.lastWakeSpawnTick = now;
            ColonyManager.markDirty(level);
            // Все спящие вернулись — перераспределяем работу
            if (colony.dormant.isEmpty()) {
                rt.invalidateAlive();
                JobAssigner.assign(colony, manager.aliveMembers(level, colony), now);
            }
        }
    }

    /** Здание, у которого появляется житель данной профессии. */
    private static BuildingType workBuilding(Job job) {
        // Jobs not listed, such as NONE and BUILDER, map to null, which sends homeSpot on to
        // housing.
        return switch (job) {
            case LUMBERJACK -> BuildingType.LUMBER_CAMP;
            case MINER -> BuildingType.QUARRY;
            case FARMER -> BuildingType.FARM;
            case SCHOLAR -> BuildingType.LIBRARY;
            case HEALER, BREWER -> BuildingType.INFIRMARY;
            case SMITH, GOLEM_SMITH -> BuildingType.FORGE;
            case LOOKOUT -> BuildingType.WATCHTOWER;
            case ARCHER -> BuildingType.ARCHERY_RANGE;
            case GUARD, KNIGHT, CAPTAIN, SAPPER -> BuildingType.BARRACKS;
            case HUNTER -> BuildingType.TAVERN;
            case TRADER -> BuildingType.MARKET;
            default -> null;
        };
    }

    /**
     * Точка появления спящего: у своей работы, иначе у одного из жилых домов,
     * иначе у альтаря. Конкретное место подбирает spawnSpot.
     */
    static BlockPos homeSpot(ServerLevel level, ColonyState colony, MemberSnapshot snap, int index) {
        BlockPos base = null;
        BuildingType work = workBuilding(snap.job());
        if (work != null) {
            // The building of that type nearest the altar is chosen, and the villager appears one
            // block above its centre.
            Building b = colony.nearestBuilding(work, colony.altarPos, true);
            if (b != null) {
                base = b.center().above();
            }
        }
        if (base == null) {
            // Only functional housing counts; index picks a house cyclically, e.g. three houses
            // and index 7 give house 7 mod 3 = 1, and floorMod keeps a negative index in range.
            List<Building> houses = new ArrayList<>();
            for (Building b : colony.buildings) {
                if (b.isFunctional() && b.type.isHousing()) {
                    houses.add(b);
                }
            }
            if (!houses.isEmpty()) {
                base = houses.get(Math.floorMod(index, houses.size())).center().above();
            }
        }
        if (base == null) {
            base = colony.altarPos;
        }
        // If no spot exists near the chosen base the altar is tried; the result can still be null,
        // which spawnStep treats as a retry.
        BlockPos spot = ColonyManager.spawnSpot(level, base, index);
        return spot != null ? spot : ColonyManager.spawnSpot(level, colony.altarPos, index);
    }

    public static void tickDormant(ServerLevel level, ColonyState colony, long now) {
        ColonyManager manager = ColonyManager.get();
        // A destroyed colony only waits for reseeding: at once when nobody is alive, otherwise
        // 24000 ticks (one game day) after destruction; nothing else runs.
        if (colony.destroyed) {
            boolean wiped = colony.alive() == 0;
            boolean timeToReseed = now - colony.destroyedTick >= 24000;
            if (wiped || timeToReseed) {
                manager.reseed(level, colony, wiped);
            }
            return;
        }
        RandomSource rng = level.getRandom();
        // Число спящих по профессиям
        Map<Job, Integer> dormantJobs = new EnumMap<>(Job.class);
        for (MemberSnapshot snap : colony.dormant) {
            dormantJobs.merge(snap.job(), 1, Integer::sum);
        }
        // Лесозаготовка считается через Frontier с учётом дневного лимита Forest
        int lumberjacks = dormantJobs.getOrDefault(Job.LUMBERJACK, 0);
        int treeFarmWorkers = dormantSlots(colony, BuildingType.TREE_FARM, Job.LUMBERJACK);
        // At least 1 is passed so the forest limit is still computed with no lumberjacks.
        int forestDayLeft = Forest.available(colony, now, Math.max(1, lumberjacks));
        Frontier.Woodcut woodcut = Frontier.woodcut(lumberjacks, treeFarmWorkers, forestDayLeft);
        if (lumberjacks > 0) {
            // Grove workers yield 2 wood each; busy ones 2 and idle ones 0.5 before Forest.owe
            // decides how much is granted, e.g. 3 busy and 1 idle give 6.5 before the forest
            // limit.
            float grove = woodcut.grove() * 2.0f;
            float woodBeforeForest = woodcut.busy() * 2.0f + woodcut.idle() * 0.5f;
            float forest = Forest.owe(colony, woodBeforeForest);
            if (grove > 0f) {
                addDormant(colony, Resource.WOOD, grove, rng, "grove");
            }
            if (forest > 0f) {
                addDormant(colony, Resource.WOOD, forest, rng, "forest");
            }
        }
        int miners = dormantJobs.getOrDefault(Job.MINER, 0);
        boolean hasQuarry = colony.functional(BuildingType.QUARRY) > 0;
        boolean hasMine = colony.functional(BuildingType.MINE) > 0;
        boolean mineWorked = hasMine && Economy.mineWorked(colony);
        if (miners > 0 && (hasQuarry || hasMine)) {
            // splitDormant returns two counts, quarry first and mine second, from the miner total
            // and the slots of each building type.
            int[] slots = Economy.splitDormant(
                    miners,
                    dormantSlots(colony, BuildingType.QUARRY, Job.MINER),
                    dormantSlots(colony, BuildingType.MINE, Job.MINER));
            // Workers in a building that is absent or, for the mine, not worked yield no stone.
            int quarryWorkers = hasQuarry ? slots[0] : 0;
            int mineWorkers = mineWorked ? slots[1] : 0;
            // Железо рудника добывают все горняки шахты; без разработки — в половинном темпе
            int mineCrew = mineWorked ? mineWorkers : slots[1];
            // Example: 3 mine slots in an unworked level-2 mine give mineCrew 3 and iron 3 × 0.5 ×
            // 0.5 = 0.75, while mine stone stays 0.
            float mineShare = mineWorked ? 1.0f : 0.5f;
            float yieldBonus = Economy.minerYieldMultiplier(colony);
            // quarryPace averages over all dormant miners, including those assigned to the mine.
            float pace = quarryPace(colony);
            // Карьер 3-го уровня даёт вдвое больше камня
            float quarrySlots = colony.level(BuildingType.QUARRY) >= 3 ? 2.0f : 1.0f;
            // Example: 2 quarry workers at pace 1.4 on a level-3 quarry give 2 × 2 × 1.4 × 2 =
            // 11.2 stone before the yield bonus.
            float quarryCobble = quarryWorkers * 2.0f * pace * quarrySlots;
            float mineCobble = mineWorkers * 2.5f;
            float quarryIron = 0f;
            float mineIron = 0f;
            // Железо в карьере — со 2-го уровня
            if (colony.level(BuildingType.QUARRY) >= 2) {
                quarryIron += quarryWorkers * 0.3f * pace;
            }
            int mineLevel = colony.level(BuildingType.MINE);
            if (mineLevel >= 2) {
                mineIron += mineCrew * 0.5f * mineShare;
            }
            // Самоцветы: шахта и карьер 3-го уровня
            float gems = 0f;
            float quarryGems = 0f;
            float mineGems = 0f;
            if (mineLevel >= 3 && mineWorkers > 0) {
                // Mine gems are a twelfth per worker, scaled by 1.35 for crediting; quarry gems a
                // twenty-fourth per worker. Example: 3 mine workers give gems 0.25 and mineGems
                // 0.3375.
                gems = mineWorkers * 100 / 1200.0f;
                mineGems += gems * 1.35f;
            }
            if (colony.level(BuildingType.QUARRY) >= 3 && quarryWorkers > 0) {
                float quarrySource = quarryWorkers * 100 / 2400.0f;
                gems += quarrySource;
                quarryGems += quarrySource;
            }
            // Статистика найденных самоцветов с вероятностным округлением
            if (gems > 0f) {
                // The statistic rounds gems, the unscaled sum, with its own random draw, so it
                // need not match what is credited below.
                int gemLoot = (int) gems;
                if (rng.nextFloat() < gems - gemLoot) {
                    gemLoot++;
                }
                if (gemLoot > 0) {
                    colony.stat("gems", gemLoot);
                }
            }
            // Gems are credited without yieldBonus; stone carries yieldBonus, and iron also
            // ironYieldMultiplier.
            addDormant(colony, Resource.GEMS, mineGems, rng, "mine");
            addDormant(colony, Resource.GEMS, quarryGems, rng, "quarry");
            addDormant(colony, Resource.STONE, quarryCobble * yieldBonus, rng, "quarry");
            addDormant(colony, Resource.STONE, mineCobble * yieldBonus, rng, "mine");
            addDormant(colony, Resource.IRON, quarryIron * yieldBonus * Economy.ironYieldMultiplier(colony), rng,
                    "quarry");
            addDormant(colony, Resource.IRON, mineIron * yieldBonus * Economy.ironYieldMultiplier(colony), rng,
                    "mine");
        }
        boolean good = Frontier.game(level, colony);
        int hunters = dormantJobs.getOrDefault(Job.HUNTER, 0);
        // Без источника еды фермеры, безработные, свободные лесорубы и охотники без дичи собирают корм
        boolean forage = Economy.noFoodSource(colony);
        if (forage) {
            // Each forager yields 0.5 food, e.g. 4 foragers give 2.0; hunters join only when
            // Frontier.game reported no game.
            int foragers = dormantJobs.getOrDefault(Job.FARMER, 0)
                    + dormantJobs.getOrDefault(Job.NONE, 0)
                    + woodcut.idle()
                    + (good ? 0 : hunters);
            if (foragers > 0) {
                addDormant(colony, Resource.FOOD, foragers * 0.5f, rng, "gather");
            }
        }
        // Фермеры делятся между фермой и загоном
        int farmers = dormantJobs.getOrDefault(Job.FARMER, 0);
        if (farmers > 0 && (colony.has(BuildingType.FARM) || colony.has(BuildingType.ANIMAL_PEN))) {
            int[] farmSlots = Economy.splitDormant(
                    farmers,
                    dormantSlots(colony, BuildingType.FARM, Job.FARMER),
                    dormantSlots(colony, BuildingType.ANIMAL_PEN, Job.FARMER));
            int farmWorkers = colony.has(BuildingType.FARM) ? farmSlots[0] : 0;
            // Farm output per worker is 2, plus 1 from level 2, plus the bonus, then scaled by
            // cropFactor for this tick; pen workers yield penFoodPer100 each with no crop factor.
            float fromFarm = farmWorkers
                    * (2.0f
                            + (colony.level(BuildingType.FARM) >= 2 ? 1 : 0)
                            + Economy.farmYieldBonus(colony));
            float fromPen = farmSlots[1] * Economy.penFoodPer100(colony);
            addDormant(colony, Resource.FOOD, fromFarm * Economy.cropFactor(colony, now), rng, "farm");
            addDormant(colony, Resource.FOOD, fromPen, rng, "pen");
        }
        if (hunters > 0 && good) {
            addDormant(colony, Resource.FOOD, hunters * 1.0f, rng, "hunt");
        }
        // Рыбалка — после исследования мореходства, с доком больше
        int fishers = dormantJobs.getOrDefault(Job.FISHERMAN, 0);
        if (fishers > 0 && colony.active(Research.SEAFARING)) {
            addDormant(
                    colony,
                    Resource.FOOD,
                    fishers * (colony.has(BuildingType.DOCK) ? 1.2f : 0.8f),
                    rng,
                    "fish");
        }
        // Потребление еды живыми с учётом напряжённости
        float homeMouth = colony.alive() * 0.03f;
        subFrac(colony, Resource.FOOD, homeMouth * Tension.appetite(Tension.of(colony)), rng, "upkeep");
        int scholars = dormantJobs.getOrDefault(Job.SCHOLAR, 0);
        if (scholars > 0 && colony.has(BuildingType.LIBRARY)) {
            // Science goes through addFrac rather than addDormant, so nothing is passed to
            // Storage.stash for it.
            float science = scholars
                    * (1.0f * (float) Balance.developmentPace()
                            + (colony.level(BuildingType.LIBRARY) >= 2 ? 1 : 0)
                            + Economy.libraryScienceBonus(colony));
            addFrac(colony, Resource.SCIENCE, science, rng, "library");
        }
        // Наука альтаря: сколько интервалов пройдено за последние 100 тиков, с множителем уровня альтаря
        long sci = Balance.altarScienceInterval();
        // Counts multiples of sci in (now − 100, now]: with sci 600, now 1250 gives 2 − 1 = 1 and
        // now 1150 gives 1 − 1 = 0, so each interval credits once when calls come every 100 ticks.
        long grants = now / sci - (now - 100) / sci;
        if (grants > 0) {
            Economy.credit(
                    colony, Resource.SCIENCE, (int) grants * Math.max(1, colony.level(BuildingType.ALTAR)), "altar");
        }
        // Ночная церемония — раз в сутки, в окне 13000..13100 тиков дня
        {
            long dayTicks = level.getOverworldClockTime() % 24000L;
            int stamp = (int) (level.getOverworldClockTime() / 24000L);
            // stamp is the day number, and chant_day stores it even when ceremonyScience returns
            // 0, so each day gets at most one attempt inside the 100-tick window.
            if (dayTicks >= 13000L && dayTicks < 13000L + 100 && colony.stat("chant_day") != stamp) {
                int ceremony = Economy.ceremonyScience(colony);
                colony.stats.put("chant_day", stamp);
                if (ceremony > 0) {
                    Economy.credit(colony, Resource.SCIENCE, ceremony, "ceremony");
                    colony.stat("ceremonies", 1);
                }
            }
        }
        WarMachine.decayThreat(colony, now, 100);
        Economy.rollDay(level, colony);
        Armory.tickDormant(colony, dormantJobs.getOrDefault(Job.SMITH, 0), now);
        // Спящие строители тоже строят
        int builders = dormantJobs.getOrDefault(Job.BUILDER, 0);
        if (builders > 0) {
            tickDormantBuild(level, colony, builders, now);
        }
        DoorKeeper.tickDormant(level, colony, now);
        ColonyManager.get().runtime(colony).terrain(colony).tick(level);
        DecorKeeper.tickDormant(level, colony, now);
        Overgrowth.tickDormant(level, colony, now);
        NavTuning.tickTempBlocks(level, colony, now);
        // Планирование — с периодом planInterval
        if (now % Balance.planInterval(false) < 100) {
            colony.townPlan.ensure(level, colony, ColonyManager.get().runtime(colony), now);
            if (BuildPlanner.plan(level, colony, colony.alive(), now)) {
                LOGGER.info("elnofen: {} (спит) запланировала стройку", colony);
            }
        }
        // An empty list is passed since no live villagers exist while dormant; a finished research
        // gives each dormant scholar 4 XP.
        Research done = Economy.tickResearch(level, colony, List.of(), now);
        if (done != null) {
            awardDormantXp(colony, Job.SCHOLAR, 4);
            if (done == Research.ROADS) {
                ColonyManager.markRoadsPending(colony);
            }
            ColonyEvents.post(new ColonyEvents.ResearchDone(colony, done));
        }
        // Спящая колония тоже набирает новых жителей
        if (Economy.canRecruit(colony, colony.alive(), now)) {
            Trait trait = Trait.random(rng);
            colony.dormant.add(MemberSnapshot.fresh(
                    Names.villagerName(rng, trait), trait, colony.villagerType, colony.id));
            if (colony.deadCount > 0) {
                colony.deadCount--;
            }
            Economy.payRecruit(colony, now);
            colony.stat("recruits", 1);
        }
        manager.tickEpoch(level, colony, now);
        Strategy.tick(level, colony, List.of(), now);
        JobAssigner.assignDormant(colony, now);
        // Раз в минуту спящие получают по 1 опыта; военные — только при наличии обороны
        int trainingSlot = (int) (now / 1200L);
        if (colony.stat("dormant_xp_min") != trainingSlot) {
            colony.stats.put("dormant_xp_min", trainingSlot);
            boolean dormantCanFight = colony.has(BuildingType.WATCHTOWER)
                    || colony.has(BuildingType.BARRACKS)
                    || Economy.militia(colony);
            for (int i = 0; i < colony.dormant.size(); i++) {
                MemberSnapshot m = colony.dormant.get(i);
                // Non-war members always gain the point; war-party members only when a watchtower,
                // barracks or militia exists.
                if (!m.job().isWarParty() || dormantCanFight) {
                    colony.dormant.set(i, m.withXp(1));
                }
            }
        }
        // Редкие случайные события спящей колонии
        if (rng.nextFloat() < 0.01f) {
            randomEvent(colony, rng, now);
        }
        Horde.tickDormant(level, colony, now);
        WarMachine.tickDormant(level, colony, now);
        // Debug output fires when now falls in the first 100 ticks of each 500.
        if (now % 500L < 100) {
            Frontier.debugDormant(level, colony, dormantJobs, woodcut, now);
        }
        ColonyManager.markDirty(level);
    }

    /**
     * Same count as the map built in tickDormant, recomputed on demand for the random events.
     */
    private static int dormantJobs(ColonyState colony, Job job) {
        int n = 0;
        for (MemberSnapshot m : colony.dormant) {
            if (m.job() == job) {
                n++;
            }
        }
        return n;
    }

    /** Средний темп спящих горняков: растёт с уровнем жителя. */
    private static float quarryPace(ColonyState colony) {
        int count = 0;
        float sum = 0;
        for (MemberSnapshot m : colony.dormant) {
            if (m.job() == Job.MINER) {
                // Pace per miner is 35 / max(12, 35 − 5(level − 1)): level 1 gives 1.0, level 3
                // gives 1.4, and from level 6 the floor of 12 caps it near 2.92; with no miners
                // the result is 1.
                sum += 35.0f / Math.max(12.0f, 35.0f - 5.0f * (m.level() - 1));
                count++;
            }
        }
        return count == 0 ? 1f : sum / count;
    }

    /** Сумма мест профессии по функционирующим зданиям данного типа. */
    private static int dormantSlots(ColonyState colony, BuildingType type, Job job) {
        int slots = 0;
        for (Building b : colony.buildings) {
            if (b.type == type && b.isFunctional()) {
                // jobSlots depends on the building level, and a type with no slots for the job
                // adds 0.
                slots += b.type.jobSlots(b.level).getOrDefault(job, 0);
            }
        }
        return slots;
    }

    /** Зачисление с вероятностным округлением дробной части. Возвращает то, что не удалось зачислить. */
    static int addFrac(ColonyState colony, Resource res, float amount, RandomSource rng) {
        // The short overload books the credit under the source "haul".
        return addFrac(colony, res, amount, rng, "haul");
    }

    static int addFrac(ColonyState colony, Resource res, float amount, RandomSource rng, String source) {
        if (amount <= 0f) {
            return 0;
        }
        // Random rounding: 2.3 credits 2, or 3 with probability 0.3, so the expected credit equals
        // amount; non-positive amounts return 0 without drawing a number.
        int whole = (int) amount;
        if (rng.nextFloat() < amount - whole) {
            whole++;
        }
        // The result is whole minus what Economy.credit reports, which is the part not accepted.
        return whole > 0 ? whole - Economy.credit(colony, res, whole, source) : 0;
    }

    private static void addDormant(ColonyState colony, Resource res, float amount, RandomSource rng, String source) {
        // The stock is read before and after so only the amount actually accepted, not the
        // requested amount, is passed to Storage.stash.
        int before = colony.get(res);
        addFrac(colony, res, amount, rng, source);
        // Фактически зачисленное переносится в хранилище
        Storage.stash(colony, res, colony.get(res) - before);
    }

    /** Списание с вероятностным округлением дробной части. */
    static void subFrac(ColonyState colony, Resource res, float amount, RandomSource rng) {
        // The short overload books the debit under "upkeep".
        subFrac(colony, res, amount, rng, "upkeep");
    }

    static void subFrac(ColonyState colony, Resource res, float amount, RandomSource rng, String use) {
        if (amount <= 0f) {
            return;
        }
        // Same rounding as addFrac; the debit's result is not used here, so any shortfall is
        // handled inside Economy.debit.
        int whole = (int) amount;
        if (rng.nextFloat() < amount - whole) {
            whole++;
        }
        if (whole > 0) {
            Economy.debit(colony, res, whole, use);
        }
    }

    /**
     * Стройка спящей колонии: работа строителей распределяется по первым
     * зданиям очереди, не больше maxParallel одновременно.
     */
    private static void tickDormantBuild(ServerLevel level, ColonyState colony, int builders, long now) {
        List<Building> queue = colony.buildQueue();
        if (queue.isEmpty()) {
            return;
        }
        // Total work for this call, e.g. 3 builders at 4 each give 12, spent across buildings in
        // queue order.
        int work = Math.round(builders * Balance.dormantBuildPerBuilder());
        // maxParallel returning 0 is raised to 1 so the first building still progresses.
        int lanes = Math.max(1, BuildPlanner.maxParallel(colony, colony.alive()));
        for (int i = 0; i < queue.size() && i < lanes && work > 0; i++) {
            Building building = queue.get(i);
            // repairing is read before the state changes below, and isRepair covers buildings the
            // next block is about to flag.
            boolean repairing = building.isRepair() || building.repairing;
            // Planned, damaged and destroyed buildings switch to BUILDING when work reaches them;
            // a repair also restarts progress at zero.
            if (building.state == Building.State.PLANNED || building.state == Building.State.DAMAGED
                    || building.state == Building.State.DESTROYED) {
                if (building.isRepair()) {
                    building.progress = 0;
                    building.repairing = true;
                }
                building.state = Building.State.BUILDING;
            }
            int target = planSize(level, colony, building);
            float mult = Economy.buildSpeedMultiplier(colony, building.type, repairing);
            // mult converts work into progress and back: with work 10 and mult 1.5 up to 15
            // progress is possible; if only 6 remain, chunk is 6 and round(6 / 1.5) = 4 work is
            // spent, leaving 6 for the next building.
            int chunk = Math.min(Math.round(work * mult), Math.max(0, target - building.progress));
            building.progress += chunk;
            work -= Math.round(chunk / mult);
            if (building.progress >= target) {
                finishDormant(colony, building, repairing, now);
            }
        }
    }

    /**
     * Объём стройки в блоках: из кэшированного плана, из свежего плана при
     * загруженных чанках и достаточном бюджете, иначе оценка по размерам.
     */
    static int planSize(ServerLevel level, ColonyState colony, Building building) {
        ColonyManager manager = ColonyManager.get();
        StructurePlan cached = manager.cachedPlan(colony, building);
        // A cached plan is used with no budget check.
        if (cached != null) {
            return Math.max(1, cached.structuralCount());
        }
        // A fresh plan is built only when both positions are loaded and the remaining budget
        // covers planCost; the budget is checked here, not taken.
        if (ColonyManager.isLoaded(level, building.center())
                && ColonyManager.isLoaded(level, building.origin)
                && TickBudget.remaining() >= ColonyManager.planCost(colony, building)) {
            return Math.max(
                    1,
                    manager.plan(level, colony, building).structuralCount());
        }
        if (building.type.isRing()) {
            // Ring estimate: circumference times blocks per unit, 2 for a moat and 5 otherwise; a
            // moat of radius 20 estimates about 251.
            double per = building.type == BuildingType.MOAT ? 2.0 : 5.0;
            return (int) (2 * Math.PI * TownPlanner.ringRadius(colony, building) * per);
        }
        int lv = Math.max(1, building.planLevel());
        // Box estimate: width × depth × (3 + level), at least 20; a 7 × 9 building at level 2
        // estimates 315.
        return Math.max(20, building.type.width * building.type.depth * (3 + lv));
    }

    static void awardDormantXp(ColonyState colony, Job job, int amount) {
        if (amount <= 0) {
            return;
        }
        // Snapshots are replaced in place through withXp, keeping list order and indexes.
        for (int i = 0; i < colony.dormant.size(); i++) {
            MemberSnapshot m = colony.dormant.get(i);
            if (m.job() == job) {
                colony.dormant.set(i, m.withXp(amount));
            }
        }
    }

    /**
     * Gives XP to every dormant war-party member, whatever its exact job.
     */
    static void awardDormantWarXp(ColonyState colony, int amount) {
        for (int i = 0; i < colony.dormant.size(); i++) {
            MemberSnapshot m = colony.dormant.get(i);
            if (m.job().isWarParty()) {
                colony.dormant.set(i, m.withXp(amount));
            }
        }
    }

    /** Завершение стройки во сне: блоки появятся при материализации после пробуждения. */
    private static void finishDormant(ColonyState colony, Building building, boolean repair, long now) {
        // Upgrade is decided before level is overwritten: it needs an existing level above 0 and a
        // higher target.
        boolean upgrade = building.level > 0 && building.targetLevel > building.level;
        building.repairing = false;
        building.level = Math.max(building.level, building.targetLevel);
        building.targetLevel = building.level;
        building.state = Building.State.INTACT;
        building.integrity = 1f;
        building.progress = 0;
        building.lastCheckTick = now;
        building.upgradedTick = now;
        // materializePending makes the building a candidate for materializeStep after wake; until
        // then only the records change.
        building.materializePending = true;
        colony.markBuildingsDirty();
        // Rings and the altar get no pending road.
        if (!building.type.isRing() && building.type != BuildingType.ALTAR) {
            building.roadPending = true;
        }
        // Exactly one counter is bumped, repair before upgrade before built; builders gain 2 XP
        // for repairs and 3 otherwise.
        if (repair) {
            colony.stat("repairs", 1);
        } else if (upgrade) {
            colony.stat("upgrades", 1);
        } else {
            colony.stat("built", 1);
        }
        awardDormantXp(colony, Job.BUILDER, repair ? 2 : 3);
        if (building.type == BuildingType.CAMP) {
            // The centre serves as the rally point for now; materialization later swaps in the
            // plan's gather point when one exists.
            colony.rallyPoint = building.center();
        }
        LOGGER.info("elnofen: {} (спит) достроила {} — материализация при пробуждении", colony, building);
        ColonyEvents.post(new ColonyEvents.BuildingFinished(colony, building, repair, upgrade));
    }

    /** Случайное событие у спящей колонии. */
    private static void randomEvent(ColonyState colony, RandomSource rng, long now) {
        // В 2 случаях из 5 — экономическое событие, если сервер доступен
        if (rng.nextInt(5) < 2) {
            // With no server available the roll falls through to the three colony events below.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                economicEvent(server.overworld(), colony, rng, now);
                return;
            }
        }
        // Overall, with a server present, economic events come 2 times in 5 and raid, lucky day
        // and fire 1 in 5 each; without one, each of the three is 1 in 3.
        switch (rng.nextInt(3)) {
            case 0 -> {
                // Набег мобов: с обороной даёт опыт военным, без неё — потери еды и, возможно, жителя
                boolean defended = colony.has(BuildingType.WATCHTOWER)
                        || colony.has(BuildingType.BARRACKS)
                        || Economy.militia(colony);
                // Threat rises by 5 either way, capped at 100.
                colony.threat = Math.min(100, colony.threat + 5);
                if (defended) {
                    awardDormantWarXp(colony, 1);
                } else {
                    colony.stat("mob_raids", 1);
                    // Food loss grows with population: 20 alive lose 4 + 5 = 9.
                    Economy.debit(colony, Resource.FOOD, 4 + colony.alive() / 4, "raid");
                    // Гибнет первый не военный житель
                    if (colony.alive() > 8 && rng.nextInt(3) == 0) {
                        for (int i = 0; i < colony.dormant.size(); i++) {
                            if (!colony.dormant.get(i).job().isWarParty()) {
                                MemberSnapshot victim = colony.dormant.remove(i);
                                colony.deadCount++;
                                colony.stat("deaths", 1);
                                Burials.onDormantDeath(colony, victim.name(), victim.job(), "monster", now);
                                LOGGER.info("elnofen: {} (спит): набег мобов, погиб {}", colony, victim.name());
                                break;
                            }
                        }
                    }
                }
            }
            case 1 -> {
                // Удачный день: урожай, богатая жила или озарение учёных
                if (colony.has(BuildingType.FARM) || colony.has(BuildingType.ANIMAL_PEN)) {
                    // Only the first matching branch pays: farms or pens first, then quarry or
                    // mine, else 10 science. Example: 3 dormant farmers give 16 food.
                    Economy.credit(colony, Resource.FOOD, 10 + 2 * dormantJobs(colony, Job.FARMER), "farm");
                    colony.stat("harvests", 1);
                    awardDormantXp(colony, Job.FARMER, 1);
                } else if (colony.has(BuildingType.QUARRY) || colony.has(BuildingType.MINE)) {
                    richVein(colony, rng, dormantJobs(colony, Job.MINER));
                } else {
                    Economy.credit(colony, Resource.SCIENCE, 10, "library");
                    awardDormantXp(colony, Job.SCHOLAR, 1);
                }
            }
            default -> {
                // Пожар в случайном целом здании
                List<Building> burnable = new ArrayList<>();
                for (Building b : colony.buildings) {
                    // Candidates are intact, already materialized, built buildings other than the
                    // altar.
                    if (b.type != BuildingType.ALTAR
                            && b.state == Building.State.INTACT
                            && !b.materializePending
                            && b.level > 0) {
                        burnable.add(b);
                    }
                }
                if (!burnable.isEmpty()) {
                    Building b = burnable.get(rng.nextInt(burnable.size()));
                    // Целость после пожара зависит от размера пожарной бригады (0.35..0.85)
                    int crew = Firefighting.crewFor(8, colony.alive());
                    // crew 8 gives 0.83 and the building stays INTACT; crew 7 gives 0.77 and it
                    // becomes DAMAGED; from crew 9 the 0.85 cap applies.
                    b.integrity = Mth.clamp(0.35f + 0.06f * crew, 0.35f, 0.85f);
                    b.state =
                            b.integrity >= 0.8f ? Building.State.INTACT : Building.State.DAMAGED;
                    b.lastCheckTick = now;
                    colony.stat("fires", 1);
                    Economy.debit(colony, Resource.FOOD, 2, "fire");
                    LOGGER.info(
                            "elnofen: {} (спит): пожар, {} — бригада {}, целостность {}",
                            colony,
                            b,
                            crew,
                            b.integrity);
                    if (b.state == Building.State.DAMAGED) {
                        // Progress is zeroed for the damaged building before the event is posted.
                        b.progress = 0;
                        ColonyEvents.post(new ColonyEvents.BuildingDamaged(colony, b));
                    } else {
                        // Пожар потушили без повреждений
                        colony.stat("fires_out", 1);
                    }
                }
            }
        }
    }

    /** Богатая жила: камень в зачёт шахты, если она разрабатывается, иначе карьера. */
    private static void richVein(ColonyState colony, RandomSource rng, int miners) {
        boolean mined = colony.functional(BuildingType.MINE) > 0 && Economy.mineWorked(colony);
        // Example: 3 miners give 16 stone, booked under "mine" only when a functional mine is also
        // worked.
        Economy.credit(colony, Resource.STONE, 10 + 2 * miners, mined ? "mine" : "quarry");
        colony.stat("veins", 1);
        awardDormantXp(colony, Job.MINER, 1);
        LOGGER.info("elnofen: {}: богатая жила", colony);
        ColonyEvents.post(ColonyEvents.ColonyNews.of(colony, "elnofen.news.vein", colony.displayName()));
    }

    /** Экономическое событие: неурожай, богатая жила, бродячий торговец или ссора мастеров. */
    public static void economicEvent(ServerLevel level, ColonyState colony, RandomSource rng, long now) {
        if (colony.destroyed) {
            return;
        }
        switch (rng.nextInt(4)) {
            case 0 -> { // Неурожай: теряется треть еды, но не больше 12 + число живых
                if (colony.has(BuildingType.FARM) && colony.get(Resource.FOOD) > 8) {
                    // Example: 90 food and 10 alive lose min(30, 22) = 22; crop_fail_until is set
                    // one day ahead.
                    int lost = Math.min(colony.get(Resource.FOOD) / 3, 12 + colony.alive());
                    Economy.debit(colony, Resource.FOOD, lost, "event");
                    colony.stats.put("crop_fail_until", (int) (now + 24_000L));
                    colony.stat("crop_fails", 1);
                    LOGGER.info("elnofen: {}: неурожай — потеряно {} еды, фермеров на сутки больше", colony, lost);
                    ColonyEvents.post(
                            ColonyEvents.ColonyNews.of(colony, "elnofen.news.crop_fail", colony.displayName(), lost));
                }
            }
            case 1 -> { // Богатая жила при работающем карьере или шахте
                // The miner count is estimated from population, at least 1: 40 alive count as 5,
                // giving 20 stone in richVein.
                if (colony.functional(BuildingType.QUARRY) > 0
                        || (colony.functional(BuildingType.MINE) > 0 && Economy.mineWorked(colony)))
                    richVein(colony, rng, Math.max(1, colony.alive() / 8));
            }
            case 2 -> { // Бродячий торговец: излишек одного ресурса меняется на недостающий
                Resource surplus = null;
                Resource lack = null;
                // При нехватке железа торговец охотнее берёт еду или дерево за железо
                if (Armory.ironHungry(colony) && rng.nextInt(3) != 0) {
                    for (Resource s : new Resource[] {Resource.FOOD, Resource.WOOD}) {
                        int cap = colony.cap(s);
                        if (cap > 0 && colony.get(s) >= cap * 4 / 10) {
                            surplus = s;
                            lack = Resource.IRON;
                            break;
                        }
                    }
                }
                // Otherwise the first resource at 60% of cap or more becomes the surplus and the
                // first below 30% the lack; else-if keeps one resource from filling both roles,
                // and capless resources are skipped.
                for (Resource res : new Resource[] {Resource.WOOD, Resource.STONE, Resource.FOOD, Resource.IRON}) {
                    int cap = colony.cap(res);
                    if (cap <= 0) {
                        continue;
                    }
                    if (surplus == null && colony.get(res) >= cap * 6 / 10) {
                        surplus = res;
                    } else if (lack == null && colony.get(res) < cap * 3 / 10) {
                        lack = res;
                    }
                }
                if (surplus != null && lack != null) {
                    // Example: 80 surplus wood offers min(24, 20) = 20; if all 20 are debited,
                    // max(1, 10) = 10 of the lacking resource is credited. An offer under 4
                    // cancels the trade.
                    int out = Math.min(24, colony.get(surplus) / 4);
                    if (out >= 4) {
                        int paid = Economy.debit(colony, surplus, out, "trade");
                        int credited = Economy.credit(colony, lack, Math.max(1, paid / 2), "trade");
                        colony.stat("peddlers", 1);
                        LOGGER.info("elnofen: {}: бродячий торговец — {} {} за {} {}", colony, credited, lack, paid, surplus);
                        ColonyEvents.post(ColonyEvents.ColonyNews.of(colony, "elnofen.news.peddler",
                                colony.displayName(), paid, Component.translatable(surplus.translationKey()), credited, Component.translatable(lack.translationKey())));
                    }
                }
            }
            default -> { // Ссора мастеров: кузница простаивает сутки
                // Fires only when a forge works and no earlier quarrel is still running; the idle
                // mark is set one day ahead.
                if (colony.functional(BuildingType.FORGE) > 0
                        && colony.stat("smith_idle_until") < (int) now) {
                    colony.stats.put("smith_idle_until", (int) (now + 24_000L));
                    colony.stat("smith_quarrels", 1);
                    LOGGER.info("elnofen: {}: ссора мастеров — кузнец сутки не работает", colony);
                    ColonyEvents.post(ColonyEvents.ColonyNews.of(colony, "elnofen.news.smith_quarrel", colony.displayName()));
                }
            }
        }
    }
}
