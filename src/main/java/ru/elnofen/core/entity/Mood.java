package ru.elnofen.core.entity;

/**
 * Настроение жителя. Порядок констант задаёт глиф (см. {@link #glyph()}).
 */
public enum Mood {
    /**
     * The ordinal sets glyph(). Appending keeps existing icons, but reordering or inserting shifts
     * every later glyph.
     */
    SCARED(2, 60, 50), CRY(4, 75, 80), ANGRY(2, 60, 50), HAPPY(1, 20, 40),
    WORK(0, 10, 30), SLEEP(1, 20, 40), ALERT(2, 60, 50), HUNGRY(1, 25, 40),
    HEAL(1, 25, 40), STRONG(1, 20, 40), SURPRISED(2, 45, 40), QUESTION(0, 35, 40),
    TREE(0, 10, 30), PICK(0, 10, 30), WHEAT(0, 10, 30), BOOK(0, 10, 30),
    SWORD(2, 60, 50), SKULL(2, 60, 50), RUN(3, 70, 60), MUSIC(0, 15, 40),
    FIRE(0, 80, 60), STAR(1, 20, 40), GEAR(0, 10, 30), BUILD(0, 10, 30),
    TIRED(1, 15, 40), LOVE(1, 25, 40), EYE(1, 40, 40), LAUGH(1, 15, 40),
    THINK(0, 10, 30), COIN(0, 20, 40), ARROW(0, 20, 40), HOUSE(1, 20, 40),
    PARTY(1, 25, 40), POOP(1, 10, 30), FLOWER(1, 15, 40), PUNCH(2, 65, 50),
    SMIRK(1, 15, 40), SHOCK(2, 60, 50), WAVE(1, 20, 40), STOP(2, 55, 50),
    NO(2, 55, 50), YES(1, 30, 40),
    PLAYER(2, 80, 60), FLINT(2, 80, 60), TNT(2, 80, 60), LAVA(2, 80, 60),
    ALTAR(1, 45, 40), DOOR(1, 45, 40), BELL(2, 75, 60), BUCKET(0, 45, 40),
    EMERALD(1, 30, 40), GUARD(1, 40, 40), CALM(1, 15, 40), NERVOUS(2, 50, 50),
    MOON(1, 15, 40),
    FOOD(0, 20, 40);

    /** Глифы фона пузыря из приватной зоны Unicode. */
    public static final String BUBBLE = String.valueOf('\uE0FF');
    /**
     * Mood glyphs start at U+E000, and FOOD (ordinal 55) is U+E037. Ordinals must stay below 252
     * to avoid reaching these at U+E0FC..U+E0FF.
     */
    public static final String BUBBLE2 = String.valueOf('\uE0FE');
    public static final String BUBBLE3 = String.valueOf('\uE0FD');
    public static final String BUBBLE4 = String.valueOf('\uE0FC');

    /** Приоритет отображения баббла: больше — важнее (бой/страх выше сна). */
    public final int priority;
    /** Базовый вес среди равных по приоритету — «частота» события типа. */
    public final int weight;
    /** Рекомендуемое время удержания иконки в тиках. */
    public final int hold;

    Mood(int priority, int weight, int hold) {
        this.priority = priority;
        this.weight = weight;
        this.hold = hold;
    }

    /** Символ настроения в приватной зоне Unicode: U+E000 + порядковый номер. */
    public String glyph() {
        // Char arithmetic, e.g. HAPPY (ordinal 3) gives U+E003.
        return String.valueOf((char) ('\uE000' + ordinal()));
    }

    /** Настроение по порядковому номеру; вне диапазона → null. */
    public static Mood byIndex(int index) {
        // values() returns a fresh copy on each call.
        Mood[] v = values();
        return index >= 0 && index < v.length ? v[index] : null;
    }
}
