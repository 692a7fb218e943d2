package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.RegistryObject;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.Chronicle;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

/**
 * Книги поселения — предметы, которые применяются к колонии у её алтаря и
 * дают ей исследования, ресурсы, опыт жителей или население.
 */
public final class SettlementBooks {

    private SettlementBooks() {}

    /* ───── Эффекты, длящиеся не секунды, а дни ───── */

    /** День, до которого включительно действует усиление науки. */
    public static final String STAT_SCIENCE_UNTIL = "boon_science_until";
    /** Прибавка к населению от грамоты. */
    public static final String STAT_POP = "boon_pop";
    /** Отметка, что поселение прочло легендарную книгу. */
    public static final String STAT_LEGEND = "boon_legend";
    /** Сколько книг всего прочло поселение. */
    public static final String STAT_BOOKS = "books_read";

    /** Прирост науки от книги. */
    public static final float SCIENCE_BOOST = 0.40f;
    /**
     * Read on day 10, the boost lasts through day 13, because scienceBoosted compares the stored
     * day with >=.
     */
    public static final int   SCIENCE_DAYS  = 3;
    /** Прибавка к населению, которую даёт грамота. */
    public static final int   CHARTER_POP   = 8;

    /**
     * Each draw is independent and may find nothing left to open, so a legend book can open fewer
     * than two researches.
     */
    private static final int LEGEND_RESEARCHES = 2;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Редкость книги: ванильная редкость, цена и вес выпадения. */
    public enum Tier {
        /**
         * Weights 4:2:1 are relative. LEGENDARY uses the same vanilla rarity as EPIC and differs
         * only in price, weight and key.
         */
        RARE(Rarity.RARE, 64, 4, "rare"),
        EPIC(Rarity.EPIC, 128, 2, "epic"),
        LEGENDARY(Rarity.EPIC, 256, 1, "legendary");

        public final Rarity rarity;
        public final int price;
        public final int weight;
        /** Часть ключа перевода названия редкости. */
        public final String key;

        Tier(Rarity rarity, int price, int weight, String key) {
            this.rarity = rarity;
            this.price = price;
            this.weight = weight;
            this.key = key;
        }

        public String nameKey() { return "elnofen.book.tier." + key; }
    }

    /** Одна книга: запись каталога и её же предмет. */
    public static final class Boon {
        public final String key;
        public final Tier tier;
        /** Минимальный ярус, с которого книга может выпасть. */
        public final int minTier;
        /** Цвет книги (ARGB). */
        public final int color;
        /** Предмет книги; null, пока он не зарегистрирован. */
        @Nullable RegistryObject<Item> item;

        Boon(String key, Tier tier, int minTier, int color) {
            this.key = key;
            this.tier = tier;
            this.minTier = minTier;
            this.color = color;
        }

        /** Ненулевой вес есть только у зарегистрированной книги подходящего яруса. */
        public int weightAt(int tier) {
            // A zero weight keeps unregistered books, and books above the given tier, out of
            // random(). The lowest minTier is 4, so below tier 4 nothing can be drawn.
            return item != null && tier >= minTier ? this.tier.weight : 0;
        }

        public String itemId() { return "settlement_book_" + key; }
        public String nameKey() { return "item.elnofen." + itemId(); }
        public String loreKey() { return nameKey() + ".lore"; }
        public String effectKey() { return nameKey() + ".effect"; }

        public ItemStack stack() { return item == null ? ItemStack.EMPTY : new ItemStack(item.get()); }
    }

    /* ───── Каталог ───── */

    public static final Boon LORE     = new Boon("lore",     Tier.RARE,      4, -3561877);
    public static final Boon SCIENCE  = new Boon("science",  Tier.RARE,      4, -8406810);
    public static final Boon DRILL    = new Boon("drill",    Tier.EPIC,      6, -2074038);
    public static final Boon CHARTER  = new Boon("charter",  Tier.EPIC,      6, -8398721);
    public static final Boon DOCTRINE = new Boon("doctrine", Tier.EPIC,      7, -4879642);
    public static final Boon LEGEND   = new Boon("legend",   Tier.LEGENDARY, 8, -10406);

    /**
     * byKey returns the first match in this order. Colors are negative because the alpha byte is
     * 0xFF.
     */
    public static final List<Boon> ALL = List.of(LORE, SCIENCE, DRILL, CHARTER, DOCTRINE, LEGEND);

    @Nullable
    public static Boon byKey(@Nullable String key) {
        // A null key finds nothing, since String.equals(null) is false.
        for (Boon b : ALL) if (b.key.equals(key)) return b;
        return null;
    }

    /** Книга ли это, и какая. */
    @Nullable
    public static Boon of(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof SettlementBookItem b ? b.boon() : null;
    }

    /** Случайная книга по весам яруса; пустой стек, если выбрать нечего. */
    public static ItemStack random(RandomSource random, int tier) {
        // If every weight is zero, nothing is picked and the result is ItemStack.EMPTY.
        Boon b = ClassRoll.weightedPick(ALL.toArray(new Boon[0]), random, x -> x.weightAt(tier));
        return b == null ? ItemStack.EMPTY : b.stack();
    }

    /**
     * Применить книгу к колонии. {@code false} — книга ничего не дала,
     * игрок получает тост с причиной.
     */
    public static boolean apply(ServerLevel level, ColonyState c, Boon boon, @Nullable ServerPlayer actor) {
        if (c == null || c.destroyed || c.altarPos == null) return false;
        long now = level.getGameTime();
        // This list is taken once. Level-ups and gear refreshes below all use it, and the log line
        // reports its size.
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, c);

