package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.WarVillager;

/**
 * Военный план колонии: оценка угрозы, уровень тревоги и ростер фаланги.
 *
 * <p><b>Уровни:</b> {@value #LEVEL_WATCH} «наблюдать»; {@value #LEVEL_MUSTER} «сбор» — орда, прорыв
 * подземелья, колокол, вражда или враг, сопоставимый с дружиной; {@value #LEVEL_ALL} «все на стены» —
 * разрушенная колония, удар по алтарю, орда четвёртого яруса и выше или враг сильнее дружины.
 * Уровень поднимается сразу, а спадает не раньше чем через {@value #LEVEL_HOLD} тиков после подъёма.
 *
 * <p><b>Фаланга.</b> Воины боевого отряда делятся на ряды: передний — рукопашные, за ним копейщики,
 * позади якоря — стрелки. Строй ставится, только если в ростере не меньше четырёх воинов.
 */
public final class Army {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Plans are keyed by colony id and shared by every level until resetStatics clears them.
     */
    private static final Int2ObjectOpenHashMap<State> STATES = new Int2ObjectOpenHashMap<>();

    /** Уровни угрозы. */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_WATCH = 1;
    public static final int LEVEL_MUSTER = 2;
    public static final int LEVEL_ALL = 3;

    /** Как часто пересматривается шкала угрозы. */
    public static final long ASSESS_INTERVAL = 20L;
    /** Как часто перестраивается ростер фаланги. */
    public static final long ROSTER_INTERVAL = 100L;
    /** Сколько тиков уровень держится после подъёма, прежде чем может спасть. */
    private static final long LEVEL_HOLD = 200L;

    /** Радиус учёта мобов вокруг алтаря. */
    private static final double THREAT_REACH = 72.0;
    /** Сколько тиков воин считается в строю после выдачи слота. */
    private static final long IN_LINE_TICKS = 100L;
    /** Фаланга: вынос переднего ряда от якоря и шаг между соседями. */
    private static final double ROW_BACK = 2.0;
    private static final double ROW_SIDE = 1.5;

    private enum Row {
        FRONT,
        SPEARS,
        REAR
    }

    private Army() {
    }

    /** Состояние колонии (создаётся по требованию). */
    public static final class State {
        /** Текущий уровень угрозы. */
        public int threatLevel;
        /** Когда уровень подняли (для спада); -1 — не поднимали. */
        public long raisedTick = -1L;
        /** Что подняло тревогу. */
        public ColonyEvents.@Nullable AlarmSource source;
        /** Уровень, о котором уже объявили. */
        public int announcedLevel;

        /** Следующий тик для големов. */
        public long golemNextTick = Long.MIN_VALUE;
        /** Число големов (-1 — не сосчитано). */
        public int golems = -1;
        public long golemCountTick = -1L;

        /** Ростер фаланги по рядам: id воинов. */
        final List<Integer> front = new ArrayList<>();
        final List<Integer> spears = new ArrayList<>();
        final List<Integer> rear = new ArrayList<>();
        long rosterTick = -1L;
        /** До какого тика воин считается в строю (выдаётся в {@link #formationSlot}). */
        final Int2LongOpenHashMap inLineUntil = new Int2LongOpenHashMap();
    }

    public static State of(int colonyId) {
        // Creates a plan on first use; the read-only queries use get so that asking never creates
        // a plan.
        return STATES.computeIfAbsent(colonyId, k -> new State());
    }

    public static State of(ColonyState colony) {
        return of(colony.id);
    }

    /** Сброс между мирами. */
    public static void resetStatics() {
        STATES.clear();
    }

    // --- Уровень угрозы ---

    /**
     * Уровень угрозы для чтения снаружи: пока тревога активна — не ниже «наблюдать»,
     * иначе покой.
     */
    public static int threatLevel(@Nullable ColonyState colony, long now) {
        if (colony == null || !colony.alarmActive(now)) {
            return LEVEL_NONE;
        }
        State state = STATES.get(colony.id);
        // An active alarm with no plan yet still reads as "watch", never as calm.
        return state == null ? LEVEL_WATCH : Math.max(LEVEL_WATCH, state.threatLevel);
    }

