/*
 * Declares the core nodes of the WARRIOR, RANGER, SHADOW, MAGE and RULER paths and registers them
 * through Skills.node. Each of these paths gets three nodes, at indices 0 to 2, with IDs derived
 * from the path ordinal. Each node takes the angle and cost of its index, and every node after the
 * first requires the previous one, so the three form a chain.
 */
package ru.elnofen.core.player;

import java.util.List;

import ru.elnofen.core.entity.Mood;

/**
 * Базовые узлы путей: по три узла на каждый путь, выстроенные цепочкой
 * (каждый следующий требует предыдущий).
 */
public final class ClassNodes {

    /** Начало диапазона ID узлов путей. */
    public static final int PATH_ID_BASE = 100;

    /** Шаг ID между путями. */
    public static final int PATH_ID_STRIDE = 10;

    /** ID узла: PATH_ID_BASE + порядковый номер пути × PATH_ID_STRIDE + индекс. */
    public static int id(PlayerPath path, int index) {
        // Example: a path with ordinal 2 and index 1 gives 100 + 2 × 10 + 1 = 121. An index of 10
        // or more would fall into the next path's range.
        return PATH_ID_BASE + path.ordinal() * PATH_ID_STRIDE + index;
    }

    /**
     * Both arrays are read by node index, so core accepts only indices 0 to 2; the third node
     * costs 2, the first two cost 1.
     */
    private static final float[] ANGLES = {-26f, 0f, 26f};   // углы узлов по индексу
    private static final int[] COSTS = {1, 1, 2};            // стоимость узлов по индексу

    private ClassNodes() {
    }

    static void register() {
        // Arguments after the glyph alternate an Effect constant and its float value; core
        // forwards these pairs unchanged to Skills.node.
        core(PlayerPath.WARRIOR, 0, "w_temper", Mood.STRONG,
                Effect.HEALTH_BONUS, 6f, Effect.KNOCKBACK_RESIST, 0.10f);
        core(PlayerPath.WARRIOR, 1, "w_press", Mood.PUNCH,
                Effect.ATTACK_BONUS, 0.15f);
        core(PlayerPath.WARRIOR, 2, "w_grit", Mood.GUARD,
                Effect.ARMOR_BONUS, 3f, Effect.DAMAGE_FROM_VILLAGERS, 0.85f);

        core(PlayerPath.RANGER, 0, "r_light_step", Mood.RUN,
                Effect.SPEED_BONUS, 0.12f);
        core(PlayerPath.RANGER, 1, "r_keen_eye", Mood.ARROW,
                Effect.DAMAGE_VS_MOBS, 1.25f, Effect.ARROW_DODGE, 0.15f,
                Effect.PERK_STEAL, 1f);
        core(PlayerPath.RANGER, 2, "r_stamina", Mood.HEAL,
                Effect.HEALTH_BONUS, 6f, Effect.SAFE_FALL, 4f,
                Effect.ROAD_SPEED, 1.30f);

        core(PlayerPath.SHADOW, 0, "s_quiet_tread", Mood.EYE,
                Effect.DETECTION_RATE, 0.85f);
        core(PlayerPath.SHADOW, 1, "s_agile", Mood.RUN,
                Effect.SPEED_BONUS, 0.10f, Effect.ARROW_DODGE, 0.30f);
        core(PlayerPath.SHADOW, 2, "s_cold_blood", Mood.CALM,
                Effect.COOLDOWN_RATE, 0.80f, Effect.BACKSTAB_DAMAGE, 1.30f,
                Effect.LIFESTEAL, 0.05f);

        core(PlayerPath.MAGE, 0, "m_spark", Mood.STAR,
                Effect.ABILITY_POWER, 1.20f);
        core(PlayerPath.MAGE, 1, "m_focus", Mood.THINK,
                Effect.COOLDOWN_RATE, 0.80f);
        core(PlayerPath.MAGE, 2, "m_wisdom", Mood.BOOK,
                Effect.RENOWN_GAIN, 1.20f, Effect.SUMMON_TIME, 1.5f,
                Effect.LUCK_BONUS, 1.0f);

        core(PlayerPath.RULER, 0, "k_charisma", Mood.LOVE,
                Effect.REPUTATION_GAIN, 1.20f);
        core(PlayerPath.RULER, 1, "k_treasury", Mood.COIN,
                Effect.TRADE_DISCOUNT, 0.90f);
        core(PlayerPath.RULER, 2, "k_authority", Mood.ALTAR,
                Effect.INTEL_LEVEL, 2.0f);
    }

    // Узел пути: требует предыдущий узел того же пути; эффекты — пары эффект→значение.
    private static void core(PlayerPath path, int index, String key, Mood glyph, Object... effects) {
        int id = id(path, index);
        // IDs within a path are consecutive, so id - 1 is the previous node of the same path; for
        // example, ordinal 0 and index 2 give id 102 with prerequisite 101.
        List<Integer> prereqs = index == 0 ? List.of() : List.of(id - 1);
        // Every core node is placed on its path's primary branch, using the angle and cost for its
        // index.
        Skills.node(id, path.primaryBranch(), 0, ANGLES[index], key, COSTS[index],
                glyph, prereqs, path, null, effects);
    }
}
