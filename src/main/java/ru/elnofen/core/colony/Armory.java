/*
 * Tracks a colony's gear economy: an item that costs iron or gems reaches a villager only once it
 * has been paid for, and each villager pays for a given item at most once. When gear is applied,
 * issue() either hands the item over, pays at once from colony stock when the colony has no
 * working smith, or queues an order. Until the order is paid, the villager gets the cheaper
 * fallback item. Queued orders are paid later by forge() (an awake smith), by tickAwake() (no
 * smith) or by tickDormant(). Queues, ready orders, paid sets and a per-tick service cache are
 * static maps keyed by colony id. They are filled lazily from the colony's armoryLoaded save list
 * by load(), and resetStatics() stashes them back before clearing.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Кузница колонии: цены снаряжения в железе и самоцветах, очередь заказов
 * кузнецу, выкованное и уже оплаченное владение.
 */
public final class Armory {

    private static final Logger LOGGER = LogUtils.getLogger();

    private Armory() {
    }

    /**
     * Stat key holding a game time; smithIdle() treats the smith as idle while this stored value
     * exceeds the current time.
     */
    public static final String IDLE_UNTIL = "smith_idle_until";
    /**
     * Counter keys below are bumped by 1 per event and shown by statusLine(); only STAT_SHORT_IRON
     * of the two shortage counters appears there.
     */
    public static final String STAT_FORGED = "forged_orders";
    public static final String STAT_SHORT_IRON = "smith_short_iron";
    public static final String STAT_SHORT_GEMS = "smith_short_gems";
    public static final String STAT_SELF = "gear_self_issued";

    /** Отметка разового стартового запаса железа. */
    public static final String STAT_IRON_SEED = "iron_seed";
    /**
     * Amount of iron credited once by seed() after both required researches.
     */
    public static final int IRON_SEED = 8;

    /** Игровые сутки, когда последний раз объявили нехватку железа. */
    public static final String STAT_IRON_SHORT_DAY = "iron_short_day";

    /** Пауза между жалобами кузнеца на нехватку. */
    private static final long SHORT_TAUNT_COOLDOWN = 1200L;

    /** Предел длины очереди. */
    private static final int QUEUE_MAX = 48;

    /** Очереди заказов по id колонии. */
    private static final Map<Integer, ArrayDeque<Order>> QUEUES = new HashMap<>();

    /** Выкованные заказы, ждущие выдачи. */
    private static final Map<Integer, ArrayDeque<Order>> READY = new HashMap<>();

    /** Чем уже оплатили владение: раз на вещь, не больше. */
    private static final Map<Integer, Map<UUID, Set<Item>>> PAID = new HashMap<>();

    /** Кэш {@link #smithService} на один игровой тик: {тик, 0/1}. */
    private static final Map<Integer, long[]> SERVICE = new HashMap<>();

    /** Слушатели навешиваются один раз — {@link #register()}. */
    private static boolean registered;

    /**
     * Сбрасывает статические карты; перед этим {@link #stash} укладывает
     * заказы и оплаченное в {@code armoryLoaded} колоний.
     */
    public static void resetStatics() {
        // Must run before the maps are cleared, because snapshot() reads the live maps; without
        // it, queued orders and paid sets of colonies already parsed would be lost.
        stash();
        QUEUES.clear();
        READY.clear();
        PAID.clear();
        SERVICE.clear();
    }

