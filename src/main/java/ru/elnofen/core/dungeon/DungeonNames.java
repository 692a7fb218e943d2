/*
 * Turns a stored index into a theme-specific adjective-noun name. The index space is split into
 * five consecutive blocks that together cover each of the 40 × 8 adjective-noun pairs exactly
 * once. Every index in 0..319 therefore maps to a distinct pair, and roll draws uniformly from
 * that range.
 */
package ru.elnofen.core.dungeon;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;

/**
 * Автоматические названия подземелий: "<прилагательное> <существительное>". Каталог из 320 вариантов: 40 прилагательных ×
 * 8 существительных темы. Части локализуются ключами "elnofen.dungeon.adj.N" и "elnofen.dungeon.noun.<тема>.N",
 * сборка — ключом "elnofen.dungeon.name".
 */
public final class DungeonNames {
    public static final int ADJECTIVES = 40;
    public static final int NOUNS = 8;
    public static final int TOTAL = ADJECTIVES * NOUNS;

    // границы блоков каталога по индексу
    private static final int V1_ADJ = 12;
    private static final int V1_NOUN = 4;
    private static final int V1 = V1_ADJ * V1_NOUN;      // 48
    private static final int V1_EXTRA = 72;
    private static final int V2_ADJ = 24;
    private static final int V2_NOUN = 6;
    private static final int V2 = V2_ADJ * V2_NOUN;      // 144
    private static final int V3_BLOCK = 128;

    private DungeonNames() {
    }

    /** Случайный индекс названия. */
    public static int roll(RandomSource random) {
        return random.nextInt(TOTAL);
    }

    public static MutableComponent name(DungeonTheme theme, int index) {
        // floorMod wraps any int into range. For example, -1 becomes 319, which gives q = 175 and
        // h = 47, so adjective 23 and noun 7.
        int i = Math.floorMod(index, TOTAL);
        int noun;
        int adj;
        if (i < V1) { // первые 12 прил. × первые 4 сущ.
            adj = i % V1_ADJ;
            noun = i / V1_ADJ;
        } else if (i < V1_EXTRA) { // первые 12 прил. × сущ. 4–5
            int q = i - V1;
            adj = q / 2;
            noun = V1_NOUN + q % 2;
        } else if (i < V2) { // прил. 12–23 × первые 6 сущ.
            // Example: index 100 gives q = 28, so adjective 12 + 28 / 6 = 16 and noun 28 % 6 = 4.
            int q = i - V1_EXTRA;
            adj = V1_ADJ + q / V2_NOUN;
            noun = q % V2_NOUN;
        } else {
            int q = i - V2;
            if (q < V3_BLOCK) { // прил. 24–39 × все 8 сущ.
                adj = V2_ADJ + q / NOUNS;
                noun = q % NOUNS;
            } else { // прил. 0–23 × сущ. 6–7
                int h = q - V3_BLOCK;
                adj = h / 2;
                noun = V2_NOUN + h % 2;
            }
        }
        return Component.translatable("elnofen.dungeon.name",
            Component.translatable("elnofen.dungeon.adj." + adj),
            Component.translatable("elnofen.dungeon.noun." + theme.key + "." + noun));
    }
}
