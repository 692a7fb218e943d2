/*
 * Keeps one colony's chase after a player and advances it once per call to tick. Each tick prunes
 * expired ladder, dig and breach timers, then picks a target, updates the last known position from
 * squad sight or colony memory, and stops on any of several limits. If the chase goes on, it
 * switches between CHASE and SWEEP, rebuilds roles and search points, makes nearby fighters target
 * the player, and hands off to Vertical and Tricks. Timers and the unreachable-target cooldown
 * live in the shared ColonyRuntime. stop() resets the state and leaves a reason and a pending flag
 * for other code to read.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.Tricks;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.entity.WarVillager;

/**
 * Погоня колонии за игроком: выбор цели, последняя известная позиция,
 * роли отряда и обыск вокруг места последнего контакта.
 */
public final class Pursuit {

    /**
     * NONE means no chase. tick sets CHASE when a chase starts, and SWEEP once the squad reaches
     * the last known spot after contact has gone stale.
     */
    public enum Mode { NONE, CHASE, SWEEP }

    /** Роль жителя в погоне. */
    public enum Role { VANGUARD, COVER, SWEEP, AMBUSH }

    /** Радиус поиска цели вокруг точки войны. */
    private static final double TARGET_REACH = 96.0D;

    /** Поводок погони от якоря в обороне. */
    private static final double HOME_LEASH = 160.0D;

    /** Поводок погони от якоря в наступлении. */
    private static final double OFFENSIVE_LEASH = 320.0D;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * When tick sees a different player here, it resets lastContact, the search points and the
     * ring, but keeps lastKnown.
     */
    public UUID target;
    /** Последняя известная позиция цели и тик последнего контакта. */
    public BlockPos lastKnown;
    /**
     * -1 means no contact yet; tick then fills it from the colony's last sighting tick, or from
     * now.
     */
    public long lastContact = -1L;
    public Mode mode = Mode.NONE;
    /**
     * Written only on mode changes; nothing in this class reads it.
     */
    public long modeSince = -1L;
    /** Роли жителей отряда по id. */
    public final Map<Integer, Role> roles = new HashMap<>();
    /** Точка обыска каждого жителя по id. */
    public final Map<Integer, BlockPos> points = new HashMap<>();
    /**
     * Radius in blocks of the search circle around lastKnown. It starts at 16 and grows by 8, up
     * to 48, each time a villager reaches its search point.
     */
    public int sweepRing = 16;
    /**
     * Gates the debug summary so it is logged at most once every 100 ticks.
     */
    public long debugTick = -1L;
    /** Счётчики лестниц, подкопов и проломов за погоню. */
    public int climbs;
    public int digs;
    public int breaches;
    /** Тик последней чистки таймеров. */
    private long pruneTick = -1L;

    /** Сколько тиков цель должна быть недосягаема, чтобы отряд сдался. */
    public static final long UNREACHABLE_GIVE_UP = 600L;

    /** Перерыв между отметками, после которого недосягаемость считается заново. */
    private static final long UNREACHABLE_GAP = 200L;

    /** С каких пор цель недоступна, без пауз длиннее {@link #UNREACHABLE_GAP};
     *  {@code <0} — доступна. */
    public long unreachableSince = -1L;
    /** Тик последней отметки недосягаемости. */
    public long unreachableTick = -1L;
    /**
     * Set by noteUnreachable, replaced with "sniper" by tick while sniped holds, and reset by
     * clearUnreachable.
     */
    public String unreachableReason;
    /**
     * clear() leaves this field alone, so it keeps the reason for the last stop until the next
     * one.
     */
    public String stopReason;
    /**
     * stop() sets this to true only if a chase was running; stop() is also the only code here that
     * sets it back to false.
     */
    public boolean stopPending;
    /** Недосягаемая цель обстреливает отряд: срок сдаться короче. */
    public boolean sniped;
    /** Срок недосягаемости для стрелка вместо {@link #UNREACHABLE_GIVE_UP}. */
    public static final long SNIPER_GIVE_UP = 200L;

