package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

import org.jspecify.annotations.Nullable;

import ru.elnofen.forge.Network;

/**
 * Книги навыков. Выученная книга ({@link #grant}) открывает узлы дерева
 * с тем же ключом ({@link #nodes}) и показывает игроку тост.
 */
public final class Books {

    /** Ключ книги ↔ {@link SkillNode#grant()} узла дерева. */
    public static final String WIND = "wind";
    public static final String FIRE = "fire";
    public static final String STONE = "stone";
    public static final String BLOOD = "blood";

    public static final String HEALTH = "health";
    public static final String SPEED = "speed";
    public static final String MINING = "mining";
    public static final String HUNGER = "hunger";
    public static final String FALL = "fall";
    public static final String LUCK = "luck";
    public static final String SWIM = "swim";
    public static final String REGEN = "regen";
    public static final String STAND = "stand";

    /** С этого минимального тира книга считается редкой (см. {@link Book#rare()}). */
    public static final int RARE_TIER = 4;

    /** Все книги мода. {@code family} — номер семьи для {@link #byFamily},
     * {@code -1} — книга без семьи. */
    public static final List<Book> ALL = List.of(
            new Book(HEALTH, 0, 3, 0xFFE06060, net.minecraft.world.item.Rarity.RARE),
            new Book(SPEED, 1, 1, 0xFF9AD0FF, net.minecraft.world.item.Rarity.UNCOMMON),
            new Book(MINING, 2, 1, 0xFFC8A868, net.minecraft.world.item.Rarity.UNCOMMON),
            new Book(HUNGER, 3, 1, 0xFFE8C070, net.minecraft.world.item.Rarity.UNCOMMON),
            new Book(FALL, 4, 1, 0xFFB8E8B0, net.minecraft.world.item.Rarity.UNCOMMON),
            new Book(LUCK, 5, 1, 0xFF70D870, net.minecraft.world.item.Rarity.UNCOMMON),
            new Book(SWIM, 6, 2, 0xFF60A8FF, net.minecraft.world.item.Rarity.RARE),
            new Book(REGEN, 7, 4, 0xFFFF88C8, net.minecraft.world.item.Rarity.EPIC),
            new Book(STAND, 8, 3, 0xFFA8A8C8, net.minecraft.world.item.Rarity.RARE),
            new Book(WIND, -1, 2, 0xFF8FD8C8, net.minecraft.world.item.Rarity.RARE),
            new Book(STONE, -1, 2, 0xFFB0B0A0, net.minecraft.world.item.Rarity.RARE),
            new Book(FIRE, -1, 4, 0xFFFF9A3C, net.minecraft.world.item.Rarity.EPIC),
            new Book(BLOOD, -1, 4, 0xFFFF4D4D, net.minecraft.world.item.Rarity.EPIC));

    /** Вес книги на её минимальном тире и следующем; на более высоких — меньший. */
    private static final int WEIGHT_FRESH = 3;
    private static final int WEIGHT_OLD = 1;

    private Books() {
    }

    /** Все ключи книг. */
    public static List<String> keys() {
        List<String> keys = new ArrayList<>(ALL.size());
        for (Book book : ALL) {
            keys.add(book.key);
        }
        return keys;
    }

    /** Книга по ключу или {@code null}, если ключ неизвестен. */
    public static @Nullable Book byKey(@Nullable String key) {
        // The first match in ALL order wins.
        for (Book book : ALL) {
            // equals is called on book.key, so a null key matches nothing and yields null.
            if (book.key.equals(key)) {
                return book;
            }
        }
        return null;
    }

    /** Книга по семье или {@code null}. */
    public static @Nullable Book byFamily(int family) {
        // Families 0–8 are unique; byFamily(-1) returns WIND, the first family-less book in ALL.
        for (Book book : ALL) {
            if (book.family == family) {
                return book;
            }
        }
        return null;
    }

    /** Случайная книга по весам тира; {@code EMPTY}, если выбрать нечего. */
    public static ItemStack random(RandomSource rnd, int tier) {
        // At tier 0 every weight is 0, since the lowest minTier is 1. At tier 2 every registered
        // book with minTier 1 or 2 weighs 3.
        Book picked = ClassRoll.weightedPick(ALL.toArray(new Book[0]), rnd, book -> book.weightAt(tier));
        return picked == null ? ItemStack.EMPTY : picked.stack();
    }

