package ru.elnofen.core.structure;

import java.util.EnumSet;

import ru.elnofen.core.colony.ColonyState;

/**
 * Декоративные элементы здания, которые колония включает битами статистики «adorn».
 */
public enum Adornment {
    /** Штандарты. */
    BANNERS,
    /** Цветочные клумбы. */
    FLOWERS,
    /** Фонари. */
    LANTERNS,
    /** Мощёная дорожка. */
    PAVING;

    /** Бит в статистике «adorn». */
    public int bit() {
        // Bits follow declaration order, so reordering or inserting constants changes what stored
        // "adorn" values mean.
        return 1 << ordinal();
    }

    /** Какие элементы включены у колонии; без колонии — пустой набор. */
    public static EnumSet<Adornment> of(ColonyState colony) {
        EnumSet<Adornment> set = EnumSet.noneOf(Adornment.class);
        if (colony == null) {
            return set;
        }
        int bits = colony.stat("adorn");
        for (Adornment mark : values()) {
            // Bits above the four declared elements are ignored.
            if ((bits & mark.bit()) != 0) {
                set.add(mark);
            }
        }
        return set;
    }
}