    /** Переносит живые заказы и оплаты в колонии, ещё не разобравшие свой сейв. */
    private static void stash() {
        // Ready orders are never saved, so only the queues and paid sets decide whether there is
        // anything to stash.
        if (QUEUES.isEmpty() && PAID.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        try {
            // Colonies still holding an unparsed save list keep it untouched, since their maps
            // were never filled from it.
            for (ColonyState c : ColonyManager.data(server).colonies) {
                if (c.armoryLoaded == null) {
                    c.armoryLoaded = snapshot(c);
                }
            }
        } catch (RuntimeException e) {
            // A failure is only logged; resetStatics() still clears the maps afterwards.
            LOGGER.warn("elnofen: кузня — не удалось сохранить заказы перед остановкой: {}",
                    e.toString());
        }
    }

    /**
     * Слушатели: павшая колония забывается целиком, погибший житель теряет
     * оплаченное и свои заказы.
     */
    public static void register() {
        // resetStatics() does not reset this flag, so listeners added once stay subscribed across
        // later calls.
        if (registered) {
            return;
        }
        registered = true;
        // A fallen colony loses its queue, ready orders, paid sets and service cache through
        // forget().
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, ev -> forget(ev.colony().id));
        ColonyEvents.subscribe(ColonyEvents.MemberDied.class, ev -> {
            if (ev.colony() == null || ev.villager() == null) {
                return;
            }
            UUID who = ev.villager().getUUID();
            // Only paid sets and queued orders are dropped here; a ready order for the dead
            // villager stays until tickAwake() expires it.
            Map<UUID, Set<Item>> paid = PAID.get(ev.colony().id);
            if (paid != null) {
                paid.remove(who);
            }
            ArrayDeque<Order> q = QUEUES.get(ev.colony().id);
            if (q != null) {
                q.removeIf(o -> o.who.equals(who));
            }
        });
    }

    private static void forget(int colonyId) {
        QUEUES.remove(colonyId);
        READY.remove(colonyId);
        PAID.remove(colonyId);
        SERVICE.remove(colonyId);
    }

    // --- цены ---

    /** Цена предмета в железе; 0 — бесплатно. */
    public static int ironCost(Item item) {
        // Iron price table, e.g. iron chestplate 4 and chainmail boots 1; diamond items and
        // anything not listed return 0 here, because diamond gear is priced only by gemCost().
        if (item == Items.IRON_SWORD) {
            return 1;
        }
        if (item == Items.IRON_AXE || item == Items.IRON_PICKAXE) {
            return 2;
        }
        if (item == Items.IRON_SPEAR) {
            return 1;
        }
        if (item == Items.TRIDENT) {
            return 2;
        }
        if (item == Items.IRON_HELMET) {
            return 3;
        }
        if (item == Items.IRON_CHESTPLATE) {
            return 4;
        }
        if (item == Items.IRON_LEGGINGS) {
            return 4;
        }
        if (item == Items.IRON_BOOTS) {
            return 2;
        }
        if (item == Items.CHAINMAIL_HELMET) {
            return 2;
        }
        if (item == Items.CHAINMAIL_CHESTPLATE) {
            return 3;
        }
        if (item == Items.CHAINMAIL_LEGGINGS) {
            return 2;
        }
        if (item == Items.CHAINMAIL_BOOTS) {
            return 1;
        }
        return 0;
    }

    /** Цена в самоцветах; алмазный меч бесплатен при изученном {@link Research#ARMOURY}. */
    public static int gemCost(ColonyState colony, Item item) {
        // With a null colony the diamond sword always prices at 2, because the research check
        // needs a colony.
        if (item == Items.DIAMOND_SWORD) {
            return colony != null && colony.active(Research.ARMOURY) ? 0 : 2;
        }
        if (item == Items.DIAMOND_HELMET) {
            return 5;
        }
        if (item == Items.DIAMOND_PICKAXE) {
            return 3;
        }
        return 0;
    }

    public static boolean costs(ColonyState colony, Item item) {
        // True when the item costs anything in either currency; a null item never costs.
        return item != null && (ironCost(item) > 0 || gemCost(colony, item) > 0);
    }

