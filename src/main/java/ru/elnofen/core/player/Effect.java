package ru.elnofen.core.player;

/**
 * Эффекты умений и перков. У каждого эффекта есть значение по умолчанию и правило
 * сложения вкладов {@link Mode}.
 */
public enum Effect {

    /** Множитель заметности вора; меньше — лучше. */
    DETECTION_RATE(1f, Mode.MUL),
    /** Множитель скорости ползания. */
    SNEAK_SPEED(1f, Mode.MAX),
    /** Множитель урона из тени. */
    BACKSTAB_DAMAGE(1f, Mode.MUL),
    /** Множитель прироста репутации. */
    REPUTATION_GAIN(1f, Mode.MUL),
    /** Коэффициент цены ({@code MIN}). */
    TRADE_DISCOUNT(1f, Mode.MIN),
    /** Множитель урона по жителям. */
    DAMAGE_VS_VILLAGERS(1f, Mode.MAX),
    INTIMIDATION(0f, Mode.MAX),
    ARROW_DODGE(0f, Mode.MAX),
    /** Множитель скорости ломания блоков колонии. */
    BLOCK_BREAK_SPEED_COLONY(1f, Mode.MUL),
    /** Множитель урона по алтарю. */
    ALTAR_DAMAGE(1f, Mode.MUL),
    SEE_INTEGRITY(0f, Mode.MAX),
    RESEARCH_THEFT(0f, Mode.MAX),
    /** Множитель урона ловушек. */
    TRAP_DAMAGE(1f, Mode.MUL),
    VANISH_COOLDOWN(0f, Mode.MAX),
    ALLY_HELP(0f, Mode.MAX),
    BODYGUARD(0f, Mode.MAX),
    NIGHT_STEALTH(1f, Mode.MIN),
    SEARCH_TIME(1f, Mode.MIN),
    /** Множитель наград за поручения. */
    QUEST_REWARD(1f, Mode.MAX),
    /** Множитель добычи. */
    SPOILS(1f, Mode.MUL),
    SILENT_THEFT(0f, Mode.MAX),
    MOB_RENOWN(1f, Mode.MAX),
    /** Множитель урона по мобам. */
    DAMAGE_VS_MOBS(1f, Mode.MUL),
    /** Множитель репутации за убийство мобов. */
    MOB_KILL_REPUTATION(1f, Mode.MUL),
    MOB_THREAT_RELIEF(0f, Mode.MAX),
    RAID_WARNING(0f, Mode.MAX),
    /** Множитель получаемого урона от жителей ({@code MIN}). */
    DAMAGE_FROM_VILLAGERS(1f, Mode.MIN),
    REPORT_DECAY(1f, Mode.MIN),
    SIEGE_RESOLVE(0f, Mode.MAX),
    NO_LOOT(0f, Mode.MAX),
    REPEL_BREAK(0f, Mode.MAX),
    QUEST_MOB_COUNT(1f, Mode.MAX),
    INTEL_LEVEL(0f, Mode.ADD),
    RENOWN_GAIN(1f, Mode.MAX),
    GIFT_VALUE(1f, Mode.MAX),
    GUILD_RANK(0f, Mode.MAX),
    DIALOG_RANGE(0f, Mode.ADD),
    ALTAR_FORCE(0f, Mode.MAX),
    DARK_STEALTH(1f, Mode.MIN),
    EVIDENCE_RANGE(1f, Mode.MIN),
    THEFT_WITNESS_RANGE(1f, Mode.MIN),
    FORGET_ME(0f, Mode.MAX),
    ALIBI(0f, Mode.MAX),
    WAR_CRY(0f, Mode.MAX),
    DAMAGE_VS_SOLDIERS(1f, Mode.MAX),
    TROPHY_CAP(1f, Mode.MAX),
    REP_DECAY(1f, Mode.MIN),
    ESCORT_TIME(1f, Mode.MAX),
    BRIBE_TIME(1f, Mode.MAX),
    FRIEND_THRESHOLD(1f, Mode.MIN),
    TRADE_FAVOUR(1f, Mode.MAX),
    TRAP_RADIUS(1f, Mode.MAX),
    TRAP_CREDIT(0f, Mode.MAX),
    FIREFIGHTER(1f, Mode.MAX),
    DEFEND_VILLAGER(1f, Mode.MAX),
    BOSS_RENOWN(1f, Mode.MAX),
    ALLY_RADIUS(1f, Mode.MAX),
    BELL_HEARING(0f, Mode.MAX),
    RUMOUR_RANGE(1f, Mode.MAX),
    EPOCH_RENOWN(1f, Mode.MAX),
    LIBRARY_RENOWN(1f, Mode.MAX),
    ARCHIVE(0f, Mode.MAX),
    TENSION_SENSE(0f, Mode.MAX),
    WAR_NEWS(0f, Mode.MAX),
    ROAD_SPEED(1f, Mode.MAX),
    HEARTH(0f, Mode.MAX),
    LOST_SENSE(0f, Mode.MAX),
    LODGER(0f, Mode.MAX),
    /**
     * The ADD bonuses below start at 0 and sum, so two 2.0 contributions give 4.0.
     */
    HEALTH_BONUS(0f, Mode.ADD),
    SPEED_BONUS(0f, Mode.ADD),
    ATTACK_BONUS(0f, Mode.ADD),
    ARMOR_BONUS(0f, Mode.ADD),
    /**
     * The MUL effects below default to 1, so combining with the default changes nothing.
     */
    ABILITY_POWER(1f, Mode.MUL),
    COOLDOWN_RATE(1f, Mode.MUL),
    SUMMON_TIME(1f, Mode.MUL),
    ABILITY_SLOTS(0f, Mode.MAX),
    PET_POWER(0f, Mode.ADD),
    MINING_SPEED(0f, Mode.ADD),
    SAFE_FALL(0f, Mode.ADD),
    LUCK_BONUS(0f, Mode.ADD),
    OXYGEN_BONUS(0f, Mode.ADD),
    KNOCKBACK_RESIST(0f, Mode.ADD),
    REGEN(0f, Mode.ADD),
    HUNGER_FLOOR(0f, Mode.MAX),
    LIFESTEAL(0f, Mode.ADD),
    FIRE_RESIST(0f, Mode.MAX),
    BURNING_STRIKES(0f, Mode.MAX),
    WIND_DASH(0f, Mode.MAX),
    DISGUISE_GUARD(0f, Mode.MAX),
    AMBUSH_STRIKE(0f, Mode.MAX),
    PERK_STEAL(0f, Mode.MAX),
    BLEED_STRIKES(0f, Mode.MAX),
    STUN_STRIKES(0f, Mode.MAX),
    CRUSH_STRIKES(0f, Mode.MAX),
    DODGE_CHANCE(0f, Mode.MAX),
    ARROW_PIERCE(0f, Mode.MAX),
    ARROW_POISON(0f, Mode.MAX),
    ARROW_SLOW(0f, Mode.MAX),
    ROAR_RANGE(20f, Mode.MAX),
    FEAST_RISK(1f, Mode.MIN),
    CALL_PERIMETER(10f, Mode.MAX),
    CALL_WARRIORS(10f, Mode.MAX),
    CULT_SLOTS(3f, Mode.MAX),
    CHARM_COOLDOWN(1f, Mode.MIN),
    CHARM_DURATION(1f, Mode.MAX),
    SPIRIT_TIME(1f, Mode.MAX);