    /** «Все на стены»: колония разрушена, алтарь недавно били или тревогу поднял удар по алтарю. */
    public static boolean allHands(@Nullable ColonyState colony, long now) {
        if (colony == null) {
            return false;
        }
        if (colony.destroyed) {
            return true;
        }
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        // An altar hit counts here for 600 ticks, while assess counts it for only 400.
        if (runtime != null && runtime.altarHitTick >= 0 && now - runtime.altarHitTick < 600L) {
            return true;
        }
        State state = STATES.get(colony.id);
        return state != null && state.source == ColonyEvents.AlarmSource.ALTAR_HIT
                && colony.alarmActive(now);
    }

    /** Сброс плана колонии. */
    static void clear(ColonyState colony) {
        State state = STATES.get(colony.id);
        if (state != null) {
            state.threatLevel = LEVEL_NONE;
            state.raisedTick = -1L;
            state.source = null;
            state.front.clear();
            state.rear.clear();
            // A rosterTick of -1 makes the next formationSlot call rebuild the roster lists.
            state.rosterTick = -1L;
            state.inLineUntil.clear();
        }
    }

    // --- Разбор угроз и уровень ---

    /**
     * Оценить угрозу: мобы у алтаря, орда, подозреваемый игрок и рейдеры вражды против
     * силы дружины. Возвращает установленный уровень угрозы.
     */
    static int assess(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                      List<WarVillager> alive, long now) {
        State st = of(colony);
        double intruders = 0;
        int hostiles = 0;

        BlockPos altar = colony.altarPos;
        for (MobAlert.Threat threat : runtime.mobThreats.values()) {
            // With no altar every live tracked mob counts. Otherwise a mob counts only if it is
            // strictly closer than 72 blocks.
            if (level.getEntity(threat.mobId) instanceof LivingEntity mob && mob.isAlive()
                    && (altar == null || mob.blockPosition().closerThan(altar, THREAT_REACH))) {
                intruders += WarVillager.power(mob);
                hostiles++;
            }
        }
        Horde.Event crusade = Horde.event(colony.id);
        if (crusade != null) {
            // Each live horde member weighs 14 + 6·tier. For example, 5 members at tier 2 give 5 ×
            // 26 = 130.
            intruders += crusade.alive() * (14.0 + 6.0 * crusade.tier.number());
        }
        // Подозреваемый игрок у города весит чуть больше своей силы.
        if (colony.alarmSuspect != null
                && level.getEntity(colony.alarmSuspect) instanceof Player suspect && suspect.isAlive()
                && !Relations.isFriend(colony, suspect)
                && (altar == null || suspect.blockPosition().closerThan(altar,
                TownPlanner.townRadius(colony) + 32))) {
            // A suspect with power 50 adds 60.
            intruders += WarVillager.power(suspect) * 1.2;
        }
        // Сила рейдеров вражды.
        intruders += Feud.raiderPower(colony.id);

        double defense = WarMachine.strength(WarMachine.party(level, colony, alive));
        boolean altarHit = runtime.altarHitTick >= 0 && now - runtime.altarHitTick < 400L;
        boolean breach = DungeonRaids.targets(colony.id)
                && DungeonRaids.breachPoint(colony.id) != null;

        int wanted;
        // && binds tighter than ||, so the tier check applies only when a horde exists.
        if (colony.destroyed || altarHit || st.source == ColonyEvents.AlarmSource.ALTAR_HIT
                || crusade != null && crusade.tier.number() >= 4
                || intruders > defense) {
            wanted = LEVEL_ALL;
        } else if (crusade != null || breach
                || st.source == ColonyEvents.AlarmSource.BELL
                || st.source == ColonyEvents.AlarmSource.FEUD
                // Враг сопоставим с дружиной или дружины нет вовсе.
                || intruders >= defense * 0.4 || intruders > 0 && defense <= 0) {
            wanted = LEVEL_MUSTER;
        } else {
            wanted = LEVEL_WATCH;
        }

        // Повышение — сразу, спад — не раньше LEVEL_HOLD после подъёма.
        int prev = st.threatLevel;
        // raisedTick changes only on a rise. A level raised at tick 1000 can drop at 1200 at the
        // earliest, and then it falls straight to the wanted level.
        if (wanted > prev) {
            st.threatLevel = wanted;
            st.raisedTick = now;
        } else if (wanted < prev && (st.raisedTick < 0 || now - st.raisedTick >= LEVEL_HOLD)) {
            st.threatLevel = wanted;
        }
        if (Debug.ENABLED && st.threatLevel != prev) {
            LOGGER.info("elnofen/army: {} уровень угрозы {} → {} (враг {} из них мобов {}, дружина {}, источник {})",
                    colony, prev, st.threatLevel, (int) intruders, hostiles, (int) defense, st.source);
        }
        return st.threatLevel;
    }

