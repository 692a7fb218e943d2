package ru.elnofen.core.entity;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Job;

/**
 * Пожизненные перки с 3 уровнями. Пул доступных перков зависит от профессии
 * (см. {@link #pool}).
 */
public enum LifePerk {
    /**
     * Ordinals feed code(), so reordering or inserting constants changes what every existing code
     * decodes to.
     */
    TEMPERED,    // Сталь:        +урон
    HARDY_HEART, // Железное Сердце: +HP, реген
    BLOODFEAST,  // Живой урон:   лечение от нанесённого урона
    MARKSMAN,    // Снайпер:      скорость + разброс + урон стрел
    WARCRY,      // Возглас:      усиливает своих рядом
    MASTER,      // Мастер:       выше темп работы
    STURDY,      // Носильщик:    +переноска, +броня
    THRIFTY,     // Бережливый:   иногда вдвое больше добычи/крафта
    MENDER,      // Целитель ран: доп. регенерация
    WATCHFUL;   // Разведчик:    больший радиус обнаружения (ВСЕ)

    /** Всего уровней. */
    public static final int MAX_TIER = 3;
    /** Если к этому возрасту пожизненного перка нет — шанс назначить. */
    public static final long AGE_TICKS = 24000L * 5;
    /** Шанс назначить после порога (~0,6%). */
    public static final int CHANCE = 160;

    // Сила по тиру 1..3.
    public static final double[] TEMPERED_DAMAGE = {0.15, 0.25, 0.35};
    /**
     * Each array holds one value per tier 1..3, read at index tier - 1, so its length must match
     * MAX_TIER.
     */
    public static final double[] HARDY_HEALTH = {8, 12, 16};
    public static final float[] HARDY_REGEN = {1f, 1.5f, 2f};
    public static final float[] BLOODFEAST_STEAL = {0.10f, 0.15f, 0.20f};
    public static final float[] MARKSMAN_VELOCITY = {0.2f, 0.3f, 0.4f};
    public static final float[] MARKSMAN_SPREAD = {1.5f, 2.5f, 3.5f};
    public static final double[] MARKSMAN_DAMAGE = {1.1, 1.2, 1.3};
    public static final double[] WARCRY_RADIUS = {6, 7, 8};
    public static final long WARCRY_COOLDOWN = 300L;
    public static final float[] MASTER_RATE = {1.2f, 1.3f, 1.4f};
    public static final double[] STURDY_LOAD = {0.5, 0.25, 0.0};
    public static final int[] STURDY_CARRY = {2, 4, 6};
    public static final double[] STURDY_ARMOR = {1, 2, 3};
    public static final float[] THRIFTY_CHANCE = {0.2f, 0.3f, 0.4f};
    public static final float[] MENDER_HEAL = {1f, 1.5f, 2f};
    /**
     * Squared radius (25), for comparing against squared distances without a square root.
     */
    public static final double MENDER_RANGE_SQ = 5.0 * 5.0;
    public static final double[] WATCHFUL_SIGHT = {6, 10, 14};
    public static final long WATCHFUL_COOLDOWN = 600L;

    private static final List<LifePerk> MELEE = List.of(TEMPERED, HARDY_HEART, BLOODFEAST, WARCRY, WATCHFUL);
    private static final List<LifePerk> RANGED = List.of(TEMPERED, HARDY_HEART, MARKSMAN, WARCRY, WATCHFUL);
    private static final List<LifePerk> WORKER = List.of(MASTER, STURDY, THRIFTY, MENDER, WATCHFUL);
    private static final List<LifePerk> SCHOLAR = List.of(MASTER, MENDER, THRIFTY, STURDY, WATCHFUL);
    private static final List<LifePerk> OTHER = List.of(WATCHFUL, STURDY, HARDY_HEART);

    /** Пул перков для профессии. */
    public static List<LifePerk> pool(Job job) {
        // War-party jobs never reach the worker switch. A war-party HUNTER gets the ranged pool
        // even when isRanged() is false.
        if (job.isWarParty()) return (job.isRanged() || job == Job.HUNTER) ? RANGED : MELEE;
        if (!job.worker) return OTHER;
        return switch (job) {
            // This pool has the same perks as WORKER in another order, so a uniform roll gives
            // equal odds either way.
            case SCHOLAR, ARCHIVIST, ADVISOR, TRADER, QUESTMASTER, HEALER, BREWER -> SCHOLAR;
            default -> WORKER;
        };
    }

    public static LifePerk roll(Job job, RandomSource random) {
        List<LifePerk> pool = pool(job);
        // Pools are never empty, and each entry is equally likely, e.g. 1 in 5 for MELEE.
        return pool.get(random.nextInt(pool.size()));
    }

