package ru.elnofen.core.structure;

import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.realm.Realm;

/**
 * Стиль построек колонии: по доктрине, а без неё — по исследованиям.
 * {@link #STAT} — ключ статистики колонии, где хранится номер стиля на единицу
 * больше порядкового.
 */
public enum Style {

    /**
     * The saved stat holds ordinal + 1, so reordering or inserting constants changes the style of
     * existing colonies. New ones belong at the end.
     */
    BASIC,
    MASONRY,
    BRICK,
    ARCHITECT,
    FORTRESS,
    GALLERY,
    RAIDER,
    LEVY;

    public static final String STAT = "style";

    public String key() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public String translationKey() {
        return "elnofen.style." + key();
    }

    public String descriptionKey() {
        return translationKey() + ".desc";
    }

    public static Style byOrdinal(int v) {
        Style[] all = values();
        return v >= 0 && v < all.length ? all[v] : BASIC;
    }

    /** Сохранённый стиль колонии; без колонии или для державы — {@link #BASIC}. */
    public static Style of(ru.elnofen.core.colony.ColonyState colony) {
        // Example: GALLERY is stored as 6 and read back as 5. A stored 0 gives -1 and thus BASIC.
        return colony == null || ru.elnofen.core.realm.Realm.isRealm(colony)
            ? BASIC
            : byOrdinal(colony.stat(STAT) - 1);
    }

    /** Стиль по доктрине колонии, а без неё — по исследованиям. */
    public static Style derive(ColonyState colony) {
        if (colony == null || Realm.isRealm(colony)) return BASIC;
        return switch (colony.doctrine) {
            case SHIELD_WALL -> FORTRESS;
            case ARROW_STORM -> GALLERY;
            case RAIDERS -> RAIDER;
            case LEVY -> LEVY;
            // A null doctrine falls through to research. Architecture outranks stonecutting and
            // kilns, which in turn outrank masonry.
            case null, default -> colony.researched.contains(ru.elnofen.core.colony.Research.ARCHITECTURE)
                ? ARCHITECT
                : colony.researched.contains(ru.elnofen.core.colony.Research.STONECUTTING)
                    || colony.researched.contains(ru.elnofen.core.colony.Research.KILNS)
                        ? BRICK
                        : colony.researched.contains(ru.elnofen.core.colony.Research.MASONRY)
                            ? MASONRY
                            : BASIC;
        };
    }

    /** Стиль, заданный доктриной. */
    public boolean doctrinal() {
        // Exactly the styles that derive() picks from a doctrine.
        return this == FORTRESS || this == GALLERY || this == RAIDER || this == LEVY;
    }
}