    /** Значение, когда вкладов нет. */
    public final float defaultValue;
    /**
     * Determines both how contributions fold in combine and, for MIN, that lower is better.
     */
    public final Mode mode;

    /**
     * Each constant fixes its default and rule here. Both fields are final.
     */
    Effect(float defaultValue, Mode mode) {
        this.defaultValue = defaultValue;
        this.mode = mode;
    }

    /**
     * Свёртка двух вкладов по правилу {@link #mode}.
     */
    public float combine(float a, float b) {
        // MUL 0.8 and 0.9 gives 0.72. ADD 2 and 3 gives 5. MAX and MIN keep the stronger or weaker
        // contribution without stacking.
        return switch (mode) {
            case MAX -> Math.max(a, b);
            case MIN -> Math.min(a, b);
            case MUL -> a * b;
            case ADD -> a + b;
        };
    }

    /** Меньшее значение лучше: режим {@code MIN}, а также DETECTION_RATE и COOLDOWN_RATE. */
    public boolean lowerIsBetter() {
        // DETECTION_RATE and COOLDOWN_RATE multiply (MUL), but a smaller result is better for
        // them, so they are named here explicitly.
        return mode == Mode.MIN || this == DETECTION_RATE || this == COOLDOWN_RATE;
    }

    /**
     * combine switches over every mode without a default branch, so adding a mode will not compile
     * until combine handles it.
     */
    public enum Mode {
        MAX, MIN, MUL, ADD
    }
}