    /**
     * Returns the chase to its starting values and also drops the unreachable mark and sniped.
     * stopReason, stopPending, debugTick and pruneTick are kept.
     */
    public void clear() {
        target = null;
        lastKnown = null;
        lastContact = -1L;
        mode = Mode.NONE;
        modeSince = -1L;
        roles.clear();
        points.clear();
        sweepRing = 16;
        climbs = 0;
        digs = 0;
        breaches = 0;
        clearUnreachable();
    }

    /** Отмечает, что цель сейчас недосягаема по причине {@code reason}. */
    public void noteUnreachable(String reason, long now) {
        // A gap over 200 ticks starts a new streak. Marks at 1000 and 1150 keep since=1000; a next
        // mark at 1400 is 250 ticks after 1150, so since resets to 1400.
        if (unreachableSince < 0L || now - unreachableTick > UNREACHABLE_GAP) {
            unreachableSince = now;
        }
        unreachableTick = now;
        unreachableReason = reason;
    }

    /**
     * Also resets sniped, so the shorter 200-tick deadline no longer applies.
     */
    public void clearUnreachable() {
        unreachableSince = -1L;
        unreachableTick = -1L;
        unreachableReason = null;
        sniped = false;
    }

    /** Цель недосягаема достаточно долго и без долгих перерывов. */
    public boolean unreachable(long now) {
        // Needs a fresh mark and a long enough streak. With since=1000, last mark 1550 and
        // now=1600, the gap is 50 and the streak is 600, so the result is true; with sniped it is
        // already true from 1200. If no mark comes for over 200 ticks, the result is false however
        // old since is.
        return unreachableSince >= 0L
                && now - unreachableTick <= UNREACHABLE_GAP
                && now - unreachableSince >= (sniped ? SNIPER_GIVE_UP : UNREACHABLE_GIVE_UP);
    }

    /**
     * Each colony has one Pursuit, held in its runtime from ColonyManager.
     */
    public static Pursuit of(ColonyState colony) {
        return ColonyManager.get().runtime(colony).pursuit;
    }

