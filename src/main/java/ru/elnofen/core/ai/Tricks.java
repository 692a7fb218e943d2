package ru.elnofen.core.ai;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.slf4j.Logger;

import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.WarVillager;

/**
 * Трюки погони.
 *
 * <p><b>Засада</b> ({@link #tick}): два копейщика из авангарда садятся в присяд у ворот рядом с целью
 * или за укрытием вокруг неё (роль {@code AMBUSH}) и выскакивают, когда цель подходит близко.
 *
 * <p><b>Ложное отступление</b> ({@link #tick}): тяжёлые на {@link #FEINT_TICKS} тиков отходят за спины
 * лучникам на возвышенных постах; кулдаун {@link #FEINT_COOLDOWN}.
 *
 * <p>Одна засада на колонию — {@link #AMBUSHES}.
 */
public final class Tricks {
    /**
     * Used both for debug-gated ambush messages and for the always-logged feint start.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Засада, в которую цель не пришла, снимается через это время. */
    private static final long AMBUSH_TTL = 1200L;
    /** Цель в этом радиусе от засадника — засада срабатывает. */
    private static final double AMBUSH_SPRING = 6.0;

    /** Длительность ложного отступления. */
    public static final long FEINT_TICKS = 400L;
    /** Пауза между ложными отступлениями. */
    private static final long FEINT_COOLDOWN = 6000L;

    /** Живая засада колонии. */
    private static final class Ambush {
        /**
         * Entity ids of the ambushers; plan always fills exactly two.
         */
        final int[] ids;
        final BlockPos point;
        final long since;
        /**
         * Set by tickAmbusher when either ambusher springs; the next tickAmbush drops the whole
         * ambush on seeing it.
         */
        boolean sprung;

        Ambush(int[] ids, BlockPos point, long since) {
            this.ids = ids;
            this.point = point;
            this.since = since;
        }
    }

    /**
     * Keyed by colony id, so a colony holds at most one ambush. It is static, so it outlives
     * colonies until forget or resetStatics clears it.
     */
    private static final Int2ObjectOpenHashMap<Ambush> AMBUSHES = new Int2ObjectOpenHashMap<>();

    private Tricks() {}

    /** Сбрасывает все засады. */
    public static void resetStatics() {
        AMBUSHES.clear();
    }

    public static void forget(int colonyId) {
        AMBUSHES.remove(colonyId);
    }

    /** Засада и ложное отступление. */
    public static void tick(
            ServerLevel level, ColonyState colony, Pursuit p, List<WarVillager> squad, ServerPlayer target, long now) {
        // Ambush runs first, so any role and point changes it makes are already in place when the
        // feint check reads the vanguard roles.
        tickAmbush(level, colony, p, squad, target, now);
        tickFeint(level, colony, p, squad, target, now);
    }

    // ------------------------------------------------------ засада

    /** Засада — со второго удара или у доктрины RAIDERS. */
    private static boolean ambushAllowed(ColonyState colony) {
        // For example, a first strike allows an ambush only under RAIDERS; from strike 2 on, any
        // doctrine allows it.
        return colony.strikeNumber >= 2 || colony.doctrine == Doctrine.RAIDERS;
    }

    private static void tickAmbush(
            ServerLevel level, ColonyState colony, Pursuit p, List<WarVillager> squad, ServerPlayer target, long now) {
        Ambush ambush = AMBUSHES.get(colony.id);
        // Outside a chase, when not allowed, or with fewer than 4 in the squad, a live ambush is
        // dropped at once rather than left to expire.
        if (p.mode != Pursuit.Mode.CHASE
                || !ambushAllowed(colony)
                || squad.size() < 4) {
            if (ambush != null) AMBUSHES.remove(colony.id);
            return;
        }
        // живая засада снимается: сработала / засадников в отряде нет / TTL / цель у самой точки
        if (ambush != null) {
            // True while at least one of the two ambushers is still in the squad; losing both ends
            // the ambush.
            boolean aliveBody = count(squad, ambush) > 0;
            if (!aliveBody
                    || ambush.sprung
                    || now - ambush.since >= AMBUSH_TTL
                    || target.blockPosition().closerThan(ambush.point, 3.0)) {
                AMBUSHES.remove(colony.id);
                ambush = null;
            }
        }
        // новая — только в свой слот TickSlots
        if (ambush == null && TickSlots.everyCall(now, colony.id, 20, 100)) {
            ambush = plan(level, colony, p, squad, target, now);
            if (ambush != null) AMBUSHES.put(colony.id, ambush);
        }
        // пока засада жива — каждый раз подтверждаем роль и точку засадникам
        if (ambush != null) {
            // Roles are reapplied on every call while the ambush lives, undoing any other
            // reassignment. Ids no longer in roles are skipped, not re-added.
            for (int id : ambush.ids) {
                if (p.roles.containsKey(id)) {
                    p.roles.put(id, Pursuit.Role.AMBUSH);
                    p.points.put(id, ambush.point);
                }
            }
        }
    }