        boolean took;
        if (boon == LORE) {
            took = grantResearch(level, c, alive, randomResearch(level, c, false), now);
        } else if (boon == SCIENCE) {
            // Science counts as taken even when it is already at cap, so it is never refused.
            c.set(Resource.SCIENCE, c.cap(Resource.SCIENCE));
            c.stats.put(STAT_SCIENCE_UNTIL, PlayerProgress.day(level) + SCIENCE_DAYS);
            took = true;
        } else if (boon == DRILL) {
            // Drill is refused when no war-party villager can still gain a level.
            took = levelUp(alive, true) > 0;
        } else if (boon == CHARTER) {
            c.stat(STAT_POP, CHARTER_POP);
            c.set(Resource.FOOD, c.cap(Resource.FOOD));
            took = true;
        } else if (boon == DOCTRINE) {
            if (!c.has(Research.DOCTRINES)) {
                took = grantResearch(level, c, alive, Research.DOCTRINES, now);
            } else {
                // Доктрины уже открыты: сбросить таймер доктрины и открыть военное исследование
                c.doctrineTick = -1L;
                // Here the book is taken even if no military research is left to open.
                grantResearch(level, c, alive, randomResearch(level, c, true), now);
                took = true;
            }
        } else { // legend
            // The legend book is taken even if no one levels up and no research opens.
            levelUp(alive, false);
            for (int i = 0; i < LEGEND_RESEARCHES; i++)
                grantResearch(level, c, alive, randomResearch(level, c, false), now);
            for (Resource r : Resource.values())
                c.set(r, Math.max(c.get(r), c.cap(r)));
            c.stats.put(STAT_LEGEND, 1);
            took = true;
        }

        // A refused book changes no stats and does not mark the colony dirty.
        if (!took) {
            if (actor != null) Network.toast(actor, Network.TOAST_WARN,
                    "elnofen.class.toast.settlement_book.useless",
                    "elnofen.class.toast.settlement_book.useless.text",
                    Component.translatable(boon.nameKey()));
            return false;
        }

        // Only books that took effect are counted.
        c.stat(STAT_BOOKS, 1);
        ColonyManager.markDirty(level);
        Component name = Component.translatable(boon.nameKey());
        ColonyManager.announceNear(level, c.altarPos,
                Component.translatable("elnofen.class.settlement_book.announce", c.displayName(), name), 3);
        // Спящее поселение не откликается.
        if (!c.asleep) ColonyManager.get().taunt(level, c, "research");
        if (actor != null) {
            Network.toast(actor, Network.TOAST_FRIEND, "elnofen.class.toast.settlement_book",
                    "elnofen.class.toast.settlement_book.text", name, c.displayName());
            if (boon == LORE) Chronicle.tell(actor, c, 12, "elnofen.chronicle.book");
        }
        LOGGER.info("elnofen: {} получила книгу поселения «{}» (людей {}, книг всего {})",
                c, boon.key, alive.size(), c.stat(STAT_BOOKS));
        return true;
    }

    /* ───── Механика ───── */

    @Nullable
    private static Research randomResearch(ServerLevel level, ColonyState c, boolean militaryOnly) {
        List<Research> pool = new ArrayList<>();
        for (Research r : Research.values()) {
            if (c.canResearch(r) && (!militaryOnly || r.isMilitary())) pool.add(r);
        }
        return pool.isEmpty() ? null : pool.get(level.getRandom().nextInt(pool.size()));
    }

    /**
     * Открыть исследование без затрат. {@code false}, если исследования нет
     * или оно уже открыто.
     */
    private static boolean grantResearch(ServerLevel level, ColonyState c, List<WarVillager> alive,
                                         @Nullable Research r, long now) {
        if (r == null || c.has(r)) return false;
        c.researched.add(r);
        // Clears the current research if it was this one, so it is not left pointing at something
        // already owned.
        if (c.researching == r) c.researching = null;
        c.stat("research", 1);
        // Gear is refreshed after researched is updated, because gear depends on it.
        for (WarVillager v : alive) v.applyGear(c); // снаряжение зависит от исследований
        if (r == Research.DOCTRINES) Doctrine.onResearched(level, c, alive, now);
        LOGGER.info("elnofen: {} — книга поселения открыла {}", c, r);
        return true;
    }

    /** Поднять боевых (или всех с работой) до следующего уровня; возвращает число поднятых. */
    private static int levelUp(List<WarVillager> alive, boolean soldiersOnly) {
        int n = 0;
        for (WarVillager v : alive) {
            // && binds tighter than ||. Jobless villagers are skipped in both modes, and
            // soldiersOnly also skips those outside the war party.
            if (soldiersOnly && !v.getJob().isWarParty() || v.getJob() == Job.NONE) continue;
            int lvl = v.getLevel();
            // LEVEL_XP[lvl] is the threshold for the next level, so a villager at the last index
            // cannot rise.
            if (lvl >= WarVillager.LEVEL_XP.length) continue;
            // With threshold 100 and 70 XP this adds 30. Adding at least 1 still moves a villager
            // whose XP has already reached the threshold.
            v.addXp(Math.max(1, WarVillager.LEVEL_XP[lvl] - v.getXp()));
            n++;
        }
        return n;
    }

    /* ───── Активные эффекты ───── */

    /** Наука сейчас усилена книгой. */
    public static boolean scienceBoosted(@Nullable ColonyState c, int day) {
        return c != null && c.stat(STAT_SCIENCE_UNTIL) >= day;
    }
}
