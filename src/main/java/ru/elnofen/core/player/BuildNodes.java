package ru.elnofen.core.player;

import java.util.List;

import ru.elnofen.core.entity.Mood;

/**
 * Узлы билда на ветви WARLORD: пять групп по три узла, из каждой группы
 * можно взять только один.
 */
public final class BuildNodes {

    /** Цвет узлов билда. */
    public static final int COLOR = 0xFFE0A24A;

    /** Шаг id-блока группы. */
    public static final int GROUP_STRIDE = 10;
    /** Стоимость одного узла. */
    public static final int COST = 3;

    /** Угловой шаг между узлами внутри группы. */
    public static final float NODE_DEG = 14.0F;
    /** Угол центра первой группы. */
    private static final float GROUP_OFFSET_DEG = 36.0F;

    /**
     * Holds the next free slot per group, indexed by ordinal. The counters only grow, so slots 0,
     * 1 and 2 follow the order of the calls in register.
     */
    private static final int[] NEXT = new int[Group.values().length];

    private BuildNodes() {
    }

    /** Id узла: база 600 + блок группы + номер узла в группе. */
    public static int id(Group group, int tier) {
        // For example, SHOT (ordinal 3) with node 2 gives 600 + 30 + 2 = 632. tier must stay below
        // GROUP_STRIDE to keep within the group's block.
        return 600 + group.ordinal() * GROUP_STRIDE + tier;
    }

    /** Группа узла билда, либо {@code null} для чужого узла. */
    public static Group group(SkillNode spec) {
        if (!spec.build()) {
            return null;
        }
        // Reverses id, so 632 gives slot 3, which is SHOT, and index 2.
        int slot = (spec.id() - 600) / GROUP_STRIDE;
        Group[] all = Group.values();
        return slot >= 0 && slot < all.length ? all[slot] : null;
    }

    /** Номер узла внутри группы. */
    public static int index(SkillNode spec) {
        // Does not check that the node is a build node.
        return (spec.id() - 600) % GROUP_STRIDE;
    }

    /** Регистрирует узлы билда. */
    static void register() {
        // BLADE — удары: кровотечение, оглушение, дробление.
        group(Group.BLADE, "b_bleed", Mood.SKULL, Effect.BLEED_STRIKES, 1.0F);
        group(Group.BLADE, "b_stun", Mood.SHOCK, Effect.STUN_STRIKES, 1.0F);
        group(Group.BLADE, "b_crush", Mood.PUNCH, Effect.CRUSH_STRIKES, 1.0F);
        // GUARD — защита.
        group(Group.GUARD, "b_stone_skin", Mood.GUARD, Effect.ARMOR_BONUS, 3.0F);
        group(Group.GUARD, "b_dodge", Mood.RUN, Effect.DODGE_CHANCE, 0.12F);
        group(Group.GUARD, "b_vampire", Mood.LOVE, Effect.LIFESTEAL, 0.08F);
        // STRIDE — движение.
        group(Group.STRIDE, "b_swift", Mood.RUN, Effect.SPEED_BONUS, 0.08F);
        group(Group.STRIDE, "b_cat", Mood.CALM, Effect.SAFE_FALL, 6.0F,
                Effect.KNOCKBACK_RESIST, 0.10F);
        group(Group.STRIDE, "b_gust", Mood.WAVE, Effect.WIND_DASH, 1.0F,
                Effect.SAFE_FALL, 2.0F);
        // SHOT — стрелы: пробитие, яд, замедление.
        group(Group.SHOT, "b_pierce", Mood.ARROW, Effect.ARROW_PIERCE, 1.0F);
        group(Group.SHOT, "b_venom", Mood.NO, Effect.ARROW_POISON, 1.0F);
        group(Group.SHOT, "b_frost", Mood.BUCKET, Effect.ARROW_SLOW, 1.0F);
        // SPIRIT — регенерация, перезарядка, сила способностей.
        group(Group.SPIRIT, "b_second_wind", Mood.HEAL, Effect.REGEN, 1.5F);
        group(Group.SPIRIT, "b_cold_mind", Mood.THINK, Effect.COOLDOWN_RATE, 0.85F);
        group(Group.SPIRIT, "b_fervour", Mood.STAR, Effect.ABILITY_POWER, 1.1F);
        // В каждой группе можно взять только один узел.
        for (Group group : Group.values()) {
            // Assumes exactly three nodes per group, numbered 0 to 2 by the calls above.
            Skills.exclusive(id(group, 0), id(group, 1), id(group, 2));
        }
    }

    /** Добавляет узел в следующий свободный слот группы — узлы идут по порядку. */
    private static void group(Group group, String node, Mood mood,
                              Object... effects) {
        int k = NEXT[group.ordinal()]++;
        // The middle node sits on the group centre and the others 14° either side; for BLADE that
        // is 22°, 36° and 50°.
        float deg = group.centreDeg() + (k - 1) * NODE_DEG;
        Skills.node(id(group, k), Skills.Branch.WARLORD, 8, deg,
                node, COST, mood, List.of(), null, null, effects);
    }

    /** Пять групп, равномерно разнесённых по кругу. */
    public enum Group {

        BLADE("blade"),

        GUARD("guard"),

        STRIDE("stride"),

        SHOT("shot"),

        SPIRIT("spirit");

        public final String key;

        Group(String key) {
            this.key = key;
        }

        /** Ключ перевода имени группы. */
        public String nameKey() {
            return "elnofen.build.group." + key;
        }

        /** Угол центра группы. */
        public float centreDeg() {
            // Centres are 72° apart: 36, 108, 180, 252 and 324.
            return GROUP_OFFSET_DEG + ordinal() * (360.0F / values().length);
        }
    }
}