    // --- Фаланга ---

    /**
     * Место воина в фаланге. Если воина нет в ростере или в строю меньше четырёх,
     * возвращается якорь.
     *
     * <p>Передний ряд выносится к угрозе (без неё — по направлению от алтаря), копейщики
     * стоят за ним, стрелки — позади якоря.
     *
     * @param threat где стоит угроза; {@code null} — держать строй по алтарю.
     */
    public static BlockPos formationSlot(ServerLevel level, ColonyState colony, WarVillager vw,
                                         BlockPos anchor, @Nullable BlockPos threat, long now) {
        State st = of(colony);
        // The roster is also rebuilt when the clock runs backwards, so a stale future rosterTick
        // cannot freeze it.
        if (st.rosterTick < 0 || now - st.rosterTick >= ROSTER_INTERVAL || now < st.rosterTick) {
            rebuildRoster(level, colony, st, now);
        }
        // The row is computed fresh, so a warrior whose role changed since the last rebuild is not
        // found in the new row and gets the anchor.
        Row lot = rowOf(vw, colony);

        List<Integer> mine = switch (lot) {
            case FRONT -> st.front;
            case SPEARS -> st.spears;
            case REAR -> st.rear;
        };
        int idx = mine.indexOf(vw.getId());
        // The four-warrior minimum counts all three rows together.
        if (idx < 0 || st.front.size() + st.spears.size() + st.rear.size() < 4) {
            return anchor;
        }

        // Направление от якоря к угрозе.
        Vec3 toward;
        if (threat != null) {
            toward = new Vec3(threat.getX() - anchor.getX(), 0, threat.getZ() - anchor.getZ());
        } else {
            toward = Vec3.ZERO;
        }
        // A threat less than a block away horizontally, or no threat, falls back to a direction
        // from the altar (or north). This keeps a near-zero vector from being normalized.
        if (toward.lengthSqr() < 1.0) {
            Direction d = colony.altarPos != null
                    ? TownPlanner.facingToward(colony.altarPos.getX(), colony.altarPos.getZ(), anchor)
                    : Direction.NORTH;
            toward = new Vec3(d.getStepX(), 0, d.getStepZ());
        }
        toward = toward.normalize();
        // The side vector is the facing turned 90° in the horizontal plane.
        Vec3 side = new Vec3(-toward.z, 0, toward.x);

        // С исследованием фаланги ряд смыкается плотнее.
        double gap = colony.active(Research.PHALANX) ? 1.0 : ROW_SIDE;
        // Rows sit along the facing: front at +2, spears at +0.5, rear at -4.
        double along = switch (lot) {
            case FRONT -> ROW_BACK;
            case REAR -> -4.0;
            case SPEARS -> ROW_BACK - 1.5;
        };
        Vec3 base = Vec3.atBottomCenterOf(anchor).add(toward.scale(along));
        // This centers the row on the axis. With 5 warriors and a gap of 1.5, the offsets run from
        // -3.0 to +3.0. With 4 warriors they run from -2.25 to +2.25.
        double offset = (idx - (mine.size() - 1) / 2.0) * gap;
        BlockPos spot = BlockPos.containing(base.add(side.scale(offset)));
        // If neither the spot nor the block above settles, the anchor is returned, but the warrior
        // is still marked in line.
        BlockPos settled = GuardPosts.settle(level, spot);
        if (settled == null) {
            settled = GuardPosts.settle(level, spot.above());
        }
        // Each call renews the in-line window for another 100 ticks.
        st.inLineUntil.put(vw.getId(), now + IN_LINE_TICKS);
        return settled != null ? settled : anchor;
    }