    /**
     * Выдаёт книгу игроку: ключ добавляется в {@link PlayerProgress#grants}.
     * {@code false} — ключ неизвестен или книга у игрока уже есть.
     */
    public static boolean grant(ServerPlayer player, String key) {
        // An unknown key returns false before player progress is touched.
        Book book = byKey(key);
        if (book == null) {
            return false;
        }
        PlayerProgress progress = PlayerProgress.get(player);
        // A false from add means the key was already there, and then nothing is saved, synced or
        // shown.
        if (!progress.grants.add(key)) {
            return false;
        }
        // The change is saved and synced before the effects and the toast are played.
        PlayerProgress.markDirty(player.level().getServer());
        PlayerProgress.sync(player);
        ClassSync.send(player, false);
        Fx.bookLearned(player, book);
        Network.toast(player, Network.TOAST_FRIEND, "elnofen.class.toast.book", "elnofen.class.toast.book.text",
                Component.translatable(book.sectorKey()));
        return true;
    }

    /** Узлы дерева персонажа, открываемые книгой. */
    public static List<SkillNode> nodes(String key) {
        List<SkillNode> out = new ArrayList<>();
        for (SkillNode node : Skills.CHARACTER) {
            // key must not be null. Nodes come in Skills.CHARACTER order, and a key that no node
            // grants gives an empty list.
            if (key.equals(node.grant())) {
                out.add(node);
            }
        }
        return out;
    }

    /**
     * Книга: ключ, семья, минимальный тир, цвет, редкость и предмет.
     */
    public static final class Book {

        public final String key;
        /** Номер семьи; {@code -1} — без семьи. */
        public final int family;
        /** Минимальный тир, с которого книга может выпасть. */
        public final int minTier;
        /** Цвет книги. */
        public final int color;
        /** Редкость предмета книги. */
        public final net.minecraft.world.item.Rarity rarity;
        /** Предмет книги; {@code null}, пока не зарегистрирован. */
        @Nullable RegistryObject<Item> item;

        /**
         * item is left null here and assigned later.
         */
        Book(String key, int family, int minTier, int color, net.minecraft.world.item.Rarity rarity) {
            this.key = key;
            this.family = family;
            this.minTier = minTier;
            this.color = color;
            this.rarity = rarity;
        }

        /** Редкая книга: минимальный тир {@code >= RARE_TIER}. */
        public boolean rare() {
            // This goes by minTier only, not by rarity. HEALTH has Rarity.RARE but minTier 3, so
            // it is not rare; REGEN, FIRE and BLOOD are.
            return minTier >= RARE_TIER;
        }

        /**
         * Вес на тире {@code t}: {@code 0}, если предмет не зарегистрирован или тир
         * ниже минимального; {@link #WEIGHT_FRESH} на минимальном тире и следующем,
         * дальше {@link #WEIGHT_OLD}.
         */
        public int weightAt(int t) {
            // An unregistered book weighs 0, so random never picks a book whose stack would be
            // EMPTY.
            if (item == null) {
                return 0;
            }
            if (t < minTier) {
                return 0;
            }
            // With minTier 2, tiers 0–1 weigh 0, tiers 2–3 weigh 3, and tier 4 and up weigh 1.
            return (t <= minTier + 1) ? WEIGHT_FRESH : WEIGHT_OLD;
        }

        /** id предмета книги: {@code book_<key>}. */
        public String itemId() {
            // For WIND this is book_wind, giving name key item.elnofen.book_wind and lore key
            // item.elnofen.book_wind.lore.
            return "book_" + key;
        }

        /** Ключ подписи предмета {@code item.elnofen.book_<key>}. */
        public String nameKey() {
            return "item.elnofen." + itemId();
        }

        /** Ключ строки лора книги. */
        public String loreKey() {
            return nameKey() + ".lore";
        }

        /** Ключ короткой строки сектора. */
        public String sectorKey() {
            return "elnofen.book.sector." + key;
        }

        /** Свежий стек книги ({@code EMPTY}, пока не зарегистрирован). */
        public ItemStack stack() {
            // Returns a new stack on every call.
            return item == null ? ItemStack.EMPTY : new ItemStack(item.get());
        }
    }
}
