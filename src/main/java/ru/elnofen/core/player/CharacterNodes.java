package ru.elnofen.core.player;

import java.util.List;

import ru.elnofen.core.entity.Mood;

/**
 * Кольцо персонажа: 9 семейств умений (ранги по 1/2/2/3/3 очка) и книги активации (по 1/1/2 очка)
 * на ветви {@link Skills.Branch#WAYFARER}. Каждое семейство и каждая книга занимают свой слот круга.
 */
public final class CharacterNodes {

    private CharacterNodes() {
    }

    /**
     * Thirteen slots: nine families on slots 0..8 plus four books on slots 9..12. Adding a family
     * or a book means raising this, or angles pass 360 degrees and slot() folds them onto the last
     * slot.
     */
    public static final int SLOTS = 13;
    public static final int FAMILIES = 9;
    public static final int MIN_GENERIC = 12;
    /**
     * This must match the multiplier in id(). Ranks must stay below 10, or one family's ids run
     * into the next family's.
     */
    public static final int RANK_STRIDE = 10;
    public static final int COLOR = 0xFFD8D2C0;
    public static final int BOOK_COLOR = 0xFFC9A66B;
    public static final float FALL_IMMUNE = 100f; // «падение с любой высоты»
    private static final int[] RANK_COSTS = {1, 2, 2, 3, 3};
    private static final int[] BOOK_COSTS = {1, 1, 2};

    public static float angle(int slot) {
        // This is the centre of the slot's sector. Each sector is 360/13 ≈ 27.69 degrees, so slot
        // 0 sits at ≈13.85 and slot 12 at ≈346.15.
        return (slot + 0.5f) * (360f / SLOTS);
    }

    /** Слот (0..12) узла по его углу на круге. */
    public static int slot(SkillNode node) {
        // The clamp keeps an angle of exactly 360 on the last slot instead of producing 13.
        return Math.min(MIN_GENERIC, (int) (node.angle() / (360f / SLOTS)));
    }

    /** Id узла умения: 400 + семейство·10 + ранг. */
    public static int id(int family, int rank) {
        // Rank is zero-based here: family 8, rank 2 gives 482.
        return 400 + family * 10 + rank;
    }

    /** Id узла книги активации: 500 + книга·10 + номер. */
    public static int bookId(int book, int index) {
        return 500 + book * 10 + index;
    }

    static void register() {
        // 0 — Здоровье (повышение макс. HP)
        ranks(0, "c_health", Mood.HEAL, Effect.HEALTH_BONUS, 2f, 5);
        // 1 — Скорость (повышение скорости передвижения)
        ranks(1, "c_speed", Mood.RUN, Effect.SPEED_BONUS, 0.03f, 3);
        // 2 — Добыча (ускорение добычи)
        ranks(2, "c_mining", Mood.PICK, Effect.MINING_SPEED, 0.10f, 3);
        // 3 — Голод (порог голода равен номеру ранга)
        levels(3, "c_hunger", Mood.FOOD, Effect.HUNGER_FLOOR, 3);
        // 4 — Падение (безопасное падение)
        ranks(4, "c_fall", Mood.CALM, Effect.SAFE_FALL, 3f, 2);
        // 5 — Удача
        ranks(5, "c_luck", Mood.STAR, Effect.LUCK_BONUS, 1f, 2);
        // 6 — Дыхание (+запас воздуха под водой)
        ranks(6, "c_swim", Mood.BUCKET, Effect.OXYGEN_BONUS, 1f, 2);
        // 7 — Регенерация
        ranks(7, "c_regen", Mood.LOVE, Effect.REGEN, 1f, 3);
        // 8 — Устойчивость (сопротивление отбрасыванию)
        ranks(8, "c_stand", Mood.GUARD, Effect.KNOCKBACK_RESIST, 0.15f, 2);

        // Книги активации: каждая стихия на своём слоте после семейств.
        book(0, 0, "wind", "bk_wind_dash", Mood.RUN, Effect.WIND_DASH, 1f);
        book(0, 1, "wind", "bk_wind_feather", Mood.WAVE, Effect.SAFE_FALL, FALL_IMMUNE);
        book(0, 2, "wind", "bk_wind_speed", Mood.RUN, Effect.SPEED_BONUS, 0.05f);
        book(1, 0, "fire", "bk_fire_skin", Mood.FIRE, Effect.FIRE_RESIST, 1f);
        book(1, 1, "fire", "bk_fire_strikes", Mood.FLINT, Effect.BURNING_STRIKES, 1f);
        // Effects are passed as effect/value pairs; this book grants two effects.
        book(1, 2, "fire", "bk_fire_fury", Mood.LAVA, Effect.BURNING_STRIKES, 2f, Effect.ATTACK_BONUS, 0.05f);
        book(2, 0, "stone", "bk_stone_pick", Mood.PICK, Effect.MINING_SPEED, 0.20f);
        book(2, 1, "stone", "bk_stone_skin", Mood.GUARD, Effect.ARMOR_BONUS, 2f);
        book(2, 2, "stone", "bk_stone_stand", Mood.STOP, Effect.KNOCKBACK_RESIST, 0.20f);
        book(3, 0, "blood", "bk_blood_taste", Mood.SKULL, Effect.LIFESTEAL, 0.05f);
        book(3, 1, "blood", "bk_blood_thirst", Mood.SWORD, Effect.LIFESTEAL, 0.05f);
        book(3, 2, "blood", "bk_blood_pulse", Mood.HEAL, Effect.REGEN, 2f);
    }

