/*
 * Sends builders, off-duty guards, and workers who don't need to deposit to plug lava near them
 * and their colony. Before starting it rescans lava spots into the colony runtime and picks the
 * best reachable spot that is not claimed by someone else. A static per-colony claim table caps
 * simultaneous lava guards at two, and claims expire unless they are renewed each tick. tick walks
 * to the approach point, plugs the spot and its neighbours, then calls next to chain onto another
 * spot. The done flag ends the run when no spot remains or the per-run limit is reached.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

public final class LavaGuardBehavior extends Behavior<WarVillager> {
    /**
     * The lava spot being worked, set by pick.
     */
    private net.minecraft.core.BlockPos lava;
    /**
     * Block from which the villager plugs lava; pick only accepts one within 4.5 blocks of the
     * lava.
     */
    private net.minecraft.core.BlockPos stand;
    /**
     * Ticks without progress; reset whenever a new spot is taken.
     */
    private int stuck;
    /** Сколько очагов уже закрыли за этот заход (не больше 16). */
    private int placed;
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Set when nothing more can be done; canStillUse then ends the run.
     */
    private boolean done;

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /** Радиус поиска лавы вокруг рабочего. */
    private static final double WORKER_REACH = 24.0;
    /** Радиус поиска лавы вокруг строителя. */
    private static final double BUILDER_REACH = 48.0;
    /**
     * After this many stuck ticks, spots around the current lava are dropped and another is
     * chosen.
     */
    private static final int STUCK_LIMIT = 60;
    /** Для скольких ближайших очагов ищем точку подхода. */
    private static final int STAND_TRIES = 6;
    /** Допуск «дошёл до точки подхода». */
    private static final double STAND_NEAR = 1.5;
    /** С такого расстояния до лавы её уже можно закрыть. */
    private static final double PLUG_REACH = 3.5;

    public LavaGuardBehavior() {
        // Entry requires that ATTACK_TARGET is absent; each run lasts between 60 and 600 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 60, 600);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        // The check runs once per 20 brain ticks, on the tick where the remainder is 13.
        if (v.brainTicks() % 20 != 13 || v.isRetreating() || v.isPanicking()
            || BehaviorHelper.busy(v)) return false;
        ColonyState c = ColonyManager.colonyOf(v);
        if (c == null || c.destroyed || !applies(c, v)) return false;
        long now = level.getGameTime();
        // The guard limit is checked before the scans, so a full roster costs no scan.
        if (!freeSlot(c, v, now)) return false;

        // Свежий скан колонии и окрестностей жителя.
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        Hazards.scanLava(level, c, rt, now);
        Hazards.scanLavaNear(level, c, rt, v.blockPosition(), now);
        // On success, pick has filled lava and stand for start.
        return pick(level, rt, v, c, now);
    }

    private static final class Claim {
        final net.minecraft.core.BlockPos spot;
        final long until;
        Claim(net.minecraft.core.BlockPos s, long u) { spot = s; until = u; }
    }
    /** Сколько жителей колонии одновременно закрывают лаву. */
    private static final int MAX_GUARDS = 2;
    /** Сколько тиков держится бронь очага без продления. */
    private static final long CLAIM_TICKS = 200;
    /** Брони по колониям: житель → занятый очаг. */
    private static final java.util.Map<Integer, java.util.Map<java.util.UUID, Claim>> ON_DUTY = new java.util.HashMap<>();

    public static void resetStatics() { ON_DUTY.clear(); }

    /** Чистит просроченные и возвращает карту живых занятых. */
    private static java.util.Map<java.util.UUID, Claim> duty(ColonyState base, long now) {
        java.util.Map<java.util.UUID, Claim> m =
            ON_DUTY.computeIfAbsent(base.id, k -> new java.util.HashMap<>());
        // A claim expires once now reaches until; claimed at 1000, it is gone at 1200.
        m.values().removeIf(cl -> cl.until <= now);
        return m;
    }

    /** Житель уже на посту или есть свободное место. */
    private static boolean freeSlot(ColonyState base, WarVillager v, long now) {
        java.util.Map<java.util.UUID, Claim> m = duty(base, now);
        // A villager that already holds a claim passes even when two are on duty; a third villager
        // does not.
        return m.containsKey(v.getUUID()) || m.size() < MAX_GUARDS;
    }

    /** Очаг уже занят другим жителем. */
    private static boolean taken(ColonyState base, WarVillager v, net.minecraft.core.BlockPos spot, long now) {
        for (java.util.Map.Entry<java.util.UUID, Claim> e : duty(base, now).entrySet()) {
            // The villager's own claim never blocks it.
            if (!e.getKey().equals(v.getUUID()) && spot.equals(e.getValue().spot)) return true;
        }
        return false;
    }

    /** Занять очаг (и продлить бронь). */
    private static void claim(ColonyState base, WarVillager v, net.minecraft.core.BlockPos spot,
                              long now) {
        if (base == null || spot == null) return;
        // put replaces the villager's earlier claim, so each villager holds at most one spot.
        duty(base, now).put(v.getUUID(), new Claim(spot, now + CLAIM_TICKS));
    }

    /** Снять бронь жителя. */
    private static void release(ColonyState base, WarVillager v) {
        if (base == null) return;
        java.util.Map<java.util.UUID, Claim> m = ON_DUTY.get(base.id);
        if (m != null) {
            m.remove(v.getUUID());
            // Empty colony maps are removed so the table does not grow.
            if (m.isEmpty()) ON_DUTY.remove(base.id);
        }
    }

    /** Строитель — всегда; стражник — если не на посту; прочие рабочие — если им
     *  не нужно сдавать добычу. */
    private static boolean applies(ColonyState base, WarVillager v) {
        Job j = v.getJob();
        if (j == Job.BUILDER) return true;
        // Guards help only when off duty both by their own flag and by the colony's guard posts.
        if (j == Job.GUARD) return !v.isOnDuty() && !GuardPosts.onAnyDuty(base, v);
        // Other jobs help only if the job is marked as worker and nothing needs depositing.
        return j.worker && !v.needsDeposit();
    }

    /** Радиус поиска: у строителя больше. */
    private static double reach(WarVillager v) {
        return v.getJob() == Job.BUILDER ? BUILDER_REACH : WORKER_REACH;
    }

    /** Загруженный блок-источник жидкости. */
    private static boolean isSource(ServerLevel level, net.minecraft.core.BlockPos spot) {
        // Unloaded positions count as non-sources without reading their fluid.
        return ru.elnofen.core.colony.ColonyManager.isLoaded(level, spot)
            && level.getFluidState(spot).isSource();
    }

    /**
     * Collects unclaimed spots within reach, orders them sources first and then by distance, and
     * tries approach points for at most STAND_TRIES of them. Example: ten candidates means only
     * the first six are probed.
     */
    private boolean pick(ServerLevel level, ColonyRuntime rt, WarVillager v,
                         ColonyState c, long now) {
        double r = reach(v);
        // Squared reach for distSqr, e.g. 48 for a builder gives 2304.
        double r2 = r * r;
        net.minecraft.core.BlockPos feet = v.blockPosition();
        java.util.List<net.minecraft.core.BlockPos> cand = new java.util.ArrayList<>();
        for (net.minecraft.core.BlockPos p : rt.lavaSpots) {
            if (!taken(c, v, p, now) && p.distSqr(feet) < r2) cand.add(p);
        }
        // Сначала источники, потом течение; среди равных — ближние.
        cand.sort(java.util.Comparator
            .<net.minecraft.core.BlockPos>comparingInt(p -> isSource(level, p) ? 0 : 1)
            .thenComparingDouble(p -> p.distSqr(feet)));
        // Точку подхода ищем только для первых STAND_TRIES очагов.
        int probes = 0;
        for (net.minecraft.core.BlockPos p : cand) {
            // Counts each probe before trying it, so the loop stops after six attempts whether or
            // not they succeeded.
            if (probes++ >= STAND_TRIES) break;
            net.minecraft.core.BlockPos s = Hazards.standSpot(level, v, p);
            // An approach point is accepted only when it is within 4.5 blocks of the lava.
            if (s != null && s.closerThan(p, 4.5)) {
                lava = p;
                stand = s;
                return true;
            }
        }
        // Both fields are cleared on failure so later checks see no target.
        lava = null;
        stand = null;
        return false;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long ts) {
        // colonyOf may return null; claim ignores that case.
        claim(ColonyManager.colonyOf(v), v, lava, level.getGameTime());
        done = false;
        stuck = 0;
        placed = 0;
        lastPos[0] = v.position();
        BehaviorHelper.walkToNow(v, stand, 0.6F, 0);
        // Sets the BUILD mood for 40 ticks.
        v.setMood(Mood.BUILD, 40);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long ts) {
        ColonyState c = ColonyManager.colonyOf(v);
        return !done && lava != null
            // Профессию или пост сменили на полпути.
            && c != null && applies(c, v)
            && !v.isRetreating()
            && !v.isPanicking()
            && !BehaviorHelper.busy(v)
            && stuck < 200;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long ts) {
        ColonyState c = ColonyManager.colonyOf(v);
        // A missing colony or unloaded lava ends the run.
        if (c == null || !ru.elnofen.core.colony.ColonyManager.isLoaded(level, lava)) {
            done = true;
            return;
        }
        claim(c, v, lava, level.getGameTime()); // продлеваем бронь на подходе
        ColonyRuntime rt = ColonyManager.get().runtime(c);

        // Лавы здесь уже нет — берём следующую.
        if (!level.getFluidState(lava).is(FluidTags.LAVA)) {
            rt.lavaSpots.remove(lava);
            next(level, rt, v, c, level.getGameTime());
            return;
        }

        // The villager is close enough if within 1.5 blocks of the stand point or 3.5 blocks of
        // the lava.
        if (v.blockPosition().closerThan(stand, STAND_NEAR)
            || v.blockPosition().closerThan(lava, PLUG_REACH)) {
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getLookControl().setLookAt(Vec3.atCenterOf(lava));
            // A plug is attempted only once per 10 brain ticks.
            if (v.brainTicks() % 10 == 0) {
                boolean plugged = Hazards.plugLava(level, v, lava);
                // The spot is removed from the list whether or not plugLava reported success.
                rt.lavaSpots.remove(lava);
                // Заодно закрываем соседние очаги.
                int batch = Hazards.plugLavaBatch(level, rt, v, lava);
                // Counts the main spot plus the batch, e.g. a batch of 3 adds 4.
                placed += 1 + batch;
                v.workMood(Mood.BUILD);
                if (ru.elnofen.core.Debug.ENABLED) {
                    LOGGER.info("elnofen[debug] {}: {} ({}) закрыл лаву {} — {}, заодно {}; в списке ещё {}",
                        c, v.getVillagerName(), v.getJob(), lava.toShortString(), plugged, batch, rt.lavaSpots.size());
                }
                next(level, rt, v, c, level.getGameTime());
            }
        } else {
            // Still walking: stuck ticks are tracked and the walk target kept toward stand.
            stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
            BehaviorHelper.walkTo(v, stand, 0.6F, 0);
            if (stuck >= STUCK_LIMIT) {
                // Не дошёл — выбрасываем очаги вокруг из списка и берём следующий.
                int drained = Hazards.dropLavaAround(rt, lava);
                if (ru.elnofen.core.Debug.ENABLED) {
                    LOGGER.info("elnofen[debug] {}: {} не дошёл до лавы {} — выброшено очагов {}",
                        c, v.getVillagerName(), lava.toShortString(), drained);
                }
                // Reset so the next spot gets a full STUCK_LIMIT.
                stuck = 0;
                next(level, rt, v, c, level.getGameTime());
            }
        }
    }

    /** Следующая лава из списка; не нашлась или упёрлись в лимит — заканчиваем. */
    private void next(ServerLevel level, ColonyRuntime rt, WarVillager v,
                      ColonyState c, long now) {
        // The limit is checked before each pick; because batches can push placed past 16, one run
        // may plug more than 16 spots.
        if (placed < 16 && pick(level, rt, v, c, now)) {
            claim(c, v, lava, now);
            stuck = 0;
            lastPos[0] = v.position();
            BehaviorHelper.walkToNow(v, stand, 0.6F, 0);
        } else {
            done = true;
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long ts) {
        // Releases the claim right away instead of waiting for it to expire.
        release(ColonyManager.colonyOf(v), v);
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        lava = null;
        stand = null;
    }
}