    /** Дешёвая замена того же слота, когда платная вещь не выдана. */
    public static Item fallback(Item item) {
        // Maps each priced armour piece to leather and each priced tool or weapon to stone of the
        // same kind; the trident and any unlisted item map to themselves.
        if (item == Items.IRON_HELMET || item == Items.CHAINMAIL_HELMET || item == Items.DIAMOND_HELMET) {
            return Items.LEATHER_HELMET;
        }
        if (item == Items.IRON_CHESTPLATE || item == Items.CHAINMAIL_CHESTPLATE) {
            return Items.LEATHER_CHESTPLATE;
        }
        if (item == Items.IRON_LEGGINGS || item == Items.CHAINMAIL_LEGGINGS) {
            return Items.LEATHER_LEGGINGS;
        }
        if (item == Items.IRON_BOOTS || item == Items.CHAINMAIL_BOOTS) {
            return Items.LEATHER_BOOTS;
        }
        if (item == Items.IRON_SWORD || item == Items.DIAMOND_SWORD) {
            return Items.STONE_SWORD;
        }
        if (item == Items.IRON_AXE) {
            return Items.STONE_AXE;
        }
        if (item == Items.IRON_PICKAXE || item == Items.DIAMOND_PICKAXE) {
            return Items.STONE_PICKAXE;
        }
        if (item == Items.IRON_SPEAR) {
            return Items.STONE_SPEAR;
        }
        return item;
    }

