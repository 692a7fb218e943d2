package ru.elnofen.core.realm;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Стиль поселения; каждому соответствует тип жителей.
 */
public enum CityStyle {

    /**
     * byOrdinal maps numbers by declaration position, so reordering or inserting constants changes
     * which style a stored number means.
     */
    OAKWOOD("plains"),
    NORTHERN("taiga"),
    DESERT("desert"),
    SAVANNA("savanna"),
    SNOWY("snow"),
    JUNGLE("jungle"),
    SWAMP("swamp");

    /** Тип жителей этого стиля. */
    public final String villagerType;

    CityStyle(String villagerType) {
        this.villagerType = villagerType;
    }

    /** Имя константы в нижнем регистре. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Ключ перевода названия стиля. */
    public String nameKey() {
        return "elnofen.realm.style." + key();
    }

    /** Ключ перевода описания стиля. */
    public String descKey() {
        return nameKey() + ".desc";
    }

    /** Стиль по имени константы или типу жителей, без учёта регистра; иначе — {@code null}. */
    @Nullable
    public static CityStyle byName(@Nullable String s) {
        if (s == null || s.isEmpty()) return null;
        for (CityStyle t : values()) {
            // Matches either name, e.g. "snow" or "SNOWY" both give SNOWY.
            if (t.name().equalsIgnoreCase(s) || t.villagerType.equalsIgnoreCase(s)) return t;
        }
        return null;
    }

    /** Стиль по порядковому номеру; вне диапазона — {@link #OAKWOOD}. */
    public static CityStyle byOrdinal(int ordinal) {
        CityStyle[] all = values();
        // For example, -1 or 7 gives OAKWOOD.
        return ordinal < 0 || ordinal >= all.length ? OAKWOOD : all[ordinal];
    }
}
