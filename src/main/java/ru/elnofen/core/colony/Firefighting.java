/*
 * Each tick, burning blocks are scanned and pruned through Hazards and regrouped into at most 8
 * clusters, and the bell is rung at most once every 60 ticks. Free workers near each cluster are
 * then assigned to it. Clusters keep their ids across ticks when a new center lands near an old
 * one, so crew assignments in rt.fireCrew (villager id to fire id) stay valid. ColonyRuntime holds
 * all shared state, and -1 in fireSince, fireSeenTick, fireBellTick and fireBellRinger means none.
 * AI code reads assignment and targetFor, and reports back through markUnreachable and
 * onExtinguished. fireOut resets the state once more than 100 ticks pass without any cluster.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Пожары в колонии: поиск горящих блоков, сбор их в очаги, набат и
 * назначение жителей в пожарные бригады.
 */
public final class Firefighting {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Firefighting() {}

    /** Тик пожаров: скан, очистка, кластеризация, набат и раздача бригад. */
    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // Stamped on every call, even when no fire is found.
        rt.fireDispatchTick = now;
        Hazards.scanFires(level, colony, rt, now);
        Hazards.pruneFires(level, colony, rt, now);
        // Runs after scan and prune so clusters are rebuilt from the current knownFires;
        // fireStarted below needs these clusters to pick the biggest one.
        cluster(level, colony, rt, now);
        if (rt.fires.isEmpty()) {
            // Grace period: if clusters were last seen at tick 1000, the fire is declared out on
            // the first call after tick 1100. A short flicker of empty scans does not end the
            // fire.
            if (rt.fireSince >= 0 && now - rt.fireSeenTick > 100) fireOut(level, colony, rt, now);
            return;
        }
        rt.fireSeenTick = now;
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, colony);
        // The first tick with clusters after a quiet period starts the fire.
        if (rt.fireSince < 0) fireStarted(level, colony, rt, now);
        // After fireOut, fireBellTick is -1, so the bell rings on the first burning tick and then
        // every 60 ticks.
        if (now - rt.fireBellTick >= 60) ringFire(level, colony, rt, alive, now);
        // Runs after ringFire so a bell rung this tick already widens the recruiting radius.
        dispatch(level, colony, rt, alive, now);
    }

    // ---- доступ для ИИ -----------------------------------------------------

    /** Идёт ли сейчас пожар в колонии. */
    public static boolean burning(ColonyRuntime rt) { return rt.fireSince >= 0; }

    /** Очаг, к которому приписан житель, или null. */
    public static @Nullable Fire assignment(ColonyRuntime rt, WarVillager v) {
        if (rt.fireCrew.isEmpty()) return null;
        Integer id = rt.fireCrew.get(v.getId());
        // The crew entry may still point to a cluster that has been removed; the lookup then gives
        // null.
        return id == null ? null : rt.fires.get(id);
    }

    /**
     * Куда идти тушить. Недостижимые блоки пропускаются; блоки на том же ярусе
     * (разница по Y не больше 5) предпочитаются остальным, среди равных берётся
     * ближайший.
     */
    public static @Nullable BlockPos targetFor(ColonyRuntime rt, WarVillager v, long now) {
        Fire f = assignment(rt, v);
        if (f == null) return null;
        // Expired marks are dropped lazily here; a mark made at tick t stops counting from tick
        // t+200.
        if (!rt.fireUnreachable.isEmpty()) rt.fireUnreachable.values().removeIf(until -> until <= now);
        BlockPos eye = v.blockPosition();
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        boolean bSame = false;
        for (BlockPos b : f.blocks) {
            if (rt.fireUnreachable.containsKey(b)) continue;
            boolean same = Math.abs(b.getY() - eye.getY()) <= 5;
            double d = b.distSqr(eye);
            // Any block on the villager's tier beats every block off it, whatever the distance.
            // Villager at Y 64, block A at Y 66 with squared distance 100, block B at Y 75 with
            // squared distance 9: A wins. Ties keep the earlier block in set order.
            if (best == null || (same && !bSame) || (same == bSame && d < bd)) {
                best = b; bd = d; bSame = same;
            }
        }
        // Null when every block of the cluster is marked unreachable.
        return best;
    }

    /** Помечает горящий блок недостижимым на 200 тиков. */
    public static void markUnreachable(ColonyRuntime rt, BlockPos fire, long now) {
        // Stored as an immutable copy so a mutable position passed in cannot change the map key
        // later.
        rt.fireUnreachable.put(fire.immutable(), now + 200L);
    }

    /** Ближайший к точке очаг. */
    public static @Nullable Fire nearest(ColonyRuntime rt, BlockPos from) {
        Fire best = null;
        double bd = Double.MAX_VALUE;
        for (Fire f : rt.fires.values()) {
            // Measured to the cluster center, not to its nearest block; on ties the first cluster
            // iterated wins.
            double d = f.center.distSqr(from);
            if (d < bd) { bd = d; best = f; }
        }
        return best;
    }

    /** Блок потушен: убрать его из очага, а опустевший очаг — вместе с бригадой. */
    public static void onExtinguished(ColonyState colony, ColonyRuntime rt, BlockPos fire, long now) {
        // Dropping the block from knownFires keeps the next cluster pass from rebuilding it,
        // unless a scan finds it burning again.
        rt.knownFires.remove(fire);
        Fire f = clusterAt(rt, fire);
        if (f == null) return;
        f.blocks.remove(fire);
        f.seenTick = now;
        if (f.blocks.isEmpty()) {
            rt.fires.remove(f.id);
            // Crew of the emptied cluster is released at once instead of waiting for dispatch to
            // notice the missing cluster.
            rt.fireCrew.values().removeIf(fid -> fid == f.id);
        }
    }

    // ---- размер бригады ----------------------------------------------------

    /** Пожарных на очаг: 2 + по одному на два блока огня, от 2 до 12. */
    public static int crewNeeded(int fireBlocks) { return Mth.clamp(2 + fireBlocks / 2, 2, 12); }
    /** Всего пожарных: вся деревня до 12 жителей, дальше половина, но не меньше 6. */
    public static int crewCap(int pop) { return pop <= 12 ? pop : Math.max(6, (int) (pop * 0.5)); }
    /** Бригада очага с учётом общего потолка. */
    public static int crewFor(int fireBlocks, int pop) { return Math.min(crewNeeded(fireBlocks), crewCap(pop)); }

    // ---- очаги -------------------------------------------------------------

    /** Очаг = блоки огня в ±4 по Y и ≤6 по горизонтали от центра; очагов не больше 8. */
    private static void cluster(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // Old clusters are kept aside so their ids and objects can be reused.
        List<Fire> prev = new ArrayList<>(rt.fires.values());
        rt.fires.clear();
        // With no known blocks rt.fires stays empty, which lets tick start the grace countdown.
        if (rt.knownFires.isEmpty()) return;
        List<Fire> fresh = new ArrayList<>();
        for (BlockPos b : rt.knownFires) {
            // First fit. During grouping a fresh cluster's center is still its seed block. Seed
            // (0,64,0) takes block (5,66,3): dy is 2 and the horizontal distance is about 5.83,
            // within 6.
            Fire g = clusterFor(fresh, b);
            if (g == null) {
                // A ninth cluster would be needed, so the block joins the nearest existing one.
                // Clusters can then spread past the 6-block radius.
                if (fresh.size() >= 8) { g = nearest(fresh, b); } // потолок: новых очагов больше не будет
                else { g = new Fire(0, b, now); fresh.add(g); }
            }
            if (g != null) g.blocks.add(b);
        }
        for (Fire g : fresh) {
            // The center becomes the truncated mean of the grouped blocks.
            g.center = middle(g.blocks);
            // A matched old cluster is removed from prev, so each old id is reused at most once
            // per pass.
            Fire old = match(prev, g.center);
            if (old != null) {
                prev.remove(old);
                // Reusing the old object keeps id, since, buildingId and crewWanted, so crew
                // entries keep pointing at it.
                rt.fires.put(old.id, copyInto(old, g, now));
                attach(colony, rt, old);
            } else {
                // Only clusters with no old match get a fresh id and are reported to Arson.
                Fire f = new Fire(rt.nextFireId++, g.center, now);
                f.blocks.addAll(g.blocks);
                f.seenTick = now;
                rt.fires.put(f.id, f);
                attach(colony, rt, f);
                Arson.onNewFire(level, colony, rt, f, now);
            }
        }
    }

    /** Привязывает очаг к зданию и помечает здание затронутым пожаром. */
    private static void attach(ColonyState colony, ColonyRuntime rt, Fire f) {
        // A cluster is searched for a building only until one is found; after that it keeps the
        // building. Ring-type and planned buildings are skipped.
        if (f.buildingId < 0) for (Building b : colony.buildings) {
            if (b.type.isRing() || b.state == Building.State.PLANNED) continue;
            if (b.contains(f.center, 3, b.height() + 2)) { f.buildingId = b.id; break; }
        }
        // Re-added every pass, so the building stays touched while the cluster exists.
        if (f.buildingId >= 0) rt.fireTouched.add(f.buildingId);
    }

    /**
     * Updates the old object in place so references held elsewhere see the new blocks.
     */
    private static Fire copyInto(Fire old, Fire fresh, long now) {
        old.blocks.clear();
        old.blocks.addAll(fresh.blocks);
        old.center = fresh.center;
        old.seenTick = now;
        return old;
    }

    private static @Nullable Fire clusterFor(List<Fire> fires, BlockPos b) {
        // Same box as match: within 4 blocks in Y and 6 horizontally of the center.
        for (Fire f : fires) if (Math.abs(b.getY() - f.center.getY()) <= 4 && horiz(b, f.center) <= 6)
            return f;
        return null;
    }

    /** Переполнение: отдаёт блок ближайшему очагу. */
    private static @Nullable Fire nearest(List<Fire> fires, BlockPos b) {
        Fire best = null; double bd = Double.MAX_VALUE;
        for (Fire f : fires) { double d = f.center.distSqr(b); if (d < bd) { bd = d; best = f; } }
        return best;
    }

    /** Прежний очаг рядом с новым центром — чтобы очаг сохранял id между тактами. */
    private static @Nullable Fire match(List<Fire> prev, BlockPos center) {
        // The first old cluster in list order that fits the box wins, even if another is closer.
        for (Fire f : prev) if (Math.abs(center.getY() - f.center.getY()) <= 4
                && horiz(center, f.center) <= 6) return f;
        return null;
    }

    /**
     * Horizontal Euclidean distance; Y is ignored.
     */
    private static double horiz(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static BlockPos middle(Set<BlockPos> blocks) {
        long x = 0, y = 0, z = 0;
        // Long sums keep many large coordinates from overflowing int.
        for (BlockPos b : blocks) { x += b.getX(); y += b.getY(); z += b.getZ(); }
        // Guards against an empty set. The division truncates toward zero, so an x sum of -3 over
        // 2 blocks gives -1, not -2.
        int n = Math.max(1, blocks.size());
        return new BlockPos((int) (x / n), (int) (y / n), (int) (z / n));
    }

    private static @Nullable Fire clusterAt(ColonyRuntime rt, BlockPos b) {
        for (Fire f : rt.fires.values()) if (f.blocks.contains(b)) return f;
        return null;
    }

    private static @Nullable Fire biggest(ColonyRuntime rt) {
        Fire best = null;
        // Strictly greater, so among equal sizes the first cluster iterated is kept.
        for (Fire f : rt.fires.values()) if (best == null || f.blocks.size() > best.blocks.size()) best = f;
        return best;
    }

    // ---- жизнь пожара ------------------------------------------------------

    private static void fireStarted(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        rt.fireSince = now;
        rt.fireSeenTick = now;
        // Baseline to count deaths during this fire when it goes out.
        rt.fireDeathsAtStart = colony.stat("deaths");
        colony.stat("fires", 1);
        Fire f = biggest(rt);
        // tick calls this only when clusters exist, so f is set there; the altar covers other
        // callers.
        BlockPos at = f != null ? f.center : colony.altarPos;
        int blocks = f != null ? f.blocks.size() : 0;
        Building dwelling = f != null ? colony.building(f.buildingId) : null;
        // -1 makes the building be rechecked without waiting.
        if (dwelling != null) dwelling.lastCheckTick = -1; // перепроверить здание без ожидания
        ColonyEvents.post(new ColonyEvents.FireStarted(colony, at, blocks));
        ColonyManager.announce(level, at, Component.translatable("elnofen.fire.started", colony.displayName()), 1);
        LOGGER.info("elnofen: {}: пожар у {} ({} очагов)", colony, at.toShortString(), blocks);
    }

    private static void fireOut(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        long dur = now - rt.fireSince;
        BlockPos at = colony.altarPos;
        // The news is placed at the bell ringer if that villager is still alive, otherwise at the
        // altar.
        if (rt.fireBellRinger >= 0 && level.getEntity(rt.fireBellRinger) instanceof WarVillager bell && bell.isAlive())
            at = bell.blockPosition();
        // Затронутые здания: перепроверка, ремонт повреждённых и тушение оставшихся углей.
        int regrass = 0, swept = 0;
        for (int id : rt.fireTouched) {
            Building b = colony.building(id);
            if (b == null || b.state == Building.State.DESTROYED || b.state == Building.State.PLANNED) continue;
            // Counts processed buildings; it is logged as the number of buildings touched.
            regrass++;
            b.lastCheckTick = -1;
            b.repairRetryTick = 0L;
            // Intact buildings below 98% integrity are flagged for repair.
            if (b.state == Building.State.INTACT && b.integrity < 0.98f) b.repairing = true;
            // Sums the embers that sweepFires reports for each building.
            swept += Hazards.sweepFires(level, colony, rt, b, now);
        }

        // Clamped so a lowered death stat never gives a negative toll.
        int deaths = Math.max(0, colony.stat("deaths") - rt.fireDeathsAtStart);
        ColonyEvents.post(new ColonyEvents.FireOut(colony, dur));
        ColonyManager.get().tauntAt(level, colony, "fire_out", at, 200L);
        ColonyManager.announce(level, at, Component.translatable("elnofen.fire.out"), 0);
        colony.stat("fires_out", 1);
        LOGGER.info("elnofen: {}: пожар потушен за {} тиков, погибло {}, зданий затронуто {}",
                colony, dur, deaths, regrass);
        if (NavTuning.DEBUG)
            LOGGER.info("elnofen[debug] {}: после пожара углей погашено {}, недостижимых очагов {}",
                    colony, swept, rt.fireUnreachable.size());
        // Resetting to -1 makes the next burning tick call fireStarted again and ring the bell at
        // once.
        rt.fireSince = -1;
        rt.fireSeenTick = -1;
        rt.fireBellRinger = -1;
        rt.fireBellTick = -1;
        rt.fireCrew.clear();
        rt.fireUnreachable.clear();
        // Repairs no builder has taken yet keep their fire mark, which BuildStructureBehavior ranks
        // and clears; the rest are forgotten so a later fire does not recheck them.
        rt.fireTouched.removeIf(id -> colony.building(id) == null || !colony.building(id).repairing);
        rt.fireHotCursor = 0;
        rt.fireHotIndex = 0;
        rt.fireHotBuilding = -1;
    }

    // ---- набат -------------------------------------------------------------

    /** В колокол, ближайший к жителю у алтаря, звонит ближайший к нему житель не из боевой партии;
     * остальные в радиусе тревоги просыпаются и поднимают крик. */
    private static void ringFire(ServerLevel level, ColonyState colony, ColonyRuntime rt,
                                 List<WarVillager> alive, long now) {
        // Stamped before the empty check, so even a colony with no living members waits 60 ticks
        // between tries.
        rt.fireBellTick = now;
        if (alive.isEmpty()) return;
        Vec3 altar = Vec3.atCenterOf(colony.altarPos);
        // The villager nearest the altar picks which bell is used.
        WarVillager anchor = alive.stream()
                .min(Comparator.comparingDouble(v -> v.distanceToSqr(altar))).orElse(null);
        BlockPos bell = anchor == null ? null : Alarm.nearestBell(level, colony, anchor);
        // Sound center: the bell, else the biggest cluster's center, else the altar.
        Vec3 center = bell != null ? Vec3.atCenterOf(bell)
                : (biggest(rt) != null ? Vec3.atCenterOf(biggest(rt).center) : altar);
        // 48 plus the colony's bonus, compared below as a squared distance.
        double range = 48 + Economy.alarmRangeBonus(colony);
        WarVillager ringer = null;
        if (bell != null) {
            Vec3 source = center;
            // Someone rings only when a bell was found: the nearest villager not in the war party.
            ringer = alive.stream()
                    .filter(v -> !v.getJob().isWarParty())
                    .min(Comparator.comparingDouble(v -> v.distanceToSqr(source)))
                    .orElse(null);
            if (ringer != null) {
                rt.fireBellRinger = ringer.getId();
                Alarm.ring(level, bell);
                ringer.say(Speech.phrase(120, Mood.BELL, Mood.FIRE));
                ColonyManager.get().taunt(level, colony, "fire_bell", ringer, 200L);
                colony.stat("bell_rings", 1);
            }
        }
        for (WarVillager v : alive) {
            // Skipped: the ringer, the war party, and anyone outside the range. Everyone else is
            // woken and shouts.
            if (v == ringer || v.getJob().isWarParty() || v.distanceToSqr(center) > range * range) continue;
            if (v.isSleeping()) v.stopSleeping();
            v.say(Speech.phrase(120, Mood.FIRE, Mood.HOUSE));
        }
    }

    // ---- пожарная служба ---------------------------------------------------

    /**
     * Раз в такт: чистит бригаду от пропавших и ушедших далеко, будит спящих у
     * очагов и добирает ближайших свободных работников. Радиус набора — 24,
     * или 48, пока звучит набат.
     */
    private static void dispatch(ServerLevel level, ColonyState colony, ColonyRuntime rt,
                          List<WarVillager> alive, long now) {
        Map<Integer, WarVillager> byId = new HashMap<>();
        for (WarVillager v : alive) byId.put(v.getId(), v);
        // из бригады выбывают мёртвые, пропавшие и отошедшие от очага дальше 72 блоков
        rt.fireCrew.entrySet().removeIf(e -> {
            WarVillager v = byId.get(e.getKey());
            Fire f = rt.fires.get(e.getValue());
            return v == null || !v.isAlive() || f == null
                    || !v.blockPosition().closerThan(f.center, 72);
        });
        // At least 1, so the cap stays positive.
        int pop = Math.max(1, colony.alive());
        // Population 12 gives a cap of 12, but 13 gives max(6, 6) = 6; population 20 gives 10.
        int crewCap = crewCap(pop);
        // One counter shared by all clusters, so clusters earlier in map order fill first under
        // the cap.
        int crewSize = rt.fireCrew.size();
        // The bell counts for 200 ticks after it rings. Since it rings every 60 ticks while
        // burning, the radius is normally 48 during a fire.
        boolean bellAlive = rt.fireBellTick >= 0 && now - rt.fireBellTick <= 200;
        double radius = bellAlive ? 48 : 24;
        WarVillager called = null;
        // Debug output is throttled to once per 100 ticks.
        boolean debug = NavTuning.DEBUG && now - rt.fireDebugTick >= 100;
        if (debug) rt.fireDebugTick = now;
        for (Fire f : rt.fires.values()) {
            // Recomputed each tick: 5 blocks need 2 + 2 = 4; 30 blocks clamp to 12.
            f.crewWanted = crewNeeded(f.blocks.size());
            int assigned = 0;
            for (int fac : rt.fireCrew.values()) if (fac == f.id) assigned++;
            // будим спящих рядом с очагом
            for (WarVillager v : alive) {
                // Every sleeper within 24 blocks of any cluster is woken each tick, even when the
                // crew is full.
                if (!v.isSleeping() || !v.blockPosition().closerThan(f.center, 24)) continue;
                v.stopSleeping();
            }
            List<WarVillager> free = new ArrayList<>();
            // Recruiting stops once this cluster's quota or the colony-wide cap is reached.
            if (assigned < f.crewWanted && crewSize < crewCap) {
                Vec3 altar = Vec3.atCenterOf(f.center);
                for (WarVillager v : alive) {
                    // Existing crew, sleepers, and retreating or panicking villagers are not
                    // recruited. Only workers or villagers with Job.NONE inside the radius
                    // qualify.
                    if (rt.fireCrew.containsKey(v.getId()) || v.isSleeping()) continue;
                    if (v.isRetreating() || v.isPanicking()) continue;
                    if ((v.getJob().worker || v.getJob() == Job.NONE)
                            && v.blockPosition().closerThan(f.center, radius)) free.add(v);
                }
                // Sorted by squared distance to the cluster center held in altar, so the nearest
                // are taken first.
                free.sort(Comparator.comparingDouble(v -> v.distanceToSqr(altar)));
                for (WarVillager v : free) {
                    if (assigned >= f.crewWanted || crewSize >= crewCap) break;
                    rt.fireCrew.put(v.getId(), f.id);
                    assigned++;
                    crewSize++;
                    // The first villager recruited this tick is the one who calls out.
                    if (called == null) called = v;
                }
            }
            if (debug) {
                int reach = 0;
                for (BlockPos b : f.blocks) if (rt.fireUnreachable.containsKey(b)) reach++;
                LOGGER.info("elnofen[debug] {}: fire#{} blocks={} crew={}/{} cands={} unreachable={} cap={}",
                        colony, f.id, f.blocks.size(), assigned, f.crewWanted, free.size(), reach, crewCap);
            }
        }
        if (called != null) ColonyManager.get().taunt(level, colony, "fire_call", called, 300L);
    }

    // ---- данные ------------------------------------------------------------

    /** Очаг пожара: горящие блоки, их центр и привязанное здание. */
    public static final class Fire {
        /**
         * Stable across ticks while cluster matching keeps reusing this object.
         */
        public final int id;
        public BlockPos center;
        /**
         * Insertion order sets the tie order in targetFor.
         */
        public final Set<BlockPos> blocks = new LinkedHashSet<>();
        /** Здание очага, -1 — очаг вне зданий. */
        public int buildingId = -1;
        /** Тик появления очага. */
        public long since = -1;
        /**
         * Last tick the cluster was rebuilt or lost a block.
         */
        public long seenTick = -1;
        /**
         * Crew size that dispatch wants for this cluster; rewritten every dispatch.
         */
        public int crewWanted;
        /**
         * During clustering, center is the seed block until cluster replaces it with the mean.
         */
        public Fire(int id, BlockPos center, long now) {
            this.id = id;
            this.center = center;
            this.since = now;
            this.seenTick = now;
        }
    }
}
