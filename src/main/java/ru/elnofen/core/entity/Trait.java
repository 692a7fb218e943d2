package ru.elnofen.core.entity;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * Врождённая черта характера жителя: поправки к статам (здоровье, скорость, урон)
 * и множители реакций (страх, ужимки, смелость, порог отступления).
 */
public enum Trait {
    /**
     * The columns are health, speed and damage bonuses, then the fear, antics and courage
     * multipliers and the retreat HP fraction. NONE is neutral and retreats at 0.30.
     */
    NONE(0, 0, 0, 1f, 1f, 1.0f, 0.30f),
    BRAVE(2, 0, 0.5, 0.3f, 1f, 1.6f, 0.15f),     // смело: меньше страх, дольше стоит в битве
    COWARD(-2, 0.06, 0, 2f, 1.2f, 0.7f, 0.45f),   // труслив: бежит быстро, дрожит, раньше отступает
    STRONG(2, -0.03, 1, 0.7f, 0.8f, 1.0f, 0.30f),
    NIMBLE(-2, 0.08, 0, 1.3f, 1f, 1.0f, 0.30f),
    LAZY(0, -0.04, 0, 1.2f, 1.6f, 1.0f, 0.30f),
    JOKER(0, 0, 0, 1f, 2.2f, 1.0f, 0.30f),
    GRUMPY(1, 0, 0.5, 0.8f, 1.6f, 1.0f, 0.30f),   // ворчун
    GLUTTON(1, -0.02, 0, 1f, 1.3f, 1.0f, 0.30f),
    WORKER(0, 0, 0, 1f, 0.8f, 1.0f, 0.30f),
    SLEEPY(0, -0.02, 0, 1.2f, 0.9f, 1.0f, 0.30f),
    SINGER(0, 0, 0, 1f, 1.5f, 1.0f, 0.30f),
    SHARP(0, 0, 0.5, 1f, 1f, 1.1f, 0.30f),
    BULLY(1, 0, 0.5, 0.8f, 1.4f, 1.3f, 0.25f);     // задира: смелее при угрозе

    public final double health, speed, damage;
    /** Множитель страха. */
    public final float fearMult;
    /** Множитель ужимок. */
    public final float anticsMult;
    /** Множитель смелости. */
    public final float courage;
    /** Доля здоровья, ниже которой житель с этой чертой отступает. */
    public final float retreatHp;

    Trait(double health, double speed, double damage, float fearMult, float anticsMult, float courage, float retreatHp) {
        this.health = health;
        this.speed = speed;
        this.damage = damage;
        this.fearMult = fearMult;
        this.anticsMult = anticsMult;
        this.courage = courage;
        this.retreatHp = retreatHp;
    }

    /** Глиф реакции страха этой черты; у черт без своей реакции — {@link Mood#SCARED}
     *  при враге-игроке, иначе {@link Mood#SKULL}. */
    public Mood fearMood(boolean playerFoe) {
        // Traits not listed here (NONE, NIMBLE, LAZY, GLUTTON, WORKER, SINGER) fall to the
        // default.
        return switch (this) {
            case BRAVE  -> Mood.SWORD;  // храбрец рвётся в бой
            case COWARD -> Mood.SHOCK;  // шок
            case STRONG -> Mood.STRONG; // здоровяк не сдаётся
            case JOKER  -> Mood.SMIRK;  // даже в страхе ухмыляется
            case GRUMPY -> Mood.ANGRY;  // ворчун злится
            case SLEEPY -> Mood.TIRED;  // зевает
            case SHARP  -> Mood.ARROW;  // стрела в ответ
            case BULLY  -> Mood.PUNCH;  // задира лезет в драку
            default -> playerFoe ? Mood.SCARED : Mood.SKULL;
        };
    }

    private static final Trait[] VALUES = values();

    public static Trait byOrdinal(int ord) {
        // An out-of-range ordinal falls back to NONE rather than failing.
        return ord < 0 || ord >= VALUES.length ? NONE : VALUES[ord];
    }

    /** ~10% без черты, иначе равновероятно из остальных 13. */
    public static Trait random(RandomSource random) {
        if (random.nextFloat() < 0.10f) return NONE;
        // 1 + nextInt(13) spans ordinals 1..13, so NONE must stay ordinal 0. Each other trait gets
        // 0.9 / 13 ≈ 6.9%.
        return VALUES[1 + random.nextInt(VALUES.length - 1)];
    }

    public static Trait byName(String name) {
        // Unknown or null names give NONE, since equalsIgnoreCase(null) is false.
        for (Trait t : VALUES) if (t.name().equalsIgnoreCase(name)) return t;
        return NONE;
    }

    public String translationKey() {
        return "elnofen.trait." + name().toLowerCase(Locale.ROOT);
    }
}
