package ru.elnofen.core.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;

/**
 * Срочный сбор: правитель созывает часть жителей колонии на {@link #TICKS} тиков.
 * Созванные бросают свои дела и получают скорость и спешку; советник в сбор не
 * идёт, а {@link #STAY_HOME} жителей остаются дома. Если среди созванных вождь,
 * его место на время сбора занимает первый невзятый житель.
 *
 * <p>Сбор кончается по сроку, если созвавший ушёл, погиб, сменил измерение или
 * перестал править колонией.
 */
public final class Call {

    private Call() {}

    /** Длительность сбора, в тиках. */
    public static final int TICKS = 24000;
    /** Сколько тиков у созвавшего скорость и защита от падения. */
    public static final int TSAR_SPEED_TICKS = 400;

    /** Сколько жителей остаётся дома — тех, кого не созывают. */
    public static final int STAY_HOME = 3;

    /**
     * The modifier is found and removed later by this id.
     */
    private static final Identifier MOD_FALL =
            Identifier.fromNamespaceAndPath("elnofen", "call_fall");

    // ---- состояние по поселениям ----

    /** colonyId → активный сбор. */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /** UUID созванного → его сбор. */
    private static final Map<UUID, State> BY_WARRIOR = new HashMap<>();

    public static final class State {
        public final int colonyId;
        public final UUID tsar;
        public final long until;
        /** Периметр, заданный при созыве. */
        public final double perimeter;
        /** Созванные; место в списке — их слот. */
        public final List<UUID> warriors = new ArrayList<>();
        public int arrived;
        /** Вождь, снятый на время сбора; {@code null}, если не снимали. */
        public @Nullable UUID oldLeader;
        /** Временный вождь — чтобы снять его по окончании сбора. */
        public @Nullable UUID tempLeader;

        State(int colonyId, UUID tsar, long until, double perimeter) {
            this.colonyId = colonyId;
            this.tsar = tsar;
            this.until = until;
            this.perimeter = perimeter;
        }

        /** Слот созванного — по месту в списке; чужому — 0. */
        public int slot(UUID warrior) {
            // indexOf gives -1 for a stranger, which maps to 0, so a stranger shares slot 0 with
            // the first warrior.
            return Math.max(0, warriors.indexOf(warrior));
        }
    }

    /** Сбросить все сборы. */
    public static void resetStatics() {
        STATES.clear();
        BY_WARRIOR.clear();
    }

    public static @Nullable State of(ColonyState colony) {
        return STATES.get(colony.id);
    }

    public static @Nullable State ofWarrior(WarVillager villager) {
        return BY_WARRIOR.get(villager.getUUID());
    }

    // ---- формула ----

    /** Идёт ли сейчас сбор в колонии. */
    public static boolean active(ColonyState colony, long now) {
        State state = STATES.get(colony.id);
        return state != null && now < state.until;
    }

    /**
     * Сколько созвать: не больше {@code max}, оставив {@link #STAY_HOME} дома, но
     * хотя бы одного, если кандидатов больше одного.
     */
    public static int warriors(int members, int max) {
        // For example, 1 member gives 0; 2 members give 1, since 2 - 3 is negative; 10 members
        // with max 5 give 5; 4 members with max 5 give 1.
        return members <= 1 ? 0 : Math.max(1, Math.min(max, members - STAY_HOME));
    }

    /** Кого берут в первую очередь: капитан, рыцари, стража и лучники, затем дозор и охота. */
    private static int warPriority(WarVillager villager) {
        Job job = villager.getJob();
        if (job == null) return 0;
        return switch (job) {
            case CAPTAIN -> 4;
            case KNIGHT -> 3;
            case GUARD, ARCHER -> 2;
            case SCOUT, LOOKOUT, HUNTER -> 1;
            default -> 0;
        };
    }

    // ---- призыв / отпуск ----