    // ─── парсинг ────────────────────────────────────────────────

    public static @Nullable LifePerk byName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (LifePerk p : VALUES) if (p.name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Тир надёжно в [0, MAX_TIER]. */
    public static int clampTier(int tier) {
        return Math.max(0, Math.min(MAX_TIER, tier));
    }

    /**
     * Кодирует перк+тир одним int для синхронного поля. {@code 0} = без перка;
     * иначе {@code (ordinal+1)*4 + tier} (tier 1..3 → код 5..43).
     */
    public static int code(@Nullable LifePerk perk, int tier) {
        // The factor 4 fits tiers 0..3, so a MAX_TIER above 3 would spill into the next perk's
        // code. TEMPERED tier 2 gives 1*4+2 = 6, and WATCHFUL tier 3 gives 10*4+3 = 43. A tier of
        // 0 or less gives 0 for any perk.
        return perk == null || tier <= 0 ? 0 : (perk.ordinal() + 1) * 4 + clampTier(tier);
    }

    /** Декодирует перк из кода. */
    public static @Nullable LifePerk fromCode(int code) {
        // 43 / 4 - 1 = 9 gives WATCHFUL. Codes 1..3 give idx -1 and decode to null.
        int idx = code / 4 - 1;
        return code <= 0 || idx < 0 || idx >= VALUES.length ? null : VALUES[idx];
    }

    /** Декодирует тир из кода (0 = без перка). */
    public static int tierFromCode(int code) {
        return code <= 0 ? 0 : clampTier(code % 4);
    }

    public String translationKey() {
        return "elnofen.perk.life." + name().toLowerCase(Locale.ROOT);
    }

    public String descriptionKey() {
        return translationKey() + ".desc";
    }

    private static final String[] ROMAN = {"", "I", "II", "III"};

    /** Римский номер тира (для подписи). */
    public static String roman(int tier) {
        return ROMAN[clampTier(tier)];
    }

    /** Подпись пожизненного перка с тиром — ✧ Сталь II, пурпурная. */
    public MutableComponent label(int tier) {
        return Component.literal("✧ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.translatable(translationKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" " + roman(tier)).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ─── хелперы эффекта (тир: 1..MAX_TIER) ─────────────────────

    private static int idx(WarVillager v) {
        // Gives -1 for tier 0, which is an invalid index, so every helper checks lifePerkTier() >
        // 0 first.
        return clampTier(v.lifePerkTier()) - 1;
    }

    /** Множитель скорости/задержки работы. {@link #MASTER}; иначе 1. */
    public static float workRate(WarVillager v) {
        return v.lifePerk() == MASTER && v.lifePerkTier() > 0 ? MASTER_RATE[idx(v)] : 1f;
    }

    /** Выпуск при добыче/крафте — {@link #THRIFTY} с шансом удваивает. 0/отриц → без изменений. */
    public static int thriftyYield(WarVillager v, int amount) {
        // Because of short-circuit order, the random source is drawn only for THRIFTY with a tier
        // and a positive amount. At tier 2, 5 becomes 10 with a 30% chance.
        return amount > 0 && v.lifePerk() == THRIFTY && v.lifePerkTier() > 0
                && v.getRandom().nextFloat() < THRIFTY_CHANCE[idx(v)] ? amount * 2 : amount;
    }

    /** Доп. радиус чутья: +{@link #WATCHFUL} {@link #WATCHFUL_SIGHT}. */
    public static double sight(WarVillager v) {
        return v.lifePerk() == WATCHFUL && v.lifePerkTier() > 0 ? WATCHFUL_SIGHT[idx(v)] : 0;
    }

    /** Доп. вместимость карманов ({@link #STURDY}). */
    public static int carryBonus(WarVillager v) {
        return v.lifePerk() == STURDY && v.lifePerkTier() > 0 ? STURDY_CARRY[idx(v)] : 0;
    }

    /** Доля лечения от урона ({@link #BLOODFEAST}); 0 — нет. */
    public static float lifesteal(WarVillager v) {
        return v.lifePerk() == BLOODFEAST && v.lifePerkTier() > 0 ? BLOODFEAST_STEAL[idx(v)] : 0f;
    }

    /** Активен ли у жителя конкретный перк. */
    public static boolean is(WarVillager v, LifePerk perk) {
        return v.lifePerk() == perk && v.lifePerkTier() > 0;
    }

    /**
     * This is declared last, so any earlier static initialiser calling byName or fromCode would
     * see null.
     */
    private static final LifePerk[] VALUES = values();
}