    /** Есть ли предмет у жителя — в слотах снаряжения или в инвентаре. */
    public static boolean owns(WarVillager v, Item item) {
        // Checks every equipment slot, hands included, before the inventory.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (v.getItemBySlot(slot).is(item)) {
                return true;
            }
        }
        SimpleContainer inv = v.getInventory();
        // Empty inventory stacks are skipped, so an empty item never counts as owned.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && stack.is(item)) {
                return true;
            }
        }
        return false;
    }

    // --- наряд ---

    /**
     * Броня для слота: платная выдаётся через {@link #issue}, не выданная
     * заменяется {@link #fallback}. Уже надетое не хуже — оставляется как есть.
     */
    public static Item armor(WarVillager v, EquipmentSlot slot, Item item) {
        // Free items pass straight through; the colony is not known yet, so gemCost is asked with
        // null.
        if (item == null || (ironCost(item) <= 0 && gemCost(null, item) <= 0)) {
            return item;
        }
        // A villager outside any colony gets the item without payment.
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null) {
            return item;
        }
        ItemStack worn = v.getItemBySlot(slot);
        // Keeps worn gear that is at least as costly in both iron and gems, e.g. a worn iron
        // helmet (3 iron) when a chainmail helmet (2) is asked for; a worn leather helmet (0 iron)
        // against an iron helmet (3) goes on to issue().
        if (!worn.isEmpty() && ironCost(worn.getItem()) >= ironCost(item)
                && gemCost(colony, worn.getItem()) >= gemCost(colony, item)) {
            return worn.getItem();
        }
        // Non-null result: the requested item when issue() succeeds, otherwise its cheaper
        // fallback.
        return issue(colony, v, item) ? item : fallback(item);
    }

    /** Оружие по той же цепи, что броня; не выдано — {@code fallback}. */
    public static Item weapon(ColonyState colony, WarVillager v, Item wanted, Item fallback) {
        // A null wanted item makes issue() return true, so null is returned.
        return issue(colony, v, wanted) ? wanted : fallback;
    }

    /** Копьё; не выдано — замена по {@link #fallback}. */
    public static Item spear(ColonyState colony, WarVillager v, Item wanted) {
        if (wanted == null) {
            return null;
        }
        return issue(colony, v, wanted) ? wanted : fallback(wanted);
    }

    /**
     * Предмет на руки. {@code false} — вместо него надевается слабая вещь
     * того же слота; при работающей кузне заказ встаёт в очередь.
     */
    public static boolean issue(ColonyState colony, WarVillager v, Item item) {
        if (colony == null || v == null || item == null) {
            // Без колонии или жителя выдача не ограничивается.
            return true;
        }
        // The save must be parsed first so that paid entries from it count in the paid() check
        // below.
        load(colony);
        int iron = ironCost(item);
        int gems = gemCost(colony, item);
        if (iron <= 0 && gems <= 0) {
            return true;
        }
        // Owned or already paid items are free to re-issue, so replacing a lost iron sword costs
        // nothing a second time.
        if (owns(v, item) || paid(colony.id, v.getUUID(), item)) {
            return true;
        }
        // With a working forge and smith the villager gets the fallback now and the order waits
        // for forge() to pay for it.
        if (smithService(colony)) {
            enqueue(colony, v, item, iron, gems);
            return false;
        }
        // Without a smith the payment happens at once, e.g. an iron helmet with 5 iron in stock
        // debits 3 and leaves 2.
        if (colony.get(Resource.IRON) >= iron && colony.get(Resource.GEMS) >= gems) {
            Economy.debit(colony, Resource.IRON, iron, "smith");
            Economy.debit(colony, Resource.GEMS, gems, "smith");
            markPaid(colony.id, v.getUUID(), item);
            colony.stat(STAT_SELF, 1);
            return true;
        }
        // When both currencies are short, the refusal counts as an iron shortage.
        colony.stat(iron > 0 && colony.get(Resource.IRON) < iron
                ? STAT_SHORT_IRON : STAT_SHORT_GEMS, 1);
        if (iron > 0 && colony.get(Resource.IRON) < iron) {
            // ironShort() limits the news post to one per game day.
            ironShort(colony, v.level().getGameTime());
        }
        return false;
    }

    /**
     * False when the colony or the villager has no paid set yet.
     */
    private static boolean paid(int colonyId, UUID who, Item item) {
        Map<UUID, Set<Item>> m = PAID.get(colonyId);
        if (m == null) {
            return false;
        }
        Set<Item> s = m.get(who);
        return s != null && s.contains(item);
    }

    private static void markPaid(int colonyId, UUID who, Item item) {
        // Paid items form a set, so marking the same item twice has no effect.
        PAID.computeIfAbsent(colonyId, k -> new HashMap<>())
                .computeIfAbsent(who, k -> new HashSet<>()).add(item);
    }

    private static void enqueue(ColonyState colony, WarVillager v, Item item, int iron, int gems) {
        ArrayDeque<Order> q = QUEUES.computeIfAbsent(colony.id, k -> new ArrayDeque<>());
        // A second order for the same villager and item is ignored, so it cannot be paid twice;
        // items are compared by reference.
        for (Order o : q) {
            if (o.who.equals(v.getUUID()) && o.item == item) {
                return;
            }
        }
        // A full queue drops the new order without notice; the next issue() call tries to enqueue
        // it again.
        if (q.size() < QUEUE_MAX) {
            q.add(new Order(v.getUUID(), v.getVillagerName(), item, iron, gems, v.level().getGameTime()));
            // The whole queue is re-sorted after every insert, keeping forge() and the tick
            // methods scanning in priority order.
            sort(q);
        }
    }

    /** Порядок ковки: оружие и инструмент, шлемы, нагрудники, остальное. */
    static int priority(Item item) {
        // The trident, leggings and boots fall into the last group (3).
        if (item == Items.IRON_SWORD || item == Items.IRON_AXE || item == Items.IRON_SPEAR
                || item == Items.DIAMOND_SWORD || item == Items.IRON_PICKAXE
                || item == Items.DIAMOND_PICKAXE) {
            return 0;
        }
        if (item == Items.IRON_HELMET || item == Items.CHAINMAIL_HELMET
                || item == Items.DIAMOND_HELMET) {
            return 1;
        }
        if (item == Items.IRON_CHESTPLATE || item == Items.CHAINMAIL_CHESTPLATE) {
            return 2;
        }
        return 3;
    }

    private static void sort(ArrayDeque<Order> q) {
        if (q.size() <= 1) {
            return;
        }
        // The deque is copied to a list, sorted there and written back; ties in priority go to the
        // older order, so orders loaded from a save (time 0) come first within their group.
        List<Order> list = new ArrayList<>(q);
        list.sort((a, b) -> {
            int c = Integer.compare(priority(a.item), priority(b.item));
            return c != 0 ? c : Long.compare(a.since, b.since);
        });
        q.clear();
        q.addAll(list);
    }

    // --- сохранение ---

    /** Заказ или оплата в сейве колонии; цена заказа пересчитывается при загрузке. */
    public record Saved(UUID who, String name, Item item, boolean paid) {
        /**
         * The name and paid fields are optional with defaults "" and false; the item is stored by
         * its registry name.
         */
        public static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("who").forGetter(Saved::who),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Saved::name),
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Saved::item),
                Codec.BOOL.optionalFieldOf("paid", false).forGetter(Saved::paid)
        ).apply(i, Saved::new));
    }

    /** Очередь вместе с оплаченным для сейва; ещё не разобранный сейв отдаётся как есть. */
    public static List<Saved> snapshot(ColonyState colony) {
        // An unparsed save is returned as is, so saving before first use does not replace it with
        // empty maps.
        if (colony.armoryLoaded != null) {
            return colony.armoryLoaded;
        }
        List<Saved> out = new ArrayList<>();
        ArrayDeque<Order> q = QUEUES.get(colony.id);
        if (q != null) {
            for (Order o : q) {
                // Prices and times are not saved; load() recomputes prices from the item and sets
                // the time to 0.
                out.add(new Saved(o.who, o.name, o.item, false));
            }
        }
        Map<UUID, Set<Item>> p = PAID.get(colony.id);
        if (p != null) {
            for (Map.Entry<UUID, Set<Item>> e : p.entrySet()) {
                for (Item key : e.getValue()) {
                    // Paid entries are stored without a name, one per villager and item.
                    out.add(new Saved(e.getKey(), "", key, true));
                }
            }
        }
        return out;
    }

    /**
     * Разбирает сохранённое один раз: оплаченное — в {@code PAID}, заказы —
     * в очередь до {@link #QUEUE_MAX}.
     */
    private static void load(ColonyState colony) {
        List<Saved> saved = colony.armoryLoaded;
        if (saved == null) {
            return;
        }
        // Cleared before parsing so the list is read once; later calls return at the null check.
        colony.armoryLoaded = null;
        if (saved.isEmpty()) {
            return;
        }
        ArrayDeque<Order> q = QUEUES.computeIfAbsent(colony.id, k -> new ArrayDeque<>());
        for (Saved s : saved) {
            // Entries with a missing item or air are dropped.
            if (s.item == null || s.item == Items.AIR) {
                continue;
            }
            if (s.paid) {
                markPaid(colony.id, s.who, s.item);
            } else if (q.size() < QUEUE_MAX) {
                q.add(new Order(s.who, s.name, s.item, ironCost(s.item), gemCost(colony, s.item), 0L));
            }
        }
        sort(q);
        LOGGER.info("elnofen: {} — кузня из сейва: заказов {}, оплачено {}",
                colony, q.size(), saved.size() - q.size());
    }

    /** Разовый стартовый запас железа после {@code MASONRY} и {@code IRONWORKING}. */
    private static void seed(ColonyState colony) {
        // A nonzero stat marks the seed as given; both MASONRY and IRONWORKING must be present.
        if (colony.stat(STAT_IRON_SEED) != 0 || !colony.has(Research.MASONRY)
                || !colony.has(Research.IRONWORKING)) {
            return;
        }
        // The mark is set before crediting, so the seed is granted once per colony.
        colony.stats.put(STAT_IRON_SEED, 1);
        Economy.credit(colony, Resource.IRON, IRON_SEED, "seed");
        LOGGER.info("elnofen: {} — стартовый запас железа +{}", colony, IRON_SEED);
    }

    /** Новость о нехватке железа — не чаще раза в игровые сутки. */
    private static void ironShort(ColonyState colony, long now) {
        // A day is 24000 ticks, e.g. time 30000 gives day 2.
        int day = (int) (now / 24000L) + 1; // +1 — день 0 отличен от «не было»
        if (colony.stat(STAT_IRON_SHORT_DAY) == day) {
            return;
        }
        // The day is stored first, so a second shortage on the same day returns early.
        colony.stats.put(STAT_IRON_SHORT_DAY, day);
        ColonyEvents.post(ColonyEvents.ColonyNews.of(colony,
                "elnofen.news.iron_short", colony.displayName()));
    }

    /** Нужно ли колонии железо: есть заказы или запас меньше 12. */
    public static boolean ironHungry(ColonyState colony) {
        // E.g. 11 iron and an empty queue counts as hungry, as does any pending order.
        return colony != null && (pending(colony) > 0 || colony.get(Resource.IRON) < 12);
    }

    /** Есть ли работающая кузня и хотя бы один кузнец; кэшируется на тик. */
    public static boolean smithService(ColonyState colony) {
        // Result is cached per colony for the current game tick as {tick, 1 or 0}; the next tick
        // recomputes it.
        long tick = ColonyManager.gameTick();
        long[] cached = SERVICE.get(colony.id);
        if (cached != null && cached[0] == tick) {
            return cached[1] > 0;
        }
        // Service needs at least one functional forge and at least one smith, awake or dormant.
        boolean service = colony.functional(BuildingType.FORGE) > 0 && smiths(colony) > 0;
        SERVICE.put(colony.id, new long[]{tick, service ? 1 : 0});
        return service;
    }

    private static int smiths(ColonyState colony) {
        int n = 0;
        for (UUID id : colony.members) {
            // Members without a roster entry are not counted.
            MemberSnapshot m = colony.roster.get(id);
            if (m != null && m.job() == Job.SMITH) {
                n++;
            }
        }
        for (MemberSnapshot m : colony.dormant) {
            if (m.job() == Job.SMITH) {
                n++;
            }
        }
        return n;
    }

    /** Кузнец простаивает до отметки {@link #IDLE_UNTIL}. */
    public static boolean smithIdle(ColonyState colony, long now) {
        // The current time is cast to int before comparing it with the stored stat.
        return colony.stat(IDLE_UNTIL) > (int) now;
    }

    // --- очереди ---

    /** Число заказов в очереди. */
    public static int pending(ColonyState colony) {
        // Each query below parses a pending save first, so counts include saved orders.
        load(colony);
        ArrayDeque<Order> q = QUEUES.get(colony.id);
        return q == null ? 0 : q.size();
    }

    /** Число выкованных, ещё не выданных. */
    public static int ready(ColonyState colony) {
        load(colony);
        ArrayDeque<Order> q = READY.get(colony.id);
        return q == null ? 0 : q.size();
    }

    private static boolean member(ColonyState colony, UUID who) {
        // An awake member or a dormant snapshot counts as still belonging to the colony.
        return colony.members.contains(who) || colony.dormantSnapshot(who) != null;
    }

    /**
     * Следующий заказ, на который хватает ресурсов: цена списывается, заказ
     * переходит в готовые. Заказы ушедших жителей выбрасываются. Если ни на
     * что не хватило — учёт нехватки и жалоба кузнеца.
     */
    public static Order forge(net.minecraft.server.level.ServerLevel level,
            ColonyState colony, WarVillager smith, long now) {
        load(colony);
        ArrayDeque<Order> q = QUEUES.get(colony.id);
        // An idle smith forges nothing, even with orders waiting.
        if (q == null || q.isEmpty() || smithIdle(colony, now)) {
            return null;
        }
        boolean shortIron = false;
        boolean shortGems = false;
        Iterator<Order> it = q.iterator();
        while (it.hasNext()) {
            Order o = it.next();
            // Orders of villagers who left the colony are removed during the scan.
            if (!member(colony, o.who)) {
                it.remove();
                continue;
            }
            // The first affordable order in priority order wins, so a cheaper later order can jump
            // ahead, e.g. with 3 iron an iron chestplate (4) is skipped and iron boots (2) are
            // forged.
            if (colony.get(Resource.IRON) >= o.iron && colony.get(Resource.GEMS) >= o.gems) {
                it.remove();
                Economy.debit(colony, Resource.IRON, o.iron, "smith");
                Economy.debit(colony, Resource.GEMS, o.gems, "smith");
                markPaid(colony.id, o.who, o.item);
                colony.stat(STAT_FORGED, 1);
                // The ready copy takes the forge time, so the 6000-tick expiry in tickAwake()
                // counts from forging.
                READY.computeIfAbsent(colony.id, k -> new ArrayDeque<>())
                        .add(new Order(o.who, o.name, o.item, o.iron, o.gems, now));
                ColonyManager.markDirty(level);
                LOGGER.debug("elnofen: {} — кузнец выковал {} для {} (железо {}, самоцветы {})",
                        colony, o.item, o.name, o.iron, o.gems);
                // The returned order keeps its original queue time.
                return o;
            }
            // Shortages add up across every skipped order before the report below.
            shortIron |= colony.get(Resource.IRON) < o.iron;
            shortGems |= colony.get(Resource.GEMS) < o.gems;
        }
        if (shortIron || shortGems) {
            // Iron shortage takes precedence over gems in the counted stat.
            colony.stat(shortIron ? STAT_SHORT_IRON : STAT_SHORT_GEMS, 1);
            if (shortIron) {
                ironShort(colony, now);
            }
            // The complaint needs a smith entity and a per-colony cooldown of SHORT_TAUNT_COOLDOWN
            // ticks.
            if (smith != null
                    && Relations.cooldownReady("smith_short:" + colony.id, now, SHORT_TAUNT_COOLDOWN)) {
                smith.setMood(Mood.QUESTION, 40);
                ColonyManager.get().taunt(level, colony,
                        shortIron ? "smith_no_iron" : "smith_no_gems", smith, 0L);
            }
        }
        return null;
    }

    public static Order takeReady(ColonyState colony) {
        load(colony);
        ArrayDeque<Order> q = READY.get(colony.id);
        // Ready orders come out in forge order; null when none are waiting.
        return q == null ? null : q.poll();
    }

    // --- тики ---

    /**
     * Тик загруженной колонии: стартовый запас, самовыдача одного заказа без
     * кузнеца, чистка просроченного готового и оплат ушедших жителей.
     */
    public static void tickAwake(ServerLevel level, ColonyState colony,
            List<WarVillager> alive, long now) {
        // Load runs before seed and queue work so saved orders take part in this tick.
        load(colony);
        seed(colony);
        ArrayDeque<Order> q = QUEUES.get(colony.id);
        if (q != null && !q.isEmpty()) {
            q.removeIf(o -> !member(colony, o.who));
            // With a working forge and smith this method leaves the queue to forge(); otherwise it
            // pays itself.
            boolean selfService = !smithService(colony);
            if (selfService) {
                // Без кузнеца — не больше одного заказа за тик.
                Iterator<Order> it = q.iterator();
                while (it.hasNext()) {
                    Order o = it.next();
                    if (colony.get(Resource.IRON) >= o.iron && colony.get(Resource.GEMS) >= o.gems) {
                        it.remove();
                        Economy.debit(colony, Resource.IRON, o.iron, "smith");
                        Economy.debit(colony, Resource.GEMS, o.gems, "smith");
                        markPaid(colony.id, o.who, o.item);
                        colony.stat(STAT_SELF, 1);
                        // The owner, if among the loaded villagers, re-applies gear at once so the
                        // paid item replaces the fallback; otherwise the paid mark lets the next
                        // issue() hand it over.
                        for (WarVillager v : alive) {
                            if (v.getUUID().equals(o.who)) {
                                v.applyGear(colony);
                                break;
                            }
                        }
                        ColonyManager.markDirty(level);
                        // Stops after one paid order.
                        break;
                    }
                }
            }
        }
        // Выкованное, но не выданное за 6000 тиков, снимается; оплата остаётся.
        ArrayDeque<Order> ready = READY.get(colony.id);
        // Expiry runs only on ticks picked by TickSlots.every, with a per-colony offset of id
        // times 7 and a period of 400.
        if (ready != null && !ready.isEmpty() && TickSlots.every(now, colony.id * 7, 400)) {
            ready.removeIf(o -> now - o.since > 6000L);
        }
        // Оплаты ушедших жителей чистятся, когда карта заметно переросла состав колонии.
        Map<UUID, Set<Item>> paid = PAID.get(colony.id);
        // E.g. 10 members and 2 dormant trigger cleanup only when more than 28 villagers have paid
        // entries.
        if (paid != null && paid.size() > colony.members.size() + colony.dormant.size() + 16
                && TickSlots.every(now, colony.id * 7, 400)) {
            // Entries of building sentinels stay even when they are not members.
            paid.keySet().removeIf(u -> !member(colony, u) && !sentinel(colony, u));
        }
    }

    /** Страж здания — его оплаты не чистятся. */
    private static boolean sentinel(ColonyState colony, UUID who) {
        // Matches the villager against the sentinel member of every building.
        for (ru.elnofen.core.colony.Building b : colony.buildings) {
            if (b.sentinel != null && who.equals(b.sentinel.member().uuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Тик спящей колонии: один заказ за тик оплачивается без выдачи вещи.
     * Кузня без кузнецов ничего не делает.
     */
    public static void tickDormant(ColonyState colony, int smiths, long now) {
        // Load and seed run first, as in tickAwake().
        load(colony);
        seed(colony);
        ArrayDeque<Order> q = QUEUES.get(colony.id);
        if (q == null || q.isEmpty()) {
            return;
        }
        q.removeIf(o -> !member(colony, o.who));
        if (q.isEmpty()) {
            return;
        }
        boolean forge = colony.functional(BuildingType.FORGE) > 0;
        // A forge with smiths waits while the smith is idle; a forge without smiths stops the
        // queue; with no forge, orders are paid without one.
        if (forge && smiths > 0 && smithIdle(colony, now)) {
            return;
        }
        if (forge && smiths <= 0) {
            return;
        }
        Iterator<Order> it = q.iterator();
        boolean shortIron = false;
        while (it.hasNext()) {
            Order o = it.next();
            if (colony.get(Resource.IRON) >= o.iron && colony.get(Resource.GEMS) >= o.gems) {
                it.remove();
                Economy.debit(colony, Resource.IRON, o.iron, "smith");
                Economy.debit(colony, Resource.GEMS, o.gems, "smith");
                markPaid(colony.id, o.who, o.item);
                // Counted as forged when a forge exists, otherwise as issued without one.
                colony.stat(forge ? STAT_FORGED : STAT_SELF, 1);
                return;
            }
            shortIron |= colony.get(Resource.IRON) < o.iron;
        }
        // Reached only when nothing was affordable; without an iron shortage the refusal is
        // counted against gems.
        colony.stat(shortIron ? STAT_SHORT_IRON : STAT_SHORT_GEMS, 1);
        if (shortIron) {
            ironShort(colony, now);
        }
    }

    /** Строка состояния кузни; пустая, пока кузня ничего не делала. */
    public static String statusLine(ColonyState colony) {
        // Empty until the colony has queued, ready, forged or self-issued anything.
        int pending = pending(colony);
        int ready = ready(colony);
        if (pending == 0 && ready == 0
                && colony.stat(STAT_FORGED) == 0 && colony.stat(STAT_SELF) == 0) {
            return "";
        }
        return " | кузня: заказов " + pending + (ready > 0 ? " (готово " + ready + ")" : "")
                + ", выковано " + colony.stat(STAT_FORGED)
                + ", выдано без кузни " + colony.stat(STAT_SELF)
                + ", отказов по железу " + colony.stat(STAT_SHORT_IRON);
    }

    /** Копия текущей очереди заказов. */
    public static List<Order> orders(ColonyState colony) {
        load(colony);
        ArrayDeque<Order> q = QUEUES.get(colony.id);
        // A new list, or an immutable empty one when the colony has no queue.
        return q == null ? List.of() : new ArrayList<>(q);
    }

    /**
     * Заказ кузнецу. {@code since} — игровое время постановки или выковки;
     * у разобранных из сейва — 0.
     */
    public record Order(UUID who, String name, Item item, int iron, int gems, long since) {
    }
}