    /** Стоит ли воин сейчас в строю. */
    public static boolean inLine(@Nullable ColonyState colony, WarVillager vw, long now) {
        if (colony == null) {
            return false;
        }
        State st = STATES.get(colony.id);
        // A warrior never given a slot defaults to Long.MIN_VALUE and so is never in line.
        return st != null && st.inLineUntil.getOrDefault(vw.getId(), Long.MIN_VALUE) > now;
    }

    private static Row rowOf(WarVillager vw, ColonyState colony) {
        // Ranged is checked first, so a spearman with a bow goes to the rear.
        if (vw.getJob().isRanged() || JobCombat.usesBow(vw, colony)) {
            return Row.REAR;
        }
        return vw.isSpearman() ? Row.SPEARS : Row.FRONT;
    }

    /** Разложить боеспособных воинов по рядам; порядок — по UUID. */
    private static void rebuildRoster(ServerLevel level, ColonyState colony, State st, long now) {
        st.rosterTick = now;
        st.front.clear();
        st.spears.clear();
        st.rear.clear();
        List<WarVillager> fr = new ArrayList<>();
        List<WarVillager> sp = new ArrayList<>();
        List<WarVillager> rr = new ArrayList<>();
        for (WarVillager vw : ColonyManager.get().aliveMembers(level, colony)) {
            if (!vw.inWarParty(colony)) {
                continue;
            }
            // Excluded warriors are left out of every row and fall back to the anchor in
            // formationSlot.
            if (vw.isSleeping() || vw.isRetreating() || vw.isPanicking() || vw.isDisarmed()
                    // Держащий пост во время тревоги в строй не встаёт.
                    || GuardPosts.holdsDuringAlarm(colony, vw, now)) {
                continue;
            }
            switch (rowOf(vw, colony)) {
                case REAR -> rr.add(vw);
                case SPEARS -> sp.add(vw);
                case FRONT -> fr.add(vw);
            }
        }
        // Sorting by UUID keeps the slot order stable across rebuilds, so warriors don't swap
        // places every 100 ticks.
        Comparator<WarVillager> order = Comparator.comparing(Entity::getUUID);
        fr.sort(order);
        sp.sort(order);
        rr.sort(order);
        // Капитан, кандидат в отряд или вожак встаёт в середину переднего ряда.
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        int carrier = -1;
        for (int i = 0; i < fr.size(); i++) {
            WarVillager c = fr.get(i);
            // A captain wins and ends the search. Otherwise the squad candidate takes over from an
            // earlier leader, but a later leader never replaces an earlier pick.
            if (c.isCaptain() || c.getId() == runtime.squadCandidateId
                    || carrier < 0 && c.isLeader()) {
                carrier = i;
                if (c.isCaptain()) {
                    break;
                }
            }
        }
        if (carrier >= 0 && !fr.isEmpty()) {
            WarVillager bearer = fr.remove(carrier);
            // The index is taken after removal. With 5 in the row, the bearer goes to index 2,
            // which the offset formula puts at 0.
            fr.add(fr.size() / 2, bearer);
        }
        for (WarVillager w : fr) {
            st.front.add(w.getId());
        }
        for (WarVillager w : sp) {
            st.spears.add(w.getId());
        }
        for (WarVillager w : rr) {
            st.rear.add(w.getId());
        }
    }

}
