/*
 * Builds the contents of dungeon chests from a seeded RandomSource, scaled by the dungeon tier
 * held in DungeonState. The public fill and fillReward methods derive a seed. The private fill
 * then either stocks a rest-floor chest with supplies, or builds a list of guaranteed items plus
 * weighted rolls and deals them into random free slots. roll, rare, weapon, tool, relic, book and
 * the armor builders each return one stack, enchanted through the level's registries and given
 * attribute modifiers that named() turns into lore lines. While a fill runs, a thread-local Pick
 * records the variants already handed out, so the rotation pickers avoid repeats within one chest.
 */
package ru.elnofen.core.dungeon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimMaterials;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.item.equipment.trim.TrimPatterns;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import ru.elnofen.core.player.Books;
import ru.elnofen.core.player.SettlementBooks;

/**
 * All state is static. The lookup tables are fixed once the class loads, and the only mutable
 * piece is the per-thread Pick, which exists only while one fill runs.
 */
public final class DungeonLoot {

    private DungeonLoot() {}

    // уже выданные варианты в пределах одного заполнения сундука: ротация берёт следующий
    // свободный вместо голого nextInt(size)
    private static final class Pick {
        /**
         * Holds name indices taken from WEAPON_NAMES rows, not positions in a row. The rows hold
         * disjoint numbers, so two weapon kinds never block each other.
         */
        final Set<Integer> weaponNames = new HashSet<>();
        final Set<Relic> relics = new HashSet<>();
        /**
         * Positions in TOOL_COMBOS.
         */
        final Set<Integer> tools = new HashSet<>();
        /**
         * Positions in SUPPLIES.
         */
        final Set<Integer> supplies = new HashSet<>();
    }
    /**
     * Null outside a fill. fill and fillSupplies install a fresh Pick and restore the previous
     * value in finally. Public helpers such as roll or tool, called on their own, therefore fall
     * back to a plain random choice, and a nested fill does not overwrite an outer fill's record.
     */
    private static final ThreadLocal<Pick> PICK = new ThreadLocal<>();

    /**
     * Starts at a random position and walks forward cyclically, returning the first index that
     * used.add accepts, which both tests and records it. Example: size 6, start 4, used {4, 5}: 4
     * and 5 are taken, so 0 is returned and added. Once every index is used it returns start, so
     * repeats begin only after the whole range is spent. A null set returns start at once. size
     * must be positive because it bounds nextInt.
     */
    private static int rotate(RandomSource r, int size, Set<Integer> used) {
        int start = r.nextInt(size);
        for (int k = 0; k < size; k++) {
            int v = (start + k) % size;
            if (used == null || used.add(v)) return v;
        }
        return start;
    }

    /**
     * Same cyclic walk as rotate, but over the values of one WEAPON_NAMES row, and the used set
     * stores the name index itself. With row {0, 16, 17} and 16 already given, a start at 16
     * yields 17.
     */
    private static int weaponName(RandomSource r, int[] pool) {
        Pick p = PICK.get();
        Set<Integer> used = p == null ? null : p.weaponNames;
        int start = r.nextInt(pool.length);
        for (int k = 0; k < pool.length; k++) {
            int v = pool[(start + k) % pool.length];
            if (used == null || used.add(v)) return v;
        }
        return pool[start];
    }

    /**
     * Cyclic walk over the tier-filtered pool, recording Relic constants in the current Pick. When
     * every relic in the pool has already appeared in this fill, the one at the random start is
     * repeated. pool must not be empty, since its size bounds nextInt.
     */
    private static Relic chooseRelic(RandomSource r, List<Relic> pool) {
        Pick p = PICK.get();
        Set<Relic> used = p == null ? null : p.relics;
        int start = r.nextInt(pool.size());
        for (int k = 0; k < pool.size(); k++) {
            Relic v = pool.get((start + k) % pool.size());
            if (used == null || used.add(v)) return v;
        }
        return pool.get(start);
    }