    /**
     * Созвать жителей и завести состояние сбора.
     * Возвращает состояние или {@code null}, если созывать некого.
     */
    @Nullable
    public static State start(ServerPlayer tsar, ServerLevel level, ColonyState colony,
                              List<WarVillager> members, int max, double perimeter, long now) {
        // Живые, кроме советника.
        List<WarVillager> candidates = new ArrayList<>();
        for (WarVillager v : members) {
            // The advisor is left out both by the colony's advisor UUID and by the ADVISOR job.
            if (!v.isAlive() || v.getUUID().equals(colony.advisor)) continue;
            if (v.getJob() == Job.ADVISOR) continue;
            candidates.add(v);
        }
        int count = warriors(candidates.size(), max);
        if (count <= 0) return null;

        // Сперва вождь, потом по воинской годности, потом по уровню.
        candidates.sort(Comparator.comparing((WarVillager v) -> !v.isLeader())
                .thenComparing(v -> -warPriority(v))
                .thenComparing(v -> -v.getLevel()));

        State state = new State(colony.id, tsar.getUUID(), now + TICKS, perimeter);
        // The chosen villagers are the first count candidates after sorting. Everyone from index
        // count on stays home.
        List<WarVillager> chosen = candidates.subList(0, count);
        WarVillager leader = null;
        for (WarVillager v : chosen) {
            // Бросить текущее дело.
            Duty.Kind busy = Duty.of(v);
            // The current duty is released before the gathering takes the villager.
            if (busy != null) Duty.release(v, busy);
            state.warriors.add(v.getUUID());
            BY_WARRIOR.put(v.getUUID(), state);
            if (v.isLeader()) leader = v;
            buff(v, TICKS);
            v.setMood(Mood.STRONG, 200);
            v.setPhrase("elnofen.realm.phrase.call", 120);
            v.rally();
        }
        // Вождь ушёл в сбор — дома его временно заменяет первый невзятый.
        WarVillager elder = candidates.size() > count ? candidates.get(count) : null;
        if (leader != null && elder != null) {
            state.oldLeader = leader.getUUID();
            state.tempLeader = elder.getUUID();
            leader.setLeader(false);
            elder.setLeader(true);
            elder.setPhrase("elnofen.realm.phrase.call_elder", 120);
        }
        STATES.put(colony.id, state);

        // Созвавшему — скорость и защита от падения на короткое время.
        tsar.addEffect(new MobEffectInstance(MobEffects.SPEED, TSAR_SPEED_TICKS, 4, false, false, true));
        AttributeInstance fall = tsar.getAttribute(Attributes.SAFE_FALL_DISTANCE);
        if (fall != null) {
            // Adds 100 to the safe fall distance. The same id is removed after TSAR_SPEED_TICKS,
            // so a repeat call updates the modifier instead of stacking it.
            fall.addOrUpdateTransientModifier(new AttributeModifier(MOD_FALL, 100.0,
                    AttributeModifier.Operation.ADD_VALUE));
            Abilities.later(tsar, TSAR_SPEED_TICKS, () ->
                    Abilities.removeModifier(tsar, Attributes.SAFE_FALL_DISTANCE, MOD_FALL));
        }
        return state;
    }

    /** Наложить на созванного скорость и спешку. */
    private static void buff(WarVillager villager, int ticks) {
        // Amplifier 1 is level II. The effects last the whole gathering, and end removes them
        // early if the gathering ends sooner.
        villager.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 1, false, false, false));
        villager.addEffect(new MobEffectInstance(MobEffects.HASTE, ticks, 1, false, false, false));
    }

    // ---- ежетиковое сопровождение ----

    /** Снять эффекты сбора. */
    private static void unbuff(WarVillager villager) {
        for (Holder<MobEffect> effect : List.of(MobEffects.SPEED, MobEffects.HASTE)) {
            villager.removeEffect(effect);
        }
    }

    /**
     * Завершить сбор, если вышел срок, созвавший пропал, погиб, сменил измерение
     * или больше не правит колонией.
     */
    public static void tick(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        State state = STATES.get(colony.id);
        if (state == null) return;
        ServerPlayer tsar = level.getServer().getPlayerList().getPlayer(state.tsar);
        // A ruler counts as gone when offline, dead, or in another level than this colony's.
        boolean gone = tsar == null || !tsar.isAlive() || tsar.level() != level;
        if (now >= state.until || gone || !Realm.isRuler(colony, state.tsar)) {
            end(level, colony, alive, state, now);
        }
    }

    /** Распустить сбор: снять эффекты, вернуть прежнего вождя, известить созвавшего. */
    public static void end(ServerLevel level, ColonyState colony, List<WarVillager> alive,
                           State state, long now) {
        // The gathering is removed first, so later checks see it as over.
        STATES.remove(colony.id);
        for (WarVillager v : alive) {
            // Only living warriors get their effects and duty cleared here; the dead are dropped
            // from the index below.
            if (state.warriors.contains(v.getUUID())) {
                BY_WARRIOR.remove(v.getUUID());
                unbuff(v);
                Duty.release(v, Duty.Kind.CALL);
                v.setPhrase("elnofen.realm.phrase.call_home", 100);
                v.setMood(Mood.HAPPY, 100);
            }
            // Вернуть главенство: временный вождь держал его только до конца сбора.
            if (v.getUUID().equals(state.tempLeader)) v.setLeader(false);
            if (v.getUUID().equals(state.oldLeader)) v.setLeader(true);
        }
        // Убрать и тех созванных, кого среди живых уже нет.
        for (UUID id : state.warriors) BY_WARRIOR.remove(id);
        // The ruler is told only when online.
        ServerPlayer tsar = level.getServer().getPlayerList().getPlayer(state.tsar);
        if (tsar != null) {
            tsar.sendSystemMessage(Component.translatable("elnofen.realm.call.over"));
        }
    }
}