    /** Роль жителя в погоне (либо {@code null} — не охотится). */
    public static Role roleOf(WarVillager body) {
        // roles is rebuilt on every tick, so the answer reflects the last tick; a villager outside
        // the squad gets null.
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) {
            return null;
        }
        Pursuit pursuit = of(colony);
        if (pursuit.roles.isEmpty()) {
            return null;
        }
        return pursuit.roles.get(body.getId());
    }

    public static boolean chasing(WarVillager body) {
        return roleOf(body) != null;
    }

    /** Занят ли житель подкопом, проломом или лестницей. */
    public static boolean holdsPosition(WarVillager body) {
        // Each map holds end ticks by entity id. A timer is active while its end is after now, so
        // expired entries count as inactive even before pruning.
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) {
            return false;
        }
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        long now = body.level().getGameTime();
        int id = body.getId();
        return active(runtime.tunnelUntil, id, now)
                || active(runtime.breachUntil, id, now)
                || active(runtime.climbUntil, id, now);
    }

    /** Занят ли житель подкопом или проломом. */
    public static boolean digging(WarVillager body) {
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) {
            return false;
        }
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        long now = body.level().getGameTime();
        int id = body.getId();
        return active(runtime.tunnelUntil, id, now)
                || active(runtime.breachUntil, id, now);
    }

    /** Отмечает, что житель лезет по лестнице ещё {@code ticks} тиков. */
    public static void climbing(WarVillager body, ColonyState colony, long now, long ticks) {
        // Overwrites any earlier end. With now=500 and ticks=40 the climb is active through tick
        // 539.
        ColonyManager.get().runtime(colony).climbUntil.put(body.getId(), now + ticks);
    }

    /**
     * Strict comparison: at now equal to end the timer is already over; a missing id means no
     * timer.
     */
    private static boolean active(Map<Integer, Long> until, int id, long now) {
        Long end = until.get(id);
        return end != null && end > now;
    }

    /** Держит ли житель из отряда в памяти живую цель погони. */
    public static boolean holdsTarget(WarVillager body) {
        // True only if the villager is in the current squad and its brain's attack target is alive
        // and has the chase target's UUID.
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) {
            return false;
        }
        Pursuit pursuit = of(colony);
        if (pursuit.target == null || pursuit.roles.isEmpty()
                || !pursuit.roles.containsKey(body.getId())) {
            return false;
        }
        LivingEntity live = body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        return live != null && live.isAlive() && pursuit.target.equals(live.getUUID());
    }

    /** Прижимает позицию внутрь границы мира с запасом в 8 блоков. */
    public static BlockPos clamp(ServerLevel level, BlockPos pos) {
        // Border bounds are cast to int, which truncates toward zero. With minX -1000, x is raised
        // to at least -992. When nothing changes, the same pos instance is returned.
        WorldBorder border = level.getWorldBorder();
        int x = Mth.clamp(pos.getX(), (int) border.getMinX() + 8, (int) border.getMaxX() - 8);
        int z = Mth.clamp(pos.getZ(), (int) border.getMinZ() + 8, (int) border.getMaxZ() - 8);
        return x == pos.getX() && z == pos.getZ() ? pos : new BlockPos(x, pos.getY(), z);
    }

    /** Длина поводка погони от якоря. */
    private static double leash(ColonyState colony) {
        // 480 blocks after a landing, otherwise 320 on offense and 160 on defense.
        if (ShadowMarch.landed(colony)) {
            return 480.0D;
        }
        return colony.warState.isOffensive() ? OFFENSIVE_LEASH : HOME_LEASH;
    }

    /** Якорь погони: точка высадки, а без неё — алтарь. */
    private static BlockPos anchor(ColonyState colony) {
        // Falls back to the altar, which tick has already checked for null before any call here.
        BlockPos stand = ShadowMarch.anchor(colony);
        return stand != null ? stand : colony.altarPos;
    }

    /** Как часто чистить истёкшие таймеры. */
    private static final long TIMER_PRUNE_EVERY = 1200L;

    /** Удаляет истёкшие таймеры лестниц, подкопов и проломов. */
    private static void pruneTimers(ColonyRuntime runtime, Pursuit pursuit, long now) {
        // Prunes at most once per 1200 ticks, and also whenever now is earlier than pruneTick.
        // Since pruneTick starts at -1, the first prune happens only once now reaches 1199.
        if (now - pursuit.pruneTick < TIMER_PRUNE_EVERY && now >= pursuit.pruneTick) {
            return;
        }
        pursuit.pruneTick = now;
        if (!runtime.climbUntil.isEmpty()) {
            // removeIf on the values view removes the whole map entry for each timer whose end is
            // at or before now.
            runtime.climbUntil.values().removeIf(until -> until <= now);
        }
        if (!runtime.tunnelUntil.isEmpty()) {
            runtime.tunnelUntil.values().removeIf(until -> until <= now);
        }
        if (!runtime.breachUntil.isEmpty()) {
            runtime.breachUntil.values().removeIf(until -> until <= now);
        }
    }

    public static void tick(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        Pursuit pursuit = runtime.pursuit;
        pruneTimers(runtime, pursuit, now);
        // Without an altar there is no anchor or leash, so the chase ends.
        if (colony.altarPos == null) {
            stop(pursuit, "нет алтаря");
            return;
        }
        ServerPlayer player = resolveTarget(level, colony, pursuit, now);
        // If the chase is already idle, stop is skipped, so stopReason and stopPending keep the
        // values from the last real stop.
        if (player == null) {
            if (pursuit.mode != Mode.NONE) {
                stop(pursuit, "цели нет");
            }
            return;
        }
        if (!player.getUUID().equals(pursuit.target)) {
            pursuit.target = player.getUUID();
            pursuit.lastContact = -1L;
            pursuit.points.clear();
            pursuit.sweepRing = 16;
        }
        // Цель недавно признана недосягаемой: ждём, пока она не окажется
        // близко к якорю по высоте или не истечёт срок.
        if (player.getUUID().equals(runtime.unreachableTarget)) {
            // The cooldown holds only while the runtime deadline has not passed and the player is
            // more than 16 blocks above or below the anchor. Once either fails, the mark is
            // dropped and the chase goes on.
            if (now < runtime.unreachableUntil
                    && Math.abs(player.getY() - anchor(colony).getY()) > 16.0D) {
                if (pursuit.mode != Mode.NONE) {
                    stop(pursuit, "цель недосягаема, ждём");
                }
                return;
            }
            runtime.unreachableTarget = null;
            runtime.unreachableUntil = -1L;
        }

        List<WarVillager> squad = squad(level, colony, alive, now);

        // Видит ли цель кто-то из отряда; в упор — значит достижима.
        boolean spotted = false;
        // 2304 is 48 squared, so any squad member within 48 blocks counts as seeing the player. 36
        // is 6 squared, for point-blank range.
        double reach = 2304.0D;
        boolean shot = false;
        for (WarVillager villager : squad) {
            double distance = villager.distanceToSqr(player);
            if (distance <= reach) {
                spotted = true;
                // Point-blank contact proves the player can be reached. The break also ends the
                // scan for shots by the remaining villagers.
                if (distance <= 36.0D) {
                    pursuit.clearUnreachable();
                    break;
                }
            }
            // Counts as shot if this player hurt the villager within the last 100 ticks.
            if (villager.getLastHurtByMob() == player
                    && now - villager.getLastHurtByMobTimestamp() <= 100L) {
                shot = true;
            }
        }
        // Недосягаемая цель недавно ранила жителя — это стрелок.
        pursuit.sniped = shot && pursuit.unreachableSince >= 0L;
        if (pursuit.sniped) {
            pursuit.unreachableReason = "sniper";
        }
        // Second chance to spot the player, using detection by any living villager, not just the
        // squad.
        for (WarVillager villager : alive) {
            if (spotted) {
                break;
            }
            if (villager.isPlayerDetected(player)) {
                spotted = true;
            }
        }
        // A sighting refreshes contact and shares the clamped position with the colony and
        // WarMachine.
        if (spotted) {
            pursuit.lastContact = now;
            BlockPos seen = player.blockPosition();
            // Uses the top of the MOTION_BLOCKING_NO_LEAVES heightmap, so a flying player is
            // pinned to the ground below.
            if (Vertical.airborne(level, player)) {
                // Летящую цель отмечаем на поверхности под ней.
                seen = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, seen);
            }
            pursuit.lastKnown = clamp(level, seen);
            colony.reportPlayer(pursuit.lastKnown, now);
            WarMachine.noteSeen(level, colony, player, now, true);
        } else {
            // Глаз нет — берём последнее, что знает колония.
            if (pursuit.lastKnown == null && colony.lastPlayerPos != null) {
                pursuit.lastKnown = clamp(level, colony.lastPlayerPos);
            }
            // If the colony has never seen the player, the 6000-tick clock starts now.
            if (pursuit.lastContact < 0L) {
                pursuit.lastContact = colony.lastPlayerSeenTick >= 0L
                        ? colony.lastPlayerSeenTick : now;
            }
        }
        if (pursuit.lastKnown == null) {
            stop(pursuit, "позиция неизвестна");
            return;
        }
        // 6000 ticks without contact ends the chase, whatever the mode.
        if (now - pursuit.lastContact > 6000L) {
            stop(pursuit, "контакта нет 6000 тиков");
            return;
        }
        // The leash runs from the landing point or altar, with its length set by war state or
        // landing.
        if (!WarMachine.flatCloser(pursuit.lastKnown, anchor(colony), leash(colony))) {
            stop(pursuit, "цель дальше поводка от якоря погони");
            return;
        }

        // With no eligible villagers, roles and points are cleared but the mode stays, so roleOf
        // returns null for everyone until the squad refills.
        if (squad.isEmpty()) {
            pursuit.roles.clear();
            pursuit.points.clear();
            return;
        }

        // Цель в воздухе отмечается недосягаемой; в обороне отряд со временем сдаётся.
        if (Vertical.airborne(level, player)) {
            pursuit.noteUnreachable("sky", now);
        }
        if (!colony.warState.isOffensive() && pursuit.unreachable(now)) {
            WarMachine.giveUpPursuit(level, colony, pursuit, player, now);
            stop(pursuit, "цель недосягаема");
            return;
        }

        // The first tick that gets this far starts the chase in CHASE.
        if (pursuit.mode == Mode.NONE) {
            pursuit.mode = Mode.CHASE;
            pursuit.modeSince = now;
            if (Debug.ENABLED) {
                LOGGER.info("elnofen pursuit {}: погоня за {} начата, отряд {}",
                        colony, player.getName().getString(), squad.size());
            }
        }
        // Дошли до последней позиции без свежего контакта — обыск;
        // контакт снова есть — погоня.
        boolean recent = now - pursuit.lastContact > 200L;
        if (pursuit.mode == Mode.CHASE && recent && arrived(squad, pursuit.lastKnown)) {
            pursuit.mode = Mode.SWEEP;
            pursuit.modeSince = now;
            pursuit.sweepRing = 16;
            pursuit.points.clear();
        } else if (pursuit.mode == Mode.SWEEP && !recent) {
            pursuit.mode = Mode.CHASE;
            pursuit.modeSince = now;
            pursuit.points.clear();
        }

        // В обыске все ищут; в погоне стрелки прикрывают, остальные идут вперёд.
        pursuit.roles.clear();
        int index = 0;
        for (WarVillager member : squad) {
            // index follows the squad list order, so it sets each searcher's angle on the circle.
            Role role = pursuit.mode == Mode.SWEEP ? Role.SWEEP
                    : member.getJob().isRanged() ? Role.COVER : Role.VANGUARD;
            pursuit.roles.put(member.getId(), role);
            if (role == Role.SWEEP) {
                sweepPoint(level, colony, pursuit, member, index, squad.size(), now);
            }
            index++;
        }
        // Drops search points of villagers who are no longer in the squad.
        if (pursuit.mode == Mode.SWEEP) {
            pursuit.points.keySet().retainAll(pursuit.roles.keySet());
        }

        // Targeting runs before the water and trick handlers, which receive the same squad and
        // player.
        capture(level, colony, pursuit, squad, player, now);
        Vertical.tickWater(level, colony, pursuit, squad, player, now);
        Tricks.tick(level, colony, pursuit, squad, player, now);

        // The counter covers only COVER roles, so it stays zero during SWEEP.
        if (Debug.ENABLED && (pursuit.debugTick < 0L || now - pursuit.debugTick >= 100L)) {
            pursuit.debugTick = now;
            int archers = 0;
            for (Role role : pursuit.roles.values()) {
                if (role == Role.COVER) {
                    archers++;
                }
            }
            LOGGER.info("elnofen pursuit {}: режим {} цель {} последняя {} контакт {} тиков назад"
                    + " отряд {} (лучников {}) кольцо {} лестниц {} подкопов {} проломов {}",
                    colony, pursuit.mode, player.getName().getString(), pursuit.lastKnown.toShortString(),
                    now - pursuit.lastContact, squad.size(), archers, pursuit.sweepRing,
                    pursuit.climbs, pursuit.digs, pursuit.breaches);
        }
    }

    /**
     * wasChasing must be read before clear(), because clear() resets mode to NONE.
     */
    private static void stop(Pursuit pursuit, String why) {
        if (Debug.ENABLED && pursuit.mode != Mode.NONE) {
            LOGGER.info("elnofen pursuit: конец погони — {}", why);
        }
        boolean wasChasing = pursuit.mode != Mode.NONE;
        pursuit.clear();
        pursuit.stopReason = why;
        pursuit.stopPending = wasChasing;
    }

    /**
     * Кого гнать: по тревоге — подозреваемого, а в наступлении — прежнюю
     * цель или ближайшего к точке войны враждебного игрока.
     */
    private static ServerPlayer resolveTarget(ServerLevel level, ColonyState colony,
            Pursuit pursuit, long now) {
        // An alarm suspect comes first in either war state. On offense, the kept target comes
        // next, then the nearest hostile player to the war point.
        boolean offensive = colony.warState.isOffensive();
        boolean alarm = colony.alarmActive(now) && colony.alarmSuspect != null;
        if (!offensive && !alarm) {
            return null;
        }

        if (alarm) {
            ServerPlayer suspect = valid(level, colony, colony.alarmSuspect);
            if (suspect != null) {
                return suspect;
            }
        }
        if (!offensive) {
            return null;
        }
        ServerPlayer kept = valid(level, colony, pursuit.target);
        if (kept != null) {
            return kept;
        }

        // Точка войны рядом с алтарём — берём кеш ближних игроков, иначе весь мир.
        BlockPos focus = colony.warTarget != null ? colony.warTarget : colony.altarPos;
        ServerPlayer nearest = null;
        double bestDist = TARGET_REACH * TARGET_REACH;
        boolean cached = focus.closerThan(colony.altarPos, TARGET_REACH);
        for (ServerPlayer candidate : cached
                ? ColonyManager.get().runtime(colony).nearPlayers(level, colony)
                : level.players()) {
            // A new target must pass Observers.seen, not be a friend, and be at least HOSTILE. A
            // kept target only needs to pass valid().
            if (!Observers.seen(candidate) || Relations.isFriend(colony, candidate)
                    || !Relations.stage(colony, candidate).atLeast(Relations.Stage.HOSTILE)) {
                continue;
            }
            double dist = candidate.blockPosition().distSqr(focus);
            if (dist < bestDist) {
                bestDist = dist;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /** Игрок живой, в этом мире, не скрыт и не друг колонии. */
    private static ServerPlayer valid(ServerLevel level, ColonyState colony, UUID id) {
        // Returns null for a null id, or for an entity that is not a living ServerPlayer in this
        // level, is unseen, or is a friend.
        if (id == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof ServerPlayer player
                && player.isAlive() && player.level() == level
                && !Observers.unseen(player)
                && !Relations.isFriend(colony, player) ? player : null;
    }

    /** Отряд погони: не спят, без поручений, в обороне не держат пост по
     *  тревоге, а после высадки — только те, кто в поле. */
    private static List<WarVillager> squad(ServerLevel level, ColonyState colony,
            List<WarVillager> alive, long now) {
        // Starts from WarMachine.party. On defense, villagers holding an alarm post are left out;
        // after a landing, only villagers in the field are taken.
        List<WarVillager> result = new ArrayList<>();
        boolean offensive = colony.warState.isOffensive();
        boolean landed = ShadowMarch.landed(colony);
        for (WarVillager villager : WarMachine.party(level, colony, alive)) {
            if (!villager.isSleeping() && !Duty.any(villager)
                    && (offensive || !GuardPosts.holdsDuringAlarm(colony, villager, now))
                    && (!landed || ShadowMarch.inField(colony, villager))) {
                result.add(villager);
            }
        }
        return result;
    }

    /**
     * True as soon as any single member is strictly within 6 blocks.
     */
    private static boolean arrived(List<WarVillager> squad, BlockPos at) {
        for (WarVillager villager : squad) {
            if (villager.blockPosition().closerThan(at, 6.0D)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Точка обыска на круге вокруг последней известной позиции; у каждого
     * свой угол. Дошёл до прежней точки — круг становится шире.
     */
    private static void sweepPoint(ServerLevel level, ColonyState colony, Pursuit pursuit,
            WarVillager villager, int index, int squadSize, long now) {
        // A villager keeps its point until it is within 3 blocks. Each arrival widens the ring
        // shared by the whole squad, so one fast searcher pushes everyone's next point outward.
        BlockPos point = pursuit.points.get(villager.getId());
        if (point != null && !villager.blockPosition().closerThan(point, 3.0D)) {
            return;
        }
        if (point != null) {
            pursuit.sweepRing = Math.min(48, pursuit.sweepRing + 8);
        }
        // Points are spread evenly by index, and the whole set turns 0.7 rad every 400 ticks
        // because of the integer division. For a squad of 4, index 1, now 1200 and ring 16:
        // 1.571+2.1=3.671 rad, giving offsets floor(-13.8)=-14 on x and floor(-8.07)=-9 on z.
        double angle = 2.0D * Math.PI * index / Math.max(1, squadSize) + now / 400L * 0.7D;
        int x = pursuit.lastKnown.getX() + Mth.floor(Math.cos(angle) * pursuit.sweepRing);
        int z = pursuit.lastKnown.getZ() + Mth.floor(Math.sin(angle) * pursuit.sweepRing);
        BlockPos next = clamp(level, new BlockPos(x, pursuit.lastKnown.getY(), z));
        // В загруженном чанке ставим точку на поверхность.
        if (ColonyManager.isLoaded(level, next)) {
            int y = TownPlanner.groundTop(level, x, z) + 1;
            next = new BlockPos(next.getX(), y, next.getZ());
        }
        pursuit.points.put(villager.getId(), next);
    }

    /**
     * Боеспособные жители в 24 блоках от цели, или в 40 при прямой
     * видимости, сразу берут её в цель.
     */
    private static void capture(ServerLevel level, ColonyState colony, Pursuit pursuit,
            List<WarVillager> squad, ServerPlayer target, long now) {
        // Distances are squared: within 24 blocks a target is always taken, and from 24 to 40
        // blocks only with line of sight. Retreating, panicking or disarmed villagers are skipped.
        double far = 40.0D * 40.0D;
        double near = 24.0D * 24.0D;
        for (WarVillager villager : squad) {
            if (villager.isRetreating() || villager.isPanicking() || villager.isDisarmed()) {
                continue;
            }
            double dist = villager.distanceToSqr(target);
            if (dist > far || (dist > near && !villager.getSensing().hasLineOfSight(target))) {
                continue;
            }
            // Clears the target cooldown and marks detection before the attack memory is set. The
            // memory is written only if it holds a different entity.
            villager.clearTargetCooldown(target.getUUID());
            villager.detectNow(target, now);
            LivingEntity current = villager.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET)
                    .orElse(null);
            if (current != target) {
                villager.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
            }
        }
    }

    /** Текстовая сводка погони колонии. */
    public static String describe(ServerLevel level, ColonyState colony, long now) {
        // The squad count comes from roles. The target shows as "?" when its entity is not found
        // in the level.
        Pursuit pursuit = of(colony);
        if (pursuit.mode == Mode.NONE) {
            return colony.displayName() + ": погони нет (война "
                    + colony.warState + ", тревога "
                    + (colony.alarmActive(now) ? "да" : "нет") + ")";
        }
        Entity entity = pursuit.target != null ? level.getEntity(pursuit.target) : null;
        StringBuilder text = new StringBuilder(colony.displayName())
                .append(": режим ").append(pursuit.mode)
                .append(", цель ").append(entity != null ? entity.getName().getString() : "?")
                .append(", последняя ").append(pursuit.lastKnown != null
                        ? pursuit.lastKnown.toShortString() : "?")
                .append(", контакт ").append(now - pursuit.lastContact).append(" т. назад")
                .append(", отряд ").append(pursuit.roles.size())
                .append(", кольцо ").append(pursuit.sweepRing)
                .append(", лестниц ").append(pursuit.climbs)
                .append(", подкопов ").append(pursuit.digs)
                .append(", проломов ").append(pursuit.breaches);
        return text.toString();
    }
}