    /**
     * Material set for generated gear. CHAIN keeps iron weapons and pickaxe and changes only the
     * four armor pieces.
     */
    private enum Grade {
        IRON(Items.IRON_SWORD, Items.IRON_AXE, Items.IRON_PICKAXE,
            Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS),
        CHAIN(Items.IRON_SWORD, Items.IRON_AXE, Items.IRON_PICKAXE,
            Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
        DIAMOND(Items.DIAMOND_SWORD, Items.DIAMOND_AXE, Items.DIAMOND_PICKAXE,
            Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
        NETHERITE(Items.NETHERITE_SWORD, Items.NETHERITE_AXE, Items.NETHERITE_PICKAXE,
            Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);

        final Item sword, axe, pickaxe, helmet, chestplate, leggings, boots;
        Grade(Item sword, Item axe, Item pickaxe, Item helmet, Item chestplate, Item leggings, Item boots) {
            this.sword = sword; this.axe = axe; this.pickaxe = pickaxe;
            this.helmet = helmet; this.chestplate = chestplate; this.leggings = leggings; this.boots = boots;
        }
        /**
         * Slot 0 is the helmet, 1 the chestplate, 2 the leggings. Any other value, negatives
         * included, gives boots, so callers pass nextInt(4) to cover all four evenly.
         */
        Item armor(int slot) {
            return switch (slot) {
                case 0 -> helmet;
                case 1 -> chestplate;
                case 2 -> leggings;
                default -> boots;
            };
        }
    }

    /**
     * One modifier id shared by every tool bonus. tool() adds exactly one modifier under it per
     * stack, and its elnofen namespace is what lets describe() list it.
     */
    private static final Identifier TOOL_BONUS =
        Identifier.fromNamespaceAndPath("elnofen", "tool_bonus");

    // ключ строки описания бонуса и множитель для показа его величины
    private record Effect(String key, double scale) {}

    /**
     * describe() multiplies the modifier amount by scale before formatting. Multiplier attributes
     * use 100, so 0.08 reads as 8, and max health uses 0.5, so a +4 modifier reads as 2. A
     * modifier whose attribute is missing here never gets a lore line.
     */
    private static final Map<Attribute, Effect> EFFECTS = Map.ofEntries(
        Map.entry(Attributes.MAX_HEALTH.value(), new Effect("max_health", 0.5)),
        Map.entry(Attributes.MOVEMENT_SPEED.value(), new Effect("movement_speed", 100)),
        Map.entry(Attributes.ATTACK_SPEED.value(), new Effect("attack_speed", 100)),
        Map.entry(Attributes.BLOCK_BREAK_SPEED.value(), new Effect("block_break_speed", 100)),
        Map.entry(Attributes.KNOCKBACK_RESISTANCE.value(), new Effect("knockback_resistance", 100)),
        Map.entry(Attributes.ATTACK_DAMAGE.value(), new Effect("attack_damage", 1)),
        Map.entry(Attributes.ATTACK_KNOCKBACK.value(), new Effect("attack_knockback", 1)),
        Map.entry(Attributes.ARMOR.value(), new Effect("armor", 1)),
        Map.entry(Attributes.ARMOR_TOUGHNESS.value(), new Effect("armor_toughness", 1)),
        Map.entry(Attributes.SAFE_FALL_DISTANCE.value(), new Effect("safe_fall_distance", 1)),
        Map.entry(Attributes.BLOCK_INTERACTION_RANGE.value(), new Effect("block_interaction_range", 1)));

    // индексы имён оружия по видам, ключи elnofen.dungeon.relic.<n>
    private static final int[][] WEAPON_NAMES = {
        {0, 16, 17}, {1, 18, 19}, {2, 20, 21}, {3, 22, 23}, {4, 24, 25}, {5, 26, 27}, {38, 39, 40},
    };

    /**
     * One attribute bonus a generated tool can carry. amounts holds three magnitudes indexed by
     * rank(), low to high, so HEALTH gives +2, +4 or +6 max health.
     */
    private enum Bonus {
        HEALTH("health", Attributes.MAX_HEALTH, Operation.ADD_VALUE, 2, 4, 6),
        /**
         * ADD_MULTIPLIED_TOTAL amounts are fractions of the final value, so 0.05 is five percent.
         */
        SPEED("speed", Attributes.MOVEMENT_SPEED, Operation.ADD_MULTIPLIED_TOTAL, 0.05, 0.08, 0.12),
        ATTACK_SPEED("attack_speed", Attributes.ATTACK_SPEED, Operation.ADD_MULTIPLIED_TOTAL, 0.10, 0.15, 0.20),
        MINING("mining", Attributes.BLOCK_BREAK_SPEED, Operation.ADD_MULTIPLIED_TOTAL, 0.15, 0.25, 0.40),
        FALL("fall", Attributes.SAFE_FALL_DISTANCE, Operation.ADD_VALUE, 2, 3, 4),
        DAMAGE("damage", Attributes.ATTACK_DAMAGE, Operation.ADD_VALUE, 1, 1.5, 2),
        REACH("reach", Attributes.BLOCK_INTERACTION_RANGE, Operation.ADD_VALUE, 0.5, 0.75, 1),
        TOUGH("tough", Attributes.KNOCKBACK_RESISTANCE, Operation.ADD_VALUE, 0.05, 0.10, 0.15);

        /**
         * Last segment of the tool name key elnofen.dungeon.tool.<kind>.<bonus>.
         */
        final String key;
        final Holder<Attribute> attribute;
        final Operation op;
        /**
         * Needs at least three entries, because rank() can return 2.
         */
        final double[] amounts;
        Bonus(String key, Holder<Attribute> attribute, Operation op, double... amounts) {
            this.key = key; this.attribute = attribute; this.op = op; this.amounts = amounts;
        }
    }

    /**
     * Each kind lists five bonuses, so TOOL_COMBOS ends up with twenty pairs.
     */
    private enum ToolKind {
        SWORD("sword", Bonus.HEALTH, Bonus.SPEED, Bonus.ATTACK_SPEED, Bonus.DAMAGE, Bonus.REACH),
        AXE("axe", Bonus.HEALTH, Bonus.ATTACK_SPEED, Bonus.SPEED, Bonus.DAMAGE, Bonus.TOUGH),
        PICKAXE("pickaxe", Bonus.MINING, Bonus.HEALTH, Bonus.SPEED, Bonus.REACH, Bonus.FALL),
        BOW("bow", Bonus.SPEED, Bonus.HEALTH, Bonus.FALL, Bonus.TOUGH, Bonus.DAMAGE);

        final String key;
        final Bonus[] bonuses;
        ToolKind(String key, Bonus... bonuses) { this.key = key; this.bonuses = bonuses; }
        /**
         * BOW always gives a plain bow whatever the grade. The other kinds take the grade's
         * matching item, so a CHAIN sword is an iron sword.
         */
        Item item(Grade grade) {
            return switch (this) {
                case SWORD -> grade.sword;
                case AXE -> grade.axe;
                case PICKAXE -> grade.pickaxe;
                case BOW -> Items.BOW;
            };
        }
    }

    private record ToolCombo(ToolKind kind, Bonus bonus) {}

    // плоский список пар инструмент×бонус, ротация по нему покрывает все комбинации
    private static final List<ToolCombo> TOOL_COMBOS = buildToolCombos();

    /**
     * Order is kind by kind in enum order, then each kind's bonus list, so index 0 is SWORD with
     * HEALTH and index 19 is BOW with DAMAGE. List.copyOf makes the result unmodifiable.
     */
    private static List<ToolCombo> buildToolCombos() {
        List<ToolCombo> combos = new ArrayList<>();
        for (ToolKind kind : ToolKind.values()) {
            for (Bonus bonus : kind.bonuses) combos.add(new ToolCombo(kind, bonus));
        }
        return List.copyOf(combos);
    }

    /**
     * The seed combines the dungeon seed, chest index and respawn count, so a chest refilled in
     * the same respawn gets identical contents and a new respawn reshuffles it. Example: seed 1,
     * index 2, respawns 0 gives 31 + 15838 = 15869. The arithmetic is long, so large values wrap
     * instead of failing.
     */
    public static void fill(ServerLevel level, DungeonState st, RandomizableContainerBlockEntity chest, int index, boolean reduced) {
        fill(level, st, chest, index, reduced,
            RandomSource.create(st.seed * 31L + index * 7919L + st.respawns * 104729L));
    }

    // награда за зачистку: обычное заполнение плюс шанс книги в свободный слот
    public static void fillReward(ServerLevel level, DungeonState st, RandomizableContainerBlockEntity chest) {
        // Unlike fill, the seed mixes in the clear count and the current game time, so repeated
        // rewards differ even in the same dungeon.
        RandomSource r = RandomSource.create(st.seed * 31L + 24301L + st.clears * 7919L + level.getGameTime());
        // Uses index 0, so room kind, rest-floor and boss-chest checks read chest spot 0. As a
        // non-reduced index-0 fill it also gets the extra rolls and the guaranteed rare item.
        fill(level, st, chest, 0, false, r);
        // Tier 2 and up only. The base percentage is 10 from tier 4, else 4, scaled by
        // bookChanceMult and compared with an integer roll of 0 to 99. Example: multiplier 1.5 at
        // tier 3 gives 6.0, so rolls 0 to 5 pass.
        if (st.tier >= 2
                && r.nextInt(100) < (st.tier >= 4 ? 10.0 : 4.0) * DungeonConfig.bookChanceMult) {
            // The same RandomSource continues here, so the book's outcome depends on how many
            // values fill has already consumed.
            ItemStack book = Books.random(r, st.tier);
            // Scans each slot once from a random offset and puts the book in the first empty one.
            // If the chest is full the book is dropped, and an empty book stack skips the scan.
            int n = chest.getContainerSize(), start = r.nextInt(n);
            for (int i = 0; i < n && !book.isEmpty(); i++) {
                int s = (start + i) % n;
                if (chest.getItem(s).isEmpty()) {
                    chest.setItem(s, book);
                    chest.setChanged();
                    return;
                }
            }
        }
    }

    // таблицы лута рассчитаны до тира 5, выше тир срезается
    private static int tableTier(int tier) {
        // Tier 7 becomes 5 and tiers up to 5 pass through unchanged. Callers that want scaling
        // past 5 add (tier - lt) / 2 themselves.
        return Math.min(tier, 5);
    }

    // шанс книги в боссовом сундуке, в процентах
    public static int bookChance(int tier) {
        // Stepped table by tier, then scaled and rounded. Example: tier 4 with multiplier 1.5
        // gives 30 * 1.5 = 45. In this class only bossTreasure reads it.
        int base = tier >= 7 ? 60 : tier >= 5 ? 40 : tier >= 4 ? 30
            : tier >= 3 ? 15 : tier >= 2 ? 8 : 4;
        return (int) Math.round(base * DungeonConfig.bookChanceMult);
    }

    // шанс руны в сундуке по типу комнаты: библиотека, сокровищница, остальные
    private static double chestBookChance(DungeonLayout.RoomKind room) {
        // Returns a percentage. bookChest compares it with nextDouble() * 100, so 2.5 means 2.5
        // percent, and a result of 0 or less leaves the room out.
        double base = switch (room) {
            case LIBRARY -> DungeonConfig.bookLibraryChance;
            case TREASURY -> DungeonConfig.bookTreasuryChance;
            default -> DungeonConfig.bookChestChance;
        };
        return base * DungeonConfig.bookChanceMult;
    }

    // индекс единственного сундука данжа с руной или -1; сундуки босса и привала не участвуют
    public static int bookChest(DungeonState st) {
        // Each chest's roll uses its own RandomSource seeded from the dungeon seed, its index and
        // BOOK_SALT, with no respawn or clear count, so the answer is fixed for a dungeon. The
        // first index whose roll passes wins, so lower indices take precedence and at most one
        // chest is returned. fill calls this once per chest and repeats the whole scan each time.
        for (int i = 0; i < st.chestSpots.size(); i++) {
            if (st.isBossChest(i)) continue;
            BlockPos pos = st.chestSpots.get(i);
            if (st.floorKindAt(pos) == DungeonLayout.FloorKind.REST) continue; // снабжение, не сокровище
            double chance = chestBookChance(st.roomKindAt(pos));
            if (chance <= 0) continue;
            if (RandomSource.create(st.seed * 31L + i * 7919L + BOOK_SALT).nextDouble() * 100 < chance) return i;
        }
        return -1;
    }
    // случайный набор снабжения сундука привала: еда, зелья, стрелы, факелы
    private static void fillSupplies(RandomizableContainerBlockEntity chest, RandomSource r, int tier) {
        // Emptied first, so any slot the loop never hits stays empty.
        chest.clearContent();
        int size = chest.getContainerSize();
        // Six to eight stacks are attempted.
        int kinds = 6 + r.nextInt(3);
        // Keeps any outer Pick and installs a fresh one, so supply() rotates through SUPPLIES
        // within this chest only.
        Pick prev = PICK.get();
        PICK.set(new Pick());
        try {
            for (int i = 0; i < kinds; i++) {
                // Six equally likely kinds. Cases 0 to 2 go to the shared helpers, and the rest
                // are plain torches, golden apples or bread.
                ItemStack s = switch (r.nextInt(6)) {
                    case 0 -> supply(r, tier);
                    case 1 -> potion(r, tier);
                    case 2 -> arrows(r, tier);
                    case 3 -> new ItemStack(Items.TORCH, 6 + r.nextInt(7));
                    case 4 -> new ItemStack(Items.GOLDEN_APPLE, 1 + r.nextInt(2));
                    default -> new ItemStack(Items.BREAD, 4 + r.nextInt(5));
                };
                // Slots are drawn with replacement. When the drawn slot already holds a stack, the
                // new one is discarded, so a chest can end with fewer stacks than kinds.
                int slot = r.nextInt(size);
                if (chest.getItem(slot).isEmpty()) chest.setItem(slot, s);
            }
        } finally {
            PICK.set(prev);
        }
        // Marks the block entity as changed so the new contents are saved.
        chest.setChanged();
    }

    private static final long BOOK_SALT = 0xB00CL; // фиксированная соль броска руны для сундука

    /**
     * Stocks one chest in three stages: build a hand of stacks in priority order, clear the chest,
     * then deal the hand into distinct random slots. The thread-local Pick covers the whole hand,
     * so the rotation helpers avoid repeats inside this chest.
     */
    private static void fill(ServerLevel level, DungeonState st, RandomizableContainerBlockEntity chest, int index, boolean reduced, RandomSource r) {
        // сундуки привала -- снабжение, не сокровища: еда, зелья, факелы
        if (index >= 0 && index < st.chestSpots.size()
                && st.floorKindAt(st.chestSpots.get(index)) == DungeonLayout.FloorKind.REST) {
            fillSupplies(chest, r, st.tier);
            return;
        }
        // тип комнаты по точке сундука
        DungeonLayout.RoomKind room = index >= 0 && index < st.chestSpots.size()
            ? st.roomKindAt(st.chestSpots.get(index)) : DungeonLayout.RoomKind.PLAIN;
        // Treasury rooms count as boss chests for roll count and rare odds. bossMain needs a real
        // boss chest, and only the first one, so the boss treasure goes to that chest alone.
        boolean boss = st.isBossChest(index) || room == DungeonLayout.RoomKind.TREASURY;
        boolean bossMain = st.isBossChest(index) && index == st.firstBossChest();
        int tier = st.tier;
        int lt = tableTier(tier);
        // тир выше табличного добавляет броски с делителем 2
        int rolls = (boss ? 8 : 4) + lt + r.nextInt(3) + (tier - lt) / 2;
        if (boss && tier >= 4) rolls += 2;
        // Chest 0, unless reduced, gets one extra roll at tiers up to 2, two at tier 3 and three
        // from tier 4.
        if (index == 0 && !reduced) rolls += tier >= 4 ? 3 : tier >= 3 ? 2 : 1;
        // урезанная раздача: 60% бросков, не меньше двух
        if (reduced) rolls = Math.max(2, rolls * 6 / 10);
        // Fresh Pick for this chest. The previous value, null unless fills are nested, comes back
        // in finally even if a registry lookup throws.
        Pick prev = PICK.get();
        PICK.set(new Pick());
        try {
        // Order matters. Guaranteed items go in first, so when the hand outgrows the chest, the
        // stacks lost are the trailing random rolls.
        List<ItemStack> hand = new ArrayList<>(rolls + 6);
        if (index == 0 && !reduced) hand.add(rare(level, r, tier));
        if (bossMain) hand.addAll(bossTreasure(level, r, tier, reduced));
        if (room == DungeonLayout.RoomKind.LIBRARY) hand.add(book(level, r, tier)); // библиотека: случайная книга
        // Left out of the main boss chest and of reduced fills.
        if (!reduced && !bossMain && index == bookChest(st)) hand.add(Books.random(r, tier));
        for (int i = 0; i < rolls; i++) hand.add(roll(level, r, tier, boss));

        chest.clearContent();
        int size = chest.getContainerSize();
        // Free slot numbers. Removing a random element deals the stacks into distinct slots in
        // random order.
        List<Integer> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) slots.add(i);
        for (ItemStack stack : hand) {
            if (slots.isEmpty()) break; // предметов больше мест: лишнее сгорает, сундук полон
            // Empty stacks are skipped without taking a slot or consuming a random draw.
            if (stack.isEmpty()) continue;
            // remove(int) on a List<Integer> removes by position and returns the stored slot
            // number, not a value lookup.
            chest.setItem(slots.remove(r.nextInt(slots.size())), stack);
        }
        // Saves the new contents, as in fillSupplies.
        chest.setChanged();
        } finally {
            PICK.set(prev);
        }
    }

