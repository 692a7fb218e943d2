package ru.elnofen.core.entity;

import java.util.List;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import ru.elnofen.core.colony.Armory;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;

public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {

    private static final Item[] SWORDS = {Items.DIAMOND_SWORD, Items.IRON_SWORD, Items.STONE_SWORD, Items.WOODEN_SWORD};
    private static final Item[] AXES = {Items.IRON_AXE, Items.STONE_AXE, Items.WOODEN_AXE};
    private static final Item[] PICKAXES = {Items.IRON_PICKAXE, Items.STONE_PICKAXE, Items.WOODEN_PICKAXE};
    private static final Item[] SPEAR_TIERS = {Items.IRON_SPEAR, Items.STONE_SPEAR, Items.WOODEN_SPEAR};
    private static final Item[] HELMETS = {Items.IRON_HELMET, Items.CHAINMAIL_HELMET, Items.LEATHER_HELMET};
    private static final Item[] GEM_HELMETS = {Items.DIAMOND_HELMET, Items.GOLDEN_HELMET};
    private static final Item[] CHESTS = {Items.IRON_CHESTPLATE, Items.CHAINMAIL_CHESTPLATE, Items.LEATHER_CHESTPLATE};
    private static final Item[] LEGS = {Items.IRON_LEGGINGS, Items.CHAINMAIL_LEGGINGS, Items.LEATHER_LEGGINGS};
    private static final Item[] BOOTS = {Items.IRON_BOOTS, Items.CHAINMAIL_BOOTS, Items.LEATHER_BOOTS};
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET};
    private static final List<Item> HAND_TOOLS = List.of(
            Items.WOODEN_HOE, Items.STONE_HOE, Items.IRON_HOE,
            Items.WOODEN_SHOVEL, Items.STONE_SHOVEL,
            Items.SPYGLASS, Items.BOOK, Items.HONEY_BOTTLE, Items.BOW, Items.FISHING_ROD);
    /**
     * The backpack has 8 slots.
     */
    private final SimpleContainer inventory = new SimpleContainer(8);
    private boolean retreating;
    private long displayUntil;
    private int fearTicks;
    private long panicUntil;
    private long rearmTick;
    private boolean disarmed;
    private boolean spear;

    /** Оружие, инструменты, лук, стрелы и ручные предметы профессий. */
    public static boolean isTool(ItemStack s) {
        return s.is(ItemTags.SWORDS) || s.is(ItemTags.AXES) || s.is(ItemTags.PICKAXES)
                || s.is(ItemTags.SHOVELS) || s.is(ItemTags.HOES)
                || s.getItem() instanceof BowItem || s.is(ItemTags.ARROWS)
                || HAND_TOOLS.contains(s.getItem());
    }

    /** Предмет, нужный текущей профессии. */
    private boolean isProp(ItemStack s) {
        return !s.isEmpty() && wantsTool(getJob(), s.getItem());
    }

    /** Одиночный предмет текущей профессии. */
    private boolean keepsProp(ItemStack s) {
        return s.getCount() == 1 && isProp(s);
    }

    private boolean owns(Item item) {
        return getMainHandItem().is(item) || inventory.hasAnyMatching(s -> s.is(item));
    }

    private void ensure(Item item) {
        if (!owns(item)) inventory.addItem(new ItemStack(item));
    }

    private void removeAll(Item item) {
        if (getMainHandItem().is(item)) setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(item)) inventory.setItem(i, ItemStack.EMPTY);
        }
    }

    /** Берёт нужный инструмент в руку (прошлый инструмент прячет в рюкзак). */
    public void holdTool(Item item) {
        if (item == null || getMainHandItem().is(item)) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s.is(item)) {
                ItemStack hand = getMainHandItem().copy();
                // The old hand item goes into the slot the new tool came from, so no free slot is
                // needed. A hand item that is neither a tool nor a prop is dropped from the
                // villager.
                inventory.setItem(i, isTool(hand) || isProp(hand) ? hand : ItemStack.EMPTY);
                setItemSlot(EquipmentSlot.MAINHAND, s.copy());
                return;
            }
        }
    }

    /** Показывает предмет в руке до заданного игрового тика. */
    public void holdDisplay(ItemStack s, long tick) {
        // displayUntil is set even when the hand already holds this item.
        displayUntil = tick;
        holdDisplay(s);
    }

    public void holdDisplay(ItemStack s) {
        ItemStack hand = getMainHandItem();
        // isSameItem compares only the item type, so a stack of the same item with another count
        // or data does not replace the hand.
        if (ItemStack.isSameItem(hand, s)) return;
        // Only tools and job props are kept in the backpack. Any other hand item is overwritten.
        if (!hand.isEmpty() && (isTool(hand) || isProp(hand))) inventory.addItem(hand.copy());
        setItemSlot(EquipmentSlot.MAINHAND, s);
    }

    private Item bestOwned(Item[] prefs) {
        // Preference arrays are ordered best first, so the first owned entry is the best one.
        for (Item i : prefs) if (owns(i)) return i;
        return null;
    }

    public Item bestSword() {
        if (disarmed) return null;
        Item w = bestOwned(SWORDS);
        // Fallback order is sword, then bow, then axe. Null means nothing usable is owned.
        return w != null ? w : owns(Items.BOW) ? Items.BOW : bestOwned(AXES);
    }

    public Item bestAxe() { return disarmed ? null : bestOwned(AXES); }

    public Item bestWeapon() {
        if (disarmed) return null;
        // In spear mode an owned spear beats every other weapon, then the archer's bow, then the
        // sapper's axe.
        if (spear) {
            Item sp = bestOwned(SPEAR_TIERS);
            if (sp != null) return sp;
        }
        if (getJob() == Job.ARCHER && owns(Items.BOW)) return Items.BOW;
        if (getJob() == Job.SAPPER) { Item axe = bestAxe(); if (axe != null) return axe; }
        return bestSword();
    }

    /** Инструмент для профильной работы. */
    public Item toolForJob(Job j) {
        return switch (j) {
            case LUMBERJACK -> bestAxe();
            case MINER -> bestOwned(PICKAXES);
            // FARMER returns a wooden hoe even when none is owned. The fixed items below are also
            // returned whether owned or not, and holdTool ignores items not in the inventory.
            case FARMER -> owns(Items.IRON_HOE) ? Items.IRON_HOE
                    : owns(Items.STONE_HOE) ? Items.STONE_HOE : Items.WOODEN_HOE;
            case BUILDER -> Items.WOODEN_SHOVEL;
            case SCOUT, LOOKOUT -> Items.SPYGLASS;
            case SCHOLAR -> Items.BOOK;
            case ARCHIVIST -> Items.WRITABLE_BOOK;
            case ADVISOR -> Items.PAPER;
            case HEALER -> Items.HONEY_BOTTLE;
            case SMITH, GOLEM_SMITH -> Items.IRON_INGOT;
            case BREWER -> Items.GLASS_BOTTLE;
            case TRADER -> Items.EMERALD;
            case QUESTMASTER -> Items.COMPASS;
            case ARCHER -> Items.BOW;
            case FISHERMAN -> Items.FISHING_ROD;
            default -> bestWeapon();
        };
    }

    /** Подбирает оружие, инструменты и броню по профессии и исследованиям колонии. */
    public void applyGear(ColonyState c) {
        Job j = getJob();
        if (j == Job.ADVENTURER) { applyAdventurerGear(c); return; }
        // Militia turns tool-fighting jobs into fighters for sword tiers and lets them wear the
        // leather helmet.
        boolean tools = Economy.militia(c) && JobCombat.toolFighter(j);
        boolean fighter = j.isWarParty() || c.destroyed || tools;
        boolean iron = c.active(Research.IRON_WEAPONS);
        boolean stone = c.active(Research.STONE_WEAPONS);
        boolean ironArmor = c.active(Research.IRON_ARMOR);
        boolean leather = c.active(Research.LEATHER_ARMOR);
        boolean sharp = c.active(Research.SHARP_TOOLS);
        c.active(Research.ELITE_GUARD);

        // Iron swords are offered only to fighters. Everyone else gets stone when stone weapons
        // are researched or militia is on, otherwise wood.
        Item sword = iron && fighter ? Armory.weapon(c, this, Items.IRON_SWORD, Items.STONE_SWORD)
                : stone || tools ? Items.STONE_SWORD : Items.WOODEN_SWORD;
        //алмазное оружие полководцев
        if ((j == Job.CAPTAIN || j == Job.KNIGHT)
                && (c.active(Research.ARMOURY) || c.get(Resource.GEMS) >= 12))
            sword = Armory.weapon(c, this, Items.DIAMOND_SWORD, sword);
        // Only sappers, and lumberjacks with sharp tools, are offered iron axes.
        Item axe = iron && (j == Job.SAPPER || (j == Job.LUMBERJACK && sharp))
                ? Armory.weapon(c, this, Items.IRON_AXE, Items.STONE_AXE)
                : sharp || stone ? Items.STONE_AXE : Items.WOODEN_AXE;
        Item pick = iron && j == Job.MINER ? Armory.weapon(c, this, Items.IRON_PICKAXE, Items.STONE_PICKAXE)
                : sharp ? Items.STONE_PICKAXE : Items.WOODEN_PICKAXE;
        keepOnly(SWORDS, sword);
        keepOnly(AXES, axe);
        keepOnly(PICKAXES, pick);

        spear = JobCombat.usesSpear(this, c);
        Item tier = spear ? Armory.spear(c, this, JobCombat.spearItem(c)) : null;
        keepOnly(SPEAR_TIERS, tier);
        // Tridents are always stripped, in every job.
        removeAll(Items.TRIDENT);
        // A disarmed villager gets no weapons or bow here, but the job items below are still
        // issued.
        boolean canFight = !disarmed;
        if (canFight) {
            if (tier != null && !owns(tier)) inventory.addItem(JobCombat.guardSpear(tier));
            // Bow users always get a bow and arrows. Only hunters and archers also carry a sword.
            // Everyone else loses bow and arrows and keeps a sword.
            if (j == Job.ARCHER || JobCombat.usesBow(this, c)) {
                ensure(Items.BOW); ensure(Items.ARROW);
                if (j == Job.HUNTER || j == Job.ARCHER) ensure(sword);
            } else {
                removeAll(Items.BOW); removeAll(Items.ARROW);
                ensure(sword);
            }
        }

        switch (j) {
            case LUMBERJACK -> ensure(axe);
            case MINER -> ensure(pick);
            // Farmers are never issued an iron hoe here. An owned one is still preferred by
            // toolForJob.
            case FARMER -> ensure(sharp ? Items.STONE_HOE : Items.WOODEN_HOE);
            case BUILDER -> ensure(Items.WOODEN_SHOVEL);
            case SCOUT, LOOKOUT -> ensure(Items.SPYGLASS);
            case SCHOLAR -> ensure(Items.BOOK);
            case ARCHIVIST -> ensure(Items.WRITABLE_BOOK);
            case ADVISOR -> ensure(Items.PAPER);
            case HEALER -> ensure(Items.HONEY_BOTTLE);
            case SMITH, GOLEM_SMITH -> ensure(Items.IRON_INGOT);
            case BREWER -> ensure(Items.GLASS_BOTTLE);
            case TRADER -> ensure(Items.EMERALD);
            case FISHERMAN -> ensure(Items.FISHING_ROD);
            case SAPPER -> ensure(axe);
            default -> {}
        }

        //ручные предметы чужих профессий убираются, лук не трогается
        for (Item t : HAND_TOOLS) if (t != Items.BOW && !wantsTool(j, t)) removeAll(t);

        //броня по уровню
        boolean armored = j == Job.GUARD || j == Job.ARCHER || j == Job.KNIGHT || j == Job.CAPTAIN
                || j == Job.SAPPER;
        int tier2 = switch (j) {
            case KNIGHT, CAPTAIN -> ironArmor ? 0 : leather ? 2 : -1;
            case GUARD, SAPPER -> ironArmor ? 1 : leather ? 2 : -1;
            case ARCHER -> leather ? 2 : -1;
            default -> -1;
        };
        //с 4-го уровня шлем и сапоги на ступень тяжелее
        int chestTier = armored && tier2 > 0 && level() >= 4 ? tier2 - 1 : tier2;
        //новичкам броня не тяжелее, чем позволяет уровень
        int floor = getLevel() <= 1 ? 2 : getLevel() == 2 ? 1 : 0;
        int limit = tier2 >= 0 ? Math.max(tier2, floor) : tier2;
        int headTier = tier2 >= 0 ? Math.max(chestTier, floor) : chestTier;
        //бывалые бойцы без исследований брони получают кольчугу
        if (armored && tier2 < 0 && getLevel() >= 4) { limit = 1; headTier = 1; }
        Doctrine doc = c.doctrine;
        if (armored) {
            // With no armor research below level 4, armored jobs still get a leather helmet and
            // chestplate but no leggings or boots. Archers get an iron helmet only when iron armor
            // is researched and floor is 0.
            setArmor(EquipmentSlot.HEAD, limit >= 0
                    ? j == Job.ARCHER && ironArmor && floor == 0 ? Items.IRON_HELMET : HELMETS[headTier]
                    : Items.LEATHER_HELMET);
            setArmor(EquipmentSlot.CHEST, limit >= 0 ? CHESTS[limit] : Items.LEATHER_CHESTPLATE);
            setArmor(EquipmentSlot.LEGS, limit >= 0 ? LEGS[limit] : null);
            setArmor(EquipmentSlot.FEET, limit >= 0 ? BOOTS[headTier] : null);
            // Helmet writes run in order and the last one wins. Doctrine comes first, then the
            // captain and veteran helmets, then the leader's helmet, then the gem helmets.
            if (doc == Doctrine.SHIELD_WALL && (j == Job.GUARD || j == Job.KNIGHT))
                setArmor(EquipmentSlot.HEAD, Items.IRON_HELMET);
            else if (doc == Doctrine.ARROW_STORM && j == Job.ARCHER)
                setArmor(EquipmentSlot.HEAD, Items.LEATHER_HELMET);
            else if (doc == Doctrine.RAIDERS)
                setArmor(EquipmentSlot.HEAD, null);
        } else if (j == Job.HUNTER || (tools && leather)) {
            //охотник и ополченец носят только кожаный шлем
            setArmor(EquipmentSlot.HEAD, leather ? Items.LEATHER_HELMET : null);
            setArmor(EquipmentSlot.CHEST, null);
            setArmor(EquipmentSlot.LEGS, null);
            setArmor(EquipmentSlot.FEET, null);
        } else {
            setArmor(EquipmentSlot.HEAD, null);
            setArmor(EquipmentSlot.CHEST, null);
            setArmor(EquipmentSlot.LEGS, null);
            setArmor(EquipmentSlot.FEET, null);
        }
        if (j == Job.CAPTAIN) setArmor(EquipmentSlot.HEAD, Items.GOLDEN_HELMET);
        if (j == Job.KNIGHT && getLevel() >= 5 && c.active(Research.VETERANS) && c.get(Resource.GEMS) >= 24)
            setArmor(EquipmentSlot.HEAD, Items.DIAMOND_HELMET);
        else if (j == Job.GUARD && getLevel() >= 4 && ironArmor && c.active(Research.VETERANS))
            setArmor(EquipmentSlot.HEAD, Items.CHAINMAIL_HELMET);
        if (isLeader()) {
            setArmor(EquipmentSlot.HEAD, Items.GOLDEN_HELMET);
            setArmor(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE);
            // The bell is only placed into an empty offhand, so an existing offhand item is kept.
            // Drop chance 0 keeps it from dropping on death.
            if (getItemBySlot(EquipmentSlot.OFFHAND).isEmpty()) {
                setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.BELL));
                setDropChance(EquipmentSlot.OFFHAND, 0f);
            }
        } else if (getItemBySlot(EquipmentSlot.OFFHAND).is(Items.BELL)) {
            //колокол носит только лидер
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
        // At 24 or more gems, a non-leader captain gets the diamond helmet and a knight the golden
        // one. This overrides the earlier helmet choices for both jobs.
        if (armored && !isLeader() && (j == Job.CAPTAIN || j == Job.KNIGHT)) {
            int gems = c.get(Resource.GEMS);
            if (gems >= 24) setArmor(EquipmentSlot.HEAD, GEM_HELMETS[j == Job.CAPTAIN ? 0 : 1]);
        }
        if (armored) {
            // RAIDERS doctrine uses one fixed color in place of the colony color.
            int col = doc == Doctrine.RAIDERS ? 0x2E2A2A : c.color();
            for (EquipmentSlot s : ARMOR_SLOTS) dyeLeather(s, col);
        }
        // Drop chance 0 keeps the main-hand item from dropping on death.
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        JobCombat.applyExtraGear(this, c);

        applyJobModifiers();
    }

    /** Снаряжение авантюриста по классу гильдии; воин получает ещё и щит. */
    private void applyAdventurerGear(ColonyState c) {
        spear = false;
        // A disarmed adventurer keeps their current gear and only gets job modifiers.
        if (disarmed) { applyJobModifiers(); return; }
        Guild.AdvClass ac = Guild.advClass(this);
        boolean iron = Guild.ironGear(c) || c.active(Research.IRON_WEAPONS);
        boolean stone = c.active(Research.STONE_WEAPONS);
        boolean ironArmor = Guild.ironGear(c) || c.active(Research.IRON_ARMOR);
        boolean leather = c.active(Research.LEATHER_ARMOR);
        int tier = getLevel();
        Item sword = iron ? Items.IRON_SWORD : stone ? Items.STONE_SWORD : Items.WOODEN_SWORD;
        keepOnly(SWORDS, sword); keepOnly(AXES, null); keepOnly(PICKAXES, null);
        boolean ranged = ac.ranged();
        // Ranged adventurers lose the sword and use bow and arrows.
        if (ranged) { removeAll(sword); ensure(Items.BOW); ensure(Items.ARROW); }
        else { removeAll(Items.BOW); removeAll(Items.ARROW); ensure(sword); }
        int t = switch (ac) {
            // With iron, warriors wear iron from level 4 and chainmail below. Rogues need iron and
            // level 4 for chainmail. Other classes wear at most leather.
            case WARRIOR -> ironArmor ? (tier >= 4 ? 0 : 1) : leather ? 2 : -1;
            case ROGUE -> ironArmor && tier >= 4 ? 1 : leather ? 2 : -1;
            default -> leather ? 2 : -1;
        };
        if (t >= 0) {
            setArmor(EquipmentSlot.HEAD, HELMETS[t]);
            setArmor(EquipmentSlot.CHEST, CHESTS[t]);
            setArmor(EquipmentSlot.LEGS, ac == Guild.AdvClass.WARRIOR ? LEGS[t] : null);
            setArmor(EquipmentSlot.FEET, BOOTS[t]);
        } else for (EquipmentSlot s : ARMOR_SLOTS) setArmor(s, null);
        if (ac == Guild.AdvClass.WARRIOR) {
            // The shield is only replaced when missing, so it is not re-created on every call.
            if (!getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD)) {
                setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                setDropChance(EquipmentSlot.OFFHAND, 0f);
            }
        } else if (getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD))
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        int col = c.color();
        for (EquipmentSlot s : ARMOR_SLOTS) dyeLeather(s, col);
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        // Runs after ensure so the chosen weapon is already in the backpack for holdTool to swap
        // in.
        holdTool(ranged ? Items.BOW : sword);
        applyJobModifiers();
    }

    /**
     * Clears fear and panic state but leaves disarmed as it is.
     */
    public void rally() {
        retreating = false;
        panicUntil = 0;
        fearTicks = 0;
        getBrain().eraseMemory(MemoryModuleType.IS_PANICKING);
        getBrain().eraseMemory(MemoryModuleType.AVOID_TARGET);
    }

    /** Пугает на заданное число тиков: бросает цель и убегает от врага. */
    public void scare(ServerLevel level, LivingEntity foe, int ticks) {
        // Math.max keeps a shorter scare from cutting an ongoing panic short. With ticks = 100,
        // panic lasts at least 100 more ticks and the scared mood lasts 50.
        panicUntil = Math.max(panicUntil, level.getGameTime() + ticks);
        fearTicks = 0;
        setMood(Mood.SCARED, ticks / 2);
        getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        getBrain().setMemoryWithExpiry(MemoryModuleType.IS_PANICKING, true, ticks);
        getBrain().setMemoryWithExpiry(MemoryModuleType.AVOID_TARGET, foe, ticks);
    }

    public void panic(ServerLevel level, LivingEntity foe) {
        ColonyState c = colony();
        // War-party jobs stand their ground once desperation reaches 0.5. They get angry instead,
        // and nothing else in the panic runs.
        if (getJob().isWarParty() && Balance.desperation(level, c) >= 0.5f) {
            setMood(Mood.ANGRY, 60); //при спасении города не бросают оружие
            return;
        }
        // Panic lasts 200 to 319 ticks, but the brain memories expire after 220. Near the upper
        // end, panicUntil outlives them.
        panicUntil = level.getGameTime() + 200 + random.nextInt(120);
        fearTicks = 0;
        setMood(Mood.CRY, 80);
        getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        getBrain().setMemoryWithExpiry(MemoryModuleType.IS_PANICKING, true, 220);
        if (foe != null) getBrain().setMemoryWithExpiry(MemoryModuleType.AVOID_TARGET, foe, 220);
        level.playSound(null, blockPosition(), SoundEvents.VILLAGER_HURT, SoundSource.NEUTRAL, 1.0f, 1.5f);
        level.sendParticles(ParticleTypes.SPLASH, getX(), getEyeY() - 0.1, getZ(), 14, 0.25, 0.1, 0.25, 0.05);
        //оружие из руки уходит в рюкзак, житель остаётся безоружным
        ItemStack hand = getMainHandItem();
        // A weapon only leaves the hand if the hand holds one. Only in that case is the villager
        // marked disarmed, with rearmTick set 600 ticks ahead.
        if (!hand.isEmpty() && (hand.is(ItemTags.SWORDS) || hand.is(ItemTags.AXES)
                || hand.is(ItemTags.SPEARS) || hand.getItem() instanceof BowItem)) {
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            inventory.addItem(hand.copy());
            disarmed = true;
            rearmTick = level.getGameTime() + 600;
        }
        ColonyManager.get().onPanic(level, this);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }
}
