package ru.elnofen.core.player;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/** Редкость специализации: цвет форматирования, цвет ARGB и значение «Славы». */
public enum Rarity {
    /**
     * byOrdinal depends on this order.
     */
    COMMON(ChatFormatting.WHITE, 0xFFE6E9EC, 20),
    UNCOMMON(ChatFormatting.GREEN, 0xFF5FD37A, 40),
    RARE(ChatFormatting.AQUA, 0xFF4FB8FF, 80),
    EPIC(ChatFormatting.LIGHT_PURPLE, 0xFFC86AFF, 120);

    public final ChatFormatting fmt;
    /** Цвет в ARGB. */
    public final int color;
    /** Значение «Славы» для редкости. */
    public final int renown;

    Rarity(ChatFormatting fmt, int color, int renown) {
        this.fmt = fmt;
        this.color = color;
        this.renown = renown;
    }

    /** Ключ локализованного названия редкости. */
    public String nameKey() {
        // Locale.ROOT keeps the key the same under any default locale.
        return "elnofen.rarity." + name().toLowerCase(Locale.ROOT);
    }

    /** Безопасно по {@code ordinal()}; вне диапазона — {@link #COMMON}. */
    public static Rarity byOrdinal(int ordinal) {
        Rarity[] all = values();
        // Falls back to COMMON rather than null, so callers always get a value.
        return ordinal < 0 || ordinal >= all.length ? COMMON : all[ordinal];
    }
}