    /**
     * Counts how many squad members are ambushers, matching by entity id; duplicate squad entries
     * would be counted twice.
     */
    private static int count(List<WarVillager> squad, Ambush ambush) {
        int n = 0;
        for (WarVillager c : squad) {
            for (int id : ambush.ids) {
                if (c.getId() == id) n++;
            }
        }
        return n;
    }

    /** Подбор точки засады и двух ближайших к ней копейщиков. */
    private static Ambush plan(
            ServerLevel level, ColonyState colony, Pursuit p, List<WarVillager> squad, ServerPlayer target, long now) {
        // Only melee vanguard that are not retreating are candidates; ranged and retreating
        // warriors never ambush.
        List<WarVillager> melee = new ArrayList<>();
        for (WarVillager w : squad) {
            if (!w.getJob().isRanged()
                    && p.roles.get(w.getId()) == Pursuit.Role.VANGUARD
                    && !w.isRetreating()) melee.add(w);
        }
        if (melee.size() < 3) return null; // 2 в засаду, 1 в лоб
        // 1) приоритет — ворота рядом с целью
        java.util.ArrayList<BlockPos> gates = new java.util.ArrayList<>();
        ru.elnofen.core.colony.ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Gate posts within 48 blocks of the target take priority; posts without a position are
        // ignored.
        for (ru.elnofen.core.colony.GuardPosts.Post g : rt.guardPosts) {
            if (g.type == ru.elnofen.core.colony.GuardPosts.PostType.GATE
                    && g.pos != null
                    && g.pos.closerThan(target.blockPosition(), 48.0)) gates.add(g.pos);
        }
        BlockPos center = target.blockPosition();
        // 2) иначе — точки по кругу в 8 блоках от цели
        if (gates.isEmpty()) {
            // Eight probes at 45° steps, 8 blocks out. For example, i=1 gives cos·8 ≈ 5.66, which
            // rounds to the offset (6, 0, 6), about 8.5 blocks away.
            for (int i = 0; i < 8; i++) {
                double a = i * (Math.PI / 4.0);
                BlockPos g = GuardPosts.settle(
                        level, center.offset((int) Math.round(Math.cos(a) * 8.0), 0, (int) Math.round(Math.sin(a) * 8.0)));
                // Spots that settle returns null for, or that stand on fluid, are dropped.
                if (g != null && level.getFluidState(g.below()).isEmpty()) gates.add(g);
            }
        }
        BlockPos point = null;
        double bestCost = Double.MAX_VALUE;
        for (BlockPos g : gates) {
            // Spots closer than 4 blocks to the target, or in its line of sight, are never chosen,
            // even if they are the only ones.
            if (g.closerThan(center, 4.0) || seesPoint(level, target, g)) continue; // не вплотную и вне обзора цели
            double cost = 0.0;
            // The cost is the sum of squared distances from all melee candidates, not just the two
            // picked, so the point suits the group as a whole.
            for (WarVillager w : melee) cost += w.blockPosition().distSqr(g);
            if (cost < bestCost) {
                bestCost = cost;
                point = g;
            }
        }
        if (point == null) return null;
        // два ближайших к точке — в засаду, остальные — в лоб
        BlockPos bp = point;
        // Sorting the local list puts the two nearest first. The third and later candidates keep
        // attacking head-on.
        melee.sort((a, b) -> Double.compare(
                a.blockPosition().distSqr(bp), b.blockPosition().distSqr(bp)));
        Ambush ambush = new Ambush(new int[] {melee.get(0).getId(), melee.get(1).getId()}, point, now);
        ColonyManager.get().taunt(level, colony, "ambush", melee.get(0), 2400L);
        melee.get(0).setMood(ru.elnofen.core.entity.Mood.SMIRK, 40);
        melee.get(1).setMood(ru.elnofen.core.entity.Mood.SMIRK, 40);
        if (ru.elnofen.core.Debug.ENABLED)
            LOGGER.info(
                    "elnofen/tricks: {} — засада у {}: {} и {}",
                    colony,
                    point.toShortString(),
                    melee.get(0).getVillagerName(),
                    melee.get(1).getVillagerName());
        return ambush;
    }

