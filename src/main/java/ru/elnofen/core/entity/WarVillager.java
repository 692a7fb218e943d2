package ru.elnofen.core.entity;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.WarNodeEvaluator;
import ru.elnofen.core.ai.WarVillagerAi;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;

public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {

	/** Caps the requested movement speed; a fleeing villager may run slightly faster. */
	private static final class WarMoveControl extends MoveControl<WarVillager> {
		WarMoveControl(WarVillager body) {
			super(body);
		}

		@Override
		public void setWantedPosition(double x, double y, double z, double speed) {
			// Only requests above the cap are clamped and slower speeds pass through unchanged. A
			// request of 1.0 becomes about 0.65, or 0.75 while fleeing.
			double cap = mob.isFleeing() ? 0.75 : 0.65F;
			super.setWantedPosition(x, y, z, Math.min(speed, cap));
		}
	}

	private static final double SUSPICION_REACH = 32.0;

	private static final Logger LOGGER = LogUtils.getLogger();

	private static final EntityDataAccessor<String> DATA_JOB =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
	/** Villager type and profession, synced to the client. */
	private static final EntityDataAccessor<VillagerData> DATA_VILLAGER = SynchedEntityData.defineId(
			WarVillager.class, EntityDataSerializers.VILLAGER_DATA);
	private static final EntityDataAccessor<Byte> DATA_MOOD =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Integer> DATA_MOOD_TICKS =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<String> DATA_GLYPHS =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
	private int clientMoodStart;
	private static final EntityDataAccessor<Boolean> DATA_CAPTAIN =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DATA_LEADER =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DATA_POSSESSED =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
	private boolean pendingJump;
	private static final EntityDataAccessor<Byte> DATA_TRAIT =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BYTE);
	/** Owning colony id. */
	private static final EntityDataAccessor<Integer> DATA_COLONY =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
	/** Per-villager name; empty by default. */
	private static final EntityDataAccessor<String> DATA_NAME =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> DATA_PHRASE =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
	/** Mask of learned {@link #PERK_TOUGH}-style perks. */
	private static final EntityDataAccessor<Integer> DATA_PERKS =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_LIFE_PERK =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DATA_DIVER =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);

	/**
	 * 3600 ticks is three minutes at 20 ticks per second.
	 */
	public static final int DIVE_TICKS = 3600;
	private int clientPhraseStart;
	private long phraseUntil;
	private String clientPhraseKey;
	private Component clientPhrase;
	/** Inputs the cached nameplate {@link #clientLabel} was built from. */
	private String clientLabelName;
	private boolean clientLabelCaptain;
	private boolean clientLabelLeader;
	private int clientLabelLevel;
	private int clientLabelTrait;
	private int clientLabelPerk;
	private Component clientLabel;
	private boolean alertOverride;
	private boolean onDuty;
	private boolean seekingBed;
	private boolean seekingAid;
	private ColonyState colonyCache;
	private long colonyCacheTick = -1L;
	private String jobCacheKey;
	private Job jobCache = Job.NONE;

	private String cultKey;
	private static final Identifier MOD_DIFF_HEALTH =
			Identifier.fromNamespaceAndPath("elnofen", "difficulty_health");
	private static final Identifier MOD_DIFF_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "difficulty_damage");
	private static final Identifier MOD_SPEED =
			Identifier.fromNamespaceAndPath("elnofen", "job_speed");
	private static final Identifier MOD_HEALTH =
			Identifier.fromNamespaceAndPath("elnofen", "level_health");
	private static final Identifier MOD_ARMOR =
			Identifier.fromNamespaceAndPath("elnofen", "veteran_armor");
	private static final Identifier MOD_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "level_damage");
	private static final Identifier MOD_KNOCKBACK =
			Identifier.fromNamespaceAndPath("elnofen", "knight_kb");
	private static final Identifier MOD_ELDER_AURA =
			Identifier.fromNamespaceAndPath("elnofen", "elder_aura");
	private static final Identifier MOD_SCALE_HEALTH =
			Identifier.fromNamespaceAndPath("elnofen", "scale_health");
	private static final Identifier MOD_SCALE_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "scale_damage");
	/** Threat-driven armor bonus. */
	private static final Identifier MOD_THREAT_ARMOR =
			Identifier.fromNamespaceAndPath("elnofen", "threat_armor");

	/** Health multiplier at maximum threat. */
	private static final double THREAT_HP_MAX = 1.5;

	/** Damage multiplier at maximum threat. */
	private static final double THREAT_DMG_MAX = 1.35;
	private static final double THREAT_ARMOR_MAX = 4.0;
	private static final Identifier MOD_DESPAIR_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "despair_damage");
	private static final Identifier MOD_BRAWLER_KB =
			Identifier.fromNamespaceAndPath("elnofen", "brawler_kb");
	// Life-perk stat riders, kept as separate modifiers from the level/veteran/threat ones.
	private static final Identifier MOD_LIFE_HEALTH =
			Identifier.fromNamespaceAndPath("elnofen", "life_perk_health");
	private static final Identifier MOD_LIFE_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "life_perk_damage");
	private static final Identifier MOD_LIFE_ARMOR =
			Identifier.fromNamespaceAndPath("elnofen", "life_perk_armor");
	private static final Identifier MOD_LIFE_SIGHT =
			Identifier.fromNamespaceAndPath("elnofen", "life_perk_sight");
	/** Paired mood rotations for chatting villagers. */
	private static final Mood[][] CHATTER = {
		{Mood.LAUGH, Mood.LAUGH}, {Mood.THINK, Mood.YES}, {Mood.QUESTION, Mood.NO},
		{Mood.HAPPY, Mood.WAVE}, {Mood.MUSIC, Mood.CALM},
	};

	/** Total xp needed for each level. */
	public static final int[] LEVEL_XP = {0, 30, 80, 160, 300};
	/**
	 * These tool and armor tiers are listed from best to worst.
	 */
	private static final Item[] SWORDS = {Items.DIAMOND_SWORD, Items.IRON_SWORD, Items.STONE_SWORD, Items.WOODEN_SWORD};
	private static final Item[] AXES = {Items.IRON_AXE, Items.STONE_AXE, Items.WOODEN_AXE};
	private static final Item[] PICKAXES = {Items.IRON_PICKAXE, Items.STONE_PICKAXE, Items.WOODEN_PICKAXE};
	private static final Item[] SPEAR_TIERS = {Items.IRON_SPEAR, Items.STONE_SPEAR, Items.WOODEN_SPEAR};
	/** Melee reach with a spear: sqrt(2.04) - 0.6, plus one block. */
	private static final double SPEAR_REACH = Math.sqrt(2.04) - 0.6 + 1.0;
	private static final Item[] HELMETS = {Items.IRON_HELMET, Items.CHAINMAIL_HELMET, Items.LEATHER_HELMET};
	private static final Item[] GEM_HELMETS = {Items.DIAMOND_HELMET, Items.GOLDEN_HELMET};
	private static final Item[] CHESTS = {Items.IRON_CHESTPLATE, Items.CHAINMAIL_CHESTPLATE, Items.LEATHER_CHESTPLATE};
	private static final Item[] LEGS = {Items.IRON_LEGGINGS, Items.CHAINMAIL_LEGGINGS, Items.LEATHER_LEGGINGS};
	private static final Item[] BOOTS = {Items.IRON_BOOTS, Items.CHAINMAIL_BOOTS, Items.LEATHER_BOOTS};
	private static final Item[] LEATHER = {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS,
			Items.LEATHER_BOOTS};
	private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
			EquipmentSlot.FEET};
	private static final int RAIDER_LEATHER = 3025450;
	/** Non-weapon tools a villager may hold in hand. */
	private static final List<Item> HAND_TOOLS = List.of(
			Items.WOODEN_HOE,
			Items.STONE_HOE,
			Items.IRON_HOE,
			Items.WOODEN_SHOVEL,
			Items.STONE_SHOVEL,
			Items.SPYGLASS,
			Items.BOOK,
			Items.HONEY_BOTTLE,
			Items.BOW,
			Items.FISHING_ROD);

	private static final Brain.Provider<WarVillager> BRAIN_PROVIDER =
			Brain.provider(WarVillagerAi.SENSOR_TYPES, villager -> _lambda$static$0(villager));

	/** Personal inventory: 8 slots. */
	private final SimpleContainer inventory = new SimpleContainer(8);

	private final Map<UUID, Long> targetCooldowns = new HashMap<>();

	/** Per-job experience pools. */
	private final EnumMap<Job, Integer> jobXp = new EnumMap<>(Job.class);

	private int xp;

	/** A villager granted the defender role. */
	private boolean defender;
	private long defenderExpire = -1L;

	private boolean brainFull = true;
	private int brainTicks;
	private int lastBusyTick = -100;
	private boolean retreating;
	private long retreatSince;
	private boolean elderAura;

	private long moodUntil;

	private Mood mood;
	private long moodStart;
	private long moodHoldUntil;
	private int moodWeight;
	private String moodGlyphs = "";
	private long lastWorkMoodTick = -1000L;
	private long jobSinceTick = -1L;

	private long lastLifeTauntTick = -100000L;

	private long bareHandUntil;

	private long displayUntil;

	private int fearTicks;

	private long depositRetryTick;
	private long carrySince;
	private long surplusRetryTick;

	private long panicUntil;

	private long fleeUntil;

	private long rearmTick;

	private boolean disarmed;

	private boolean spear;
	private Vec3 stuckAnchor;
	private int stuckTicks;
	private int inWallTicks;
	private float suspicion;
	private UUID suspectId;
	private long detectedUntil;
	private long lastBaseScan;
	private int elevatedTicks;
	public int rescueDrops;
	public int rescueTerrain;
	public int rescueParkour;
	public int fallHurts;
	private long stayHighUntil;
	private int waterTicks;
	private int waterPillars;
	private long waterPillarTick;
	private int underwaterTicks;
	private boolean diving;
	private long diveOrderUntil = -1L;
	private long diverUntil = -1L;
	private @Nullable ItemStack diverHelmet;
	private float diverHelmetDrop = 0.08F;
	private @Nullable ItemStack diveOffhand;
	private static final Identifier MOD_DIVER = Identifier.fromNamespaceAndPath("elnofen", "diver");
	private long missionUntil = -1L;
	private long climbTick = -1L;
	private int climbBaseY = Integer.MIN_VALUE;
	private int foreignRideTicks;
	private long corneredUntil;
	private long drowsyUntil;
	private float fatigue;
	private long fatigueTick = -1L;
	private long stretchUntil;
	private long shieldHoldUntil;
	private static final Identifier MOD_FATIGUE = Identifier.fromNamespaceAndPath("elnofen", "fatigue");
	public static final float TIRED_AT = 0.8F;
	/**
	 * The 3 is only the starting capacity, not a limit on size.
	 */
	private final List<BlockPos> tempWater = new ArrayList<>(3);
	private long tempWaterUntil;
	private long waterDropMissedUntil = -1L;
	/**
	 * A linked set keeps the gates in the order they were opened, and adding the same position
	 * twice has no effect.
	 */
	private final Set<GlobalPos> openedGates = new LinkedHashSet<>();
	public static final List<String> PROGRESS_KEYS =
			List.of("mine_gem", "quarry_gem", "smith_order", "study", "errand");

	/** Per-villager progress values; only positive values are kept. */
	private final Map<String, Float> progress = new HashMap<>();

	private float xpCarry;
	private long birthTick = -1L;

	private @Nullable LifePerk lifePerk;

	private int lifePerkTier;

	private long lifePerkAt = -1L;

	private long lifePerkCooldown;

	private int pitTicks;
	private int pitY = Integer.MIN_VALUE;
	private int pitSteps;
	private BlockPos pitRim;
	private BlockPos pitFloor;

	private BlockPos pitRimCachePos;
	private BlockPos pitRimCache;
	private long pitRimCacheUntil = -1L;

	private BlockPos ladderRim;
	private Direction ladderWall;
	private long ladderUntil = -1L;

	private int noPathTicks;

	private int deepTicks;

	private int deepY = Integer.MIN_VALUE;
	private final NavTuning.DigJob rescueDig = new NavTuning.DigJob();
	private boolean ownsMoat;
	private BlockPos lastWalkTarget;
	private long lastWalkTargetTick = -1L;

	private int buildBlocks;
	private BlockPos buildTarget;
	private long buildTick = -1L;

	/** Perk mask bits (see {@link #DATA_PERKS}). */
	public static final int PERK_TOUGH = 1;

	public static final int PERK_SWIFT = 1 << 1;
	public static final int PERK_KEEN = 1 << 2;
	public static final int PERK_THICK = 1 << 3;

	public static final int PERK_HARDY = 1 << 4;

	public static final int PERK_VETERAN = 1 << 5;

	public static final int PERK_BERSERK = 1 << 6;

	public static final int PERK_SNIPER = 1 << 7;

	public static final int PERK_BRAWLER = 1 << 8;

	public static final int PERK_STALWART = 1 << 9;
	public static final int PERK_IRONSKIN = 1 << 10;

	public static final int PERK_LUCKY = 1 << 11;

	/**
	 * Index i names the perk at bit 1 << i, so this order must match the PERK_ constants. For
	 * example, index 5 is "veteran" and PERK_VETERAN is 1 << 5 = 32.
	 */
	public static final String[] PERK_NAMES = {
		"tough",
		"swift",
		"keen",
		"thick",
		"hardy",
		"veteran",
		"berserk",
		"sniper",
		"brawler",
		"stalwart",
		"ironskin",
		"lucky",
	};
	private static final int LEGACY_PERK_COUNT = 6;
	private static final int[] PERK_SLOTS = {3, 4, 5};

	/** Ranged and melee branch masks. */
	private static final int PERKS_RANGED = PERK_KEEN | PERK_SNIPER;

	private static final int PERKS_MELEE = PERK_BERSERK | PERK_BRAWLER;

	private static final int RETREAT_CHECK = 5;

	private static final int BRAIN_PERIOD_SLEEP = 4;
	private static final int BRAIN_PERIOD_CALM = 2;
	private static final double BRAIN_FULL_RADIUS = 48.0;
	private int deepRescueTicks;

	public WarVillager(EntityType<? extends WarVillager> type, Level level) {
		super(type, level);
		// The move control is swapped in right after the superclass constructor, so every later
		// setWantedPosition call, including those from path following, goes through the speed cap.
		moveControl = new WarMoveControl(this);
		getNavigation().setCanOpenDoors(true);
		getNavigation().setCanFloat(true);
		// Raises the path length the navigation works with to 64 blocks.
		getNavigation().setRequiredPathLength(64.0F);
		NavTuning.setup(this);
		// Marking the villager persistent keeps it from despawning when no player is near.
		setPersistenceRequired();
		setCanPickUpLoot(true);
	}

	@Override
	public boolean fireImmune() {
		// Fire immunity is granted on top of the entity type's own, and only while the firefight
		// duty applies.
		return super.fireImmune() || Duty.is(this, Duty.Kind.FIREFIGHT);
	}

	/**
	 * The Mob constructor calls this before this class's fields are set, so it must not read
	 * instance state. The door, float and path-length settings in the constructor apply to the
	 * navigation returned here.
	 */
	protected PathNavigation createNavigation(Level level) {
		return WarNodeEvaluator.navigation(this, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// A step height of 1.0 lets the villager walk up a full block without jumping. A follow
		// range of 40 limits how far targets are tracked.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 24.0).add(Attributes.MOVEMENT_SPEED, 0.5)
				.add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 0.0).add(Attributes.FOLLOW_RANGE, 40.0)
				.add(Attributes.STEP_HEIGHT, 1.0).add(Attributes.WATER_MOVEMENT_EFFICIENCY, 0.8);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Every accessor declared above must be defined here. Reading one that was never defined
		// fails at runtime, and these values are also what a fresh entity shows before any save is
		// loaded.
		builder.define(DATA_JOB, Job.NONE.name());
		builder.define(DATA_VILLAGER, defaultVillagerData());
		builder.define(DATA_MOOD, (byte) 0);
		builder.define(DATA_MOOD_TICKS, 0);
		builder.define(DATA_GLYPHS, "");
		builder.define(DATA_CAPTAIN, false);
		builder.define(DATA_LEADER, false);
		builder.define(DATA_POSSESSED, false);
		builder.define(DATA_TRAIT, (byte) 0);
		builder.define(DATA_COLONY, 0);
		builder.define(DATA_NAME, "");
		builder.define(DATA_PHRASE, "");
		builder.define(DATA_PERKS, 0);
		builder.define(DATA_LIFE_PERK, 0);
		builder.define(DATA_DIVER, false);
	}

	private static VillagerData defaultVillagerData() {
		// The default is a plains nitwit at level 1. getOrThrow throws if either registry entry is
		// absent.
		return new VillagerData(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS),
				BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NITWIT), 1);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		writeInventoryToTag(output);
		output.putString("Job", getJob().name());
		output.putString("VillagerType", villagerTypeName());
		output.putInt("Xp", xp);
		output.putInt("Perks", entityData.get(DATA_PERKS));
		output.putLong("BirthTick", birthTick);
		// The life perk is written only when one is set with a tier above zero, so a tier-0 perk
		// leaves no LifePerk keys in the save.
		if (lifePerk != null && lifePerkTier > 0) {
			output.putString("LifePerk", lifePerk.name());
			output.putInt("LifePerkTier", lifePerkTier);
			output.putLong("LifePerkAt", lifePerkAt);
		}
		output.putLong("RearmTick", rearmTick);
		output.putBoolean("Disarmed", disarmed);
		output.putFloat("Fatigue", fatigue);
		output.putString("Trait", getTrait().name());
		output.putInt("ColonyId", getColonyId());
		output.putString("Name", getVillagerName());
		output.putBoolean("Leader", isLeader());
		// The defender keys are written only while the flag is set, so a non-defender save has
		// neither key.
		if (defender) {
			output.putBoolean("Defender", true);
			output.putLong("DefenderExpire", defenderExpire);
		}
		// The dive helmet and its drop chance are written together, so DiveHelmetDrop appears only
		// when a helmet is held.
		if (diverHelmet != null) {
			output.store("DiveHelmet", ItemStack.OPTIONAL_CODEC, diverHelmet);
			output.putFloat("DiveHelmetDrop", diverHelmetDrop);
		}
		if (diveOffhand != null) {
			output.store("DiveOffhand", ItemStack.OPTIONAL_CODEC, diveOffhand);
		}
		// A negative climb tick means no climb is in progress, and then ClimbBase is left out as
		// well.
		if (climbTick >= 0L) {
			output.putLong("ClimbTick", climbTick);
			output.putInt("ClimbBase", climbBaseY);
		}
		// The keys are Job constant names, and only jobs present in the map are written.
		ValueOutput jobXpOut = output.child("JobXp");
		for (Map.Entry<Job, Integer> entry : jobXp.entrySet()) {
			jobXpOut.putInt(entry.getKey().name(), entry.getValue());
		}
		// Zero progress values are not written.
		ValueOutput progressOut = output.child("Progress");
		for (Map.Entry<String, Float> entry : progress.entrySet()) {
			if (entry.getValue() != 0.0F) {
				progressOut.putFloat(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * A key that was never set, or that was cleared, reads as 0.
	 */
	public float progress(String key) {
		Float value = progress.get(key);
		return value == null ? 0.0F : value;
	}

	/** Stores a progress value; zero or negative values clear the entry. */
	public void setProgress(String key, float value) {
		if (value <= 0.0F) {
			progress.remove(key);
		} else {
			progress.put(key, value);
		}
	}

	/**
	 * The raw total is returned even when it is zero or negative, but then the entry is removed.
	 * With 2.0 stored and a delta of -3.0, this returns -1.0 and a later progress call reads 0.
	 */
	public float addProgress(String key, float delta) {
		float total = progress(key) + delta;
		setProgress(key, total);
		return total;
	}
}
