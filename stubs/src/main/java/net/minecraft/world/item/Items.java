// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Every vanilla item the mod names, registered in BuiltInRegistries.ITEM with vanilla-like
 * components: food values, tool speeds and tiers, weapon damage, armour points, stack sizes.
 * Item tags are kept here too: explicit ones (tools, arrows, flowers), and for a block item the
 * block tag of the same name.
 */
public class Items {
    private static final Map<TagKey<Item>, Set<Item>> TAGS = new HashMap<>();
    static final TagKey<Item> ARROWS = tag("arrows");
    private static final TagKey<Item> SWORDS = tag("swords"), AXES = tag("axes"), PICKAXES = tag("pickaxes"),
            SHOVELS = tag("shovels"), HOES = tag("hoes"), SPEARS = tag("spears"), FLOWERS = tag("flowers"),
            SMALL_FLOWERS = tag("small_flowers");

    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item.Properties());
    public static final Item BLAZE_ROD = register("blaze_rod", new Item.Properties());
    public static final Item BONE = register("bone", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item.Properties());
    public static final Item FIRE_CHARGE = register("fire_charge", new Item.Properties());
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item.Properties());
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item GUNPOWDER = register("gunpowder", new Item.Properties());
    public static final Item INK_SAC = register("ink_sac", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item IRON_NUGGET = register("iron_nugget", new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
    public static final Item LEAD = register("lead", new Item.Properties());
    public static final Item LEATHER = register("leather", new Item.Properties());
    public static final Item MAGMA_CREAM = register("magma_cream", new Item.Properties());
    public static final Item NAME_TAG = register("name_tag", new Item.Properties());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties());
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = register("netherite_upgrade_smithing_template", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item.Properties());
    public static final Item QUARTZ = register("quartz", new Item.Properties());
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item.Properties());
    public static final Item RABBIT_HIDE = register("rabbit_hide", new Item.Properties());
    public static final Item RAW_COPPER = register("raw_copper", new Item.Properties());
    public static final Item RAW_GOLD = register("raw_gold", new Item.Properties());
    public static final Item RAW_IRON = register("raw_iron", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item SUGAR = register("sugar", new Item.Properties());
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item.Properties());
    public static final Item WIND_CHARGE = register("wind_charge", new Item.Properties());
    public static final Item ARROW = register("arrow", new Item.Properties());
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item.Properties());
    public static final Item TIPPED_ARROW = register("tipped_arrow", new Item.Properties());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item.Properties());
    /**
     * Plain properties here; in Minecraft the experience bottle is uncommon and always shows the
     * enchantment glint.
     */
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties());
    public static final Item DANDELION = register("dandelion", new Item.Properties());
    public static final Item POPPY = register("poppy", new Item.Properties());
    public static final Item WITHER_ROSE = register("wither_rose", new Item.Properties());
    public static final Item TRIPWIRE_HOOK = register("tripwire_hook", new Item.Properties());
    public static final Item EGG = register("egg", new Item.Properties().stacksTo(16));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item TNT_MINECART = register("tnt_minecart", new Item.Properties().stacksTo(1));
    public static final Item GOAT_HORN = register("goat_horn", new Item.Properties().stacksTo(1));
    public static final Item CAKE = register("cake", new Item.Properties().stacksTo(1));
    public static final Item SPLASH_POTION = register("splash_potion", new Item.Properties().stacksTo(1));
    public static final Item HONEY_BOTTLE = register("honey_bottle", used(ItemUseAnimation.DRINK), new Item.Properties().stacksTo(16).food(new FoodProperties(6, 1.2F, true)));
    public static final Item POTION = register("potion", used(ItemUseAnimation.DRINK), new Item.Properties().stacksTo(1));
    public static final Item APPLE = register("apple", new Item.Properties().food(new FoodProperties(4, 2.4F, false)));
    public static final Item BREAD = register("bread", new Item.Properties().food(new FoodProperties(5, 6.0F, false)));
    public static final Item CARROT = register("carrot", new Item.Properties().food(new FoodProperties(3, 3.6F, false)));
    public static final Item COD = register("cod", new Item.Properties().food(new FoodProperties(2, 0.4F, false)));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item.Properties().food(new FoodProperties(8, 12.8F, false)));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item.Properties().food(new FoodProperties(6, 9.6F, false)));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item.Properties().food(new FoodProperties(8, 12.8F, false)));
    public static final Item DRIED_KELP = register("dried_kelp", new Item.Properties().food(new FoodProperties(1, 0.6F, false)));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item.Properties().food(new FoodProperties(6, 14.4F, false)));
    public static final Item POTATO = register("potato", new Item.Properties().food(new FoodProperties(1, 0.6F, false)));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item.Properties().food(new FoodProperties(8, 4.8F, false)));
    /**
     * No hunger effect on eating is set for rotten flesh here, and none of poison for the spider
     * eye, unlike Minecraft, where eating them can give those effects.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item.Properties().food(new FoodProperties(4, 0.8F, false)));
    public static final Item SPIDER_EYE = register("spider_eye", new Item.Properties().food(new FoodProperties(2, 3.2F, false)));
    /**
     * No effects on eating are configured here, only nutrition and saturation; in Minecraft the
     * golden apple also grants regeneration and absorption, and the enchanted one stronger
     * effects.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties().rarity(Rarity.RARE).food(new FoodProperties(4, 9.6F, true)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties().rarity(Rarity.EPIC)
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true).food(new FoodProperties(4, 9.6F, true)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties().rarity(Rarity.RARE)
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_11 = register("music_disc_11", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_13 = register("music_disc_13", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_BLOCKS = register("music_disc_blocks", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_CHIRP = register("music_disc_chirp", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_FAR = register("music_disc_far", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_MALL = register("music_disc_mall", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_STRAD = register("music_disc_strad", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_WAIT = register("music_disc_wait", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item MUSIC_DISC_WARD = register("music_disc_ward", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item SHEARS = register("shears", new Item.Properties().durability(238));
    public static final Item FISHING_ROD = register("fishing_rod", new Item.Properties().durability(64));
    public static final Item ELYTRA = register("elytra", new Item.Properties().durability(432).rarity(Rarity.EPIC)
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST)));
    public static final Item SHIELD = register("shield", used(ItemUseAnimation.BLOCK), new Item.Properties().durability(336));
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item TRIDENT = register("trident", used(ItemUseAnimation.TRIDENT), weapon(new Item.Properties().durability(250)
            .rarity(Rarity.RARE), 8.0, -2.9, 1, 0F));
    public static final Item MACE = register("mace", weapon(new Item.Properties().durability(500).rarity(Rarity.EPIC), 5.0, -3.4, 1, 0F));
    public static final Item ANDESITE = block("andesite", Blocks.ANDESITE);
    public static final Item ANVIL = block("anvil", Blocks.ANVIL);
    public static final Item BELL = block("bell", Blocks.BELL);
    public static final Item CAMPFIRE = block("campfire", Blocks.CAMPFIRE);
    public static final Item COBBLED_DEEPSLATE = block("cobbled_deepslate", Blocks.COBBLED_DEEPSLATE);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item COBWEB = block("cobweb", Blocks.COBWEB);
    public static final Item DEEPSLATE = block("deepslate", Blocks.DEEPSLATE);
    public static final Item DIORITE = block("diorite", Blocks.DIORITE);
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item GRANITE = block("granite", Blocks.GRANITE);
    public static final Item IRON_BLOCK = block("iron_block", Blocks.IRON_BLOCK);
    public static final Item IRON_TRAPDOOR = block("iron_trapdoor", Blocks.IRON_TRAPDOOR);
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG);
    public static final Item SOUL_LANTERN = block("soul_lantern", Blocks.SOUL_LANTERN);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item TNT = block("tnt", Blocks.TNT);
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item CARVED_PUMPKIN = block("carved_pumpkin", Blocks.CARVED_PUMPKIN, head());
    public static final Item WITHER_SKELETON_SKULL = block("wither_skeleton_skull", Blocks.WITHER_SKELETON_SKULL, head().rarity(Rarity.UNCOMMON));
    public static final Item WOODEN_AXE = tool("wooden_axe", Tier.WOOD, Kind.AXE);
    public static final Item WOODEN_HOE = tool("wooden_hoe", Tier.WOOD, Kind.HOE);
    public static final Item WOODEN_PICKAXE = tool("wooden_pickaxe", Tier.WOOD, Kind.PICKAXE);
    public static final Item WOODEN_SHOVEL = tool("wooden_shovel", Tier.WOOD, Kind.SHOVEL);
    public static final Item WOODEN_SPEAR = tool("wooden_spear", Tier.WOOD, Kind.SPEAR);
    public static final Item WOODEN_SWORD = tool("wooden_sword", Tier.WOOD, Kind.SWORD);
    public static final Item STONE_AXE = tool("stone_axe", Tier.STONE, Kind.AXE);
    public static final Item STONE_HOE = tool("stone_hoe", Tier.STONE, Kind.HOE);
    public static final Item STONE_PICKAXE = tool("stone_pickaxe", Tier.STONE, Kind.PICKAXE);
    public static final Item STONE_SHOVEL = tool("stone_shovel", Tier.STONE, Kind.SHOVEL);
    public static final Item STONE_SPEAR = tool("stone_spear", Tier.STONE, Kind.SPEAR);
    public static final Item STONE_SWORD = tool("stone_sword", Tier.STONE, Kind.SWORD);
    public static final Item IRON_AXE = tool("iron_axe", Tier.IRON, Kind.AXE);
    public static final Item IRON_HOE = tool("iron_hoe", Tier.IRON, Kind.HOE);
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", Tier.IRON, Kind.PICKAXE);
    public static final Item IRON_SHOVEL = tool("iron_shovel", Tier.IRON, Kind.SHOVEL);
    public static final Item IRON_SPEAR = tool("iron_spear", Tier.IRON, Kind.SPEAR);
    public static final Item IRON_SWORD = tool("iron_sword", Tier.IRON, Kind.SWORD);
    public static final Item DIAMOND_AXE = tool("diamond_axe", Tier.DIAMOND, Kind.AXE);
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", Tier.DIAMOND, Kind.PICKAXE);
    public static final Item DIAMOND_SWORD = tool("diamond_sword", Tier.DIAMOND, Kind.SWORD);
    public static final Item NETHERITE_AXE = tool("netherite_axe", Tier.NETHERITE, Kind.AXE);
    public static final Item NETHERITE_PICKAXE = tool("netherite_pickaxe", Tier.NETHERITE, Kind.PICKAXE);
    public static final Item NETHERITE_SPEAR = tool("netherite_spear", Tier.NETHERITE, Kind.SPEAR);
    public static final Item NETHERITE_SWORD = tool("netherite_sword", Tier.NETHERITE, Kind.SWORD);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", Armor.CHAINMAIL, EquipmentSlot.FEET);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", Armor.CHAINMAIL, EquipmentSlot.CHEST);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", Armor.CHAINMAIL, EquipmentSlot.HEAD);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", Armor.CHAINMAIL, EquipmentSlot.LEGS);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", Armor.DIAMOND, EquipmentSlot.FEET);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", Armor.DIAMOND, EquipmentSlot.CHEST);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", Armor.DIAMOND, EquipmentSlot.HEAD);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", Armor.DIAMOND, EquipmentSlot.LEGS);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", Armor.GOLD, EquipmentSlot.HEAD);
    public static final Item IRON_BOOTS = armor("iron_boots", Armor.IRON, EquipmentSlot.FEET);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", Armor.IRON, EquipmentSlot.CHEST);
    public static final Item IRON_HELMET = armor("iron_helmet", Armor.IRON, EquipmentSlot.HEAD);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", Armor.IRON, EquipmentSlot.LEGS);
    public static final Item LEATHER_BOOTS = armor("leather_boots", Armor.LEATHER, EquipmentSlot.FEET);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", Armor.LEATHER, EquipmentSlot.CHEST);
    public static final Item LEATHER_HELMET = armor("leather_helmet", Armor.LEATHER, EquipmentSlot.HEAD);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", Armor.LEATHER, EquipmentSlot.LEGS);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", Armor.NETHERITE, EquipmentSlot.FEET);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", Armor.NETHERITE, EquipmentSlot.CHEST);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", Armor.NETHERITE, EquipmentSlot.HEAD);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", Armor.NETHERITE, EquipmentSlot.LEGS);
    public static final Item TURTLE_HELMET = armor("turtle_helmet", Armor.TURTLE, EquipmentSlot.HEAD);

    static {
        add(ARROWS, ARROW, SPECTRAL_ARROW, TIPPED_ARROW);
        add(FLOWERS, DANDELION, POPPY, WITHER_ROSE);
        add(SMALL_FLOWERS, DANDELION, POPPY, WITHER_ROSE);
    }

    private static TagKey<Item> tag(String name) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)); }

    private static void add(TagKey<Item> tag, Item... items) { TAGS.computeIfAbsent(tag, k -> new HashSet<>()).addAll(List.of(items)); }

    /**
     * Membership comes from the fixed TAGS sets, then, for a BlockItem, from the block tag with
     * the same location; in Minecraft item tags are loaded from data packs and are not looked up
     * through block tags.
     */
    static boolean isInTag(Item item, TagKey<Item> tag) {
        Set<Item> members = TAGS.get(tag);
        if (members != null && members.contains(item)) return true;
        return item instanceof BlockItem b && b.getBlock().defaultBlockState().is(TagKey.create(Registries.BLOCK, tag.location()));
    }

    private static Item register(String name, Item.Properties properties) { return register(name, Item::new, properties); }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key.identifier(), factory.apply(properties.setId(key)));
    }

    private static Item block(String name, Block block) { return block(name, block, new Item.Properties()); }

    private static Item block(String name, Block block, Item.Properties properties) {
        return register(name, p -> new BlockItem(block, p), properties);
    }

    /** The BlockItem of a block no item names, registered under the block's id. */
    static Item registerBlock(Identifier id, Block block) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        return Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties().setId(key)));
    }

    private static Function<Item.Properties, Item> used(ItemUseAnimation animation) {
        return p -> new Item(p) {
            @Override
            public ItemUseAnimation getUseAnimation(ItemStack stack) { return animation; }
        };
    }

    private static Item.Properties head() {
        return new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD));
    }

    private static Item.Properties weapon(Item.Properties p, double damage, double speed, int wear, float disablesShield) {
        return p.component(DataComponents.WEAPON, new Weapon(wear, disablesShield))
                .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
                        .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                        .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                        .build());
    }

    private static Item tool(String name, Tier tier, Kind kind) {
        Item.Properties p = new Item.Properties().durability(tier.uses);
        double damage = switch (kind) {
            case SWORD -> 3 + tier.bonus;
            // The tier's axe figure is used as the damage modifier as is, with no tier bonus
            // added; Minecraft adds the bonus, so a stone axe gets 7 here against 8 there, and
            // only the wooden axe, with bonus 0, matches at 6.
            case AXE -> tier.axeDamage;
            case PICKAXE -> 1 + tier.bonus;
            case SHOVEL -> 1.5 + tier.bonus;
            // Each hoe's damage modifier here is the negative tier bonus, for example -2 for iron;
            // in Minecraft each hoe's own figure cancels the bonus, so every hoe gets modifier 0.
            case HOE -> -tier.bonus;
            case SPEAR -> 1 + tier.bonus;
        };
        double speed = switch (kind) {
            case SWORD -> -2.4;
            case AXE -> tier.axeSpeed;
            case PICKAXE -> -2.8;
            case SHOVEL -> -3.0;
            case HOE -> tier.hoeSpeed;
            case SPEAR -> -2.9;
        };
        weapon(p, damage, speed, kind == Kind.SWORD || kind == Kind.SPEAR ? 1 : 2, kind == Kind.AXE ? 5.0F : 0.0F);
        TagKey<Block> incorrect = blockTag("incorrect_for_" + tier.tagName + "_tool");
        Tool tool = switch (kind) {
            // Only the sword_efficient speed rule is set; a Minecraft sword's tool also mines
            // cobwebs at speed 15 and lets them drop.
            case SWORD -> new Tool(List.of(Tool.Rule.overrideSpeed(HolderSet.named(blockTag("sword_efficient")), 1.5F)), 1.0F, 2);
            case SPEAR -> new Tool(List.of(), 1.0F, 2);
            default -> new Tool(List.of(Tool.Rule.deniesDrops(HolderSet.named(incorrect)),
                    Tool.Rule.minesAndDrops(HolderSet.named(blockTag("mineable/" + kind.name().toLowerCase(java.util.Locale.ROOT))), tier.speed)), 1.0F, 1);
        };
        p.component(DataComponents.TOOL, tool);
        Item item = register(name, p);
        add(switch (kind) {
            case SWORD -> SWORDS;
            case AXE -> AXES;
            case PICKAXE -> PICKAXES;
            case SHOVEL -> SHOVELS;
            case HOE -> HOES;
            case SPEAR -> SPEARS;
        }, item);
        return item;
    }

    private static TagKey<Block> blockTag(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }

    private static Item armor(String name, Armor armor, EquipmentSlot slot) {
        int i = slot.ordinal() - EquipmentSlot.FEET.ordinal();
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(slot);
        // The modifier id is built from the slot's name; Minecraft names it after the armour type,
        // such as armor.helmet.
        Identifier id = Identifier.withDefaultNamespace("armor." + slot.getName());
        ItemAttributeModifiers.Builder mods = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, armor.defense[i], AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, armor.toughness, AttributeModifier.Operation.ADD_VALUE), group);
        if (armor.knockbackResistance > 0) {
            mods.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, armor.knockbackResistance, AttributeModifier.Operation.ADD_VALUE), group);
        }
        return register(name, new Item.Properties().durability(new int[]{13, 15, 16, 11}[i] * armor.durability)
                // The equipment asset: the material's name (the turtle's is its scute).
                .component(DataComponents.EQUIPPABLE, new Equippable(slot, java.util.Optional.of(Identifier.withDefaultNamespace(
                        armor == Armor.TURTLE ? "turtle_scute" : armor.name().toLowerCase(java.util.Locale.ROOT)))))
                .component(DataComponents.ATTRIBUTE_MODIFIERS, mods.build()));
    }

    /** Tool tiers: uses, mining speed, damage bonus, block tag name, and the axe and hoe figures. */
    private enum Tier {
        WOOD(59, 2.0F, 0, "wooden", 6.0, -3.2, -3.0), STONE(131, 4.0F, 1, "stone", 7.0, -3.2, -2.0),
        IRON(250, 6.0F, 2, "iron", 6.0, -3.1, -1.0), DIAMOND(1561, 8.0F, 3, "diamond", 5.0, -3.0, 0.0),
        NETHERITE(2031, 9.0F, 4, "netherite", 5.0, -3.0, 0.0);

        final int uses;
        final float speed;
        final int bonus;
        final String tagName;
        final double axeDamage, axeSpeed, hoeSpeed;

        Tier(int uses, float speed, int bonus, String tagName, double axeDamage, double axeSpeed, double hoeSpeed) {
            this.uses = uses;
            this.speed = speed;
            this.bonus = bonus;
            this.tagName = tagName;
            this.axeDamage = axeDamage;
            this.axeSpeed = axeSpeed;
            this.hoeSpeed = hoeSpeed;
        }
    }

    private enum Kind { SWORD, AXE, PICKAXE, SHOVEL, HOE, SPEAR }

    /** Armour materials: durability factor, defence for feet, legs, chest, head, toughness, knockback resistance. */
    private enum Armor {
        LEATHER(5, new int[]{1, 2, 3, 1}, 0, 0), CHAINMAIL(15, new int[]{1, 4, 5, 2}, 0, 0),
        IRON(15, new int[]{2, 5, 6, 2}, 0, 0), GOLD(7, new int[]{1, 3, 5, 2}, 0, 0),
        DIAMOND(33, new int[]{3, 6, 8, 3}, 2, 0), NETHERITE(37, new int[]{3, 6, 8, 3}, 3, 0.1),
        TURTLE(25, new int[]{2, 5, 6, 2}, 0, 0);

        final int durability;
        final int[] defense;
        final float toughness;
        final double knockbackResistance;

        Armor(int durability, int[] defense, float toughness, double knockbackResistance) {
            this.durability = durability;
            this.defense = defense;
            this.toughness = toughness;
            this.knockbackResistance = knockbackResistance;
        }
    }
}