    /** Видит ли цель точку: луч от глаз до точки ни во что не упирается. */
    private static boolean seesPoint(ServerLevel level, LivingEntity target, BlockPos point) {
        // Casts from the target's eyes to the centre of the block one above the point. Fluids do
        // not stop the ray, and the target itself is excluded.
        net.minecraft.world.phys.Vec3 from = target.getEyePosition();
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(
                point.getX() + 0.5, point.getY() + 1.0, point.getZ() + 0.5);
        return level.clip(new net.minecraft.world.level.ClipContext(
                        from,
                        to,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE,
                        target))
                .getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Ведёт засадника с ролью {@code AMBUSH}: идёт к точке, сидит там в присяде и выскакивает,
     * если цель в пределах {@link #AMBUSH_SPRING} блоков и видна.
     */
    public static void tickAmbusher(
            ServerLevel level,
            ColonyState colony,
            Pursuit p,
            WarVillager w,
            net.minecraft.world.entity.LivingEntity target,
            long now) {
        // A warrior with no assigned point does nothing here.
        BlockPos point = p.points.get(w.getId());
        if (point == null) return;
        Ambush ambush = AMBUSHES.get(colony.id);
        // Springs only when a living target is within AMBUSH_SPRING, compared squared (36), and
        // the ambusher can see it.
        boolean sprung = target != null
                && target.isAlive()
                && target.distanceToSqr(w) <= AMBUSH_SPRING * AMBUSH_SPRING
                && w.getSensing().hasLineOfSight(target);
        if (sprung) {
            // засада сработала: встать, крикнуть и вернуться в авангард
            if (ambush != null) ambush.sprung = true;
            w.setPose(Pose.STANDING);
            w.say(ru.elnofen.core.entity.Speech.phrase(80, ru.elnofen.core.entity.Mood.SWORD, ru.elnofen.core.entity.Mood.PUNCH));
            w.setMood(ru.elnofen.core.entity.Mood.SWORD, 40);
            // The ambusher returns to the vanguard at once; tickAmbush will not reassign AMBUSH
            // because the sprung flag ends the ambush first.
            p.roles.put(w.getId(), Pursuit.Role.VANGUARD);
            ColonyManager.get()
                    .taunt(level, colony, "ambush_sprung", w, 1200L);
            return;
        }
        // дошёл до точки — стоит на месте в присяде и смотрит на цель
        if (w.blockPosition().closerThan(point, 1.5)) {
            Pursuit.climbing(w, colony, now, 40L);
            // Both the walk target and the current path are cleared, so nothing carries the
            // ambusher off the point.
            w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            w.getNavigation().stop();
            // The pose is set only on a change.
            if (!w.hasPose(Pose.CROUCHING)) w.setPose(Pose.CROUCHING);
            if (target != null) w.getLookControl().setLookAt(target, 30f, 30f);
        } else {
            // The ambusher stands up while moving and crouches again only on arrival.
            if (w.hasPose(Pose.CROUCHING)) w.setPose(Pose.STANDING); // на марше — в полный рост
            Pursuit.climbing(w, colony, now, 40L);
            ru.elnofen.core.ai.behavior.util.BehaviorHelper.walkTo(w, point, 0.65f, 0);
        }
    }

    /** Снимает присяд засадника, если он не спит. */
    public static void leaveAmbush(WarVillager w) {
        // A sleeping warrior keeps its pose.
        if (w.hasPose(Pose.CROUCHING) && !w.isSleeping()) w.setPose(Pose.STANDING);
    }

    // ------------------------------------------------------ ложное отступление

    /**
     * Ложное отступление: когда цель на кольце у города, в авангарде не меньше двух тяжёлых, а на
     * возвышенных постах не меньше трёх живых лучников, тяжёлые на {@link #FEINT_TICKS} тиков отходят
     * за спины стрелкам. Кулдаун {@link #FEINT_COOLDOWN}.
     */
    private static void tickFeint(
            ServerLevel level, ColonyState colony, Pursuit p, List<WarVillager> squad, ServerPlayer target, long now) {
        ru.elnofen.core.colony.ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // No new feint starts while one is running, while the colony is on the offensive, or
        // outside a chase.
        if (rt.feintUntil > now || colony.warState.isOffensive() || p.mode != Pursuit.Mode.CHASE) return;
        // The cooldown counts from the feint's start. For example, 6000 − 400 leaves 5600 ticks
        // between the end of one feint and the start of the next.
        if (now - rt.feintTick < FEINT_COOLDOWN) return;
        // только когда цель на кольце у города
        if (!TickSlots.everyCall(now, colony.id + 1, 20, 40)
                || !TownPlanner.onRing(colony, target.blockPosition(), 8.0)) return;
        int heavies = 0;
        for (WarVillager w : squad) {
            // Unlike ambush planning, retreating melee vanguard still count here.
            if (!w.getJob().isRanged() && p.roles.get(w.getId()) == Pursuit.Role.VANGUARD) heavies++;
        }
        if (heavies < 2)
            return;
        // лучники на возвышенных постах
        List<BlockPos> perches = new ArrayList<>();
        for (ru.elnofen.core.colony.GuardPosts.Post g : rt.guardPosts) {
            // Posts with no holder (negative id), no position, or not elevated are skipped.
            if (g.holderId < 0 || g.pos == null || !g.elevated(colony)) continue;
            // The holder must resolve to a living ranged WarVillager; a missing entity is skipped.
            if (!(level.getEntity(g.holderId) instanceof WarVillager w)
                    || !w.isAlive()
                    || !w.getJob().isRanged()) continue;
            perches.add(g.pos);
        }
        if (perches.size() < 3) return;
        BlockPos to = feintPoint(level, colony, perches, target.blockPosition());
        if (to == null) return;
        // feinting() reads feintUntil and feintPoint, so all three fields are written together.
        rt.feintUntil = now + FEINT_TICKS;
        rt.feintTick = now;
        rt.feintPoint = to;
        ColonyManager.get().taunt(level, colony, "feint", null, 2400L);
        LOGGER.info(
                "elnofen: {} — ложное отступление к лучникам на гребне ({} стрелков), точка {}",
                colony,
                perches.size(),
                to.toShortString());
    }

    /**
     * Точка отхода: от ближайшего к цели поста с лучником на 3–6 блоков в сторону алтаря,
     * в загруженном чанке и не на жидкости.
     */
    private static BlockPos feintPoint(
            ServerLevel level, ColonyState colony, List<BlockPos> perches, BlockPos approach) {
        // The anchor is the perch nearest the target's position.
        BlockPos bestPost = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos g : perches) {
            double d = g.distSqr(approach);
            if (d < bd) {
                bd = d;
                bestPost = g;
            }
        }
        if (bestPost == null) return null;
        Direction toAltar = ru.elnofen.core.colony.TownPlanner.facingToward(
                bestPost.getX(), bestPost.getZ(), colony.altarPos);
        // The first acceptable spot from 3 to 6 blocks toward the altar wins, so the nearest valid
        // one is used.
        for (int d = 3; d <= 6; d++) {
            BlockPos c = bestPost.relative(toAltar, d);
            // Block-to-chunk coordinates use >> 4; columns in chunks the level does not have are
            // skipped before groundTop reads them.
            if (!level.hasChunk(c.getX() >> 4, c.getZ() >> 4)) continue;
            BlockPos g = GuardPosts.settle(
                    level,
                    c.atY(ru.elnofen.core.colony.TownPlanner.groundTop(level, c.getX(), c.getZ()) + 1));
            if (g != null && level.getFluidState(g.below()).isEmpty()) return g;
        }
        return null;
    }

    /** Этот воин сейчас в ложном отступлении? */
    public static boolean feinting(WarVillager w, ColonyState colony, long now) {
        // Ranged warriors never feint, and a null colony means no feint.
        if (colony == null || w.getJob().isRanged()) return false;
        ru.elnofen.core.colony.ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (rt.feintUntil <= now || rt.feintPoint == null) return false;
        Pursuit.Role role = Pursuit.of(colony).roles.get(w.getId());
        // Both vanguard and ambushers pull back during a feint.
        return role == Pursuit.Role.VANGUARD || role == Pursuit.Role.AMBUSH;
    }

    /** То же по колонии воина и времени его мира. */
    public static boolean feinting(WarVillager w) {
        // Always false off a ServerLevel.
        return w.level() instanceof ServerLevel sl
                && feinting(w, ColonyManager.colonyOf(w), sl.getGameTime());
    }

    // ------------------------------------------------------ причина стопа

    /**
     * Разбор остановки погони (раз на остановку): публикует {@link ColonyEvents.PursuitEnded} с причиной
     * и, если контакт потерян или сработал поводок, дразнит и ставит воину настроение вопроса.
     */
    public static void pursuitStopped(ServerLevel level, ColonyState colony, WarVillager w, Pursuit p, long now) {
        if (colony == null || !p.stopPending) return;
        // Cleared first so each stop is handled exactly once.
        p.stopPending = false;
        String why = p.stopReason == null ? "" : p.stopReason;
        // The reason text is matched by substring, and the first match wins. A null or unmatched
        // reason becomes "none".
        String scene = why.contains("контакта") ? "lost"
                : why.contains("поводка") ? "leash"
                : why.contains("недосягаема") ? "unreachable" : "none";
        ColonyEvents.post(new ColonyEvents.PursuitEnded(colony, scene));
        // Only "lost" and "leash" taunt and set a mood; "unreachable" and "none" only post the
        // event.
        if (scene.equals("lost") || scene.equals("leash")) {
            ColonyManager.get()
                    .taunt(level, colony, "pursuit_" + scene, w, 1200L);
            w.setMood(ru.elnofen.core.entity.Mood.QUESTION, 40);
        }
    }
}