    /**
     * Armor and totem come first, so a reduced fill still returns those two. The netherite
     * thresholds add up: tier 10 yields three netherite pieces, one from the first line and one
     * each at tiers 8 and 10.
     */
    private static List<ItemStack> bossTreasure(ServerLevel level, RandomSource r, int tier, boolean reduced) {
        List<ItemStack> out = new ArrayList<>(8);
        out.add(tier >= 7 ? netheriteArmor(level, r, tier) : tier >= 4 ? diamondArmor(level, r, tier) : plainArmor(level, r, Grade.IRON, tier));
        out.add(new ItemStack(Items.TOTEM_OF_UNDYING));
        // урезанная раздача -- только броня и тотем
        if (reduced) return out;
        if (tier >= 8) out.add(netheriteArmor(level, r, tier));
        if (tier >= 10) out.add(netheriteArmor(level, r, tier));
        out.add(tier >= 6 ? new ItemStack(Items.ENCHANTED_GOLDEN_APPLE) : new ItemStack(Items.GOLDEN_APPLE, 2));
        // Tier 9 and up gives 2. Tiers 7 and 8 give 1, or 2 on a 30% roll. Tiers 5 and 6 give 1 on
        // a 30% roll. Lower tiers give none, and the && means the roll is drawn only from tier 5.
        int ingots = tier >= 9 ? 2 : tier >= 7 ? 1 + (r.nextInt(10) < 3 ? 1 : 0)
            : tier >= 5 && r.nextInt(10) < 3 ? 1 : 0;
        if (ingots > 0) out.add(new ItemStack(Items.NETHERITE_INGOT, ingots));
        out.add(relic(level, r, tier));
        // Guaranteed from tier 9 and a coin flip at tiers 7 and 8. The || order draws the coin
        // only at those two tiers.
        if (tier >= 7 && (tier >= 9 || r.nextBoolean()))
            out.add(new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
        // Ten percent from tier 9. The wings get Unbreaking III and an EPIC custom name.
        if (tier >= 9 && r.nextInt(100) < 10) {
            ItemStack wings = new ItemStack(Items.ELYTRA);
            enchant(level, wings, Enchantments.UNBREAKING, 3);
            out.add(named(wings, "elnofen.dungeon.fun.wings", Rarity.EPIC));
        }
        if (r.nextInt(100) < bookChance(tier)) out.add(Books.random(r, tier));
        // From tier 4 a settlement book is rolled at 15, 25 or 40 percent by tier band, and an
        // empty result is left out.
        if (tier >= 4 && r.nextInt(100) < (tier >= 8 ? 40 : tier >= 6 ? 25 : 15)) {
            ItemStack sb = SettlementBooks.random(r, tier);
            if (!sb.isEmpty()) out.add(sb);
        }
        return out;
    }

    /**
     * Example: a tier 3 ordinary chest gives 4 + 9 = 13 percent. A tier 5 boss chest gives 4 + 15
     * + 6 = 25, capped at 24.
     */
    public static ItemStack roll(ServerLevel level, RandomSource r, int tier, boolean boss) {
        int lt = tableTier(tier);
        int rareChance = Math.min(24, 4 + lt * 3 + (boss ? 6 : 0));
        if (r.nextInt(100) < rareChance) return rare(level, r, tier);

        // взвешенный выбор: из w по очереди вычитаются веса позиций
        int netherite = (lt >= 5 ? 3 : lt >= 4 ? 2 : 0) + (tier - lt) / 2;
        int totemW = tier >= 5 ? 1 : 0;
        int ironKit = 12;
        // The total weight is 136 + netherite + totemW, and the listed branches use 129 +
        // netherite + totemW, which leaves 7 for the final food branch. Example at tier 7:
        // netherite is 3 + 1 = 4 and totemW is 1, so w is drawn from 0 to 140.
        int w = r.nextInt(124 + netherite + totemW + ironKit);
        final int funW = 4;
        if ((w -= funW) < 0) return fun(r, tier);
        if ((w -= 12) < 0) return book(level, r, tier);
        if ((w -= 9) < 0) return potion(r, tier);
        if ((w -= 6) < 0) return arrows(r, tier);
        if ((w -= 9) < 0) {
            // Enchanted apple odds: 1 in 6 from tier 6, 1 in 12 at tiers 4 and 5, 1 in 20 below
            // that.
            boolean enchanted = tier >= 6 ? r.nextInt(6) == 0 : r.nextInt(tier >= 4 ? 12 : 20) == 0;
            return enchanted
                ? new ItemStack(Items.ENCHANTED_GOLDEN_APPLE)
                : new ItemStack(Items.GOLDEN_APPLE, 1 + r.nextInt(Math.max(1, tier)));
        }
        // Tier 7 and up always gives an ingot. Tiers 5 and 6 give an ingot one time in four, else
        // one or two scrap. Lower tiers give one scrap.
        if ((w -= netherite) < 0) {
            if (tier >= 7) return new ItemStack(Items.NETHERITE_INGOT);
            if (tier >= 5) return r.nextInt(4) == 0
                ? new ItemStack(Items.NETHERITE_INGOT)
                : new ItemStack(Items.NETHERITE_SCRAP, 1 + r.nextInt(2));
            return new ItemStack(Items.NETHERITE_SCRAP);
        }
        if ((w -= ironKit) < 0) return ironKit(level, r, tier);
        // Example at tier 2: 2 + nextInt(10) gives 2 to 11 emeralds.
        if ((w -= 12) < 0) return new ItemStack(Items.EMERALD, 2 + r.nextInt(4 + tier * 3));
        if ((w -= 10) < 0) return new ItemStack(Items.DIAMOND, 1 + r.nextInt(1 + tier / 2));
        if ((w -= 8) < 0) return minerals(r, tier);
        if ((w -= 8) < 0) return new ItemStack(Items.EXPERIENCE_BOTTLE, 3 + r.nextInt(6));
        if ((w -= 6) < 0) return new ItemStack(Items.ENDER_PEARL, 1 + r.nextInt(3));
        if ((w -= 6) < 0) return new ItemStack(Items.IRON_INGOT, 3 + r.nextInt(6));
        if ((w -= 6) < 0) return new ItemStack(Items.GOLD_INGOT, 2 + r.nextInt(5));
        if ((w -= 5) < 0) return new ItemStack(Items.ARROW, 8 + r.nextInt(16));
        if ((w -= 4) < 0) return new ItemStack(Items.AMETHYST_SHARD, 2 + r.nextInt(5));
        if ((w -= 3) < 0) return new ItemStack(Items.NAME_TAG);
        if ((w -= 2) < 0) return disc(r);
        if ((w -= 7) < 0) return supply(r, tier);
        // A zero weight never matches, since w is still non-negative here, so the totem appears
        // only from tier 5.
        if ((w -= totemW) < 0) return new ItemStack(Items.TOTEM_OF_UNDYING);
        return r.nextBoolean()
            ? new ItemStack(Items.BREAD, 3 + r.nextInt(4))
            : new ItemStack(Items.COOKED_BEEF, 2 + r.nextInt(3));
    }

    /**
     * Three equal cases. Lapis and quartz counts grow with tier and copper does not.
     */
    private static ItemStack minerals(RandomSource r, int tier) {
        return switch (r.nextInt(3)) {
            case 0 -> new ItemStack(Items.LAPIS_LAZULI, 4 + r.nextInt(8 + tier * 2));
            case 1 -> new ItemStack(Items.QUARTZ, 4 + r.nextInt(6 + tier * 2));
            default -> new ItemStack(Items.COPPER_INGOT, 3 + r.nextInt(6));
        };
    }

    /**
     * Ten discs, drawn evenly by disc().
     */
    private static final Item[] DISCS = {
        Items.MUSIC_DISC_13, Items.MUSIC_DISC_CAT, Items.MUSIC_DISC_BLOCKS, Items.MUSIC_DISC_MALL,
        Items.MUSIC_DISC_STRAD, Items.MUSIC_DISC_WARD, Items.MUSIC_DISC_11, Items.MUSIC_DISC_WAIT,
        Items.MUSIC_DISC_FAR, Items.MUSIC_DISC_CHIRP,
    };

    private static ItemStack disc(RandomSource r) {
        return new ItemStack(DISCS[r.nextInt(DISCS.length)]);
    }

    /**
     * Each result gets a custom name, a lore key and UNCOMMON rarity through named(). These items
     * carry no elnofen modifiers, so no bonus lines are added.
     */
    private static ItemStack fun(RandomSource r, int tier) {
        return switch (r.nextInt(3)) {
            case 0 -> named(new ItemStack(Items.FIREWORK_ROCKET, 4 + r.nextInt(5)),
                "elnofen.dungeon.fun.signal", Rarity.UNCOMMON);
            case 1 -> named(new ItemStack(Items.GUNPOWDER, 3 + r.nextInt(3 + tier)),
                "elnofen.dungeon.fun.dust", Rarity.UNCOMMON);
            default -> named(new ItemStack(Items.TORCH, 8 + r.nextInt(9)),
                "elnofen.dungeon.fun.torch", Rarity.UNCOMMON);
        };
    }

    // предмет, базовое количество и разброс сверху
    private record Supply(Item item, int base, int extra) {}

    /**
     * Position sets the name key, since entry i is named elnofen.dungeon.supply.<i>. Reordering
     * entries changes which name each item shows.
     */
    private static final Supply[] SUPPLIES = {
        new Supply(Items.GOLDEN_CARROT, 4, 6), new Supply(Items.COOKED_PORKCHOP, 4, 5),
        new Supply(Items.COOKED_MUTTON, 4, 5), new Supply(Items.PUMPKIN_PIE, 2, 4),
        new Supply(Items.HONEY_BOTTLE, 2, 3), new Supply(Items.DRIED_KELP, 8, 12),
    };

    /**
     * Rotates through SUPPLIES with the current Pick, then rolls the count as base plus 0 to extra
     * - 1, so golden carrots come as 4 to 9. The extra > 0 guard keeps a zero bound away from
     * nextInt.
     */
    private static ItemStack supply(RandomSource r, int tier) {
        Pick p = PICK.get();
        int i = rotate(r, SUPPLIES.length, p == null ? null : p.supplies);
        Supply s = SUPPLIES[i];
        int n = s.base + (s.extra > 0 ? r.nextInt(s.extra) : 0);
        return named(new ItemStack(s.item, n), "elnofen.dungeon.supply." + i, Rarity.UNCOMMON);
    }

    /**
     * Four bands on k: 40% armor, 25% iron sword or axe, 15% iron pickaxe, 20% ingots. grade is
     * drawn before k is checked, so it uses a random value even when only the armor branch reads
     * it.
     */
    private static ItemStack ironKit(ServerLevel level, RandomSource r, int tier) {
        int lt = tableTier(tier);
        int k = r.nextInt(100);
        Grade grade = r.nextInt(3) == 0 ? Grade.CHAIN : Grade.IRON;
        if (k < 40) {
            ItemStack armor = new ItemStack(grade.armor(r.nextInt(4)));
            // Protection level is 1 to max(1, lt / 2), so 1 or 2 at lt 5.
            if (r.nextBoolean()) enchant(level, armor, Enchantments.PROTECTION, 1 + r.nextInt(Math.max(1, lt / 2)));
            return armor;
        }
        if (k < 65) {
            ItemStack weapon = new ItemStack(r.nextBoolean() ? Items.IRON_SWORD : Items.IRON_AXE);
            if (r.nextBoolean()) enchant(level, weapon, Enchantments.SHARPNESS, 1 + r.nextInt(Math.max(1, lt / 2)));
            return weapon;
        }
        if (k < 80) {
            ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
            if (r.nextBoolean()) enchant(level, pickaxe, Enchantments.EFFICIENCY, 1 + r.nextInt(2));
            return pickaxe;
        }
        return new ItemStack(Items.IRON_INGOT, 4 + r.nextInt(6));
    }

    /**
     * Half the results are spectral arrows. The rest are one of six tipped types, 6 to 16 of them,
     * with strong harming replacing harming from tier 3.
     */
    private static ItemStack arrows(RandomSource r, int tier) {
        if (r.nextBoolean()) return new ItemStack(Items.SPECTRAL_ARROW, 8 + r.nextInt(16));
        Holder<Potion> potion = switch (r.nextInt(6)) {
            case 0 -> Potions.POISON;
            case 1 -> Potions.SLOWNESS;
            case 2 -> Potions.WEAKNESS;
            case 3 -> tier >= 3 ? Potions.STRONG_HARMING : Potions.HARMING;
            case 4 -> Potions.LONG_POISON;
            default -> Potions.LONG_SLOWNESS;
        };
        return PotionContents.createItemStack(Items.TIPPED_ARROW, potion).copyWithCount(6 + r.nextInt(11));
    }

    /**
     * Thirteen equally likely potions. From tier 2, healing, strength, swiftness, regeneration and
     * leaping switch to their strong forms.
     */
    public static ItemStack potion(RandomSource r, int tier) {
        int i = r.nextInt(13);
        Holder<Potion> potion = switch (i) {
            case 0 -> tier >= 2 ? Potions.STRONG_HEALING : Potions.HEALING;
            case 1 -> tier >= 2 ? Potions.STRONG_STRENGTH : Potions.STRENGTH;
            case 2 -> tier >= 2 ? Potions.STRONG_SWIFTNESS : Potions.SWIFTNESS;
            case 3 -> Potions.LONG_FIRE_RESISTANCE;
            case 4 -> tier >= 2 ? Potions.STRONG_REGENERATION : Potions.REGENERATION;
            case 5 -> Potions.LONG_NIGHT_VISION;
            case 6 -> Potions.TURTLE_MASTER;
            case 7 -> tier >= 2 ? Potions.STRONG_LEAPING : Potions.LEAPING;
            case 8 -> Potions.LONG_WATER_BREATHING;
            case 9 -> Potions.LONG_INVISIBILITY;
            case 10 -> Potions.LONG_STRENGTH;
            case 11 -> Potions.LONG_SWIFTNESS;
            default -> Potions.LONG_SLOW_FALLING;
        };
        // лечение и сила иногда выпадают взрывными
        Item item = (i == 0 || i == 1) && r.nextBoolean() ? Items.SPLASH_POTION : Items.POTION;
        return PotionContents.createItemStack(item, potion);
    }

    /**
     * Twenty buckets: 5 weapon, 5 tool, 4 armor, 3 relic, 3 book. The book gets tier + 1, which
     * raises its levels and makes LUNGE possible from tier 4.
     */
    public static ItemStack rare(ServerLevel level, RandomSource r, int tier) {
        int i = r.nextInt(20);
        if (i < 5) return weapon(level, r, tier);
        if (i < 10) return tool(level, r, tier);
        if (i < 14) return armor(level, r, tier);
        return i < 17 ? relic(level, r, tier) : book(level, r, tier + 1);
    }

    /**
     * Tier bands are up to 2, 3 to 4, 5 to 6, 7 to 8, and 9 and up. Example at tier 5: a roll of
     * 24 gives IRON and a roll of 90 gives NETHERITE. It uses the raw tier, so the odds keep
     * shifting above table tier 5.
     */
    private static Grade grade(RandomSource r, int tier) {
        int roll = r.nextInt(100);
        if (tier <= 2) return roll < 65 ? Grade.IRON : Grade.CHAIN;
        if (tier <= 4) return roll < 50 ? Grade.IRON : roll < 70 ? Grade.CHAIN : Grade.DIAMOND;
        if (tier <= 6) return roll < 25 ? Grade.IRON : roll < 90 ? Grade.DIAMOND : Grade.NETHERITE;
        if (tier <= 8) return roll < 15 ? Grade.IRON : roll < 75 ? Grade.DIAMOND : Grade.NETHERITE;
        return roll < 5 ? Grade.IRON : roll < 55 ? Grade.DIAMOND : Grade.NETHERITE;
    }

    /**
     * Gives 0 for tiers up to 2, 1 for tiers 3 and 4, and 2 from tier 5. It indexes Bonus.amounts
     * and sets the tool's rarity.
     */
    private static int rank(int tier) {
        return tier >= 5 ? 2 : tier >= 3 ? 1 : 0;
    }

    /**
     * Enchantments live in a data-driven registry, so holders come from the level's registry
     * access. lookupOrThrow fails if the registry is missing.
     */
    private static HolderLookup.RegistryLookup<Enchantment> enchants(ServerLevel level) {
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
    }

    /**
     * Levels of zero or less are skipped, so formulas that bottom out at 0 just omit the
     * enchantment. Example: Fortune min(2, (lt + 1) / 3) is 0 at lt 1.
     */
    private static void enchant(ServerLevel level, ItemStack stack, ResourceKey<Enchantment> key, int level2) {
        if (level2 > 0) stack.enchant(enchants(level).getOrThrow(key), level2);
    }

    /**
     * Numeric form for WEAPON_NAMES entries and Relic.nameIndex, which share the
     * elnofen.dungeon.relic.<n> key space.
     */
    private static ItemStack named(ItemStack stack, int relicIndex, Rarity rarity) {
        return named(stack, "elnofen.dungeon.relic." + relicIndex, rarity);
    }

    /**
     * Sets the custom name and lore from <key>.name and <key>.lore and colors the name by rarity.
     * It then appends bonus lines built from the stack's modifiers as they are now. It must run
     * after every modifier() call on the stack, because a modifier added later gets no lore line.
     */
    private static ItemStack named(ItemStack stack, String key, Rarity rarity) {
        // EPIC is light purple and RARE is aqua. Every other rarity, including COMMON and
        // UNCOMMON, is yellow.
        ChatFormatting color = switch (rarity) {
            case EPIC -> ChatFormatting.LIGHT_PURPLE;
            case RARE -> ChatFormatting.AQUA;
            default -> ChatFormatting.YELLOW;
        };
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(key + ".name").withStyle(color));
        List<Component> lore = new ArrayList<>(4);
        lore.add(Component.translatable(key + ".lore")
            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // строки бонусов атрибутов, выданных модом
        describe(stack, lore);
        // List.copyOf freezes the lore list before it becomes the component.
        stack.set(DataComponents.LORE, new ItemLore(List.copyOf(lore)));
        stack.set(DataComponents.RARITY, rarity);
        return stack;
    }

    private static void describe(ItemStack stack, List<Component> lore) {
        // Lists only elnofen-namespace modifiers whose attribute is in EFFECTS. Offhand ones
        // are wrapped in the offhand line.
        for (ItemAttributeModifiers.Entry e : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            // Looked up by the attribute value, to match EFFECTS keys built from the Attributes
            // holders.
            Effect effect = EFFECTS.get(e.attribute().value());
            if (effect == null || !e.modifier().id().getNamespace().equals("elnofen")) continue;
            // Example: WIND_BLADE at table tier 3 has scale 2.0, so its speed modifier is 0.06 *
            // 2.0 = 0.12, shown as 0.12 * 100 = 12.
            MutableComponent line = Component.translatable("elnofen.dungeon.effect." + effect.key, fmt(e.modifier().amount() * effect.scale));
            if (e.slot() == EquipmentSlotGroup.OFFHAND) line = Component.translatable("elnofen.dungeon.effect.offhand", line);
            lore.add(line.withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Rounds to one decimal, then drops the decimal when the result is whole: 12.0000001 becomes
     * "12", 2.25 becomes "2.3", and 0.75 becomes "0.8". Locale.ROOT keeps the decimal separator a
     * dot.
     */
    private static String fmt(double value) {
        double v = Math.round(value * 10d) / 10d;
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * kind picks a WEAPON_NAMES row and the item type together: 0 sword, 1 axe, 2 bow, 3 crossbow,
     * 4 trident, 5 mace, 6 netherite spear. The name is chosen from that row before the grade
     * roll, and only the sword and axe use the grade.
     */
    public static ItemStack weapon(ServerLevel level, RandomSource r, int tier) {
        // последний вид оружия доступен только с тира 8
        int kind = r.nextInt(tier >= 8 ? WEAPON_NAMES.length : WEAPON_NAMES.length - 1);
        int name = weaponName(r, WEAPON_NAMES[kind]);
        Grade grade = grade(r, tier);
        int lt = tableTier(tier);

        ItemStack stack;
        switch (kind) {
            case 0 -> {
                stack = new ItemStack(grade.sword);
                // Sharpness is 1 + lt / 2 plus 0 or 1, capped at 5, so 3 or 4 at lt 5.
                enchant(level, stack, Enchantments.SHARPNESS, Math.min(5, 1 + lt / 2 + r.nextInt(2)));
                enchant(level, stack, Enchantments.UNBREAKING, Math.min(3, 1 + lt / 2));
                // This branch runs only from tier 4, where lt is at least 4, so nextInt(lt) always
                // has a positive bound.
                if (tier >= 4 && r.nextBoolean()) enchant(level, stack, Enchantments.FIRE_ASPECT, Math.min(3, 1 + r.nextInt(lt)));
                if (r.nextInt(3) == 0) enchant(level, stack, Enchantments.LOOTING, Math.min(3, 1 + r.nextInt(Math.max(1, lt / 2))));
                // named changes the stack in place, so its return value is not needed here.
                named(stack, name, tier >= 3 ? Rarity.EPIC : Rarity.RARE);
            }
            case 1 -> {
                stack = new ItemStack(grade.axe);
                enchant(level, stack, Enchantments.SHARPNESS, Math.min(5, 1 + lt / 2 + r.nextInt(2)));
                enchant(level, stack, Enchantments.EFFICIENCY, Math.min(4, 1 + lt / 2));
                enchant(level, stack, Enchantments.UNBREAKING, Math.min(3, Math.max(1, lt / 2)));
                named(stack, name, Rarity.RARE);
            }
            case 2 -> {
                stack = new ItemStack(Items.BOW);
                enchant(level, stack, Enchantments.POWER, Math.min(5, 1 + lt / 2 + r.nextInt(2)));
                enchant(level, stack, Enchantments.UNBREAKING, Math.min(3, Math.max(1, lt / 2)));
                if (r.nextBoolean()) enchant(level, stack, Enchantments.FLAME, 1);
                if (tier >= 5 && r.nextBoolean()) enchant(level, stack, Enchantments.INFINITY, 1);
                else enchant(level, stack, Enchantments.PUNCH, 1 + r.nextInt(2));
                named(stack, name, Rarity.RARE);
            }
            case 3 -> {
                stack = new ItemStack(Items.CROSSBOW);
                // Quick Charge at lt 3 is 1 + 0..2 + 1 = 2 to 4, capped at 4. nextInt(lt) needs lt
                // of at least 1.
                enchant(level, stack, Enchantments.QUICK_CHARGE, Math.min(4, 1 + r.nextInt(lt) + (lt >= 3 ? 1 : 0)));
                // One coin picks Multishot or Piercing, and a second coin picks level 1 or a level
                // of 1 + 0..lt, capped at 5.
                enchant(level, stack, r.nextBoolean() ? Enchantments.MULTISHOT : Enchantments.PIERCING,
                    r.nextBoolean() ? 1 : Math.min(5, 1 + r.nextInt(lt + 1)));
                enchant(level, stack, Enchantments.UNBREAKING, Math.min(3, Math.max(1, lt / 2)));
                named(stack, name, Rarity.RARE);
            }
            // Kinds 4 to 6 go through a switch expression that yields the named stack.
            default -> {
                stack = switch (kind) {
                    case 4 -> {
                        ItemStack spear = new ItemStack(Items.TRIDENT);
                        enchant(level, spear, Enchantments.IMPALING, Math.min(4, 1 + lt / 2));
                        enchant(level, spear, Enchantments.LOYALTY, Math.min(3, 1 + r.nextInt(lt + 1)));
                        enchant(level, spear, Enchantments.UNBREAKING, Math.min(3, Math.max(1, lt / 2)));
                        yield named(spear, name, Rarity.RARE);
                    }
                    case 5 -> {
                        ItemStack mace = new ItemStack(Items.MACE);
                        enchant(level, mace, r.nextBoolean() ? Enchantments.DENSITY : Enchantments.BREACH, Math.min(4, 1 + lt / 2));
                        // Wind Burst level is 0 to min(3, lt - 1) and is skipped when 0. From tier
                        // 6 it is raised to at least 1.
                        if (tier >= 2) enchant(level, mace, Enchantments.WIND_BURST, Math.max(tier >= 6 ? 1 : 0, Math.min(3, r.nextInt(lt))));
                        enchant(level, mace, Enchantments.UNBREAKING, Math.min(3, Math.max(1, lt / 2)));
                        yield named(mace, name, tier >= 3 ? Rarity.EPIC : Rarity.RARE);
                    }
                    default -> { // только с тира 8
                        ItemStack halberd = new ItemStack(Items.NETHERITE_SPEAR);
                        enchant(level, halberd, Enchantments.LUNGE, tier >= 8 ? 2 : 1);
                        enchant(level, halberd, Enchantments.UNBREAKING, Math.min(3, Math.max(1, lt / 2)));
                        if (r.nextBoolean()) enchant(level, halberd, Enchantments.MENDING, 1);
                        yield named(halberd, name, Rarity.EPIC);
                    }
                };
            }
        }
        return stack;
    }

    /**
     * Rotates over TOOL_COMBOS, so one fill hands out distinct kind and bonus pairs until all
     * twenty are used. Enchant levels follow the table tier, and bonus size and rarity follow
     * rank. Example: a tier 3 pickaxe with MINING has rank 1, gets a +0.25 multiplied-total
     * modifier and RARE rarity, uses key elnofen.dungeon.tool.pickaxe.mining, and its lore shows
     * 25.
     */
    public static ItemStack tool(ServerLevel level, RandomSource r, int tier) {
        Pick p = PICK.get();
        int ci = rotate(r, TOOL_COMBOS.size(), p == null ? null : p.tools);
        ToolCombo combo = TOOL_COMBOS.get(ci);
        ToolKind kind = combo.kind();
        Bonus bonus = combo.bonus();
        int lt = tableTier(tier);
        int rank = rank(lt);
        // The grade is rolled from the raw tier. BOW ignores it, but the value is still drawn.
        ItemStack stack = new ItemStack(kind.item(grade(r, tier)));

        switch (kind) {
            case SWORD -> {
                enchant(level, stack, Enchantments.SHARPNESS, Math.min(4, 1 + lt / 2 + r.nextInt(2)));
                enchant(level, stack, Enchantments.UNBREAKING, Math.min(3, 1 + lt / 2));
            }
            case AXE -> {
                enchant(level, stack, Enchantments.EFFICIENCY, Math.min(4, 1 + lt / 2));
                enchant(level, stack, Enchantments.SHARPNESS, Math.min(3, Math.max(1, lt / 2)));
            }
            case PICKAXE -> {
                enchant(level, stack, Enchantments.EFFICIENCY, Math.min(4, 1 + lt / 2 + r.nextInt(2)));
                // Fortune is (lt + 1) / 3, capped at 2: 0 and so skipped at lt 1, 1 at lt 2 to 4,
                // 2 at lt 5.
                enchant(level, stack, Enchantments.FORTUNE, Math.min(2, (lt + 1) / 3));
                enchant(level, stack, Enchantments.UNBREAKING, Math.min(3, 1 + lt / 2));
            }
            case BOW -> {
                enchant(level, stack, Enchantments.POWER, Math.min(4, 1 + lt / 2));
                enchant(level, stack, Enchantments.UNBREAKING, Math.min(3, 1 + lt / 2));
            }
        }

        // Added before named() so that describe() finds it. The MAINHAND group makes the bonus
        // count only while the tool is held in the main hand.
        modifier(stack, bonus.attribute, TOOL_BONUS, bonus.amounts[rank], bonus.op, EquipmentSlotGroup.MAINHAND);
        // Rank 2 gives EPIC, rank 1 RARE, rank 0 UNCOMMON.
        Rarity rarity = rank == 2 ? Rarity.EPIC : rank == 1 ? Rarity.RARE : Rarity.UNCOMMON;
        return named(stack, "elnofen.dungeon.tool." + kind.key + "." + bonus.key, rarity);
    }

    // индекс имени в ключах elnofen.dungeon.relic.<n> и минимальный тир выпадения
    private enum Relic {
        /**
         * nameIndex must stay distinct from the WEAPON_NAMES indexes, since both build
         * elnofen.dungeon.relic.<n> keys.
         */
        SWIFT_BOOTS(6, 1),
        WARDEN_SHIELD(11, 1),
        ABYSS_PICK(12, 1),
        BONE_CUIRASS(7, 2),
        STONE_GREAVES(10, 2),
        WIND_BLADE(8, 3),
        PROPHET_HELM(9, 3),
        BONE_WARD(13, 4),
        ASH_AXE(14, 4),
        FURNACE_CROWN(15, 5),
        /**
         * Name indices 6 to 15 and 28 to 37 fill the gaps around the weapon rows' 0 to 5, 16 to 27
         * and 38 to 40.
         */
        SEER_EYE(28, 1),
        IRONHIDE_BOOTS(29, 2),
        TIDE_GREAVES(30, 2),
        HUNTER_LONGBOW(31, 2),
        SILK_HAUBERK(32, 3),
        MARAUDER_CROSSBOW(33, 3),
        GLUTTON_MAUL(34, 3),
        WARLORD_BLADE(35, 4),
        EMBER_TRIDENT(36, 4),
        MOLTEN_DIADEM(37, 5);

        final int nameIndex;
        /**
         * relic() keeps a constant when minTier is at most max(1, tier), so even the lowest tiers
         * draw from the four minTier-1 relics.
         */
        final int minTier;
        Relic(int nameIndex, int minTier) { this.nameIndex = nameIndex; this.minTier = minTier; }
    }

    /**
     * Filters by minTier, picks without repeats within the fill, then builds the item with effects
     * scaled by table tier. named() runs last, so every modifier shows in the lore. The grade is
     * DIAMOND at raw tier 1 or below, else rolled. Relics built on shields, totems, bows,
     * crossbows, maces, tridents or netherite helmets ignore the grade.
     */
    public static ItemStack relic(ServerLevel level, RandomSource r, int rawTier) {
        List<Relic> pool = new ArrayList<>(Relic.values().length);
        for (Relic relic : Relic.values()) if (relic.minTier <= Math.max(1, rawTier)) pool.add(relic);
        Relic chosen = chooseRelic(r, pool);
        Grade grade = rawTier <= 1 ? Grade.DIAMOND : grade(r, rawTier);
        int tier = tableTier(rawTier);
        // scale runs from 1.0 at tier 1 to 3.0 at tier 5. Example, SWIFT_BOOTS at tier 3: speed
        // 0.08 * 2.0 = 0.16, shown as 16, plus 3 armor.
        double scale = 0.5 + 0.5 * tier;
        ItemStack stack = switch (chosen) {
            case SWIFT_BOOTS -> {
                ItemStack boots = new ItemStack(grade.boots);
                enchant(level, boots, Enchantments.FEATHER_FALLING, Math.min(5, 2 + tier));
                enchant(level, boots, Enchantments.UNBREAKING, 3);
                modifier(boots, Attributes.MOVEMENT_SPEED, relicId(chosen, "speed"), 0.08 * scale, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.FEET);
                modifier(boots, Attributes.ARMOR, relicId(chosen, "armor"), 1.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.FEET);
                trim(level, boots, TrimMaterials.AMETHYST, TrimPatterns.WAYFINDER);
                yield boots;
            }
            case WARDEN_SHIELD -> {
                ItemStack shield = new ItemStack(Items.SHIELD);
                enchant(level, shield, Enchantments.UNBREAKING, 3);
                if (tier >= 2) enchant(level, shield, Enchantments.MENDING, 1);
                // OFFHAND modifiers count only while the shield is in the off hand, and describe()
                // wraps their lore lines in the offhand text.
                modifier(shield, Attributes.ARMOR, relicId(chosen, "armor"), 1.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.OFFHAND);
                modifier(shield, Attributes.KNOCKBACK_RESISTANCE, relicId(chosen, "knockback"), 0.1 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.OFFHAND);
                yield shield;
            }
            case ABYSS_PICK -> {
                ItemStack pickaxe = new ItemStack(grade.pickaxe);
                enchant(level, pickaxe, Enchantments.EFFICIENCY, Math.min(5, 2 + tier));
                enchant(level, pickaxe, Enchantments.FORTUNE, Math.min(3, 1 + tier / 2));
                enchant(level, pickaxe, Enchantments.UNBREAKING, 3);
                if (tier >= 3) enchant(level, pickaxe, Enchantments.MENDING, 1);
                modifier(pickaxe, Attributes.BLOCK_BREAK_SPEED, relicId(chosen, "mining"), 0.1 * tier, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.MAINHAND);
                yield pickaxe;
            }
            case BONE_CUIRASS -> {
                ItemStack chest = new ItemStack(grade.chestplate);
                enchant(level, chest, Enchantments.PROTECTION, Math.min(5, 2 + tier));
                enchant(level, chest, Enchantments.UNBREAKING, 3);
                modifier(chest, Attributes.MAX_HEALTH, relicId(chosen, "health"), 2.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.CHEST);
                modifier(chest, Attributes.KNOCKBACK_RESISTANCE, relicId(chosen, "knockback"), 0.1 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.CHEST);
                trim(level, chest, TrimMaterials.REDSTONE, TrimPatterns.SENTRY);
                yield chest;
            }
            case STONE_GREAVES -> {
                ItemStack legs = new ItemStack(grade.leggings);
                enchant(level, legs, Enchantments.PROTECTION, Math.min(5, 1 + tier));
                enchant(level, legs, Enchantments.UNBREAKING, 3);
                modifier(legs, Attributes.ARMOR_TOUGHNESS, relicId(chosen, "toughness"), 1.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.LEGS);
                modifier(legs, Attributes.SAFE_FALL_DISTANCE, relicId(chosen, "fall"), 1.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.LEGS);
                trim(level, legs, TrimMaterials.IRON, TrimPatterns.RIB);
                yield legs;
            }
            case WIND_BLADE -> {
                ItemStack sword = new ItemStack(grade.sword);
                enchant(level, sword, Enchantments.SHARPNESS, Math.min(7, 3 + tier));
                enchant(level, sword, Enchantments.UNBREAKING, 3);
                enchant(level, sword, Enchantments.MENDING, 1);
                modifier(sword, Attributes.MOVEMENT_SPEED, relicId(chosen, "speed"), 0.06 * scale, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.MAINHAND);
                modifier(sword, Attributes.ATTACK_DAMAGE, relicId(chosen, "damage"), 1.0 * scale, Operation.ADD_VALUE, EquipmentSlotGroup.MAINHAND);
                yield sword;
            }
            case PROPHET_HELM -> {
                ItemStack helm = new ItemStack(grade.helmet);
                enchant(level, helm, Enchantments.PROTECTION, Math.min(5, 2 + tier));
                enchant(level, helm, Enchantments.RESPIRATION, 2);
                enchant(level, helm, Enchantments.AQUA_AFFINITY, 1);
                enchant(level, helm, Enchantments.UNBREAKING, 3);
                modifier(helm, Attributes.BLOCK_INTERACTION_RANGE, relicId(chosen, "reach"), 0.5 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                trim(level, helm, TrimMaterials.LAPIS, TrimPatterns.EYE);
                yield helm;
            }
            case BONE_WARD -> {
                ItemStack totem = new ItemStack(Items.TOTEM_OF_UNDYING);
                // Health is 4, or 6 from table tier 5, shown as 2 or 3 through the 0.5 scale and
                // wrapped as an offhand line.
                modifier(totem, Attributes.MAX_HEALTH, relicId(chosen, "health"), tier >= 5 ? 6.0 : 4.0, Operation.ADD_VALUE, EquipmentSlotGroup.OFFHAND);
                yield totem;
            }
            case ASH_AXE -> {
                ItemStack axe = new ItemStack(grade.axe);
                enchant(level, axe, Enchantments.SHARPNESS, Math.min(6, 2 + tier));
                enchant(level, axe, Enchantments.FIRE_ASPECT, 2);
                enchant(level, axe, Enchantments.UNBREAKING, 3);
                enchant(level, axe, Enchantments.MENDING, 1);
                modifier(axe, Attributes.ATTACK_SPEED, relicId(chosen, "fury"), 0.05 * tier, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.MAINHAND);
                // A flat 0.5 that does not grow with tier.
                modifier(axe, Attributes.ATTACK_KNOCKBACK, relicId(chosen, "might"), 0.5, Operation.ADD_VALUE, EquipmentSlotGroup.MAINHAND);
                yield axe;
            }
            case SEER_EYE -> {
                ItemStack helm = new ItemStack(grade.helmet);
                enchant(level, helm, Enchantments.PROTECTION, Math.min(5, 2 + tier));
                enchant(level, helm, Enchantments.THORNS, Math.min(3, tier));
                enchant(level, helm, Enchantments.UNBREAKING, 3);
                modifier(helm, Attributes.ARMOR, relicId(chosen, "armor"), 1.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                modifier(helm, Attributes.KNOCKBACK_RESISTANCE, relicId(chosen, "knockback"), 0.05 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                trim(level, helm, TrimMaterials.LAPIS, TrimPatterns.EYE);
                yield helm;
            }
            case IRONHIDE_BOOTS -> {
                ItemStack boots = new ItemStack(grade.boots);
                enchant(level, boots, Enchantments.PROTECTION, Math.min(5, 1 + tier));
                enchant(level, boots, Enchantments.UNBREAKING, 3);
                modifier(boots, Attributes.KNOCKBACK_RESISTANCE, relicId(chosen, "knockback"), 0.05 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.FEET);
                modifier(boots, Attributes.ARMOR, relicId(chosen, "armor"), 1.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.FEET);
                trim(level, boots, TrimMaterials.IRON, TrimPatterns.WARD);
                yield boots;
            }
            case TIDE_GREAVES -> {
                ItemStack legs = new ItemStack(grade.leggings);
                enchant(level, legs, Enchantments.SWIFT_SNEAK, Math.min(3, tier));
                enchant(level, legs, Enchantments.PROTECTION, Math.min(5, 1 + tier));
                enchant(level, legs, Enchantments.UNBREAKING, 3);
                modifier(legs, Attributes.MOVEMENT_SPEED, relicId(chosen, "speed"), 0.05 * scale, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.LEGS);
                modifier(legs, Attributes.ARMOR, relicId(chosen, "armor"), 1.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.LEGS);
                trim(level, legs, TrimMaterials.AMETHYST, TrimPatterns.WAYFINDER);
                yield legs;
            }
            case HUNTER_LONGBOW -> {
                ItemStack bow = new ItemStack(Items.BOW);
                enchant(level, bow, Enchantments.POWER, Math.min(7, 3 + tier));
                enchant(level, bow, Enchantments.PUNCH, 2);
                enchant(level, bow, Enchantments.UNBREAKING, 3);
                enchant(level, bow, Enchantments.MENDING, 1);
                modifier(bow, Attributes.MOVEMENT_SPEED, relicId(chosen, "speed"), 0.06 * scale, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.MAINHAND);
                modifier(bow, Attributes.SAFE_FALL_DISTANCE, relicId(chosen, "fall"), 2.0, Operation.ADD_VALUE, EquipmentSlotGroup.MAINHAND);
                yield bow;
            }
            case SILK_HAUBERK -> {
                ItemStack chest = new ItemStack(grade.chestplate);
                enchant(level, chest, Enchantments.PROTECTION, Math.min(5, 2 + tier));
                enchant(level, chest, Enchantments.UNBREAKING, 3);
                if (tier >= 3) enchant(level, chest, Enchantments.MENDING, 1);
                modifier(chest, Attributes.MAX_HEALTH, relicId(chosen, "health"), 2.0 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.CHEST);
                modifier(chest, Attributes.MOVEMENT_SPEED, relicId(chosen, "speed"), 0.04 * scale, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.CHEST);
                trim(level, chest, TrimMaterials.EMERALD, TrimPatterns.VEX);
                yield chest;
            }
            case MARAUDER_CROSSBOW -> {
                ItemStack cbow = new ItemStack(Items.CROSSBOW);
                enchant(level, cbow, Enchantments.QUICK_CHARGE, Math.min(4, 2 + tier / 2));
                enchant(level, cbow, Enchantments.PIERCING, Math.min(4, 1 + tier));
                enchant(level, cbow, Enchantments.UNBREAKING, 3);
                modifier(cbow, Attributes.MOVEMENT_SPEED, relicId(chosen, "speed"), 0.06 * scale, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.MAINHAND);
                modifier(cbow, Attributes.BLOCK_INTERACTION_RANGE, relicId(chosen, "reach"), 0.5 * tier, Operation.ADD_VALUE, EquipmentSlotGroup.MAINHAND);
                yield cbow;
            }
            case GLUTTON_MAUL -> {
                ItemStack mace = new ItemStack(Items.MACE);
                enchant(level, mace, Enchantments.DENSITY, Math.min(6, 2 + tier));
                enchant(level, mace, Enchantments.UNBREAKING, 3);
                enchant(level, mace, Enchantments.MENDING, 1);
                modifier(mace, Attributes.ATTACK_DAMAGE, relicId(chosen, "damage"), 1.0 * scale, Operation.ADD_VALUE, EquipmentSlotGroup.MAINHAND);
                modifier(mace, Attributes.ATTACK_KNOCKBACK, relicId(chosen, "might"), 0.5, Operation.ADD_VALUE, EquipmentSlotGroup.MAINHAND);
                yield mace;
            }
            case WARLORD_BLADE -> {
                ItemStack sword = new ItemStack(grade.sword);
                enchant(level, sword, Enchantments.SHARPNESS, Math.min(7, 3 + tier));
                enchant(level, sword, Enchantments.SWEEPING_EDGE, Math.min(3, tier));
                enchant(level, sword, Enchantments.UNBREAKING, 3);
                enchant(level, sword, Enchantments.MENDING, 1);
                modifier(sword, Attributes.ATTACK_DAMAGE, relicId(chosen, "damage"), 1.5 * scale, Operation.ADD_VALUE, EquipmentSlotGroup.MAINHAND);
                modifier(sword, Attributes.ATTACK_SPEED, relicId(chosen, "fury"), 0.06 * tier, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.MAINHAND);
                modifier(sword, Attributes.MOVEMENT_SPEED, relicId(chosen, "speed"), 0.04 * scale, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.MAINHAND);
                yield sword;
            }
            case EMBER_TRIDENT -> {
                ItemStack trident = new ItemStack(Items.TRIDENT);
                enchant(level, trident, Enchantments.IMPALING, Math.min(6, 2 + tier));
                enchant(level, trident, Enchantments.LOYALTY, 3);
                enchant(level, trident, Enchantments.CHANNELING, 1);
                enchant(level, trident, Enchantments.UNBREAKING, 3);
                modifier(trident, Attributes.ATTACK_DAMAGE, relicId(chosen, "damage"), 1.0 * scale, Operation.ADD_VALUE, EquipmentSlotGroup.MAINHAND);
                modifier(trident, Attributes.ATTACK_SPEED, relicId(chosen, "fury"), 0.05 * tier, Operation.ADD_MULTIPLIED_TOTAL, EquipmentSlotGroup.MAINHAND);
                yield trident;
            }
            case MOLTEN_DIADEM -> {
                // A fixed netherite helmet with fixed amounts. Apart from the minTier 5 gate,
                // neither grade nor tier changes it.
                ItemStack helm = new ItemStack(Items.NETHERITE_HELMET);
                enchant(level, helm, Enchantments.PROTECTION, 5);
                enchant(level, helm, Enchantments.RESPIRATION, 3);
                enchant(level, helm, Enchantments.THORNS, 3);
                enchant(level, helm, Enchantments.UNBREAKING, 3);
                enchant(level, helm, Enchantments.MENDING, 1);
                modifier(helm, Attributes.MAX_HEALTH, relicId(chosen, "health"), 6.0, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                modifier(helm, Attributes.ARMOR_TOUGHNESS, relicId(chosen, "toughness"), 3.0, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                modifier(helm, Attributes.BLOCK_INTERACTION_RANGE, relicId(chosen, "reach"), 1.0, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                trim(level, helm, TrimMaterials.GOLD, TrimPatterns.SPIRE);
                yield helm;
            }
            // Any Relic constant added without its own case would be built as this crown.
            default -> { // FURNACE_CROWN
                ItemStack helm = new ItemStack(Items.NETHERITE_HELMET);
                enchant(level, helm, Enchantments.PROTECTION, 5);
                enchant(level, helm, Enchantments.RESPIRATION, 3);
                enchant(level, helm, Enchantments.UNBREAKING, 3);
                enchant(level, helm, Enchantments.MENDING, 1);
                modifier(helm, Attributes.MAX_HEALTH, relicId(chosen, "health"), 4.0, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                modifier(helm, Attributes.ARMOR, relicId(chosen, "armor"), 2.0, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                modifier(helm, Attributes.ARMOR_TOUGHNESS, relicId(chosen, "toughness"), 2.0, Operation.ADD_VALUE, EquipmentSlotGroup.HEAD);
                trim(level, helm, TrimMaterials.GOLD, TrimPatterns.SILENCE);
                yield helm;
            }
        };
        // Every relic is EPIC and takes its name from nameIndex.
        return named(stack, chosen.nameIndex, Rarity.EPIC);
    }

    /**
     * Ids are distinct per relic and effect, and all sit in the elnofen namespace that
     * describe() filters on.
     */
    private static Identifier relicId(Relic relic, String effect) {
        // Example: relicId(WIND_BLADE, "speed") gives elnofen:relic_wind_blade_speed. Locale.ROOT
        // keeps the lowercase conversion the same whatever the JVM locale.
        return Identifier.fromNamespaceAndPath("elnofen",
            "relic_" + relic.name().toLowerCase(Locale.ROOT) + "_" + effect);
    }

    /**
     * Reads the stack's current modifiers component, which can include the item's own defaults, or
     * EMPTY when there is none. It adds one entry and writes the result back, so repeated calls
     * build up on the same stack. describe() skips the default entries because they are outside
     * the elnofen namespace.
     */
    private static void modifier(ItemStack stack, Holder<Attribute> attribute, Identifier id,
                                 double amount, Operation op, EquipmentSlotGroup slot) {
        ItemAttributeModifiers current = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS,
            current.withModifierAdded(attribute, new AttributeModifier(id, amount, op), slot));
    }

    /**
     * Both keys must exist in the level's registries, since getOrThrow fails otherwise. Any trim
     * already on the stack is replaced.
     */
    private static void trim(ServerLevel level, ItemStack stack,
                             ResourceKey<TrimMaterial> material, ResourceKey<TrimPattern> pattern) {
        HolderLookup.RegistryLookup<TrimMaterial> mats = level.registryAccess().lookupOrThrow(Registries.TRIM_MATERIAL);
        HolderLookup.RegistryLookup<TrimPattern> pats = level.registryAccess().lookupOrThrow(Registries.TRIM_PATTERN);
        stack.set(DataComponents.TRIM, new ArmorTrim(mats.getOrThrow(material), pats.getOrThrow(pattern)));
    }

    /**
     * One enchantment per book, from 14 options, or 15 from raw tier 5 when LUNGE joins. Levels
     * use the table tier: Protection is 3 at tier 1 and 4 from tier 2, and Sharpness 3 + min(2,
     * tier) reaches 5 at tier 2.
     */
    public static ItemStack book(ServerLevel level, RandomSource r, int rawTier) {
        ItemStack stack = new ItemStack(Items.ENCHANTED_BOOK);
        // Collected in a mutable set and stored with EnchantmentHelper.setEnchantments, which on
        // an enchanted book writes the stored enchantments, not active ones.
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        HolderLookup.RegistryLookup<Enchantment> reg = enchants(level);
        int tier = tableTier(rawTier);
        int n = rawTier >= 5 ? 15 : 14; // LUNGE только с тира 5
        switch (r.nextInt(n)) {
            case 0 -> m.set(reg.getOrThrow(Enchantments.MENDING), 1);
            case 1 -> m.set(reg.getOrThrow(Enchantments.UNBREAKING), 3);
            case 2 -> m.set(reg.getOrThrow(Enchantments.PROTECTION), 3 + Math.min(1, tier - 1));
            case 3 -> m.set(reg.getOrThrow(Enchantments.SHARPNESS), 3 + Math.min(2, tier));
            case 4 -> m.set(reg.getOrThrow(Enchantments.POWER), 3 + Math.min(2, tier));
            case 5 -> m.set(reg.getOrThrow(Enchantments.LOOTING), Math.min(3, tier + 1));
            case 6 -> m.set(reg.getOrThrow(Enchantments.FORTUNE), Math.min(3, tier + 1));
            case 7 -> m.set(reg.getOrThrow(Enchantments.EFFICIENCY), 3 + Math.min(2, tier));
            case 8 -> m.set(reg.getOrThrow(Enchantments.SWIFT_SNEAK), Math.min(3, tier));
            case 9 -> m.set(reg.getOrThrow(Enchantments.WIND_BURST), Math.min(3, tier));
            case 10 -> m.set(reg.getOrThrow(Enchantments.DENSITY), Math.min(5, 2 + tier));
            case 11 -> m.set(reg.getOrThrow(Enchantments.BREACH), Math.min(4, 1 + tier));
            case 12 -> m.set(reg.getOrThrow(Enchantments.FIRE_ASPECT), Math.min(2, tier));
            case 13 -> m.set(reg.getOrThrow(Enchantments.FEATHER_FALLING), Math.min(4, 2 + tier));
            default -> m.set(reg.getOrThrow(Enchantments.LUNGE), rawTier >= 8 ? 2 : 1);
        }
        EnchantmentHelper.setEnchantments(stack, m.toImmutable());
        return stack;
    }

    /**
     * A NETHERITE grade goes through netheriteArmor, which adds a trim and extra enchantments.
     * Other grades use plainArmor.
     */
    private static ItemStack armor(ServerLevel level, RandomSource r, int tier) {
        Grade grade = grade(r, tier);
        return grade == Grade.NETHERITE
            ? netheriteArmor(level, r, tier)
            : plainArmor(level, r, grade, tier);
    }

    /**
     * Always diamond, whatever the tier. bossTreasure uses it at tiers 4 to 6.
     */
    public static ItemStack diamondArmor(ServerLevel level, RandomSource r, int tier) {
        return plainArmor(level, r, Grade.DIAMOND, tier);
    }

    /**
     * Random piece of the given grade. Protection is 1 + tier / 2 + 0..1, capped at 4, and
     * Unbreaking is 1 to tier + 1, capped at 3. Example at tier 5: Protection 3 or 4.
     */
    private static ItemStack plainArmor(ServerLevel level, RandomSource r, Grade grade, int rawTier) {
        int tier = tableTier(rawTier);
        ItemStack armor = new ItemStack(grade.armor(r.nextInt(4)));
        enchant(level, armor, Enchantments.PROTECTION, Math.min(4, 1 + tier / 2 + r.nextInt(2)));
        enchant(level, armor, Enchantments.UNBREAKING, Math.min(3, 1 + r.nextInt(tier + 1)));
        return armor;
    }

    /**
     * Always netherite, whatever the tier. Protection, or Blast Protection one time in four, is 1
     * + tier / 2 capped at 4. Unbreaking is 2 or 3, Mending comes one time in six, and half of the
     * boots get Soul Speed 1 to 3. Finally one of 5 × 6 trim combinations is applied.
     */
    public static ItemStack netheriteArmor(ServerLevel level, RandomSource r, int rawTier) {
        int tier = tableTier(rawTier);
        Item item = Grade.NETHERITE.armor(r.nextInt(4));
        ItemStack armor = new ItemStack(item);
        enchant(level, armor, r.nextInt(4) == 0 ? Enchantments.BLAST_PROTECTION : Enchantments.PROTECTION,
            Math.min(4, 1 + tier / 2));
        enchant(level, armor, Enchantments.UNBREAKING, 2 + r.nextInt(2));
        if (r.nextInt(6) == 0) enchant(level, armor, Enchantments.MENDING, 1);
        // Item instances in Items are single shared objects, so comparing references is enough to
        // detect boots.
        if (item == Items.NETHERITE_BOOTS && r.nextBoolean()) {
            enchant(level, armor, Enchantments.SOUL_SPEED, 1 + r.nextInt(3));
        }
        // случайная отделка: материал и узор
        ResourceKey<TrimMaterial> material = switch (r.nextInt(5)) {
            case 0 -> TrimMaterials.GOLD;
            case 1 -> TrimMaterials.REDSTONE;
            case 2 -> TrimMaterials.EMERALD;
            case 3 -> TrimMaterials.QUARTZ;
            default -> TrimMaterials.AMETHYST;
        };
        ResourceKey<TrimPattern> pattern = switch (r.nextInt(6)) {
            case 0 -> TrimPatterns.SILENCE;
            case 1 -> TrimPatterns.RIB;
            case 2 -> TrimPatterns.SPIRE;
            case 3 -> TrimPatterns.EYE;
            case 4 -> TrimPatterns.WARD;
            default -> TrimPatterns.VEX;
        };
        trim(level, armor, material, pattern);
        return armor;
    }
}