    /** Ранговая лестница: ранги 1..count, каждый узел даёт {@code perRank} к эффекту. */
    private static void ranks(int family, String key, Mood glyph, Effect effect, float perRank, int count) {
        // Count may not exceed the length of RANK_COSTS (5), or the cost lookup in node() throws.
        for (int rank = 0; rank < count; rank++) {
            node(family, rank, key, glyph, effect, perRank);
        }
    }

    /** Уровневая лестница: значение эффекта = номер ранга (напр. порог голода). */
    private static void levels(int family, String key, Mood glyph, Effect effect, int count) {
        for (int rank = 0; rank < count; rank++) {
            // Values run 1..count, so the hunger ranks give 1, 2 and 3.
            node(family, rank, key, glyph, effect, rank + 1);
        }
    }

    private static void node(int family, int rank, String key, Mood glyph, Effect effect, float value) {
        int id = id(family, rank);
        // Each rank depends on the one before it, so ranks unlock strictly in order.
        List<Integer> prereqs = rank == 0 ? List.of() : List.of(id - 1);
        Skills.node(id, Skills.Branch.WAYFARER, 7, angle(family), key + "_" + (rank + 1),
                RANK_COSTS[rank], glyph, prereqs, null, null, effect, value);
        Books.Book book = Books.byFamily(family);
        // Every family 0..8 needs a book from Books.byFamily; a missing one aborts registration
        // here.
        if (book == null) {
            throw new IllegalStateException("elnofen: у семейства кольца персонажа " + key
                    + " нет книги активации");
        }
        // Узел открывается только при наличии книги активации своего семейства.
        Skills.requireGrant(id, book.key);
    }

    /** Семейство 0..8, которому принадлежит узел кольца персонажа, или {@code -1}. */
    public static int family(SkillNode node) {
        // Book ids start at 500 and are excluded. For example, id 482 gives 82 / 10 = family 8.
        return node.character() && node.id() < 500 ? (node.id() - 400) / RANK_STRIDE : -1;
    }

    /** Узел книги активации: цепочка внутри книги, слот круга после всех семейств. */
    private static void book(int book, int index, String grant, String key, Mood glyph, Object... effects) {
        int id = bookId(book, index);
        List<Integer> prereqs = index == 0 ? List.of() : List.of(id - 1);
        // Books 0..3 take slots 9..12, after all families. The index picks a cost of 1, 1 or 2
        // from BOOK_COSTS, and must stay within 0..2.
        Skills.node(id, Skills.Branch.WAYFARER, 7, angle(FAMILIES + book), key, BOOK_COSTS[index],
                glyph, prereqs, null, null, effects);
        // Book nodes are gated by the element name ("wind", "fire", ...), not by a family's book
        // key.
        Skills.requireGrant(id, grant);
    }
}
