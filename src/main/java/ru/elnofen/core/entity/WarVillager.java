/*
 * Implements a colony villager mob whose server tick, customServerAiStep, runs in this order:
 * hazard rescues, the brain at a throttled rate, suspicion, fear and retreat, the choice of held
 * item, fatigue, life-perk effects and finally movement recovery. Career xp sets the level, which
 * unlocks perks and feeds applyJobModifiers and applyGear, which rebuild stats and equipment
 * whenever an input changes. Client-visible state lives in synced entity data, and client caches
 * rebuild phrase and nameplate components only when those inputs change. On load, xp, perks and
 * progress are restored before the job, so the level-based modifiers see them. A player can steer
 * the villager while it is marked possessed.
 */
package ru.elnofen.core.entity;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.BoatNav;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.WarNodeEvaluator;
import ru.elnofen.core.ai.WarVillagerAi;
import ru.elnofen.core.ai.behavior.DescendBehavior;
import ru.elnofen.core.ai.behavior.TunnelBehavior;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.Armory;
import ru.elnofen.core.colony.Army;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.Ceremonies;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Crime;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Epoch;
import ru.elnofen.core.colony.Expansion;
import ru.elnofen.core.colony.Feud;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Loot;
import ru.elnofen.core.colony.MobAlert;
import ru.elnofen.core.colony.Names;
import ru.elnofen.core.colony.Observers;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Simulation;
import ru.elnofen.core.colony.Storage;
import ru.elnofen.core.colony.Tension;
import ru.elnofen.core.colony.TickProfile;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.colony.WarMachine;
import ru.elnofen.core.colony.Witness;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.cult.Cult;
import ru.elnofen.core.player.Dialog;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerPower;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.Quests;
import ru.elnofen.core.realm.CommandMode;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.RealmBuffs;
import ru.elnofen.core.realm.TsarGear;

/**
 * Colony villager: takes a {@link Job}, earns career levels and perks, and can be possessed (ridden)
 * by a player.
 */
public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {

	/** Caps the requested movement speed; a fleeing villager may run slightly faster. */
	private static final class WarMoveControl extends MoveControl<WarVillager> {
		WarMoveControl(WarVillager body) {
			super(body);
		}

		/**
		 * Move requests pass through here, so the cap applies to navigation as well as direct
		 * calls: a requested speed of 0.9 becomes 0.65 while calm and 0.75 while isFleeing() is
		 * true, and slower requests pass unchanged.
		 */
		@Override
		public void setWantedPosition(double x, double y, double z, double speed) {
			double cap = mob.isFleeing() ? 0.75 : 0.65F;
			super.setWantedPosition(x, y, z, Math.min(speed, cap));
		}
	}

	/**
	 * Base view distance in blocks for tickSuspicion. LifePerk.sight is added on top, and the
	 * suspicion gain falls linearly from 40 at point blank to 8 at the edge of this range.
	 */
	private static final double SUSPICION_REACH = 32.0;

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * The job is synced as its enum name. getJob parses it lazily, and setJob also updates
	 * DATA_CAPTAIN and the vanilla profession in DATA_VILLAGER, so those three always change
	 * together.
	 */
	private static final EntityDataAccessor<String> DATA_JOB =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
	/** Villager type and profession, synced to the client. */
	private static final EntityDataAccessor<VillagerData> DATA_VILLAGER = SynchedEntityData.defineId(
			WarVillager.class, EntityDataSerializers.VILLAGER_DATA);
	/**
	 * Head mood stored as its ordinal plus one, so 0 means no mood; getMood subtracts one before
	 * Mood.byIndex, and clearMood writes 0.
	 */
	private static final EntityDataAccessor<Byte> DATA_MOOD =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BYTE);
	/**
	 * Full display length of the current speech, from moodStart to moodUntil and never below 1;
	 * moodTotal reads it on the client next to moodAge.
	 */
	private static final EntityDataAccessor<Integer> DATA_MOOD_TICKS =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
	/**
	 * Glyph string of the current speech. Each change resets clientMoodStart through
	 * onSyncedDataUpdated, so an extended repeat of the same glyphs does not restart the client
	 * animation.
	 */
	private static final EntityDataAccessor<String> DATA_GLYPHS =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
	/**
	 * Client tick at which the glyph string last changed; moodAge measures the animation age from
	 * it.
	 */
	private int clientMoodStart;
	/**
	 * True exactly when the job is CAPTAIN, written next to DATA_JOB in setJob so the client can
	 * read it without parsing the job name.
	 */
	private static final EntityDataAccessor<Boolean> DATA_CAPTAIN =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Leader flag, saved as "Leader". setLeader recomputes stats and gear only when the value
	 * actually flips.
	 */
	private static final EntityDataAccessor<Boolean> DATA_LEADER =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Whether a player controls the villager; getControllingPassenger, canJump, canSprint and
	 * riderJump all gate on it.
	 */
	private static final EntityDataAccessor<Boolean> DATA_POSSESSED =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Jump requested by the rider. tickRidden consumes it on the side that simulates movement and
	 * clears it on every ridden tick, whether or not a jump was possible.
	 */
	private boolean pendingJump;
	/**
	 * Trait ordinal as a byte. It is saved by name and restored through Trait.byName, so
	 * reordering the enum does not corrupt saves.
	 */
	private static final EntityDataAccessor<Byte> DATA_TRAIT =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BYTE);
	/** Owning colony id. */
	private static final EntityDataAccessor<Integer> DATA_COLONY =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
	/** Per-villager name; empty by default. */
	private static final EntityDataAccessor<String> DATA_NAME =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
	/**
	 * Translation key of the overhead phrase, empty when none. The server times it with
	 * phraseUntil, and the client times it from clientPhraseStart.
	 */
	private static final EntityDataAccessor<String> DATA_PHRASE =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
	/** Mask of learned {@link #PERK_TOUGH}-style perks. */
	private static final EntityDataAccessor<Integer> DATA_PERKS =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
	/**
	 * Life-perk code from LifePerk.code(perk, tier). syncLifePerk writes it only on change, and
	 * cachedLabel compares it so the nameplate rebuilds when the perk grows.
	 */
	private static final EntityDataAccessor<Integer> DATA_LIFE_PERK =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
	/**
	 * Synced diver flag, set by beginDive and cleared by endDive; it switches swimming to
	 * tickDiverSwim and disables drowning rescue.
	 */
	private static final EntityDataAccessor<Boolean> DATA_DIVER =
			SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Public dive length constant. diveTicks computes the actual length per level, and at level 1
	 * that is also 2400 + 1200 = 3600 ticks.
	 */
	public static final int DIVE_TICKS = 3600;
	/**
	 * Client tick when the phrase key last changed, set in onSyncedDataUpdated; phraseAge measures
	 * from it.
	 */
	private int clientPhraseStart;
	/**
	 * Server game time after which customServerAiStep clears the phrase; 0 means no timer is
	 * pending.
	 */
	private long phraseUntil;
	/**
	 * Client cache of the translated phrase and the key it was built from, so phraseComponent
	 * creates a new component only when the key changes.
	 */
	private String clientPhraseKey;
	private Component clientPhrase;
	/** Inputs the cached nameplate {@link #clientLabel} was built from. */
	private String clientLabelName;
	private boolean clientLabelCaptain;
	private boolean clientLabelLeader;
	private int clientLabelLevel;
	private int clientLabelTrait;
	private int clientLabelPerk;
	/**
	 * Cached nameplate, already carrying the life-perk suffix. A null value makes cachedLabel
	 * report a miss so the renderer rebuilds it.
	 */
	private Component clientLabel;
	/**
	 * When set, isAlert returns true whatever the colony, suspicion or detection state.
	 */
	private boolean alertOverride;
	/**
	 * Duty flag owned by behaviors. setJob clears it on a real job change, and brainPeriod,
	 * tickGesture and tickChatter read it.
	 */
	private boolean onDuty;
	/**
	 * Behavior-owned flags exposed through the getters and setters below; setJob clears seekingBed
	 * on a real job change.
	 */
	private boolean seekingBed;
	private boolean seekingAid;
	/**
	 * Colony stored by other code through cacheColony. A colonyCacheTick of -1 marks it stale,
	 * which setColonyId and loading both force.
	 */
	private ColonyState colonyCache;
	private long colonyCacheTick = -1L;
	/**
	 * Last DATA_JOB string parsed into jobCache. getJob compares it by reference, so an equal but
	 * different string instance only causes a harmless re-parse.
	 */
	private String jobCacheKey;
	private Job jobCache = Job.NONE;

	/**
	 * Lazily built "cult:" key from the UUID; setUUID resets it so it follows a new identity.
	 */
	private String cultKey;
	/**
	 * Each stat source has its own modifier id, so applyJobModifiers can update or remove each one
	 * independently, and repeated calls replace the modifier instead of stacking it.
	 */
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
	/**
	 * Applied and removed only by tickElderAura, never by applyJobModifiers, so recomputing stats
	 * does not clear an active aura.
	 */
	private static final Identifier MOD_ELDER_AURA =
			Identifier.fromNamespaceAndPath("elnofen", "elder_aura");
	/**
	 * Threat multipliers are applied as ADD_MULTIPLIED_TOTAL with an amount of multiplier minus
	 * one, so a threat scale of 1.2 adds 0.2, about 20% more.
	 */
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
	/**
	 * Cap on flat threat armor. Armor grows by 8 per unit of threat above 1, so the cap is reached
	 * at a threat scale of 1.5.
	 */
	private static final double THREAT_ARMOR_MAX = 4.0;
	/**
	 * Damage bonus of 0.6 times colony desperation, applied only to war-party jobs and removed
	 * together with the threat damage modifier when their sum is not positive.
	 */
	private static final Identifier MOD_DESPAIR_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "despair_damage");
	/**
	 * Flat +1 attack knockback while PERK_BRAWLER is set.
	 */
	private static final Identifier MOD_BRAWLER_KB =
			Identifier.fromNamespaceAndPath("elnofen", "brawler_kb");
	// Life-perk stat riders, kept as separate modifiers from the level/veteran/threat ones.
	private static final Identifier MOD_LIFE_HEALTH =
			Identifier.fromNamespaceAndPath("elnofen", "life_perk_health");
	private static final Identifier MOD_LIFE_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "life_perk_damage");
	private static final Identifier MOD_LIFE_ARMOR =
			Identifier.fromNamespaceAndPath("elnofen", "life_perk_armor");
	/**
	 * The sight rider adds LifePerk.sight to FOLLOW_RANGE, and tickSuspicion adds the same amount
	 * to its view distance, so the perk widens both targeting and detection.
	 */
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
	 * Item families are ordered best first: bestOwned returns the first owned entry, and keepOnly
	 * strips every other entry of the family.
	 */
	private static final Item[] SWORDS = {Items.DIAMOND_SWORD, Items.IRON_SWORD, Items.STONE_SWORD, Items.WOODEN_SWORD};
	private static final Item[] AXES = {Items.IRON_AXE, Items.STONE_AXE, Items.WOODEN_AXE};
	private static final Item[] PICKAXES = {Items.IRON_PICKAXE, Items.STONE_PICKAXE, Items.WOODEN_PICKAXE};
	private static final Item[] SPEAR_TIERS = {Items.IRON_SPEAR, Items.STONE_SPEAR, Items.WOODEN_SPEAR};
	/** Melee reach with a spear: sqrt(2.04) - 0.6, plus one block. */
	private static final double SPEAR_REACH = Math.sqrt(2.04) - 0.6 + 1.0;
	/**
	 * Armor tables are indexed 0 iron, 1 chainmail, 2 leather; the gear code computes an index and
	 * treats negative values as no researched armor.
	 */
	private static final Item[] HELMETS = {Items.IRON_HELMET, Items.CHAINMAIL_HELMET, Items.LEATHER_HELMET};
	/**
	 * Index 0, diamond, is for captains and index 1, gold, for knights in the gem-based helmet
	 * override of applyGear.
	 */
	private static final Item[] GEM_HELMETS = {Items.DIAMOND_HELMET, Items.GOLDEN_HELMET};
	private static final Item[] CHESTS = {Items.IRON_CHESTPLATE, Items.CHAINMAIL_CHESTPLATE, Items.LEATHER_CHESTPLATE};
	private static final Item[] LEGS = {Items.IRON_LEGGINGS, Items.CHAINMAIL_LEGGINGS, Items.LEATHER_LEGGINGS};
	private static final Item[] BOOTS = {Items.IRON_BOOTS, Items.CHAINMAIL_BOOTS, Items.LEATHER_BOOTS};
	/**
	 * The only pieces dyeLeather recolors; any other armor in a slot keeps its look.
	 */
	private static final Item[] LEATHER = {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS,
			Items.LEATHER_BOOTS};
	/**
	 * Armor slots walked when dyeing or clearing all armor.
	 */
	private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
			EquipmentSlot.FEET};
	/**
	 * Leather dye color used instead of the colony color when the colony follows the RAIDERS
	 * doctrine.
	 */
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

	/**
	 * Shared brain factory built from WarVillagerAi's sensor types and activities; makeBrain
	 * builds each villager's brain from it.
	 */
	private static final Brain.Provider<WarVillager> BRAIN_PROVIDER =
			Brain.provider(WarVillagerAi.SENSOR_TYPES, villager -> WarVillagerAi.activities());

	/** Personal inventory: 8 slots. */
	private final SimpleContainer inventory = new SimpleContainer(8);

	/**
	 * Maps a target UUID to the game tick until which the target is skipped. Expired entries are
	 * pruned when the map grows past 32 and lazily removed in isTargetOnCooldown.
	 */
	private final Map<UUID, Long> targetCooldowns = new HashMap<>();

	/** Per-job experience pools. */
	private final EnumMap<Job, Integer> jobXp = new EnumMap<>(Job.class);

	/**
	 * Total career xp. On the server getLevel derives the level 1..5 from it by scanning LEVEL_XP.
	 */
	private int xp;

	/** A villager granted the defender role. */
	private boolean defender;
	/**
	 * Game tick at which a defender leaves; -1 means it never expires.
	 */
	private long defenderExpire = -1L;

	/**
	 * True when the last brainPeriod result was 1, meaning the brain runs every tick.
	 */
	private boolean brainFull = true;
	/**
	 * Count of brain ticks actually run, exposed through brainTicks for profiling.
	 */
	private int brainTicks;
	/**
	 * tickCount at the last markBusy. It starts at -100, so a new villager already counts as idle
	 * for brain throttling.
	 */
	private int lastBusyTick = -100;
	/**
	 * Retreat state. retreatSince caps a retreat at 1600 ticks, after which tickRetreat lets the
	 * villager fight again.
	 */
	private boolean retreating;
	private long retreatSince;
	/**
	 * Whether the elder-aura modifier is currently applied; tickElderAura touches the attribute
	 * only when this flips.
	 */
	private boolean elderAura;

	/**
	 * Game tick at which the current speech expires; customServerAiStep clears the mood once the
	 * time passes it.
	 */
	private long moodUntil;

	/**
	 * Server-side head mood, null when none. tickFatigue and tickGesture add idle moods only while
	 * it is null.
	 */
	private Mood mood;
	private long moodStart;
	/**
	 * Until this tick, say refuses a different speech unless it is heavier than moodWeight.
	 */
	private long moodHoldUntil;
	private int moodWeight;
	/**
	 * Server copy of the shown glyphs, used by say to tell a repeat, which is only extended, from
	 * a new speech.
	 */
	private String moodGlyphs = "";
	/**
	 * Starts at -1000 so the first workMood after spawn or a job change can show at once.
	 */
	private long lastWorkMoodTick = -1000L;
	/**
	 * Tick of the last real job change on a server, -1 before the first one.
	 */
	private long jobSinceTick = -1L;

	/**
	 * Stamp for lifeTauntReady, starting far in the past so the first taunt passes.
	 */
	private long lastLifeTauntTick = -100000L;

	/**
	 * Until this tick, the periodic hand choice stows the held item instead of picking a tool,
	 * unless the villager is fighting.
	 */
	private long bareHandUntil;

	/**
	 * Until this tick, holdTool is skipped out of combat so an item placed by holdDisplay stays in
	 * the hand.
	 */
	private long displayUntil;

	/**
	 * Rises by 10 per fear check while threatened. The first increment shows the fear mood, and
	 * panic rolls start at 20.
	 */
	private int fearTicks;

	/**
	 * Until this tick, needsDeposit ignores loads that include foreign loot; surplusRetryTick does
	 * the same for loads of colony loot only.
	 */
	private long depositRetryTick;
	/**
	 * Tick when loot was first carried, 0 when none. carriedTooLong forces a deposit after 1200
	 * ticks.
	 */
	private long carrySince;
	private long surplusRetryTick;

	/**
	 * Panic lasts until this tick; scare and panic extend or set it, and rally clears it.
	 */
	private long panicUntil;

	/**
	 * Short flee window set by fire rescue for 60 ticks; isFleeing counts it.
	 */
	private long fleeUntil;

	/**
	 * After this tick, rearm may restore gear taken away by panic, 600 ticks after the disarm.
	 */
	private long rearmTick;

	/**
	 * While true, weapon getters return null, gear gives no fighting items and wantsToPickUp
	 * refuses tools.
	 */
	private boolean disarmed;

	/**
	 * Whether the villager fights with a spear, set by applyGear from JobCombat.usesSpear and
	 * cleared for adventurers.
	 */
	private boolean spear;
	/**
	 * Position sampled every 20 ticks. stuckTicks grows by 20 while the villager stays within
	 * sqrt(0.2), about 0.45 blocks, of it.
	 */
	private Vec3 stuckAnchor;
	private int stuckTicks;
	/**
	 * Rises by 10 per suffocation check, which runs every 10 ticks, so a rescue teleport needs two
	 * checks in a row inside a wall.
	 */
	private int inWallTicks;
	/**
	 * Suspicion from 0 to 100: 30 or more makes isAlert true, and reaching 100 triggers detection.
	 */
	private float suspicion;
	private UUID suspectId;
	/**
	 * Detection lasts until this tick, normally 200 ticks after the last sighting; -1 when
	 * cleared.
	 */
	private long detectedUntil;
	/**
	 * Tick of the last player-building scan; tickSuspicion rescans at most every 60 ticks.
	 */
	private long lastBaseScan;
	/**
	 * Rises by 20 per check while more than 4 blocks above ground; after 200 ticks the villager
	 * counts as too high.
	 */
	private int elevatedTicks;
	/**
	 * Public rescue counters; tickTerrainRescue increments rescueTerrain and causeFallDamage
	 * increments fallHurts.
	 */
	public int rescueDrops;
	public int rescueTerrain;
	public int rescueParkour;
	public int fallHurts;
	/**
	 * allowHeight extends this so tooHigh in tickMovementRescue stays false and the villager is
	 * not dropped from a height on purpose.
	 */
	private long stayHighUntil;
	/**
	 * Ticks spent in water, reset on leaving; thresholds of 60 and 200 start shore seeking and
	 * water escape.
	 */
	private int waterTicks;
	/**
	 * Water pillars placed recently; waterPillars resets the count after 400 ticks without a new
	 * pillar.
	 */
	private int waterPillars;
	private long waterPillarTick;
	/**
	 * Consecutive ticks fully under water; after 20 a non-diver jumps to surface.
	 */
	private int underwaterTicks;
	/**
	 * True while swim steering points the villager downward, as computed by tickSwim or
	 * tickDiverSwim.
	 */
	private boolean diving;
	/**
	 * Dive order deadline, only ever extended, and cleared by endDive.
	 */
	private long diveOrderUntil = -1L;
	/**
	 * Game tick when the current dive ends; tickMovementRescue calls endDive once it is reached.
	 */
	private long diverUntil = -1L;
	/**
	 * The real head item while the dive glass is worn. While it is non-null, setArmor leaves the
	 * head slot alone so gear updates cannot overwrite the glass.
	 */
	private @Nullable ItemStack diverHelmet;
	/**
	 * Drop chance of the real helmet, restored with it after the dive.
	 */
	private float diverHelmetDrop = 0.08F;
	/**
	 * Original offhand item while a temporary one is held; restoreOffhand puts it back.
	 */
	private @Nullable ItemStack diveOffhand;
	private static final Identifier MOD_DIVER = Identifier.fromNamespaceAndPath("elnofen", "diver");
	/**
	 * Mission deadline set by noteMission; while it lasts, deep-rescue teleports are skipped.
	 */
	private long missionUntil = -1L;
	/**
	 * Climb start tick and the lowest feet height since then; -1 and MIN_VALUE mean no climb is
	 * tracked.
	 */
	private long climbTick = -1L;
	private int climbBaseY = Integer.MIN_VALUE;
	/**
	 * Ticks spent riding a boat that is not the colony's; past 100 the villager dismounts.
	 */
	private int foreignRideTicks;
	private long corneredUntil;
	private long drowsyUntil;
	/**
	 * Fatigue from 0 to 1; tire raises it at most once per 20 ticks, tracked by fatigueTick.
	 */
	private float fatigue;
	private long fatigueTick = -1L;
	/**
	 * Tick when the crouch from stretch ends; tickFatigue then restores the standing pose.
	 */
	private long stretchUntil;
	/**
	 * Until this tick the offhand shield stays raised regardless of combat logic.
	 */
	private long shieldHoldUntil;
	private static final Identifier MOD_FATIGUE = Identifier.fromNamespaceAndPath("elnofen", "fatigue");
	/**
	 * Tired threshold. The speed penalty starts at 0.8 and is removed only below 0.6, so fatigue
	 * hovering near 0.8 does not toggle it.
	 */
	public static final float TIRED_AT = 0.8F;
	/**
	 * Temporary water blocks, at most three, oldest first; placeTempWater dries the oldest to make
	 * room.
	 */
	private final List<BlockPos> tempWater = new ArrayList<>(3);
	/**
	 * Shared expiry for all temporary water, pushed back by every new placement.
	 */
	private long tempWaterUntil;
	/**
	 * Set after a missed water drop. Until then no new drop is tried, and the next fall takes full
	 * damage.
	 */
	private long waterDropMissedUntil = -1L;
	/**
	 * Gates this villager opened, kept in insertion order; NavTuning.closeGates closes them on
	 * death and on periodic upkeep.
	 */
	private final Set<GlobalPos> openedGates = new LinkedHashSet<>();
	/**
	 * Only these keys are read back on load, so a value stored under any other key is saved but
	 * not restored.
	 */
	public static final List<String> PROGRESS_KEYS =
			List.of("mine_gem", "quarry_gem", "smith_order", "study", "errand");

	/** Per-villager progress values; only positive values are kept. */
	private final Map<String, Float> progress = new HashMap<>();

	/**
	 * Fractional bonus xp carried between addXp calls, shared by all three bonus stages.
	 */
	private float xpCarry;
	/**
	 * Game tick of birth, set on the first server AI tick when unset; life perks need it.
	 */
	private long birthTick = -1L;

	/**
	 * Innate life perk and its depth; a tier of 0 means none even if a perk is stored.
	 */
	private @Nullable LifePerk lifePerk;

	private int lifePerkTier;

	/**
	 * Tick the perk was gained or last grew; the next tier needs LifePerk.AGE_TICKS after it.
	 */
	private long lifePerkAt = -1L;

	/**
	 * Game tick after which a perk ability may fire again; lifePerkCooldownReady consumes and
	 * resets it.
	 */
	private long lifePerkCooldown;

	/**
	 * Ticks spent in a pit at the current floor height; pitY changing restarts the count.
	 */
	private int pitTicks;
	private int pitY = Integer.MIN_VALUE;
	private int pitSteps;
	/**
	 * Rim found by belowRim; a non-null rim counts as being in a pit, and it is the fallback walk
	 * goal.
	 */
	private BlockPos pitRim;
	private BlockPos pitFloor;

	/**
	 * Rim lookup cache, valid only at the same block and for 40 ticks after a hit or 100 ticks
	 * after a miss.
	 */
	private BlockPos pitRimCachePos;
	private BlockPos pitRimCache;
	private long pitRimCacheUntil = -1L;

	/**
	 * Active ladder climb: target rim, wall side and deadline; a null rim means no climb is in
	 * progress.
	 */
	private BlockPos ladderRim;
	private Direction ladderWall;
	private long ladderUntil = -1L;

	/**
	 * Ticks with a walk target but no path; at 40, while a pit rim is known, the walk target is
	 * marked unreachable.
	 */
	private int noPathTicks;

	/**
	 * Ticks stuck at one height inside a building; at 200 a door escape is tried.
	 */
	private int deepTicks;

	private int deepY = Integer.MIN_VALUE;
	/**
	 * Dig state for pit rescue, reset whenever the pit situation changes.
	 */
	private final NavTuning.DigJob rescueDig = new NavTuning.DigJob();
	/**
	 * Whether the colony has a moat, refreshed every 200 ticks; it caps the safe fall distance at
	 * 4.
	 */
	private boolean ownsMoat;
	/**
	 * Last walk target and when it was seen, used as a fallback goal while navigation keeps
	 * failing.
	 */
	private BlockPos lastWalkTarget;
	private long lastWalkTargetTick = -1L;

	/**
	 * Count of blocks placed toward one target, reset when the target moves or work pauses for 600
	 * ticks.
	 */
	private int buildBlocks;
	private BlockPos buildTarget;
	private long buildTick = -1L;

	/** Perk mask bits (see {@link #DATA_PERKS}). */
	public static final int PERK_TOUGH = 1;

	/**
	 * +0.08 to the movement speed modifier in applyJobModifiers.
	 */
	public static final int PERK_SWIFT = 1 << 1;
	/**
	 * Ranged perk: arrows deal 1.4 times damage and spread 1.5 less.
	 */
	public static final int PERK_KEEN = 1 << 2;
	/**
	 * +4 flat armor in applyJobModifiers.
	 */
	public static final int PERK_THICK = 1 << 3;

	/**
	 * Grants 60 ticks of Regeneration, checked every 40 ticks, while health is under 40% of max.
	 */
	public static final int PERK_HARDY = 1 << 4;

	/**
	 * +10% attack damage, folded into the threat damage modifier.
	 */
	public static final int PERK_VETERAN = 1 << 5;

	/**
	 * Melee-branch perk; rollPerks never offers it to archers or hunters.
	 */
	public static final int PERK_BERSERK = 1 << 6;

	/**
	 * Ranged perk: arrow spread drops by 3.
	 */
	public static final int PERK_SNIPER = 1 << 7;

	/**
	 * Melee perk: +1 attack knockback through MOD_BRAWLER_KB.
	 */
	public static final int PERK_BRAWLER = 1 << 8;

	/**
	 * Lowers the retreat health threshold by 0.1, but not below 0.05.
	 */
	public static final int PERK_STALWART = 1 << 9;
	public static final int PERK_IRONSKIN = 1 << 10;

	public static final int PERK_LUCKY = 1 << 11;

	/**
	 * Entry i names bit 1 << i, and the array length also sets the size of the pool rollPerks
	 * draws from.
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
	/**
	 * Derived legacy perks come only from the first six bits, tough through veteran.
	 */
	private static final int LEGACY_PERK_COUNT = 6;
	/**
	 * Levels that open a perk slot: one perk at 3, another at 4 and another at 5.
	 */
	private static final int[] PERK_SLOTS = {3, 4, 5};

	/** Ranged and melee branch masks. */
	private static final int PERKS_RANGED = PERK_KEEN | PERK_SNIPER;

	/**
	 * Excluded from the pool of ranged jobs, while PERKS_RANGED is excluded from everyone else.
	 */
	private static final int PERKS_MELEE = PERK_BERSERK | PERK_BRAWLER;

	/**
	 * Retreat is checked every 5 ticks until it starts, then every tick.
	 */
	private static final int RETREAT_CHECK = 5;

	/**
	 * Brain tick periods for sleeping and calm villagers; other cases use 1, every tick.
	 */
	private static final int BRAIN_PERIOD_SLEEP = 4;
	private static final int BRAIN_PERIOD_CALM = 2;
	/**
	 * A player within this many blocks keeps the brain at full rate.
	 */
	private static final double BRAIN_FULL_RADIUS = 48.0;
	/**
	 * Ticks spent stuck deep below the altar: wait for 600, try walking out until 1200, then
	 * teleport up.
	 */
	private int deepRescueTicks;

	/**
	 * Navigation settings apply to the navigation from createNavigation, which already exists
	 * here. Persistence keeps colony members from despawning, and loot pickup enables
	 * wantsToPickUp.
	 */
	public WarVillager(EntityType<? extends WarVillager> type, Level level) {
		super(type, level);
		moveControl = new WarMoveControl(this);
		getNavigation().setCanOpenDoors(true);
		getNavigation().setCanFloat(true);
		getNavigation().setRequiredPathLength(64.0F);
		NavTuning.setup(this);
		setPersistenceRequired();
		setCanPickUpLoot(true);
	}

	/**
	 * Firefighting duty makes the villager fire immune for as long as that duty lasts.
	 */
	@Override
	public boolean fireImmune() {
		return super.fireImmune() || Duty.is(this, Duty.Kind.FIREFIGHT);
	}

	/**
	 * Uses the custom node evaluator's navigation so paths respect the colony's terrain rules.
	 */
	protected PathNavigation createNavigation(Level level) {
		return WarNodeEvaluator.navigation(this, level);
	}

	/**
	 * Base stats before modifiers: 24 health, 0.5 speed, 3 damage, 40 follow range and a one-block
	 * step. applyJobModifiers adds everything else as transient modifiers.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 24.0).add(Attributes.MOVEMENT_SPEED, 0.5)
				.add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 0.0).add(Attributes.FOLLOW_RANGE, 40.0)
				.add(Attributes.STEP_HEIGHT, 1.0).add(Attributes.WATER_MOVEMENT_EFFICIENCY, 0.8);
	}

	/**
	 * A fresh entity starts as a plains nitwit at level 1 with no job, mood, name, perks or
	 * colony.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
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
		return new VillagerData(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS),
				BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NITWIT), 1);
	}

	/**
	 * Sections for the life perk, defender role, dive items and climb are written only while
	 * active, so loading falls back to defaults when they are missing. Progress skips zero values.
	 */
	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		writeInventoryToTag(output);
		output.putString("Job", getJob().name());
		output.putString("VillagerType", villagerTypeName());
		output.putInt("Xp", xp);
		output.putInt("Perks", entityData.get(DATA_PERKS));
		output.putLong("BirthTick", birthTick);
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
		// Only defenders write this section; anyone else loads as a non-defender with no expiry.
		if (defender) {
			output.putBoolean("Defender", true);
			output.putLong("DefenderExpire", defenderExpire);
		}
		// Saving the real helmet lets loading put it back when the villager was saved mid-dive
		// wearing glass.
		if (diverHelmet != null) {
			output.store("DiveHelmet", ItemStack.OPTIONAL_CODEC, diverHelmet);
			output.putFloat("DiveHelmetDrop", diverHelmetDrop);
		}
		if (diveOffhand != null) {
			output.store("DiveOffhand", ItemStack.OPTIONAL_CODEC, diveOffhand);
		}
		// Climb data is written only while a climb is tracked; loading otherwise gets -1 and
		// MIN_VALUE.
		if (climbTick >= 0L) {
			output.putLong("ClimbTick", climbTick);
			output.putInt("ClimbBase", climbBaseY);
		}
		// One int per job that has xp, keyed by enum name.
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
	 * Missing keys read as 0, matching the rule that only positive values are stored.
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
	 * The total is computed from the old value, so it can come back negative while nothing is
	 * stored: 3 plus -5 returns -2 and removes the key.
	 */
	public float addProgress(String key, float delta) {
		float total = progress(key) + delta;
		setProgress(key, total);
		return total;
	}

    /**
     * Order matters. Xp and perks load before setJob so the level-based modifiers use the loaded
     * level, and health is read last so it is clamped to the final max health.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A saved NoAi flag is cleared so loaded villagers keep thinking.
        if (isNoAi()) setNoAi(false);
        readInventoryFromTag(input);
        xp = input.getIntOr("Xp", 0);
        entityData.set(DATA_PERKS, input.getIntOr("Perks", 0));
        birthTick = input.getLongOr("BirthTick", -1L);
        // An unknown or empty perk name gives null, and the tier becomes 0.
        lifePerk = LifePerk.byName(input.getStringOr("LifePerk", ""));
        lifePerkTier = lifePerk == null ? 0 : LifePerk.clampTier(input.getIntOr("LifePerkTier", 1));
        lifePerkAt = input.getLongOr("LifePerkAt", -1L);
        syncLifePerk();
        rearmTick = input.getLongOr("RearmTick", 0L);
        disarmed = input.getBooleanOr("Disarmed", false);
        // Corrupt fatigue values are forced into 0..1.
        fatigue = Mth.clamp(input.getFloatOr("Fatigue", 0.0F), 0.0F, 1.0F);
        entityData.set(DATA_TRAIT,
                (byte) Trait.byName(input.getStringOr("Trait", "NONE")).ordinal());
        entityData.set(DATA_COLONY, input.getIntOr("ColonyId", 0));
        entityData.set(DATA_NAME, input.getStringOr("Name", ""));
        // Unnamed saves get a generated name that fits their trait.
        if (getVillagerName().isEmpty()) {
            setVillagerName(Names.villagerName(getRandom(), getTrait()));
        }
        entityData.set(DATA_LEADER, input.getBooleanOr("Leader", false));
        defender = input.getBooleanOr("Defender", false);
        defenderExpire = input.getLongOr("DefenderExpire", -1L);
        // Put back the helmet taken off for diving if the glass is still worn.
        Optional<ItemStack> diverHelmet = input.read("DiveHelmet", ItemStack.OPTIONAL_CODEC);
        // Restored only while glass is still on the head, so a helmet put on by something else is
        // not overwritten.
        if (diverHelmet.isPresent() && getItemBySlot(EquipmentSlot.HEAD).is(Items.GLASS)) {
            setItemSlot(EquipmentSlot.HEAD, diverHelmet.get());
            setDropChance(EquipmentSlot.HEAD, input.getFloatOr("DiveHelmetDrop", 0.08F));
        }
        // Put back the offhand item unless something other than a potion or bottle is held.
        Optional<ItemStack> diverPotion = input.read("DiveOffhand", ItemStack.OPTIONAL_CODEC);
        ItemStack off = getItemBySlot(EquipmentSlot.OFFHAND);
        if (diverPotion.isPresent() && (off.isEmpty() || off.is(Items.POTION) || off.is(Items.GLASS_BOTTLE))) {
            setItemSlot(EquipmentSlot.OFFHAND, diverPotion.get());
        }
        // Dive bookkeeping is cleared after restoring, since the loaded villager is no longer
        // mid-dive.
        this.diverHelmet = null;
        diveOffhand = null;
        climbTick = input.getLongOr("ClimbTick", -1L);
        climbBaseY = input.getIntOr("ClimbBase", Integer.MIN_VALUE);
        colonyCacheTick = -1L; // drop the cache - the colony may have changed
        ValueInput jobXpInput = input.childOrEmpty("JobXp");
        for (Job j : Job.values()) {
            int v = jobXpInput.getIntOr(j.name(), 0);
            // Non-positive per-job values are skipped.
            if (v > 0) jobXp.put(j, v);
        }
        ValueInput progressInput = input.childOrEmpty("Progress");
        // Cleared first so only the saved keys remain after loading.
        progress.clear();
        for (String key : PROGRESS_KEYS) {
            float v = progressInput.getFloatOr(key, 0.0F);
            if (v > 0.0F) progress.put(key, v);
        }
        // The type is set before setJob, because refreshVillagerData rebuilds villager data from
        // the current type.
        setVillagerType(input.getStringOr("VillagerType", "plains"));
        setJob(Job.byName(input.getStringOr("Job", Job.NONE.name())));
        // Read after setJob because applyJobModifiers changes max health and rescales current
        // health; the saved value then replaces it, capped at the new max.
        float health = input.getFloatOr("Health", getMaxHealth());
        if (health > 0.0F) setHealth(Math.min(health, getMaxHealth()));

    }

    // --- job ---

    public Job getJob() {
        // Re-parses only when the synced string object changes, so most calls return the cached
        // Job.
        String key = entityData.get(DATA_JOB);
        if (key != jobCacheKey) {
            jobCacheKey = key;
            jobCache = Job.byName(key);
        }
        return jobCache;
    }

    /**
     * Profession and stats are refreshed even when the job is unchanged. A real change on the
     * server also restarts the job timer, resets the work-mood gap and duty flags, and after the
     * first tick frees the guard post.
     */
    public void setJob(Job job) {
        Job previous = getJob();
        entityData.set(DATA_JOB, job.name());
        entityData.set(DATA_CAPTAIN, job == Job.CAPTAIN);
        // Keep the vanilla profession and level in step with the job.
        refreshVillagerData();
        applyJobModifiers();
        if (previous != job && level() instanceof ServerLevel sl) {
            jobSinceTick = sl.getGameTime();
            lastWorkMoodTick = -1000L;
            onDuty = false;
            seekingBed = false;
            // At tickCount 0, during loading or spawning, nothing is held yet, so the release is
            // skipped.
            if (tickCount > 0) GuardPosts.release(this); // free the guard post
        }
    }

    public long jobSince() { return jobSinceTick; }

    public boolean isOnDuty() { return onDuty; }

    public void setOnDuty(boolean on) { this.onDuty = on; }

    public boolean isSeekingBed() { return seekingBed; }

    public void setSeekingBed(boolean seeking) { this.seekingBed = seeking; }

    public boolean isSeekingAid() { return seekingAid; }

    public void setSeekingAid(boolean seeking) { this.seekingAid = seeking; }

    public boolean isAlertOverride() { return alertOverride; }

    public int getColonyId() {
        return entityData.get(DATA_COLONY);
    }

    public void setColonyId(int id) {
        if (getColonyId() != id) { // with no change, don't touch the cache
            entityData.set(DATA_COLONY, id);
            colonyCacheTick = -1L;
        }
    }

    /** Tick of the cached colony; -1 when stale. */
    public long colonyCacheTick() { return colonyCacheTick; }

    /** Per-entity cult key, built lazily from the UUID. */
    public String cultKey() {
        // Built once per UUID and reused, so frequent callers do not allocate a new string.
        if (cultKey == null) cultKey = "cult:" + getUUID();
        return cultKey;
    }

    @Override
    public void setUUID(UUID uuid) {
        super.setUUID(uuid);
        cultKey = null; // a new identity - a new key, recounted lazily
    }

    /** Cached colony, may be stale. */
    public ColonyState cachedColony() { return colonyCache; }

    /**
     * Stores a colony lookup with the tick it was made; other code decides when it is too old.
     */
    public void cacheColony(ColonyState colony, long tick) {
        this.colonyCache = colony;
        this.colonyCacheTick = tick;
    }

    public String getVillagerName() { return entityData.get(DATA_NAME); }

    /**
     * Null is stored as an empty string, since the synced field cannot hold null.
     */
    public void setVillagerName(String name) {
        entityData.set(DATA_NAME, name == null ? "" : name);
    }

    /** Colony of this villager; null on the client. */
    public ColonyState colony() {
        return level() instanceof ServerLevel
                ? ColonyManager.colonyOf(this) : null;
    }

    /**
     * Restores total and per-job experience without the promotion effects of {@link #addXp(int)}.
     */
    public void restoreProgress(int totalXp, Map<String, Integer> perJob) {
        this.xp = Math.max(0, totalXp);
        jobXp.clear();
        for (var e : perJob.entrySet())
            if (e.getValue() > 0) jobXp.merge(Job.byName(e.getKey()), e.getValue(), Integer::sum);
        refreshVillagerData();
        applyJobModifiers();

    }

    // --- appearance ---

    /** The current villager type name (plains/desert/savanna...). */
    public String villagerTypeName() {
        // Path of the type's registry key, or "plains" when the holder has no key.
        return getVillagerData().type().unwrapKey()
                .map(k -> k.identifier().getPath()).orElse("plains");
    }

    /** Sets the vanilla villager type by id. */
    public void setVillagerType(String type) {
        Holder<VillagerType> holder = typeHolder(type);
        VillagerData data = getVillagerData();
        entityData.set(DATA_VILLAGER, data.withType(holder));
    }

    public VillagerData getVillagerData() {
        return entityData.get(DATA_VILLAGER);
    }

    // Registry lookups by id, falling back to plains / nitwit.
    private static Holder<VillagerType> typeHolder(String identifier) {
        // The id is looked up in the default namespace; a missing entry falls back to plains, and
        // professionHolder falls back to nitwit.
        ResourceKey<VillagerType> key = ResourceKey.create(Registries.VILLAGER_TYPE,
                Identifier.withDefaultNamespace(identifier));
        Optional<Holder.Reference<VillagerType>> holder = BuiltInRegistries.VILLAGER_TYPE.get(key);
        return holder.isPresent() ? holder.get()
                : BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS);
    }

    private static Holder<VillagerProfession> professionHolder(String identifier) {
        ResourceKey<VillagerProfession> key = ResourceKey.create(
                Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(identifier));
        Optional<Holder.Reference<VillagerProfession>> holder = BuiltInRegistries.VILLAGER_PROFESSION.get(key);
        return holder.isPresent() ? holder.get()
                : BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NITWIT);
    }

    /**
     * Derives the vanilla profession from the job's profession string and the vanilla level from
     * getLevel, keeping client rendering in step with the career.
     */
    private void refreshVillagerData() {
        VillagerData data = getVillagerData();
        entityData.set(DATA_VILLAGER, data.withProfession(
                professionHolder(getJob().profession)).withLevel(getLevel()));
    }

    /**
     * Career level 1..5 from accumulated experience.
     */
    public int getLevel() {
        if (!(level() instanceof ServerLevel)) {
            // On the client, the level comes from the synced DATA_VILLAGER.
            return Math.max(1, getVillagerData().level());
        }
        int rank = 1;
        for (int i = 1; i < LEVEL_XP.length; i++) {
            if (xp >= LEVEL_XP[i]) rank = i + 1;
        }
        return rank;
    }

    public int getXp() { return xp; }

    /** Whether this villager is a temporary village defender. */
    public boolean isDefender() { return defender; }

    /** When the defender should leave; -1 - no expiration. */
    public long defenderExpire() { return defenderExpire; }

    /** Sets level and expiry and keeps the defender from despawning. */
    public void initDefender(int level, long expireTick) {
        // The level is clamped to 1..5 before indexing LEVEL_XP, so initDefender(3, t) sets xp to
        // 80 and initDefender(9, t) sets 300.
        this.xp = LEVEL_XP[Mth.clamp(level, 1, LEVEL_XP.length) - 1];
        this.defender = true;
        this.defenderExpire = expireTick;
        setPersistenceRequired();
    }

    // --- Perks ---

    public int perkBits() {
        int stored = entityData.get(DATA_PERKS);
        // Saves without stored perks: derive them deterministically from the UUID.
        if (stored == 0 && getLevel() >= PERK_SLOTS[0]) return legacyPerkBits();
        return stored;
    }

    private int legacyPerkBits() {
        int lvl = getLevel();
        int bits = 0;
        // Seed mixed from both UUID halves, so the derived perks stay stable across loads.
        long seed = getUUID().getMostSignificantBits() ^ getUUID().getLeastSignificantBits();
        for (int slot : PERK_SLOTS) {
            if (lvl >= slot) {
                // Each opened slot sets one bit among the first six, depending only on the seed
                // and the slot level.
                bits |= 1 << (int) Math.floorMod(seed * 31L + slot * 2654435761L, LEGACY_PERK_COUNT);
            }
        }
        return bits;
    }

    /** Rolls a new perk for each slot crossed; ranged jobs skip berserk/brawler, others skip keen/sniper. */
    private void rollPerks(int fromLevel, int toLevel) {
        int bits = perkBits();
        boolean ranged = getJob() == Job.ARCHER || getJob() == Job.HUNTER;
        // The full 12-bit mask minus the opposite branch: archers and hunters lose berserk and
        // brawler, all other jobs lose keen and sniper.
        int pool = ((1 << PERK_NAMES.length) - 1) & ~(ranged ? PERKS_MELEE : PERKS_RANGED);
        for (int slot : PERK_SLOTS) {
            if (slot <= fromLevel || slot > toLevel) continue;
            int free = pool & ~bits;
            if (free == 0) break;
            // pick is an index among the free bits; the loop counts it down over set bits until it
            // reaches the chosen one.
            int pick = random.nextInt(Integer.bitCount(free));
            for (int b = 0; b < PERK_NAMES.length; b++) {
                if ((free & (1 << b)) != 0 && pick-- == 0) { bits |= 1 << b; break; }
            }
        }
        // The mask is written even when no slot was crossed, which persists any derived legacy
        // bits.
        entityData.set(DATA_PERKS, bits);
    }

    /** Translation key of the career rank. */
    public String rankKey() {
        // Clamped to 1..5, so the key is always one of the existing ranks, such as
        // "elnofen.career.soldier.3".
        int lvl = Math.max(1, Math.min(LEVEL_XP.length, getLevel()));
        String cat = getJob().isWarParty() ? "soldier" : "worker";
        return "elnofen.career." + cat + "." + lvl;
    }

    /**
     * Xp earned while holding this job, 0 if none.
     */
    public int experienceFor(Job job) {
        return jobXp.getOrDefault(job, 0);
    }

    /** Drill experience counts only below level 4. */
    public void addDrillXp(int amount) {
        if (getLevel() < 4) addXp(amount);
    }

    /** Cooldown gate for life taunts. */
    public boolean lifeTauntReady(long now, long minGap) {
        // The stamp updates only when the gap has passed, so a failed check does not delay the
        // next taunt.
        if (now - lastLifeTauntTick < minGap) return false;
        lastLifeTauntTick = now;
        return true;
    }

    /** Adds experience to the villager and the current job; handles level-ups. */
    public void addXp(int amount) {
        // The base amount passes through up to three bonus stages that each add amount times a
        // rate to xpCarry and move whole points into amount. Later stages see the raised amount:
        // 10 xp with apprenticeship and drill becomes 12 with 0.5 carried, then 18 with 0.5
        // carried.
        if (amount <= 0) return;
        tire(0.002F);
        ColonyState co = ColonyManager.colonyOf(this);
        // Apprenticeship research: +25%, fractions accumulate in xpCarry.
        if (co != null && co.active(Research.APPRENTICESHIP)) {
            xpCarry += amount * 0.25f;
            if (xpCarry >= 1f) {
                int whole = (int) xpCarry;
                xpCarry -= whole;
                amount += whole;
            }
        }
        // Drill for war jobs, Drill Sergeants for tool fighters, guild mentors for adventurers: +50%.
        boolean toolDrill = co != null && JobCombat.toolFighter(getJob()) && co.active(Research.DRILL_SERGEANTS);
        boolean guildTrain = co != null && getJob() == Job.ADVENTURER && Guild.mentors(co);
        if (co != null && ((getJob().isWarParty() && co.active(Research.DRILL)) || toolDrill || guildTrain)) {
            xpCarry += amount * 0.5f;
            if (xpCarry >= 1f) {
                int whole = (int) xpCarry;
                xpCarry -= whole;
                amount += whole;
            }
        }
        // Scholar bonus from the colony, plus 25% for workers in civilian jobs.
        float scholar = level() instanceof ServerLevel sl ? Balance.scholarXpBonus(sl, co) : 0f;
        if (getTrait() == Trait.WORKER && !getJob().isWarParty()) scholar += 0.25f;
        if (scholar > 0f) {
            xpCarry += amount * scholar;
            if (xpCarry >= 1f) {
                int whole = (int) xpCarry;
                xpCarry -= whole;
                amount += whole;
            }
        }
        // Realm buffs may slow experience.
        amount = ru.elnofen.core.realm.RealmBuffs.slowXp(this, co, amount,
                level().getGameTime());
        // Levels before and after are compared to detect promotion, which rolls perks and
        // refreshes stats and gear.
        int before = getLevel();
        xp += amount;
        jobXp.merge(getJob(), amount, Integer::sum);
        int after = getLevel();
        if (after != before) {
            // Perks are rolled only on a rise, for each slot level crossed.
            if (after > before) rollPerks(before, after);
            refreshVillagerData();
            applyJobModifiers(); // apply the new level's modifiers right away

            if (level() instanceof ServerLevel sl) {
                // Level-up sound and particles.
                sl.playSound(null, blockPosition(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.8f, 1.2f);
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.5, getZ(),
                        12, 0.4, 0.5, 0.4, 0.02);
                setMood(Mood.STAR, 60);
                ColonyState pc = ColonyManager.colonyOf(this);
                if (pc != null) {
                    // Re-gearing needs a colony; without one the villager keeps its current items.
                    applyGear(pc);     // re-gear for the new level
                    celebratePromotion(sl, pc, after); // the colony sees
                }

                // Tell nearby players.
                String name = getVillagerName();
                if (name != null && !name.isEmpty()) {
                    ColonyManager.actionbarNear(sl, blockPosition(),
                            net.minecraft.network.chat.Component.translatable("elnofen.career.promoted",
                            name, net.minecraft.network.chat.Component.translatable(rankKey())));
                }
            }
        }
    }

    /**
     * Promotion taunt and stat; a legend gets fireworks, and nearby awake members cheer and look at the villager.
     */
    private void celebratePromotion(ServerLevel sl, ColonyState co, int rank) {
        boolean legend = rank >= LEVEL_XP.length;
        ColonyManager.get().taunt(sl, co, legend ? "legend" : "promoted", this, 0L);
        co.stat("promotions", 1);
        if (legend) {
            sl.sendParticles(ParticleTypes.FIREWORK, getX(), getY() + 1.8, getZ(),
                    30, 0.6, 0.6, 0.6, 0.08);
            sl.playSound(null, blockPosition(),
                    SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
        for (WarVillager n : ColonyManager.get().aliveMembers(sl, co)) {
            if (n == this || n.isSleeping() || n.distanceToSqr(this) > 64.0) continue;
            n.setMood(Mood.PARTY, 40);
            n.getLookControl().setLookAt(this, 30.0f, 30.0f);
        }
    }

    public boolean isCaptain() {
        return entityData.get(DATA_CAPTAIN);
    }

    /** The player is riding the villager - the entity is "controlled". */
    public boolean isPossessed() {
        return entityData.get(DATA_POSSESSED);
    }

    public void setPossessed(boolean possessed) {
        entityData.set(DATA_POSSESSED, possessed);
    }

    /**
     * Only a player sitting first while possessed steers; otherwise vanilla rules apply.
     */
    @Override
    public net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity getControllingPassenger() {
        return isPossessed() && getFirstPassenger() instanceof net.minecraft.world.entity.player.Player p
                ? p : super.getControllingPassenger();
    }

    @Override
    protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(net.minecraft.world.entity.Entity p,
            net.minecraft.world.entity.EntityDimensions dims, float bcs) {
        // A possessing player sits at the center.
        if (isPossessed() && p instanceof net.minecraft.world.entity.player.Player) return net.minecraft.world.phys.Vec3.ZERO;
        return super.getPassengerAttachmentPoint(p, dims, bcs);
    }

    /** Strafe and forward input from the rider; moving backwards is slower. */
    @Override
    protected net.minecraft.world.phys.Vec3 getRiddenInput(net.minecraft.world.entity.player.Player passenger,
            net.minecraft.world.phys.Vec3 deltaMovement) {
        float sideways = passenger.xxa;
        float forward = passenger.zza;
        if (forward < 0f) forward *= 0.6f;
        return new net.minecraft.world.phys.Vec3(sideways, 0, forward);
    }

    @Override
    protected float getRiddenSpeed(net.minecraft.world.entity.player.Player passenger) {
        // Own movement speed attribute, 30% faster while the rider sprints.
        return (float) (getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.20)
                * (passenger.isSprinting() ? 1.3f : 1.0f);
    }

    /**
     * Only a possessed villager may sprint.
     */
    public boolean canSprint() {
        return isPossessed();
    }

    @Override
    protected void tickRidden(net.minecraft.world.entity.player.Player passenger, net.minecraft.world.phys.Vec3 mount) {
        super.tickRidden(passenger, mount);
        // Face where the rider looks.
        setRot(passenger.getYRot(), passenger.getXRot() * 0.5f);
        yHeadRot = getYRot();
        yBodyRot = getYRot();
        yRotO = getYRot();
        // Jumps are applied where this entity's movement is simulated.
        if (isLocalInstanceAuthoritative()) {
            // On ground this is a normal jump; in water or lava a small 0.04 upward push is added
            // instead, and mid-air requests are dropped.
            if (pendingJump) {
                if (onGround()) {
                    jumpFromGround();
                } else if (isInWater() || isInLava()) {
                    setDeltaMovement(getDeltaMovement().add(0, 0.04, 0)); // smooth up in liquids
                }
            }
            pendingJump = false;
        }
    }

    /**
     * Ignored unless possessed, so stray input cannot make an autonomous villager jump.
     */
    public void riderJump() {
        if (isPossessed()) pendingJump = true;
    }

    /**
     * Jump power is ignored; every jump has the same strength.
     */
    @Override
    public void onPlayerJump(int power) { pendingJump = true; }

    @Override
    public boolean canJump() {
        return isPossessed();
    }

    /**
     * Charged-jump hooks are no-ops because the jump is applied in tickRidden.
     */
    @Override
    public void handleStartJump(int power) {}

    @Override
    public void handleStopJump() {}

    /** Colony leader flag. */
    public boolean isLeader() {
        return entityData.get(DATA_LEADER);
    }

    public void setAlertOverride(boolean alert) {
        this.alertOverride = alert;
    }

    /** Не брать инструмент в руки до указанного тика. */
    public void bareHands(long untilTick) {
        bareHandUntil = Math.max(bareHandUntil, untilTick);
    }

    /** Лидер колонии — заметно сильнее; при смене статуса пересчитываются статы и экипировка. */
    public void setLeader(boolean leader) {
        if (isLeader() != leader) {
            entityData.set(DATA_LEADER, leader);
            applyJobModifiers();
            ColonyState c = colony();
            if (c != null && level() instanceof ServerLevel) {
                applyGear(c);
            }
            if (leader) {
                setMood(Mood.STAR, 60);
            }
        }
    }

    public Trait getTrait() {
        return Trait.byOrdinal(entityData.get(DATA_TRAIT));
    }

    /**
     * Stats are recomputed at once because the trait adds speed, health and damage.
     */
    public void setTrait(Trait t) {
        entityData.set(DATA_TRAIT, (byte) t.ordinal());
        applyJobModifiers(); // чтобы статы подтянулись
    }

    /** «Тревога»: война, тревога колонии, разрушение колонии или недавно замеченный игрок рядом. */
    public boolean isAlert(ColonyState c, long now) {
        if (alertOverride) return true;
        // Подозрение или недавнее обнаружение — как при тревоге.
        if (suspicion >= 30.0f || detectedUntil > now) return true;
        return c != null && (c.warActive() || c.alarmActive(now) || c.destroyed || (c.playerReportFresh(now) && c.lastPlayerPos != null && c.lastPlayerPos.closerThan(blockPosition(), 40.0)));
    }

    /** Убрать предмет из главной руки; инструменты и реквизит возвращаются в инвентарь. */
    public void stowHand() {
        ItemStack held = getMainHandItem();
        if (!held.isEmpty()) {
            if (isTool(held) || isProp(held)) {
                inventory.addItem(held.copy());
            }
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    /** Походка: стабильная поправка скорости из UUID, в пределах ±0.1. */
    private double gait() {
        long mixed = getUUID().getLeastSignificantBits() * -7046029254386353131L;
        return ((mixed >>> 40) / 1.6777216E7 - 0.5) * 0.2;
    }

    /** Молодость колонии: до +0.05 скорости, убывает за 72000 тиков после основания. */
    private static double youth(ColonyState c, long now) {
        if (c == null) {
            return 0.0;
        }
        double elapsed = now - c.foundedTick;
        return elapsed < 0.0 ? 0.05 : Math.max(0.0, 0.05 * (1.0 - elapsed / 72000.0));
    }

    /** Поклажа: доля занятых ячеек инвентаря, до 0.06 штрафа к скорости. */
    private double load() {
        int used = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                used++;
            }
        }
        return 0.06 * used / inventory.getContainerSize();
    }

    /**
     * Recomputes every stat modifier from job, level, trait, perks, life perk, research, doctrine,
     * threat and difficulty. Each uses a fixed id with addOrUpdateTransientModifier, so calls
     * after any input change, and every 200 ticks, replace rather than stack.
     */
    public void applyJobModifiers() {
        Job j = getJob();
        int lvl = getLevel();
        ColonyState colony = colony();
        // Global difficulty factor; the difficulty modifiers add diff - 1, so 1.0 means no change.
        double diff = Balance.difficulty(); // сложность подправляет статы
        // Бойцы (военные и ополченцы с инструментом) крепнут с угрозой.
        boolean idGrows = j.isWarParty() || (colony != null && JobCombat.toolFighter(j));
        ServerLevel sl = level() instanceof ServerLevel s ? s : null;
        // Threat scaling applies only on the server to fighters with a colony; others use 1,
        // meaning no scaling.
        float threat = (sl != null && colony != null && idGrows) ? threatScale(colony) : 1f;
        // The same threat is capped separately: health at 1.5 times and damage at 1.35 times.
        float after = (float) Math.min(threat, THREAT_HP_MAX);
        float afterDamage = (float) Math.min(threat, THREAT_DMG_MAX);
        // +8 брони за каждую единицу угрозы сверх 1, не больше 4.
        double threatArmor = Math.min(THREAT_ARMOR_MAX, Math.max(0.0, (threat - 1f) * 8.0));
        // +2 здоровья за каждую достигнутую эпоху — только бойцам колонии.
        int epochBonus = (colony != null && idGrows) ? Epoch.reached(colony).ordinal() * 2 : 0;
        // Desperation of 0.5 or more also grants +0.1 speed below and stops war-party panic in
        // panic().
        float desperation = (sl != null && j.isWarParty()) ? Balance.desperation(sl, colony) : 0f;
        // Скорость: базовая прибавка профессии.
        double spd = j.speedBonus;
        if (colony != null && colony.active(Research.FAST_BOOTS)
                && !getItemBySlot(EquipmentSlot.FEET).isEmpty()) {
            spd += 0.05;
        }
        // Index 0..4 into the Balance level tables, clamped so out-of-range levels stay valid.
        int lvNorm = Mth.clamp(lvl, 1, LEVEL_XP.length) - 1;
        spd += 0.02 * lvNorm;
        Trait tr = getTrait();
        spd += tr.speed;
        spd += gait();
        spd += youth(colony, level().getGameTime());
        if (colony != null) spd += Tension.speedBonus(Tension.of(colony));
        // Поклажа сбавляет шаг; дар STURDY ослабляет штраф.
        spd -= load() * (LifePerk.is(this, LifePerk.STURDY) ? LifePerk.STURDY_LOAD[lifePerkTier - 1] : 1.0);
        // Тяжёлая броня замедляет.
        spd -= 0.004 * getArmorValue();
        boolean leader = isLeader();
        if (leader) spd += 0.05;
        if (j.isWarParty() && colony != null) {
            if (colony.doctrine == Doctrine.SHIELD_WALL) spd -= 0.05;
            else if (colony.doctrine == Doctrine.RAIDERS) spd += 0.1;
        }
        if (desperation >= 0.5f) spd += 0.1;
        int perks = perkBits();
        if ((perks & PERK_SWIFT) != 0) spd += 0.08;
        // Jobs with a speed bonus of at least 0.1 may reach +0.35, all others +0.12, and no one
        // drops below -0.15. For example, +0.2 for a slow job is cut to +0.12.
        double spdCap = j.speedBonus >= 0.1 ? 0.35 : 0.12;
        spd = Mth.clamp(spd, -0.15, spdCap);
        AttributeInstance move = getAttribute(Attributes.MOVEMENT_SPEED);
        // ADD_MULTIPLIED_TOTAL scales the final speed by 1 + spd, so +0.12 means 12% faster.
        if (move != null) move.addOrUpdateTransientModifier(new AttributeModifier(MOD_SPEED, spd, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (this.isSprinting()) this.setSprinting(false);
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Captured before any health modifier changes so the health fraction can be kept
            // afterward.
            float oldMax = getMaxHealth(), oldHp = getHealth();
            boolean vet = j.isWarParty() && colony != null && colony.active(Research.VETERANS);
            boolean temper = j.isWarParty() && colony != null && colony.active(Research.TEMPERING);
            // Levy bonus: tool fighters of a militia colony under the LEVY doctrine get +4 health
            // here and +1 damage below.
            boolean levy = colony != null && colony.doctrine == Doctrine.LEVY
                && Economy.militia(colony) && JobCombat.toolFighter(j);
            // Броня от доктрины и исследований для военных.
            double era = (j.isWarParty() && colony != null)
                ? (colony.doctrine == Doctrine.SHIELD_WALL ? 2.0 : 0.0) + (colony.active(Research.IRON_WALL) ? 1.0 : 0.0) : 0.0;
            // Flat health: level table plus knight or captain 6, trait health, leader 10, veterans
            // 6, levy 4, 2 per epoch and tough 8.
            double addHp = Balance.LEVEL_HP[lvNorm] + (j == Job.KNIGHT ? 6 : 0) + (j == Job.CAPTAIN ? 6 : 0) + tr.health + (leader ? 10 : 0) + (vet ? 6 : 0) + (levy ? 4 : 0) + epochBonus
                + ((perks & PERK_TOUGH) != 0 ? 8 : 0);
            hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_HEALTH, addHp, AttributeModifier.Operation.ADD_VALUE));
            // Hardy Heart uses its tier table, Sturdy gives a fixed 4, and no life perk removes
            // the modifier.
            double lifeHp = LifePerk.is(this, LifePerk.HARDY_HEART) ? LifePerk.HARDY_HEALTH[lifePerkTier - 1]
                    : LifePerk.is(this, LifePerk.STURDY) ? 4.0 : 0.0;
            if (lifeHp > 0) {
                hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_LIFE_HEALTH, lifeHp,
                        AttributeModifier.Operation.ADD_VALUE));
            } else {
                hp.removeModifier(MOD_LIFE_HEALTH);
            }
            if (after > 1f) hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_SCALE_HEALTH, after - 1f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            else hp.removeModifier(MOD_SCALE_HEALTH);
            AttributeInstance ar = getAttribute(Attributes.ARMOR);
            if (ar != null) {
                // Базовая броня по уровню — только бойцам.
                double baseRank = idGrows ? Balance.LEVEL_ARMOR[lvNorm] : 0;
                double addArmor = baseRank + (vet ? Math.min(5, lvl) : 0) + (temper ? 2 : 0) + era
                    + ((perks & PERK_THICK) != 0 ? 4 : 0);
                if (addArmor > 0) ar.addOrUpdateTransientModifier(new AttributeModifier(MOD_ARMOR, addArmor, AttributeModifier.Operation.ADD_VALUE));
                else ar.removeModifier(MOD_ARMOR);
                if (threatArmor > 0)
                    ar.addOrUpdateTransientModifier(new AttributeModifier(MOD_THREAT_ARMOR, threatArmor, AttributeModifier.Operation.ADD_VALUE));
                else ar.removeModifier(MOD_THREAT_ARMOR);
                if (LifePerk.is(this, LifePerk.STURDY)) {
                    ar.addOrUpdateTransientModifier(new AttributeModifier(MOD_LIFE_ARMOR, LifePerk.STURDY_ARMOR[lifePerkTier - 1],
                            AttributeModifier.Operation.ADD_VALUE));
                } else ar.removeModifier(MOD_LIFE_ARMOR);
            }
            // Сложность масштабирует итоговое здоровье.
            hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_DIFF_HEALTH, diff - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            float newMax = getMaxHealth(); // сохраняем долю здоровья при смене максимума
            // The fraction is kept: a max going from 24 to 30 turns 12 health into 15. When the
            // max is unchanged, health is only clamped down.
            if (newMax != oldMax && oldMax > 0f && oldHp > 0f) setHealth(Math.min(newMax, oldHp * newMax / oldMax));
            else if (oldHp > newMax) setHealth(newMax);
        }
        // Урон: от уровня, класса, черты и сложности.
        AttributeInstance dmg = getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) {
            // Flat damage: level table, knight 1.5, captain 2, trait damage and leader 2.
            double addDmg = Balance.LEVEL_DMG[lvNorm] + (j == Job.KNIGHT ? 1.5 : 0) + (j == Job.CAPTAIN ? 2 : 0) + tr.damage + (leader ? 2 : 0);
            if (colony != null && colony.doctrine == Doctrine.LEVY && Economy.militia(colony) && JobCombat.toolFighter(j)) addDmg += 1;
            dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_DAMAGE, addDmg, AttributeModifier.Operation.ADD_VALUE));
            dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_DIFF_DAMAGE, diff - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (LifePerk.is(this, LifePerk.TEMPERED)) {
                dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_LIFE_DAMAGE, LifePerk.TEMPERED_DAMAGE[lifePerkTier - 1],
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else {
                dmg.removeModifier(MOD_LIFE_DAMAGE);
            }
            // Угроза + отчаяние + перк (+10%).
            double vetDmg = (perks & PERK_VETERAN) != 0 ? 0.10 : 0.0;
            // Decides whether both multipliers apply. MOD_SCALE_DAMAGE carries threat plus veteran
            // and MOD_DESPAIR_DAMAGE carries desperation times 0.6, so threat 1.2 with the veteran
            // perk and desperation 0.5 gives +0.3 and +0.3.
            double dmgScale = afterDamage - 1f + desperation * 0.6f + vetDmg;
            if (dmgScale > 0) {
                dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_SCALE_DAMAGE, afterDamage - 1f + vetDmg, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_DESPAIR_DAMAGE, desperation * 0.6f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else { dmg.removeModifier(MOD_SCALE_DAMAGE); dmg.removeModifier(MOD_DESPAIR_DAMAGE); }
        }
        // Сопротивление отбрасыванию: рыцарь и капитан, бойцы по уровню, лидер.
        AttributeInstance kb = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) {
            // Knight 0.4 and captain 0.3, raised to the level table for fighters; leaders get at
            // least 0.4.
            double add = j == Job.KNIGHT ? 0.4 : j == Job.CAPTAIN ? 0.3 : 0;
            if (idGrows) add = Math.max(add, Balance.LEVEL_KB[lvNorm]);
            kb.addOrUpdateTransientModifier(new AttributeModifier(MOD_KNOCKBACK, Math.max(add, leader ? 0.4 : 0), AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance brawl = getAttribute(Attributes.ATTACK_KNOCKBACK);
        if (brawl != null) {
            if ((perks & PERK_BRAWLER) != 0) brawl.addOrUpdateTransientModifier(new AttributeModifier(MOD_BRAWLER_KB, 1.0, AttributeModifier.Operation.ADD_VALUE));
            else brawl.removeModifier(MOD_BRAWLER_KB);
        }
        // Дар зоркости увеличивает дальность обзора.
        AttributeInstance sight = getAttribute(Attributes.FOLLOW_RANGE);
        if (sight != null) {
            // A sight amount of 0 removes the modifier, so losing the perk also removes its range.
            double amt = LifePerk.sight(this);
            if (amt > 0) {
                sight.addOrUpdateTransientModifier(new AttributeModifier(MOD_LIFE_SIGHT, amt, AttributeModifier.Operation.ADD_VALUE));
            } else {
                sight.removeModifier(MOD_LIFE_SIGHT);
            }
        }
    }

    /** Врождённый дар или null, если дара нет. */
    public @Nullable LifePerk lifePerk() {
        return lifePerkTier > 0 ? lifePerk : null;
    }

    /** Глубина дара 1..3, или 0 — без дара. */
    public int lifePerkTier() {
        return lifePerk == null ? 0 : lifePerkTier;
    }

    /** Тик получения/роста дара. */
    public long lifePerkAt() {
        return lifePerkAt;
    }

    /** Тик рождения (-1 — не задан). */
    public long birthTick() {
        return birthTick;
    }

    /** Возраст в тиках; 0, если тик рождения не задан. */
    public long age(long gameTime) {
        // A missing birth tick gives 0, and a clock behind birth is clamped to 0.
        return birthTick < 0 ? 0 : Math.max(0, gameTime - birthTick);
    }

    /** Имя дара для сохранения ("" — дара нет). */
    public String lifePerkName() {
        return lifePerk == null || lifePerkTier <= 0 ? "" : lifePerk.name();
    }

    /** Восстановить возраст и дар из сохранённых данных. */
    public void restoreLife(long birth, String perkName, int tier, long perkAt) {
        if (birth >= 0 && (birthTick < 0 || birth < birthTick)) birthTick = birth;
        LifePerk p = LifePerk.byName(perkName);
        if (p != null && tier > 0 && (lifePerk != p || tier > lifePerkTier)) {
            lifePerk = p;
            lifePerkTier = LifePerk.clampTier(tier);
            lifePerkAt = perkAt;
        }
        syncLifePerk();
    }

    /** Передать код дара клиенту, если он изменился. */
    private void syncLifePerk() {
        // Written only when the code changes, avoiding a sync packet on each call.
        int code = LifePerk.code(lifePerk, lifePerkTier);
        if (entityData.get(DATA_LIFE_PERK) != code) entityData.set(DATA_LIFE_PERK, code);
    }

    /**
     * Checks without consuming; lifePerkCooldownReady both checks and restarts the cooldown.
     */
    public boolean lifePerkCooldownPassed(long now) {
        return now >= lifePerkCooldown;
    }

    public boolean lifePerkCooldownReady(long now, long cooldown) {
        if (now < lifePerkCooldown) return false;
        lifePerkCooldown = now + cooldown;
        return true;
    }

    /** Постепенное получение и рост дара у жителей максимального уровня. */
    private void tickLifePerk(ServerLevel level, ColonyState c, long now) {
        if (birthTick < 0 || getLevel() < LEVEL_XP.length) return; // нужен полный опыт
        // Не защитник и не разбойник.
        if (isDefender() || Feud.isRaider(this)) return;
        int tier = lifePerkTier();
        if (tier >= LifePerk.MAX_TIER) {
            return;
        }
        // Каждая ступень — не раньше чем через 120000 тиков после рождения или прошлой ступени.
        long since = tier == 0 ? birthTick : lifePerkAt;
        if (since < 0 || now - since < LifePerk.AGE_TICKS) return;
        if (random.nextInt(LifePerk.CHANCE) != 0) {
            return;
        }
        // The first tier rolls a perk suited to the job, and later tiers grow the perk already
        // held.
        LifePerk cur = tier == 0 ? LifePerk.roll(getJob(), random) : lifePerk;
        if (cur == null) {
            return;
        }
        grantLifePerk(level, c, cur, tier + 1, now);
    }

    /** Получить/вырастить дар: статы, звук, частицы, сообщения и запись в лог. */
    public void grantLifePerk(ServerLevel level, @Nullable ColonyState c, LifePerk perk, int tier, long now) {
        boolean growth = lifePerk == perk && lifePerkTier > 0;
        lifePerk = perk;
        lifePerkTier = LifePerk.clampTier(Math.max(1, tier));
        lifePerkAt = now;
        syncLifePerk();
        applyJobModifiers(); // дар — сразу в здоровье/броню/урон/зрение
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.9f, 0.8f);
        level.sendParticles(ParticleTypes.END_ROD,
                getX(), getY() + 1.6, getZ(), 16, 0.4, 0.5, 0.4, 0.03);
        setMood(Mood.STAR, 80);
        setPhrase("elnofen.phrase.life_perk", 100);
        String who = getVillagerName();
        var msg = Component.translatable(growth ? "elnofen.perk.life.grown" : "elnofen.perk.life.gained",
                who, Component.translatable(perk.translationKey()), LifePerk.roman(lifePerkTier),
                Component.translatable(perk.descriptionKey()));
        ColonyManager.actionbarNear(level, blockPosition(), msg);
        if (c != null) {
            ColonyManager.get().taunt(level, c, "lifeperk", this, 0L);
            c.stat("life_perks", 1);
            ServerPlayer boss = Realm.rulerPlayer(level, c);
            if (boss != null) boss.sendSystemMessage(msg.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        LOGGER.info("elnofen/life: {} получил дар {} {} (возраст {} дн.)",
                who, perk, lifePerkTier, age(now) / 24000L);
    }

 // уровень перка, начиная с 1

    /**
     * Эффекты life-перка на серверном тике: крепкое сердце восстанавливает здоровье
     * вне боя, лекарь лечит раненых соседей по колонии и немного себя.
     */
    private void tickLifeEffects(ServerLevel level, @Nullable ColonyState colony) {
        // Index into the per-tier tables; this is only called while the tier is above 0.
        int t = lifePerkTier - 1;
        if (lifePerk == LifePerk.HARDY_HEART) {
            // восстановление, когда житель давно не получал урона и не в бою
            if (tickCount % 40 == 17 && getHealth() < getMaxHealth()
                    && getHealth() > 0f
                    && !getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && tickCount - getLastHurtByMobTimestamp() > 100) {
                heal(LifePerk.HARDY_REGEN[t]);
                level.sendParticles(ParticleTypes.HEART,
                        getX(), getEyeY() + 0.3, getZ(), 1, 0.3, 0.2, 0.3, 0.0);
            }
            return;
        }
        if (lifePerk != LifePerk.MENDER || colony == null) {
            return;
        }
        // Лекарь: лечит раненых вокруг (радиус 5) и медленно — себя.
        if (tickCount % 100 == 50 && !isSleeping()) {
            int healed = 0;
            for (WarVillager m : ColonyManager.get().aliveMembers(level, colony)) {
                if (m == this || m.getHealth() <= 0f
                        || m.getHealth() >= m.getMaxHealth()
                        || m.distanceToSqr(this) > LifePerk.MENDER_RANGE_SQ) {
                    continue;
                }
                m.heal(LifePerk.MENDER_HEAL[t]);
                healed++;
                // не флуди клиент: частицы только первым трём
                if (healed <= 3) {
                    level.sendParticles(ParticleTypes.HEART,
                            m.getX(), m.getEyeY() + 0.3, m.getZ(), 2, 0.3, 0.2, 0.3, 0.0);
                }
            }
            // The mender heals itself at half rate even when nobody else was healed.
            if (getHealth() < getMaxHealth()) {
                heal(LifePerk.MENDER_HEAL[t] * 0.5f);
            }
            if (healed > 0) {
                swing(InteractionHand.MAIN_HAND);
                setMood(Mood.HEAL, 30);
            }
        }
    }

    /**
     * A stored 0 gives index -1, which Mood.byIndex receives for the no-mood case.
     */
    public Mood getMood() {
        int index = entityData.get(DATA_MOOD).intValue() - 1;
        return Mood.byIndex(index);
    }

    /**
     * Показать реплику над головой. Повтор того же набора глифов продлевает показ;
     * другую реплику, пока у текущей действует hold, перебивает лишь более весомая.
     */
    public void say(Speech speech) {
        if (speech == null || speech.glyphs().length == 0) {
            // нет реплики — погасить текущую
            clearMood();
            return;
        }
        long now = level().getGameTime();
        String glyphs = speech.glyphString();
        boolean sameState = glyphs.equals(moodGlyphs);
        // yield is true when the current speech is still showing, inside its hold window and at
        // least as heavy as the new one.
        boolean yield = moodUntil > now && now < moodHoldUntil
                && speech.weight() <= moodWeight;
        if (!(sameState || !yield)) {
            return; // текущая реплика под hold не слабее — не перебивать
        }
        // показ не короче 40 тиков
        int ttl = Math.max(40, speech.ttl());
        // A repeat keeps its start tick and never shortens the display; a new speech restarts the
        // timing and syncs the glyphs.
        if (sameState) {
            moodUntil = Math.max(moodUntil, now + ttl);
        } else {
            moodGlyphs = glyphs;
            moodStart = now;
            moodUntil = now + ttl;
            entityData.set(DATA_GLYPHS, glyphs);
        }
        moodWeight = speech.weight();
        // The hold never outlasts the display.
        moodHoldUntil = now + Math.min(speech.hold(), ttl);
        mood = speech.head();
        entityData.set(DATA_MOOD, (byte) (mood.ordinal() + 1));
        // Ticks from start to end, at least 1, so the client never divides by zero.
        entityData.set(DATA_MOOD_TICKS, (int) Math.max(1L, moodUntil - moodStart));
    }

    /** Показать настроение; {@code null} гасит текущее. */
    public void setMood(Mood state, int ticks) {
        if (state == null) {
            clearMood();
        } else {
            say(Speech.of(state, ticks * 2));
        }
    }

    /** Возраст анимации настроения на клиенте, в дробных тиках. */
    public float moodAge(float partial) {
        return tickCount + partial - clientMoodStart;
    }

    /** Полная длительность текущего настроения в тиках (не меньше 1). */
    public int moodTotal() {
        return Math.max(1, entityData.get(DATA_MOOD_TICKS));
    }

    /** Глифы текущего настроения. */
    public String moodGlyphs() {
        return entityData.get(DATA_GLYPHS);
    }

    /** Ключ перевода текущего настроения или {@code null}, если настроения нет. */
    public String moodKey() {
        Mood state = getMood();
        return state == null ? null : "elnofen.mood." + state.name().toLowerCase(Locale.ROOT);
    }

    /** На клиенте запоминает тик начала новой строки настроения или фразы. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_GLYPHS.equals(key) && level().isClientSide()) {
            clientMoodStart = tickCount;
        }
        if (DATA_PHRASE.equals(key) && level().isClientSide()) {
            clientPhraseStart = tickCount;
        }
    }

    /**
     * Фраза над головой — translatable-ключ, клиент сам переведёт. Показывается
     * {@code ticks} тиков; пустой ключ или {@code ticks <= 0} гасят фразу.
     */
    public void setPhrase(String key, int ticks) {
        if (key == null || key.isEmpty() || ticks <= 0) {
            clearPhrase();
            return;
        }
        phraseUntil = level().getGameTime() + ticks;
        // одинаковый ключ повторно слать нечего — хватает обновления phraseUntil
        if (!key.equals(entityData.get(DATA_PHRASE))) {
            entityData.set(DATA_PHRASE, key);
        }
    }

    /** Погасить фразу без ожидания таймера. */
    public void clearPhrase() {
        phraseUntil = 0L;
        if (!entityData.get(DATA_PHRASE).isEmpty()) {
            entityData.set(DATA_PHRASE, "");
        }
    }

    /** Ключ текущей фразы или {@code null}, если фразы нет. */
    public String phraseKey() {
        String key = entityData.get(DATA_PHRASE);
        return key.isEmpty() ? null : key;
    }

    /** Возраст фразы с начала показа — как {@link #moodAge}, дробный тик. */
    public float phraseAge(float partialTick) {
        return tickCount + partialTick - clientPhraseStart;
    }

    /**
     * Готовый компонент фразы — переводится один раз на ключ, а не у каждого
     * жителя на каждом кадре. {@code null} — фразы нет.
     */
    public Component phraseComponent() {
        String key = phraseKey();
        if (key == null) {
            clientPhraseKey = null;
            clientPhrase = null;
        } else if (!key.equals(clientPhraseKey)) {
            clientPhraseKey = key;
            clientPhrase = Component.translatable(key);
        }
        return clientPhrase;
    }

    /**
     * Кэш компонента метки над именем: актуален, пока совпадают все входы
     * сборки и код life-перка.
     *
     * @return готовый компонент или {@code null} — пора собрать заново
     */
    public Component cachedLabel(String name, boolean captain, boolean leader, int level, int trait) {
        if (clientLabel != null && captain == clientLabelCaptain
                && leader == clientLabelLeader && level == clientLabelLevel
                && trait == clientLabelTrait
                && entityData.get(DATA_LIFE_PERK) == clientLabelPerk
                && name.equals(clientLabelName)) {
            return clientLabel;
        }
        return null;
    }

    /** Запомнить собранную метку (с подписью life-перка) до смены входов. */
    public void cacheLabel(String name, boolean captain, boolean leader, int level,
                           int trait, Component label) {
        int code = entityData.get(DATA_LIFE_PERK);
        LifePerk perk = LifePerk.fromCode(code);
        if (perk != null && label != null) {
            label = label.copy().append(Component.literal(" "))
                    .append(perk.label(LifePerk.tierFromCode(code)));
        }
        clientLabelName = name;
        clientLabelCaptain = captain;
        clientLabelLeader = leader;
        clientLabelLevel = level;
        clientLabelTrait = trait;
        clientLabelPerk = code;
        clientLabel = label;
    }

    /**
     * Resets both the server timing and the synced mood and glyphs; a later say starts fresh.
     */
    public void clearMood() {
        mood = null;
        moodUntil = 0;
        moodStart = 0L;
        moodHoldUntil = 0L;
        moodWeight = 0;
        moodGlyphs = "";
        entityData.set(DATA_MOOD, (byte) 0);
        entityData.set(DATA_GLYPHS, "");
    }

    /**
     * Рабочая мимика: немного утомляет и показывает настроение, когда другого нет,
     * не чаще раза в 140 тиков (у работяги — в 80).
     */
    public void workMood(Mood state) {
        long now = level().getGameTime();
        tire(0.002f);
        long gap = getTrait() == Trait.WORKER ? 80L : 140L;
        if (moodUntil > now || now - lastWorkMoodTick < gap) {
            return;
        }
        lastWorkMoodTick = now;
        setMood(state, 40);
    }

    /** Должен ли житель сейчас сражаться за колонию. */
    public boolean inWarParty(ColonyState col) {
        if (col.destroyed) {
            return true; // разрушенная колония — в строю все
        }
        Job job = getJob();
        if (job.isWarParty()) {
            return true;
        }
        // военные барабаны поднимают лесорубов, шахтёров и охотников
        boolean hasStand = col.active(Research.WAR_DRUMS)
                && (job == Job.LUMBERJACK || job == Job.MINER || job == Job.HUNTER);
        boolean fury = col.warState == ColonyState.WarState.FURY;
        // общий сбор — в строю все
        boolean rally = level() instanceof ServerLevel rallySrv
                && Army.allHands(col, rallySrv.getGameTime());
        if (rally) {
            return true;
        }
        if (!hasStand && !fury && !JobCombat.alarmFighter(this, col, job)) {
            return false;
        }
        // зарезервированный за работой остаётся на работе
        return !(level() instanceof ServerLevel rsrv) || !WorkReserve.reserved(rsrv, col, this);
    }

    public boolean isRetreating() {
        return retreating;
    }

    public boolean isPanicking() {
        return panicUntil > level().getGameTime();
    }

    /**
     * Бежит ли житель: отступает, паникует, убегает или его отряд отходит
     * либо перестраивается.
     */
    public boolean isFleeing() {
        long now = level().getGameTime();
        if (retreating || panicUntil > now || fleeUntil > now
                || getBrain().hasMemoryValue(MemoryModuleType.IS_PANICKING)) {
            return true;
        }
        ColonyState colony = ColonyManager.colonyOf(this);
        return colony != null && getJob().isWarParty()
                && (colony.warState == ColonyState.WarState.RETREAT
                || colony.warState == ColonyState.WarState.REGROUP);
    }

    public boolean isDisarmed() {
        return disarmed;
    }

    /**
     * Цель недостижима: отложить её на время (короче, если она только что ранила
     * жителя рядом; для игрока — короче, чем для прочих). На игрока житель сердится.
     */
    public void markTargetUnreachable(LivingEntity target, long now) {
        boolean hurtMe = getLastHurtByMob() == target
                && tickCount - getLastHurtByMobTimestamp() < 100
                && target.distanceToSqr(this) < 100.0;
        boolean player = target instanceof Player;
        boolean blocked = besiegingAltar(target);
        if (blocked) {
            // осквернителя алтаря не откладываем
        } else {
            long cooldown = hurtMe ? 60L : player ? 200L : 600L;
            targetCooldowns.put(target.getUUID(), now + cooldown);
            // Pruning runs only when the map exceeds 32 entries and removes just the expired
            // marks.
            if (targetCooldowns.size() > 32) { // ограничение размера
                targetCooldowns.values().removeIf(t -> t <= now);
            }
        }
        if (player && level() instanceof ServerLevel level) {
            setMood(Mood.ANGRY, 60);
            getLookControl().setLookAt(target, 30f, 30f);
            level.playSound(null, blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1f, 1.4f);
        }
        // статистика колонии: недостижимый игрок и день, когда это случилось
        if (target instanceof Player && ColonyManager.colonyOf(this) instanceof ColonyState col
                && level() instanceof ServerLevel level) {
            col.stat("unreachable", 1);
            col.stats.put("unreachable_day", (int) (level.getOverworldClockTime() / 24000L) + 1);
        }
    }

    /** Сделать жителя сонным до {@code until} (продлевает, не укорачивает). */
    public void setDrowsy(long until) {
        drowsyUntil = Math.max(drowsyUntil, until);
    }

    /** Усталость 0..1. */
    public float fatigue() {
        return fatigue;
    }

    /** Устал: усталость не меньше 0.8. */
    public boolean tired() {
        return fatigue >= TIRED_AT;
    }

    /** Добавить усталость. */
    public void tire(float amount) {
        // Fatigue rises at most once per 20 ticks, so an addXp and a workMood in the same tick add
        // only the first amount. A clock that went backward resets the gate.
        long now = level().getGameTime();
        // не чаще раза в 20 тиков; если время пошло назад — начислить сразу
        if (now - fatigueTick >= 20 || now < fatigueTick) {
            fatigueTick = now;
            fatigue = Math.min(1f, fatigue + amount);
        }
    }

    /** Снять усталость на {@code amount}, не ниже нуля. */
    public void rest(float amount) {
        // Clamped at 0; no cooldown applies to resting.
        fatigue = Math.max(0f, fatigue - amount);
    }

    /** Держать щит поднятым до {@code until}. */
    public void holdShield(long until) {
        shieldHoldUntil = until;
    }

    /** Потянуться: короткое приседание на 10 тиков с взмахом обеих рук. */
    public void stretch(long now) {
        stretchUntil = now + 10L;
        setPose(Pose.CROUCHING);
        swing(InteractionHand.MAIN_HAND);
        swing(InteractionHand.OFF_HAND);
    }

    /**
     * Runs every tick to end stretches, while the speed penalty and tired mood are handled only on
     * the 100-tick slot.
     */
    private void tickFatigue(long now) {
        if (stretchUntil > 0L && now >= stretchUntil) {
            stretchUntil = 0L;
            if (hasPose(Pose.CROUCHING) && !isSleeping()) {
                setPose(Pose.STANDING);
            }
        }
        if (TickSlots.every(this, 100)) {
            AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                boolean has = speed.getModifier(MOD_FATIGUE) != null;
                if (fatigue >= TIRED_AT && !has) {
                    // −10% к скорости у уставшего
                    speed.addTransientModifier(new AttributeModifier(MOD_FATIGUE, -0.1,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                } else if (fatigue < 0.6f && has) {
                    speed.removeModifier(MOD_FATIGUE);
                }
            }
            // уставший иногда показывает усталость, если нет другого настроения и боя
            if (fatigue >= TIRED_AT && mood == null && !isSleeping()
                    && !getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && random.nextInt(3) == 0) {
                setMood(Mood.TIRED, 40);
            }
        }
    }

    /** Сонный ли житель в момент {@code now}. */
    public boolean isDrowsy(long now) {
        return now < drowsyUntil;
    }

    /** Житель зажат в угол до {@code until}. */
    public void setCornered(long until) {
        corneredUntil = until;
    }

    /** Зажат ли житель в угол в момент {@code now}. */
    public boolean isCornered(long now) {
        return now < corneredUntil;
    }

    /** Игрок стоит не меньше чем на 3 блока выше жителя и оскверняет святыню колонии. */
    private boolean besiegingAltar(LivingEntity target) {
        if (!(target instanceof Player p)) {
            return false;
        }
        ColonyState col = ColonyManager.colonyOf(this);
        return target.getY() >= getY() + 3.0
                && WarVillagerAi.sacrilege(col, p, level().getGameTime());
    }

    /** Снять отметку с цели. */
    public void clearTargetCooldown(UUID target) {
        targetCooldowns.remove(target);
    }

    /** Игнорировать цель до {@code until} (продлевает, не укорачивает). */
    public void ignoreTarget(LivingEntity target, long until) {
        // Keeps the later of the existing and requested deadlines.
        targetCooldowns.merge(target.getUUID(), until, Math::max);
    }

    /**
     * Отложена ли цель. Просроченная отметка снимается здесь же.
     */
    public boolean isTargetOnCooldown(LivingEntity target, long now) {
        Long until = targetCooldowns.get(target.getUUID());
        if (until == null) {
            return false;
        }
        if (until <= now) {
            targetCooldowns.remove(target.getUUID());
            return false;
        }
        return true;
    }

    /**
     * Оценка силы существа для страха и угрозы: здоровье, броня, оружие, уровень.
     */
    public static double power(LivingEntity e) {
        // игрок на сервере — по общей формуле PlayerPower
        if (e instanceof ServerPlayer sp) {
            return PlayerPower.power(sp);
        }
        double base = e.getHealth() + e.getArmorValue() * 1.6 + weaponDamage(e) * 3.0;
        if (e instanceof Player p) {
            base += 8.0 + p.experienceLevel * 0.2;
        }
        if (e instanceof WarVillager v) {
            base += v.getLevel() * 2.0;
        }
        return base;
    }

    /**
     * Множитель силы жителя против угрозы колонии: от 1 до 1.5 ступенями 0.05.
     * Собственные модификаторы масштаба здоровья и брони в расчёт не входят.
     */
    private float threatScale(ColonyState col) {
        double threat = Balance.threatPower(col);
        if (threat <= 0) {
            return 1.0f;
        }
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance ar = getAttribute(Attributes.ARMOR);
        double ownHp = hp == null ? getMaxHealth()
                : hp.getValue() / (1 + modifierAmount(hp, MOD_SCALE_HEALTH));
        double ownArmor = getArmorValue() - (ar == null ? 0 : modifierAmount(ar, MOD_THREAT_ARMOR));
        double own = ownHp + ownArmor * 1.6 + weaponDamage(this) * 3.0 + getLevel() * 2.0;
        double ratio = Mth.clamp(Balance.villagerPowerRatio() * threat / Math.max(1.0, own), 1.0, 1.5);
        return (float) (Math.floor(ratio * 20) / 20.0);
    }

    private static double modifierAmount(AttributeInstance inst, Identifier id) {
        AttributeModifier m = inst.getModifier(id);
        return m == null ? 0 : m.amount();
    }

    /** Урон основного оружия; без атрибута атаки база — единица. Для power(), не для удара. */
    public static double weaponDamage(LivingEntity e) {
        ItemStack hand = e.getMainHandItem();
        double base = e.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                ? e.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) : 1;
        double dmg = hand.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY).compute(Attributes.ATTACK_DAMAGE,
                base, EquipmentSlot.MAINHAND);
        // лук считается оружием с уроном не меньше 6
        if (hand.getItem() instanceof BowItem) {
            dmg = Math.max(dmg, 6.0);
        }
        return dmg;
    }

    /**
     * Страх: при устойчивом перевесе ближней угрозы житель может запаниковать.
     */
    private void tickFear(ServerLevel level, ColonyState col) {
        if (tickCount % 10 != 0) {
            return; // проверка раз в 10 тиков
        }
        if (isPanicking()) {
            return;
        }
        if (RealmBuffs.brave(this, col, level.getGameTime())) {
            return;
        }
        // угроза — цель атаки, иначе тот, кто ранил
        LivingEntity threat = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (threat == null) {
            threat = getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).orElse(null);
        }
        if (threat == null || !threat.isAlive() || threat.distanceToSqr(this) > 144.0) {
            fearTicks = 0;
            return;
        }
        // фанатики и капитаны не боятся
        boolean fanatic = col != null && col.active(Research.FANATICISM);
        if (fanatic || getJob() == Job.CAPTAIN) {
            return;
        }
        Trait trait = getTrait();
        double own = power(this);
        double enemy = power(threat);
        // An enemy counted as a tyrant is a quarter weaker while the colony has no ruler.
        if (col != null && col.ruler == null && Realm.tyrant(level, threat)) {
            enemy *= 0.75;
        }
        // союзники рядом добавляют силы, капитан рядом снижает шанс паники
        int ownNearby = 0;
        boolean commanderNearby = false;
        // Allies within 10 blocks are scanned, but only those within 8 add 5 power each; a captain
        // anywhere in the 10-block scan counts as a commander.
        AABB around = getBoundingBox().inflate(8.0);
        int colonyId = getColonyId();
        for (WarVillager o : level.getEntitiesOfClass(WarVillager.class, getBoundingBox().inflate(10.0),
                w -> w != this && w.isAlive() && w.getColonyId() == colonyId)) {
            if (o.getBoundingBox().intersects(around)) {
                ownNearby++;
            }
            if (o.isCaptain()) {
                commanderNearby = true;
            }
        }
        own += ownNearby * 5.0;
        boolean war = col != null && inWarParty(col)
                && (col.warActive() || col.alarmActive(level.getGameTime()));
        boolean threatens;
        // In war only more than 2.2 times own power with no ally near is frightening. Out of war,
        // 1.25 times with no ally, or 2.2 times regardless, is enough; trait courage scales both.
        if (war) {
            // в бою пугает лишь подавляющий перевес, когда рядом никого
            threatens = ownNearby == 0 && enemy > own * 2.2 * trait.courage;
        } else {
            threatens = enemy > own * 1.25 * trait.courage && ownNearby == 0
                    || enemy > own * 2.2 * trait.courage;
        }
        if (!threatens) {
            fearTicks = 0;
            if (trait == Trait.COWARD && random.nextFloat() < 0.05f) {
                setMood(Mood.SCARED, 30);
            }
            return;
        }
        // The first threatened check shows the fear mood once; later checks only add ticks.
        fearTicks += 10;
        if (fearTicks == 10) {
            setMood(trait.fearMood(threat instanceof Player), 50);
            if (trait != Trait.BRAVE && trait != Trait.STRONG) {
                level.playSound(null, blockPosition(), SoundEvents.VILLAGER_NO,
                        SoundSource.NEUTRAL, 0.8f, 1.3f);
            }
        }
        // Base chance 0.11 per check: Discipline makes it 0.044, a tavern a further 0.7 times, and
        // level 3 a further 0.8 times. It never exceeds 0.5.
        float chance = 0.11f;
        if (col != null && col.active(Research.DISCIPLINE)) {
            chance *= 0.4f;
        }
        if (col != null && col.has(BuildingType.TAVERN)) {
            chance *= 0.7f;
        }
        chance *= Economy.panicMultiplier(col);
        if (commanderNearby) {
            chance *= 0.3f;
        }
        // practice hardens nerves
        chance *= 1f - 0.1f * (getLevel() - 1);
        chance *= trait.fearMult;
        chance *= RealmBuffs.fearMultiplier(col, level.getGameTime());
        chance = Math.min(0.5f, chance);
        if (fearTicks >= 20 && random.nextFloat() < chance) {
            panic(level, threat);
        }
    }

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

    /**
     * Checks the main hand and every inventory slot; armor and offhand are not considered.
     */
    private boolean owns(Item item) {
        return getMainHandItem().is(item) || inventory.hasAnyMatching(s -> s.is(item));
    }

    /**
     * Adds a single item only if none is held or stored; a full inventory can refuse it.
     */
    private void ensure(Item item) {
        if (!owns(item)) inventory.addItem(new ItemStack(item));
    }

    /**
     * Clears the item from the main hand and every inventory slot, whatever the stack size.
     */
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
                inventory.setItem(i, isTool(hand) || isProp(hand) ? hand : ItemStack.EMPTY);
                setItemSlot(EquipmentSlot.MAINHAND, s.copy());
                return;
            }
        }
    }

    /** Показывает предмет в руке до заданного игрового тика. */
    public void holdDisplay(ItemStack s, long tick) {
        displayUntil = tick;
        holdDisplay(s);
    }

    /**
     * Skips when the same item is already held; a tool or prop in the hand goes back into the
     * inventory first.
     */
    public void holdDisplay(ItemStack s) {
        ItemStack hand = getMainHandItem();
        if (ItemStack.isSameItem(hand, s)) return;
        if (!hand.isEmpty() && (isTool(hand) || isProp(hand))) inventory.addItem(hand.copy());
        setItemSlot(EquipmentSlot.MAINHAND, s);
    }

    private Item bestOwned(Item[] prefs) {
        for (Item i : prefs) if (owns(i)) return i;
        return null;
    }

    /**
     * Falls back from the best sword to a bow, then to the best axe, and gives null when disarmed.
     */
    public Item bestSword() {
        if (disarmed) return null;
        Item w = bestOwned(SWORDS);
        return w != null ? w : owns(Items.BOW) ? Items.BOW : bestOwned(AXES);
    }

    public Item bestAxe() { return disarmed ? null : bestOwned(AXES); }

    /**
     * Order: spear if the villager is a spearman, bow for archers, axe for sappers, then the sword
     * chain. Disarmed villagers get null.
     */
    public Item bestWeapon() {
        if (disarmed) return null;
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
        // Militia tool fighters count as fighters and always get at least a stone sword.
        boolean tools = Economy.militia(c) && JobCombat.toolFighter(j);
        boolean fighter = j.isWarParty() || c.destroyed || tools;
        boolean iron = c.active(Research.IRON_WEAPONS);
        boolean stone = c.active(Research.STONE_WEAPONS);
        boolean ironArmor = c.active(Research.IRON_ARMOR);
        boolean leather = c.active(Research.LEATHER_ARMOR);
        boolean sharp = c.active(Research.SHARP_TOOLS);
        c.active(Research.ELITE_GUARD);

        // An iron sword needs iron research and a fighter, and Armory may substitute stone;
        // captains and knights may upgrade to diamond with Armoury research or 12 gems.
        Item sword = iron && fighter ? Armory.weapon(c, this, Items.IRON_SWORD, Items.STONE_SWORD)
                : stone || tools ? Items.STONE_SWORD : Items.WOODEN_SWORD;
        //алмазное оружие полководцев
        if ((j == Job.CAPTAIN || j == Job.KNIGHT)
                && (c.active(Research.ARMOURY) || c.get(Resource.GEMS) >= 12))
            sword = Armory.weapon(c, this, Items.DIAMOND_SWORD, sword);
        // Iron axes go to sappers, and to lumberjacks with Sharp Tools, when iron research exists.
        Item axe = iron && (j == Job.SAPPER || (j == Job.LUMBERJACK && sharp))
                ? Armory.weapon(c, this, Items.IRON_AXE, Items.STONE_AXE)
                : sharp || stone ? Items.STONE_AXE : Items.WOODEN_AXE;
        Item pick = iron && j == Job.MINER ? Armory.weapon(c, this, Items.IRON_PICKAXE, Items.STONE_PICKAXE)
                : sharp ? Items.STONE_PICKAXE : Items.WOODEN_PICKAXE;
        // Lower and higher tiers of each family are removed, so only the chosen sword, axe and
        // pickaxe can remain.
        keepOnly(SWORDS, sword);
        keepOnly(AXES, axe);
        keepOnly(PICKAXES, pick);

        // A non-spearman gets a null tier, and keepOnly(SPEAR_TIERS, null) removes every spear.
        spear = JobCombat.usesSpear(this, c);
        Item tier = spear ? Armory.spear(c, this, JobCombat.spearItem(c)) : null;
        keepOnly(SPEAR_TIERS, tier);
        removeAll(Items.TRIDENT);
        boolean canFight = !disarmed;
        if (canFight) {
            // Spears are added through JobCombat.guardSpear rather than as a plain stack.
            if (tier != null && !owns(tier)) inventory.addItem(JobCombat.guardSpear(tier));
            if (j == Job.ARCHER || JobCombat.usesBow(this, c)) {
                ensure(Items.BOW); ensure(Items.ARROW);
                // Archers and hunters keep a sword for melee next to the bow.
                if (j == Job.HUNTER || j == Job.ARCHER) ensure(sword);
            } else {
                removeAll(Items.BOW); removeAll(Items.ARROW);
                ensure(sword);
            }
        }

        switch (j) {
            case LUMBERJACK -> ensure(axe);
            case MINER -> ensure(pick);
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
        // Armor index before level limits: 0 iron, 1 chainmail, 2 leather, -1 none.
        int tier2 = switch (j) {
            case KNIGHT, CAPTAIN -> ironArmor ? 0 : leather ? 2 : -1;
            case GUARD, SAPPER -> ironArmor ? 1 : leather ? 2 : -1;
            case ARCHER -> leather ? 2 : -1;
            default -> -1;
        };
        //с 4-го уровня шлем и сапоги на ступень тяжелее
        int chestTier = armored && tier2 > 0 && getLevel() >= 4 ? tier2 - 1 : tier2;
        //новичкам броня не тяжелее, чем позволяет уровень
        int floor = getLevel() <= 1 ? 2 : getLevel() == 2 ? 1 : 0;
        // A guard with iron armor (index 1) at level 1 gets leather body armor and helmet; at
        // level 4 the chest stays chainmail while the helmet and boots become iron.
        int limit = tier2 >= 0 ? Math.max(tier2, floor) : tier2;
        int headTier = tier2 >= 0 ? Math.max(chestTier, floor) : chestTier;
        //бывалые бойцы без исследований брони получают кольчугу
        if (armored && tier2 < 0 && getLevel() >= 4) { limit = 1; headTier = 1; }
        Doctrine doc = c.doctrine;
        if (armored) {
            // An archer with iron armor and no level floor gets an iron helmet; armored jobs
            // without researched armor still get a leather helmet and chestplate.
            setArmor(EquipmentSlot.HEAD, limit >= 0
                    ? j == Job.ARCHER && ironArmor && floor == 0 ? Items.IRON_HELMET : HELMETS[headTier]
                    : Items.LEATHER_HELMET);
            setArmor(EquipmentSlot.CHEST, limit >= 0 ? CHESTS[limit] : Items.LEATHER_CHESTPLATE);
            setArmor(EquipmentSlot.LEGS, limit >= 0 ? LEGS[limit] : null);
            setArmor(EquipmentSlot.FEET, limit >= 0 ? BOOTS[headTier] : null);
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
        // The captain's gold helmet replaces any earlier choice; the knight and guard helmet rules
        // below may follow.
        if (j == Job.CAPTAIN) setArmor(EquipmentSlot.HEAD, Items.GOLDEN_HELMET);
        if (j == Job.KNIGHT && getLevel() >= 5 && c.active(Research.VETERANS) && c.get(Resource.GEMS) >= 24)
            setArmor(EquipmentSlot.HEAD, Items.DIAMOND_HELMET);
        else if (j == Job.GUARD && getLevel() >= 4 && ironArmor && c.active(Research.VETERANS))
            setArmor(EquipmentSlot.HEAD, Items.CHAINMAIL_HELMET);
        // A leader always gets a gold helmet and iron chestplate, and a non-dropping bell in an
        // empty offhand.
        if (isLeader()) {
            setArmor(EquipmentSlot.HEAD, Items.GOLDEN_HELMET);
            setArmor(EquipmentSlot.CHEST, Items.IRON_CHESTPLATE);
            if (getItemBySlot(EquipmentSlot.OFFHAND).isEmpty()) {
                setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.BELL));
                setDropChance(EquipmentSlot.OFFHAND, 0f);
            }
        } else if (getItemBySlot(EquipmentSlot.OFFHAND).is(Items.BELL)) {
            //колокол носит только лидер
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
        // At 24 or more gems, a non-leader captain gets the diamond helmet and a knight the golden
        // one. This overrides the earlier helmet choices, except for a veteran knight's diamond helmet.
        if (armored && !isLeader() && (j == Job.CAPTAIN || j == Job.KNIGHT)) {
            int gems = c.get(Resource.GEMS);
            boolean vetKnight = j == Job.KNIGHT && getLevel() >= 5 && c.active(Research.VETERANS);
            if (gems >= 24 && !vetKnight) setArmor(EquipmentSlot.HEAD, GEM_HELMETS[j == Job.CAPTAIN ? 0 : 1]);
        }
        if (armored) {
            // Raiders use the fixed raider leather color, everyone else the colony color.
            int col = doc == Doctrine.RAIDERS ? RAIDER_LEATHER : c.color();
            for (EquipmentSlot s : ARMOR_SLOTS) dyeLeather(s, col);
        }
        // The main-hand weapon never drops on death.
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        // JobCombat may add extra gear after the standard layout.
        JobCombat.applyExtraGear(this, c);

        // Stats are recomputed because armor value and boots affect speed, and armor affects the
        // threat calculation.
        applyJobModifiers();
    }

    /** Снаряжение авантюриста по классу гильдии; воин получает ещё и щит. */
    private void applyAdventurerGear(ColonyState c) {
        spear = false;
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
        if (ranged) { removeAll(sword); ensure(Items.BOW); ensure(Items.ARROW); }
        else { removeAll(Items.BOW); removeAll(Items.ARROW); ensure(sword); }
        // Warriors get iron at level 4 or higher and chainmail below; rogues get chainmail only at
        // level 4 or higher with iron research; all others get at most leather.
        int t = switch (ac) {
            case WARRIOR -> ironArmor ? (tier >= 4 ? 0 : 1) : leather ? 2 : -1;
            case ROGUE -> ironArmor && tier >= 4 ? 1 : leather ? 2 : -1;
            default -> leather ? 2 : -1;
        };
        // Only warriors wear leggings.
        if (t >= 0) {
            setArmor(EquipmentSlot.HEAD, HELMETS[t]);
            setArmor(EquipmentSlot.CHEST, CHESTS[t]);
            setArmor(EquipmentSlot.LEGS, ac == Guild.AdvClass.WARRIOR ? LEGS[t] : null);
            setArmor(EquipmentSlot.FEET, BOOTS[t]);
        } else for (EquipmentSlot s : ARMOR_SLOTS) setArmor(s, null);
        if (ac == Guild.AdvClass.WARRIOR) {
            if (!getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD)) {
                setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                setDropChance(EquipmentSlot.OFFHAND, 0f);
            }
        } else if (getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD))
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        int col = c.color();
        for (EquipmentSlot s : ARMOR_SLOTS) dyeLeather(s, col);
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        holdTool(ranged ? Items.BOW : sword);
        applyJobModifiers();
    }

    /**
     * Clears personal retreat, panic and avoidance so the villager fights again at once.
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
        panicUntil = Math.max(panicUntil, level.getGameTime() + ticks);
        fearTicks = 0;
        setMood(Mood.SCARED, ticks / 2);
        getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        getBrain().setMemoryWithExpiry(MemoryModuleType.IS_PANICKING, true, ticks);
        getBrain().setMemoryWithExpiry(MemoryModuleType.AVOID_TARGET, foe, ticks);
    }

    /**
     * War-party villagers fighting a desperate defense, at desperation 0.5 or more, refuse to
     * panic. Otherwise the villager panics for 200 to 319 ticks, drops its target and flees the
     * foe.
     */
    public void panic(ServerLevel level, LivingEntity foe) {
        ColonyState c = colony();
        if (getJob().isWarParty() && Balance.desperation(level, c) >= 0.5f) {
            setMood(Mood.ANGRY, 60); //при спасении города не бросают оружие
            return;
        }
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
        // A held weapon is moved into the inventory and the villager is disarmed for 600 ticks,
        // until rearm.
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

	/**
	 * Dyes only leather pieces whose color differs, so repeated calls do not rewrite the
	 * component.
	 */
	private void dyeLeather(EquipmentSlot slot, int color) {
		ItemStack stack = getItemBySlot(slot);
		if (stack.isEmpty() || DyedItemColor.getOrDefault(stack, -1) == color) return;
		for (Item leather : LEATHER) {
			if (stack.is(leather)) {
				stack.set(DataComponents.DYED_COLOR, new DyedItemColor(color));
				return;
			}
		}
	}

	/**
	 * Props each job keeps; archers, hunters and soldiers match nothing here.
	 */
	private boolean wantsTool(Job job, Item tool) {
		return switch (job) {
			case FARMER -> tool == Items.WOODEN_HOE || tool == Items.STONE_HOE || tool == Items.IRON_HOE;
			case BUILDER -> tool == Items.WOODEN_SHOVEL || tool == Items.STONE_SHOVEL;
			case SCOUT, LOOKOUT -> tool == Items.SPYGLASS;
			case SCHOLAR -> tool == Items.BOOK;
			case ARCHIVIST -> tool == Items.WRITABLE_BOOK;
			case ADVISOR -> tool == Items.PAPER;
			case HEALER -> tool == Items.HONEY_BOTTLE;
			case SMITH, GOLEM_SMITH -> tool == Items.IRON_INGOT;
			case BREWER -> tool == Items.GLASS_BOTTLE;
			case TRADER -> tool == Items.EMERALD;
			case FISHERMAN -> tool == Items.FISHING_ROD;
			default -> false;
		};
	}

	/**
	 * A null keep removes the whole family.
	 */
	private void keepOnly(Item[] family, Item keep) {
		for (Item item : family) {
			if (item != keep) removeAll(item);
		}
	}

	/**
	 * The head slot is untouched while the dive glass is on, or when ruler gear keeps the helmet,
	 * unless the new helmet is gold. Armory may replace the item or return null to clear the slot.
	 */
	private void setArmor(EquipmentSlot slot, Item item) {
		if (slot == EquipmentSlot.HEAD && diverHelmet != null) return;
		if (slot == EquipmentSlot.HEAD && item != Items.GOLDEN_HELMET
			&& TsarGear.keepsHelmet(this, ColonyManager.colonyOf(this))) return;
		item = Armory.armor(this, slot, item);
		if (item == null) {
			if (!getItemBySlot(slot).isEmpty()) setItemSlot(slot, ItemStack.EMPTY);
		} else if (!getItemBySlot(slot).is(item)) {
			setItemSlot(slot, new ItemStack(item));
			// New armor pieces drop with chance 0.08; unchanged slots keep their current chance.
			setDropChance(slot, 0.08F);
		}
	}

	/**
	 * Runs every 200 ticks, but acts only when disarmed and the rearm tick has passed, then
	 * regears and takes the best weapon in hand.
	 */
	public void rearm(ColonyState colony) {
		if (!disarmed || level().getGameTime() < rearmTick) return;
		disarmed = false;
		applyGear(colony);
		Item weapon = bestWeapon();
		if (weapon != null) holdTool(weapon);
		setMood(Mood.STRONG, 40);
	}

	/**
	 * Counts items in stacks that are not tools or single job props, so four stacks of 16 logs
	 * count 64.
	 */
	public int lootCount() {
		int n = 0;
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (!stack.isEmpty() && !isTool(stack) && !keepsProp(stack)) n += stack.getCount();
		}
		return n;
	}

	/**
	 * Starts the carry timer when loot appears and resets it when the villager holds none.
	 */
	private void tickCarry(long now) {
		if (lootCount() == 0) carrySince = 0L;
		else if (carrySince == 0L) carrySince = now;
	}

	/**
	 * Carrying loot for 1200 ticks or more forces a deposit.
	 */
	public boolean carriedTooLong(long now) {
		return carrySince > 0L && now - carrySince >= 1200L;
	}

	/**
	 * No loot means no deposit. Retry windows suppress the check for their kind of load. Then the
	 * capacity plus carry bonus, the carry timer or a full inventory forces a deposit.
	 */
	public boolean needsDeposit() {
		int loot = lootCount();
		if (loot == 0) return false;
		long now = level().getGameTime();
		if (depositRetryTick > now && hasForeignLoot()) return false;
		if (surplusRetryTick > now && !hasForeignLoot()) return false;
		if (loot >= Economy.carryCapacity(ColonyManager.colonyOf(this)) + LifePerk.carryBonus(this)) return true;
		if (carriedTooLong(now)) return true;
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			if (inventory.getItem(i).isEmpty()) return false;
		}
		return true;
	}

	/**
	 * Non-tool items outside the colony resource list.
	 */
	public boolean hasForeignLoot() {
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (!stack.isEmpty() && !isTool(stack) && !isColonyLoot(stack)) return true;
		}
		return false;
	}

	/**
	 * Pushes both retry windows back, never earlier than they already are.
	 */
	public void deferDeposit(long until) {
		depositRetryTick = Math.max(depositRetryTick, until);
		surplusRetryTick = Math.max(surplusRetryTick, until);
	}

	/**
	 * Сдать весь лут сразу в запас колонии, минуя сундук; то, что не является ресурсом, пропадает.
	 */
	public int stashLoot(ColonyState colony) {
		int lost = 0;
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.isEmpty() || isTool(stack) || keepsProp(stack)) continue;
			Resource res = Storage.resourceOf(stack);
			if (res != null) Storage.stash(colony, res, stack.getCount());
			else lost += stack.getCount();
			inventory.setItem(i, ItemStack.EMPTY);
		}
		depositRetryTick = 0L;
		surplusRetryTick = 0L;
		carrySince = 0L;
		if (lost > 0) LOGGER.info("elnofen/storage: {} засыпает с трофеями, которым нет места — пропало {}",
			getName().getString(), lost);
		return lost;
	}

	/** Сдать лут в общий запас колонии. */
	public int depositTo(ServerLevel level, ColonyState colony, @Nullable BlockPos chest) {
		int deposited = 0;
		boolean raider = Loot.lootMode(this);
		boolean originals = false;
		boolean forLater = false;
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.isEmpty() || isTool(stack) || keepsProp(stack)) continue;
			int n = stack.getCount();
			Resource resource = Storage.resourceOf(stack);
			int before = 0;
			int start = 0;
			Resource credited = null;
			// before is the amount the colony accepted out of start; it drives the thrifty bonus,
			// the chest insert and the surplus.
			if (stack.is(ItemTags.LOGS)) {
				start = n;
				credited = Resource.WOOD;
				before = colony.add(Resource.WOOD, n);
			} else if (stack.is(Items.COBBLESTONE) || stack.is(Items.STONE) || stack.is(Items.ANDESITE)
				|| stack.is(Items.GRANITE) || stack.is(Items.DIORITE) || stack.is(Items.COBBLED_DEEPSLATE)
				|| stack.is(Items.DEEPSLATE)) {
				start = n;
				credited = Resource.STONE;
				before = colony.add(Resource.STONE, n);
			} else if (stack.is(Items.RAW_IRON) || stack.is(Items.IRON_INGOT) || stack.is(Items.IRON_NUGGET)) {
				// самородки засчитываются по девять за единицу
				start = stack.is(Items.IRON_NUGGET) ? Math.max(1, n / 9) : n;
				credited = Resource.IRON;
				before = colony.add(Resource.IRON, start);
			} else if (stack.is(Items.DIAMOND) || stack.is(Items.EMERALD)
				|| stack.is(Items.GOLD_INGOT) || stack.is(Items.RAW_GOLD)) {
				start = n;
				credited = Resource.GEMS;
				before = colony.add(Resource.GEMS, n);
			} else if (stack.has(DataComponents.FOOD) || stack.is(Items.WHEAT) || stack.is(Items.LEATHER)) {
				// кожа идёт наполовину
				start = stack.is(Items.LEATHER) ? n / 2 : n;
				credited = Resource.FOOD;
				before = colony.add(Resource.FOOD, start);
			} else if (!raider && isColonyLoot(stack)) {
				start = Math.max(0, n / 4);
				credited = Resource.WOOD;
				before = colony.add(Resource.WOOD, start);
			} else {
				// Foreign items go to storage, and whatever does not fit stays in the slot.
				ItemStack rest = stack.copy();
				Storage.insertForeign(level, colony, rest, chest);
				deposited += n - rest.getCount();
				if (rest.isEmpty()) inventory.setItem(i, ItemStack.EMPTY);
				else {
					inventory.setItem(i, rest);
					// не влезло — остаток остаётся при себе
					originals = true;
				}
				continue;
			}
			// бонус перка начисляется сверх принятого колонией
			if (credited != null && before > 0) {
				int bonus = LifePerk.thriftyYield(this, before) - before;
				if (bonus > 0) colony.add(credited, bonus);
			}
			deposited += before;
			if (resource != null && before > 0) {
				// A copy of the accepted count, at most the stack size, is placed into storage.
				Storage.insert(level, colony, stack.copyWithCount(Math.min(n, before)), chest);
			}
			// часть стека, которую колония не приняла
			int surplus = start > 0
				? (int) Math.min(n, (long) (start - before) * n / start) : 0;
			if (surplus > 0 && resource != null) {
				ItemStack over = stack.copyWithCount(surplus);
				Storage.insertSurplus(level, colony, over, chest);
				surplus = over.getCount();
			}
			if (surplus > 0) {
				inventory.setItem(i, stack.copyWithCount(surplus));
				forLater = true;
			} else {
				inventory.setItem(i, ItemStack.EMPTY);
			}
		}
		// если что-то не удалось сдать, следующая попытка не раньше чем через 1200 тиков
		long now = level.getGameTime();
		// Each retry window is set only for the kind of leftover that blocked it; a clean deposit
		// clears both.
		depositRetryTick = originals ? now + 1200L : 0L;
		surplusRetryTick = forLater ? now + 1200L : 0L;
		tickCarry(now);
		if (originals || forLater) {
			colony.stat("deposit_blocked", 1);
			ColonyManager.get().runtime(colony).depositBlockedTick = now;
			if (Debug.ENABLED) LOGGER.info("elnofen/storage: {} — ёмкости полны, deposit_blocked (в руках {})",
				getName().getString(), lootCount());
		} else if (Debug.ENABLED && deposited > 0) {
			LOGGER.info("elnofen/storage: {} сдал {} у {}, в руках осталось {}",
				getName().getString(), deposited, chest != null ? chest.toShortString() : "?",
				lootCount());
		}
		if (deposited > 0) ColonyManager.markDirty(level);
		return deposited;
	}

	/**
	 * Tools are taken only if they are swords, bows or axes the villager lacks and it is not
	 * disarmed. Other items need to be colony loot, or loot mode must be on, and must fit.
	 */
	public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
		if (!canPickUpLoot()) return false;
		if (isTool(stack)) {
			// из инструментов подбираются только мечи, луки и топоры, которых ещё нет
			if (disarmed) return false;
			if (!(stack.is(ItemTags.SWORDS) || stack.getItem() instanceof BowItem
				|| stack.is(ItemTags.AXES))) return false;
			return !owns(stack.getItem());
		}
		return (isColonyLoot(stack) || Loot.lootMode(this)) && inventory.canAddItem(stack);
	}

	/**
	 * Resource categories that depositTo credits; wantsToPickUp also accepts them outside loot
	 * mode.
	 */
	public static boolean isColonyLoot(ItemStack s) {
		return s.is(ItemTags.LOGS)
			|| s.is(Items.COBBLESTONE) || s.is(Items.STONE) || s.is(Items.ANDESITE)
			|| s.is(Items.GRANITE) || s.is(Items.DIORITE)
			|| s.is(Items.COBBLED_DEEPSLATE) || s.is(Items.DEEPSLATE)
			|| s.is(Items.RAW_IRON) || s.is(Items.IRON_INGOT) || s.is(Items.IRON_NUGGET)
			|| s.is(Items.DIAMOND) || s.is(Items.EMERALD)
			|| s.is(Items.GOLD_INGOT) || s.is(Items.RAW_GOLD)
			|| s.has(DataComponents.FOOD) || s.is(Items.WHEAT) || s.is(Items.LEATHER);
	}

	/**
	 * Whether the item is loot is decided before pickup, since the entity's stack changes during
	 * pickup.
	 */
	protected void pickUpItem(ServerLevel level, ItemEntity itemEntity) {
		// трофеем считается всё, что не ресурс колонии и не инструмент
		boolean loot = !isColonyLoot(itemEntity.getItem()) && !isTool(itemEntity.getItem());
		InventoryCarrier.pickUpItem(level, this, this, itemEntity);
		if (loot) {
			setMood(Mood.COIN, 30);
			ColonyState colony = ColonyManager.colonyOf(this);
			if (colony != null) colony.stat("looted", 1);
		}
	}

	/**
	 * Offhand and helmet are restored first so the real items drop instead of dive gear. Spears
	 * are removed before the inventory spills.
	 */
	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
		restoreOffhand();
		takeOffDiveHelmet();
		super.dropCustomDeathLoot(level, source, recentlyHit);
		// копья из инвентаря не выпадают
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			if (inventory.getItem(i).is(ItemTags.SPEARS)) inventory.setItem(i, ItemStack.EMPTY);
		}
		Containers.dropContents(level, this, inventory);
		inventory.clearContent();
	}

	/**
	 * Server cleanup after death: stop behaviors, dry temporary water, free the guard post and
	 * command order, close gates, log and notify the colony.
	 */
	@Override
	public void die(DamageSource source) {
		super.die(source);
		if (!(level() instanceof ServerLevel level)) return;
		getBrain().stopAll(level, this);
		removeTempWater(level);
		GuardPosts.release(this);
		CommandMode.clearOrder(this);
		NavTuning.closeGates(level, this, true);
		LOGGER.info("elnofen: житель ({}, ур.{}) погиб на {}: {}",
			getJob(), getLevel(), blockPosition().toShortString(),
			source.getLocalizedDeathMessage(this).getString());
		ColonyManager.get().onMemberDeath(this, source);
	}

	public boolean canUseNonMeleeWeapon(ItemStack weapon) {
		return weapon.getItem() instanceof BowItem;
	}

	/** Без стрел в инвентаре лук стреляет обычной стрелой. */
	@Override
	public ItemStack getProjectile(ItemStack shooter) {
		if (shooter.getItem() instanceof ProjectileWeaponItem weapon) {
			ItemStack ammo = ProjectileWeaponItem.getHeldProjectile(
				this, weapon.getSupportedHeldProjectiles());
			if (ammo.isEmpty()) ammo = new ItemStack(Items.ARROW);
			return ForgeHooks.getProjectile(this, shooter, ammo);
		}
		return super.getProjectile(shooter);
	}

	/**
	 * Damage multiplies the level base arrow by difficulty, research, doctrine, perks, trait,
	 * target armor and marksman tier. Against 10 armor the pierce factor is 1.2.
	 */
	public void performRangedAttack(LivingEntity target, float power) {
		ItemStack weapon = getItemInHand(
				ProjectileUtil.getWeaponHoldingHand(this, w -> w instanceof BowItem));
		ItemStack ammo = getProjectile(weapon);
		AbstractArrow arrow = ProjectileUtil.getMobArrow(this, ammo, power, weapon);
		if (weapon.getItem() instanceof BowItem bow) arrow = bow.customArrow(arrow);
		ColonyState colony = colony();
		boolean marks = colony != null && colony.active(Research.MARKSMANSHIP);
		boolean ballistics = colony != null && colony.active(Research.BALLISTICS);
		boolean storm = colony != null && colony.doctrine == Doctrine.ARROW_STORM;
		boolean sharpshooter = colony != null && colony.active(Research.SHARPSHOOTERS);
		int perks = perkBits();
		int lvl = getLevel();
		int rank = Mth.clamp(lvl, 1, LEVEL_XP.length) - 1;
		Trait trait = getTrait();
		double keen = (perks & PERK_KEEN) != 0 ? 1.4 : 1.0;
		double sharp = trait == Trait.SHARP ? 1.15 : 1.0;
		arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
		// чем крепче броня цели, тем сильнее стрела
		double pierce = 1.0 + 0.02 * target.getArmorValue();
		boolean scout = LifePerk.is(this, LifePerk.MARKSMAN);
		double scoutBond = scout ? LifePerk.MARKSMAN_DAMAGE[lifePerkTier - 1] : 1.0;
		arrow.setBaseDamage((Balance.ARROW_BASE[rank] + (marks ? 1.0 : 0)) * Balance.difficulty()
			* (ballistics ? 1.3 : 1.0) * (storm ? 1.25 : 1.0) * (sharpshooter ? 1.3 : 1.0)
			* keen * sharp * pierce * scoutBond);
		if (lvl >= 4 && getRandom().nextFloat() < 0.25f) arrow.setCritArrow(true);
		float fire = colony != null && colony.active(Research.FIRE_ARROWS)
			? 0.25f : 0f;
		if (colony != null && getLevel() >= 3
			&& (colony.active(Research.INCENDIARIES)
			|| colony.active(Research.MARKSMANSHIP))) {
			fire = Math.max(fire, 0.2f);
		}
		if (fire > 0 && getRandom().nextFloat() < fire)
			arrow.igniteForSeconds(8.0f);
		// Base speed 1.6 plus 0.1 per rank index, plus the marksman bonus.
		float velocity = 1.6f + 0.1f * rank + (scout ? LifePerk.MARKSMAN_VELOCITY[lifePerkTier - 1] : 0.0f);
		double dx = target.getX() - getX();
		double dy = target.getY(1.0 / 3.0) - arrow.getY();
		double dz = target.getZ() - getZ();
		double dist = Math.sqrt(dx * dx + dz * dz);
		// упреждение по движению цели
		Vec3 lead = target.getKnownMovement().scale(dist / velocity);
		dx += lead.x;
		dz += lead.z;
		if (this.level() instanceof ServerLevel serverLevel) {
			// Spread starts at 10 and drops with rank, research, perks and trait; rank 2 with
			// Marksmanship and Sniper reaches 0 and is clamped to 1.
			float spread = 10.0f - 2.0f * rank - (marks ? 3.0f : 0)
				- ((perks & PERK_SNIPER) != 0 ? 3.0f : 0)
				- ((perks & PERK_KEEN) != 0 ? 1.5f : 0)
				- (trait == Trait.SHARP ? 2.0f : 0)
				- (scout ? LifePerk.MARKSMAN_SPREAD[lifePerkTier - 1] : 0.0f);
			spread = Mth.clamp(spread, 1.0f, 10.0f);
			Projectile.spawnProjectileUsingShoot(arrow, serverLevel, ammo,
				dx, dy + dist * 0.2f, dz, velocity, spread);
		}
		this.playSound(SoundEvents.SKELETON_SHOOT, 1.0f, 1.0f / (getRandom().nextFloat() * 0.4f + 0.8f));
	}

	/**
	 * Creates the brain from saved packed memories through the shared provider.
	 */
	protected Brain<WarVillager> makeBrain(Brain.Packed packed) {
		return BRAIN_PROVIDER.makeBrain(this, packed);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Brain<WarVillager> getBrain() {
		return (Brain<WarVillager>) super.getBrain();
	}

    /**
     * Early exits take priority: a sleeping colony absorbs the villager into the simulation, and
     * lava, fire or wall rescues end the tick when they fire. Then come brain, per-tick checks,
     * the hand choice every 10 ticks, perks, upkeep every 200 ticks and movement rescue.
     */
    protected void customServerAiStep(ServerLevel level) {
        ColonyState c = ColonyManager.colonyOf(this);
        // Sleeping colony: hand the villager to the simulation instead of ticking it.
        if (c != null && c.asleep && !Expansion.isSettler(this) && !Feud.isRaider(this)) {
            Simulation.absorb(level, c, this);
            return;
        }
        // Lava and fire rescues take over the tick when they fire.
        if (tickCount % 5 == 0 && (tickLavaRescue(level) || tickFireRescue(level))) {
            return;
        }
        // Stuck inside a wall: pop out to a free spot nearby.
        if (tickCount % 10 == 0 && tickSuffocationRescue(level)) {
            return;
        }
        long now = level.getGameTime();
        // The first server AI tick sets birth for villagers that never had one.
        if (birthTick < 0) birthTick = now;
        // The brain runs less often while nothing is going on around the villager.
        int period = brainPeriod(level, c, now);
        brainFull = period == 1;
        // A period of 1 runs every tick; otherwise TickSlots spreads the work across ticks by
        // period.
        if (period == 1 || TickSlots.every(this, period)) {
            long mark = TickProfile.start();
            brainTicks++;
            getBrain().tick(level, this);
            TickProfile.end("\u043c\u043e\u0437\u0433", mark);
        }
        tickElderAura(level, c);
        // Once a retreat has started it is checked every tick
        if (retreating || tickCount % RETREAT_CHECK == 0) tickRetreat(level, c);
        tickSuspicion(level, c);
        tickFear(level, c);
        WarVillagerAi.updateActivity(this);
        // Expired mood and phrase are cleared here so other calls see no mood.
        if (mood != null && now > moodUntil) clearMood();
        if (phraseUntil > 0 && now > phraseUntil) clearPhrase();
        // Sleepers drop their walk and look targets and stand still
        if (isSleeping()) {
            getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
            getNavigation().stop();
        }
        if (Dialog.isTalking(this)) Dialog.holdStill(level, this);
        // Keep the shield raised during a forced hold, otherwise combat decides
        if (tickCount % 2 == 0 && getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD)) {
            if (now < shieldHoldUntil) {
                if (!isUsingItem()) startUsingItem(InteractionHand.OFF_HAND);
            } else JobCombat.tickShield(this, now);
        }
        // The carry timer updates on its own slot every 10 ticks, offset by 3.
        if (tickCount % 10 == 3) tickCarry(now);
        tickFatigue(now);
        // Choose what to hold every ten ticks
        if (tickCount % 10 == 0) {
            boolean engaged = getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
            // Fighting tires the villager
            if (engaged) tire(0.003f);
            // Stay bare-handed for a while unless fighting
            if (now < bareHandUntil && !engaged) {
                if (!getMainHandItem().isEmpty()) stowHand();
            } else {
                Job job = getJob();
                Item tool;
                if (engaged) {
                    tool = bestWeapon();
                    if (tool == null) tool = bestAxe();
                    tool = JobCombat.fightingWeapon(this, c, tool, now);
                } else if (job.isWarParty() && job != Job.HUNTER) {
                    // War party: weapon on alert, torch at night, empty hands otherwise
                    if (isAlert(c, now)) tool = bestWeapon();
                    else if (level.getOverworldClockTime() % 24000L > 12500L && !isSleeping()) {
                        tool = Items.TORCH;
                        if (!owns(Items.TORCH)) inventory.addItem(new ItemStack(Items.TORCH));
                    } else {
                        tool = null;
                        if (!getMainHandItem().isEmpty() && Ceremonies.riteOf(this) == null
                                && now >= displayUntil) stowHand();
                    }
                } else {
                    tool = getMainHandItem().is(Items.TORCH) && Ceremonies.riteOf(this) != null
                            ? null : toolForJob(job);
                }
                // Builders keep held blocks out of combat, a water bucket is never swapped out
                if (tool != null
                        && (job != Job.BUILDER || engaged
                                || !(getMainHandItem().getItem() instanceof BlockItem))
                        && !getMainHandItem().is(Items.WATER_BUCKET)
                        && (engaged || now >= displayUntil)) holdTool(tool);
            }
            // Combat helpers run on the same 10-tick cadence after the hand choice.
            JobCombat.tick(level, this, c, now);
        }
        // Perk bit 0x10: short regeneration while below 40% health
        if (tickCount % 40 == 7 && (perkBits() & PERK_HARDY) != 0
                && getHealth() < getMaxHealth() * 0.4f && getHealth() > 0) {
            addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, false, false));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                    getX(), getEyeY() + 0.3, getZ(), 2, 0.3, 0.2, 0.3, 0.0);
        }
        // Life-perk effects run only while a perk tier is held.
        if (lifePerk != null && lifePerkTier > 0) tickLifeEffects(level, c);
        // Idle gestures run on a 200-tick slot for colony members.
        if (TickSlots.every(this, 200) && c != null) tickGesture(level, c, now);
        // Colonies with a ruler: realm modifiers and ruler gear
        if (tickCount % 40 == 0 && c != null && c.ruler != null) {
            RealmBuffs.applyModifiers(this, c, now);
            TsarGear.tick(level, this, c);
        }
        // Slow periodic upkeep
        if (tickCount % 200 == 0 && c != null) {
            // Expired defenders vanish once no alarm is active
            if (isDefender() && defenderExpire() >= 0 && now > defenderExpire()
                    && !c.alarmActive(now)) {
                level.sendParticles(ParticleTypes.POOF,
                        getX(), getY() + 0.5, getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                getBrain().stopAll(level, this);
                GuardPosts.release(this);
                releaseWorldEffects(level);
                discard();
                return;
            }
            // Periodic refresh picks up threat, colony research and doctrine changes that have no
            // direct hook.
            applyJobModifiers();
            rearm(c);
            tickLifePerk(level, c, now);
            WarVillager.this.ownsMoat = c.count(BuildingType.MOAT) > 0;
            // addMember reports a change, so the colony is marked dirty only when the member was
            // new.
            if (!c.destroyed && !isDefender() && !Expansion.isSettler(this)
                    && !Feud.isRaider(this) && c.addMember(getUUID()))
                ColonyManager.markDirty(level);
        }
        // Movement recovery runs last, after gear and stats are settled for this tick.
        tickMovementRescue(level, c, now);
        // Slow passive healing out of combat
        if (tickCount % 100 == 0 && getHealth() < getMaxHealth()
                && !getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && tickCount - getLastHurtByMobTimestamp() > 200) heal(1.0f);
    }

    public boolean brainFull() { return brainFull; }

    public int brainTicks() { return brainTicks; }

    public void markBusy() { lastBusyTick = tickCount; }

    /** How often the brain ticks: 1 means every tick. */
    private int brainPeriod(ServerLevel level, ColonyState c, long now) {
        if (c == null || retreating || isPanicking() || c.alarmActive(now)
                || getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return 1;
        if (isSleeping()) return BRAIN_PERIOD_SLEEP;
        var rt = ColonyManager.get().runtime(c);
        // Full rate while a player is near
        if (rt.anyPlayerNear(level, c, this, BRAIN_FULL_RADIUS)) return 1;
        if (isOnDuty() && getJob().isWarParty() && getNavigation().isDone()) return BRAIN_PERIOD_CALM;
        return !isOnDuty() && tickCount - lastBusyTick > 2 ? BRAIN_PERIOD_CALM : 1;
    }

    /** Idle gestures: looking at a nearby player, trait or job moods, and chatter. */
    private void tickGesture(ServerLevel level, ColonyState c, long now) {
        if (isSleeping() || isPanicking() || retreating
                || getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return;
        // Look at a nearby player unless relations are hostile
        if (!isOnDuty() && !Duty.any(this) && !c.alarmActive(now)) {
            var near = ColonyManager.get().runtime(c).nearestPlayer(level, c, this, 6);
            if (near != null && !Relations.stage(c, near).atLeast(
                    ru.elnofen.core.colony.Relations.Stage.HOSTILE))
                getLookControl().setLookAt(near, 30f, 30f);
        }
        // A 15% chance per call: trait moods first, then a star for level 4 or higher, else a job
        // mood with a swing.
        if (random.nextFloat() < 0.15f && mood == null) {
            Mood m = switch (getTrait()) {
                case JOKER -> Mood.LAUGH;
                case GRUMPY -> Mood.ANGRY;
                case SLEEPY -> Mood.TIRED;
                case SINGER -> Mood.MUSIC;
                default -> null;
            };
            if (m == Mood.MUSIC) level.playSound(null, blockPosition(),
                    SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.NEUTRAL,
                    0.6f, 0.8f + random.nextFloat() * 0.6f);
            // No trait mood: skilled villagers show a star, others show their job
            if (m == null) {
                if (getLevel() >= 4) m = Mood.STAR;
                else {
                    m = switch (getJob()) {
                        case LUMBERJACK -> Mood.TREE;
                        case MINER -> Mood.PICK;
                        case FARMER -> Mood.WHEAT;
                        case BUILDER -> Mood.BUILD;
                        case SCHOLAR, ARCHIVIST -> Mood.BOOK;
                        case SMITH -> Mood.GEAR;
                        case TRADER -> Mood.COIN;
                        default -> null;
                    };
                    swing(InteractionHand.MAIN_HAND);
                }
            }
            if (m != null) setMood(m, 40);
        }
        // Chatter needs an off-duty villager without a mood and standing still, with a 50% chance.
        if (!isOnDuty() && mood == null && getNavigation().isDone() && random.nextFloat() < 0.5f) {
            tickChatter(level);
        }
    }

    // Picks an idle villager of the same colony nearby; a junior walks up to a skilled
    // colleague of the same job, otherwise the two exchange moods when close enough.
    private void tickChatter(ServerLevel level) {
        var id = getColonyId();
        List<WarVillager> near = level.getEntitiesOfClass(WarVillager.class,
                getBoundingBox().inflate(6, 2, 6),
                e -> e != this && e.isAlive() && e.getColonyId() == id
                        && !e.isSleeping() && !e.isOnDuty() && !e.isPanicking()
                        && !e.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET));
        if (near.isEmpty()) return;
        WarVillager peer = near.get(random.nextInt(near.size()));
        Job job = getJob();
        // A junior at level 2 or below meets a same-job colleague at level 4 or higher; jobless
        // villagers never count as apprentices.
        boolean apprentice = getLevel() <= 2 && peer.getLevel() >= 4
                && peer.getJob() == job && job != Job.NONE;
        getLookControl().setLookAt(peer, 30f, 30f);
        peer.getLookControl().setLookAt(this, 30f, 30f);
        double d = peer.distanceToSqr(this);
        if (apprentice) {
            // Beyond 3 blocks (9 squared) the apprentice walks over, and the moods still show.
            if (d > 9) BehaviorHelper.walkTo(this, peer.blockPosition(), 0.45f, 2);
            setMood(Mood.BOOK, 40);
            peer.setMood(Mood.STAR, 40);
            if (random.nextInt(3) == 0) setPhrase("elnofen.phrase.apprentice", 60);
        } else if (d <= 9) {
            Mood[] pair = CHATTER[random.nextInt(CHATTER.length)];
            setMood(pair[0], 40);
            peer.setMood(pair[1], 40);
            if (random.nextInt(4) == 0) level.playSound(null, blockPosition(),
                    SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL,
                    0.5f, 0.9f + random.nextFloat() * 0.3f);
        }
    }

    /** Teleports the villager to a free spot nearby after it has been inside a wall for a while. */
    private boolean tickSuffocationRescue(ServerLevel level) {
        if (!isInWall()) { inWallTicks = 0; return false; }
        inWallTicks += 10;
        if (inWallTicks < 20) return false;
        BlockPos at = blockPosition();
        if (!ColonyManager.isLoaded(level, at)) return false;
        BlockPos dry = ColonyManager.freeSpotNear(level, at, 4);
        if (dry == null) return false;
        getNavigation().stop();
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.5, getZ(),
                6, 0.3, 0.3, 0.3, 0.02);
        teleportTo(dry.getX() + 0.5, dry.getY(), dry.getZ() + 0.5);
        fallDistance = 0;
        inWallTicks = 0;
        setMood(Mood.SHOCK, 30);
        return true;
    }

    /** Pulls the villager out of lava, or away from adjacent lava while burning, then plugs the lava. */
    private boolean tickLavaRescue(ServerLevel level) {
        BlockPos at = blockPosition();
        if (!ColonyManager.isLoaded(level, at)) return false;
        BlockPos lava;
        if (isInLava()) lava = at;
        else if (!isOnFire() || (lava = Hazards.adjacentLava(level, at)) == null) return false;
        BlockPos dry = ColonyManager.freeSpotNear(level, at, 5, true);
        if (dry == null) return false;
        // Remember the lava for the colony
        var c = ColonyManager.colonyOf(this);
        if (c != null && !c.destroyed)
            Hazards.noteLava(level, ColonyManager.get().runtime(c), lava);
        getNavigation().stop();
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(),
                8, 0.3, 0.3, 0.3, 0.02);
        teleportTo(dry.getX() + 0.5, dry.getY(), dry.getZ() + 0.5);
        fallDistance = 0;
        // Remaining fire is capped at 40 ticks.
        setRemainingFireTicks(Math.min(getRemainingFireTicks(), 40));
        setMood(Mood.SHOCK, 40);
        // Plug the source if it is close, otherwise the lava block itself
        BlockPos src = Hazards.lavaSource(level, lava);
        // The source is plugged when within 2.5 blocks of the lava touched; otherwise the touched
        // block.
        Hazards.plugLava(level, this,
                src != null && src.closerThan(lava, 2.5) ? src : lava);
        return true;
    }

    /** Puts out fire at the villager's own block, or walks away from fire nearby. */
    private boolean tickFireRescue(ServerLevel level) {
        if (!isOnFire()) return false;
        BlockPos at = blockPosition();
        if (!ColonyManager.isLoaded(level, at)) return false;
        if (Hazards.isFire(level.getBlockState(at))) {
            Hazards.extinguish(level, this, at);
            swing(InteractionHand.MAIN_HAND);
            setMood(Mood.SHOCK, 40);
            return true;
        }
        if (!Hazards.fireNear(level, at, 1)) return false;
        BlockPos dry = Hazards.safeSpotNear(level, at, 3);
        if (dry == null) return false;
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        fleeUntil = level.getGameTime() + 60;
        BehaviorHelper.walkToNow(this, dry, 0.75f, 0);
        setMood(Mood.SHOCK, 40);
        return true;
    }

    /** Vegetation that may be broken to clear the path. */
    private static boolean passableVegetation(BlockState s) {
        return WarNodeEvaluator.vegetation(s);
    }

    /** Breaks up to two vegetation blocks at the next path node or in front of the villager. */
    private void clearVegetationOnPath(ServerLevel level) {
        Path path = getNavigation().getPath();
        BlockPos next = path != null && !path.isDone() ? path.getNextNodePos() : null;
        BlockPos at = blockPosition();
        BlockPos fwd = at.relative(getDirection());
        BlockPos[] probes = next != null
                ? new BlockPos[]{next, next.above(), fwd, fwd.above()}
                : horizontalCollision ? new BlockPos[]{fwd, fwd.above()} : new BlockPos[0];
        int cleared = 0;
        for (BlockPos p : probes) {
            if (p.distSqr(at) > 9 || !ColonyManager.isLoaded(level, p)) continue;
            if (passableVegetation(level.getBlockState(p))) {
                level.destroyBlock(p, false, this);
                if (++cleared >= 2) break;
            }
        }
        if (cleared > 0) {
            swing(InteractionHand.MAIN_HAND);
            stuckTicks = 0;
        }
    }

    /** Jobs that take no damage from falls shorter than eight blocks. */
    public static boolean mlgJob(Job job) {
        return job == Job.KNIGHT || job == Job.CAPTAIN || job == Job.SCOUT;
    }

    /**
     * Safe drop for pathing: 6 for these jobs, 4 for war-party jobs, 3 otherwise, capped at 4 when
     * the colony has a moat.
     */
    @Override
    public int getMaxFallDistance() {
        Job job = getJob();
        int safe = mlgJob(job) ? 6 : job.isWarParty() ? 4 : 3;
        // A colony with a moat caps the safe drop at 4
        return ownsMoat ? Math.min(safe, 4) : safe;
    }

    /**
     * A farmer falling 7 blocks takes damage as for 4 at half the multiplier, and a soldier takes
     * a 7-block fall at half. A knight below 8 takes none.
     */
    @Override
    public boolean causeFallDamage(double distance, float mult, DamageSource src) {
        // A missed water drop takes the full fall damage
        if (level().getGameTime() < waterDropMissedUntil) {
            waterDropMissedUntil = -1;
            boolean fell = super.causeFallDamage(distance, mult, src);
            if (fell) {
                fallHurts++;
                setMood(Mood.SHOCK, 40);
            }
            return fell;
        }
        Job job = getJob();
        if (mlgJob(job) && distance < 8) {
            this.fallDistance = 0;
            return false;
        }
        // War party takes half damage; other jobs ignore three blocks and take half of the rest
        if (job.isWarParty()) mult *= 0.5f;
        else if (job != Job.NONE) {
            distance = Math.max(0, distance - 3);
            mult *= 0.5f;
            if (distance <= 0) {
                this.fallDistance = 0;
                return false;
            }
        }
        boolean fell = super.causeFallDamage(distance, mult, src);
        if (fell) this.fallHurts++;
        return fell;
    }

    public int stuckTicks() { return stuckTicks; }

    public int pitTicks() { return pitTicks; }

    /** Last walk target, if it was set within the given number of ticks. */
    public BlockPos recentWalkTarget(long now, long within) {
        return lastWalkTarget != null && now - lastWalkTargetTick <= within
                ? lastWalkTarget : null;
    }

    /**
     * The counter restarts when the target moves more than 2 blocks (4 squared) or 600 ticks pass
     * since the last placement.
     */
    public int buildBlocks(BlockPos where, long now) {
        if (buildTarget == null || buildTarget.distSqr(where) > 4 || now - buildTick > 600) {
            buildBlocks = 0;
            buildTarget = where.immutable();
        }
        return buildBlocks;
    }

    public void noteBuild(long now) {
        buildBlocks++;
        buildTick = now;
    }

    /**
     * The count is zeroed when read after 400 ticks without a pillar.
     */
    public int waterPillars(long now) {
        // The count resets after 400 ticks without a pillar
        if (now - waterPillarTick > 400) waterPillars = 0;
        return waterPillars;
    }

    public void noteWaterPillar(long now) {
        waterPillars++;
        waterPillarTick = now;
    }

    public NavTuning.DigJob rescueDig() {
        return rescueDig;
    }

    public int elevatedTicks() { return elevatedTicks; }

    /**
     * Only extends the allowed window.
     */
    public void allowHeight(int ticks) {
        stayHighUntil = Math.max(stayHighUntil, level().getGameTime() + ticks);
    }

    public boolean heightAllowed(long now) {
        return stayHighUntil > now;
    }

    /**
     * Only air or replaceable blocks in loaded chunks are used. Flag 3 updates neighbours and
     * clients, and each placement resets the shared expiry.
     */
    public boolean placeTempWater(ServerLevel level, net.minecraft.core.BlockPos spot, int expiryTicks){
        if (!ColonyManager.isLoaded(level, spot)) return false;
        var cur = level.getBlockState(spot);
        if (!cur.isAir() && !cur.canBeReplaced()) return false;
        // oldest water dries first once three are out
        while (tempWater.size() >= 3) dryTempWater(level, tempWater.remove(0));
        level.setBlock(spot, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), 3);
        level.playSound(null, spot, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY, net.minecraft.sounds.SoundSource.NEUTRAL, 0.8F, 1F);
        tempWater.add(spot.immutable());
        tempWaterUntil = level.getGameTime() + expiryTicks;
        return true;
    }

    /**
     * Only removes the block if it is still water, so anything placed there since is kept.
     */
    private void dryTempWater(ServerLevel level, net.minecraft.core.BlockPos spot){
        if (ColonyManager.isLoaded(level, spot) && level.getBlockState(spot).is(net.minecraft.world.level.block.Blocks.WATER)){
            level.setBlock(spot, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            level.playSound(null, spot, net.minecraft.sounds.SoundEvents.BUCKET_FILL, net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 1F);
        }
    }

    public java.util.Set<net.minecraft.core.GlobalPos> openedGates(){return openedGates;}

    /** Dries the temporary water and closes the gates this villager opened. */
    public void releaseWorldEffects(ServerLevel level){
        removeTempWater(level);
        NavTuning.closeGates(level, this, true);
    }

    /** Takes back every temporary water block placed. */
    public void removeTempWater(ServerLevel level){
        for (var spot : tempWater) dryTempWater(level, spot);
        tempWater.clear();
    }

    // While falling, place water on the landing spot to break the fall; a level-dependent chance
    // misses it to the side and starts a short cooldown.
    private void tryWaterDrop(ServerLevel level){
        var feet = blockPosition();
        long now = level.getGameTime();
        if (!ColonyManager.isLoaded(level, feet) || now < waterDropMissedUntil) return;
        double vy = getDeltaMovement().y;
        // Looks deeper when falling faster: a vertical speed of -1.5 checks 3 blocks below, and at
        // least 2 blocks are always checked.
        int reach = Math.max(2, (int)Math.ceil(-vy) + 1);
        for (int dh = 0; dh <= reach; dh++){
            var p = feet.below(dh);
            var s = level.getBlockState(p);
            if (!level.getFluidState(p).isEmpty()) return; // already falling into fluid
            if (s.isSolid() || s.is(net.minecraft.tags.BlockTags.LEAVES)){
                if (dh == 0) return; // standing on the ground
                var landing = p.above();
                // Water is placed only when landing is within one tick's fall plus 0.6 and the
                // landing block is air.
                if (getY() - landing.getY() <= -vy + 0.6
                        && level.getBlockState(landing).isAir()){
                    int levelBonus = Math.max(0, getLevel() - 1);
                    // The miss chance is 12% at level 1, falls 2% per level to 4% at level 5 with
                    // a floor of 3%, and is 5% higher when moving sideways.
                    float chance = net.minecraft.util.Mth.clamp(0.12F - 0.02F * levelBonus, 0.03F, 0.12F);
                    if (getDeltaMovement().horizontalDistanceSqr() > 0.0225) chance += 0.05F;
                    if (getRandom().nextFloat() < chance){
                        var side = landing.relative(net.minecraft.core.Direction.Plane.HORIZONTAL.getRandomDirection(getRandom()));
                        if (ColonyManager.isLoaded(level, side)
                                && level.getBlockState(side).isAir()
                                && level.getBlockState(side.below()).isSolid()) {
                            placeTempWater(level, side, 40);
                        }
                        // A miss blocks new drops for 20 ticks, and causeFallDamage then applies
                        // full damage.
                        waterDropMissedUntil = now + 20L;
                    } else {
                        placeTempWater(level, landing, 40);
                    }
                }
                return;
            }
        }
    }

    /**
     * Divers use their own logic; others swim only when submerged or in water deeper than 0.6 and
     * otherwise stand.
     */
    private void tickSwim(){
        if (isDiver() && isInWater()){ tickDiverSwim(); return; }
        // swim only when submerged or in water deeper than 0.6 blocks
        if (!(isInWater() && (isUnderWater() || !(getFluidHeight(net.minecraft.tags.FluidTags.WATER) <= 0.6)))){
            endSwim();
            return;
        }
        // steer toward the next path node, else toward the walk target
        double bob = 0;
        Path p = getNavigation().getPath();
        if (p != null && !p.isDone()){
            // Vertical steering toward the next path node, else toward the walk target, else up
            // when submerged.
            bob = p.getNextNodePos().getY() + 0.5 - getY();
        } else {
            BlockPos t = NavTuning.walkTargetPos(this);
            if (t != null) bob = t.getY() + 0.5 - getY();
            else if (isUnderWater()) bob = 1;
        }
        // low on air: go up
        if (getAirSupply() < 120) bob = Math.max(bob, 1);
        // Diving means steering down by more than half a block.
        diving = bob < -0.5;
        setYya((float)Mth.clamp(bob * 0.3, -1, 1));
        // At the surface, not diving and almost still, the swim pose is dropped.
        if (!isUnderWater() && !diving && !(getDeltaMovement().horizontalDistanceSqr() > .0025)) endSwim();
        else if (!hasPose(Pose.SWIMMING)) setPose(Pose.SWIMMING);
    }

    // A villager about to drown is moved to dry land nearby, or next to the altar.
    private boolean rescueFromDrowning(ServerLevel level, @Nullable ColonyState colony){
        // Below 40 air, non-divers without water breathing and not riding are moved out.
        if (isDiver() || getAirSupply() >= 40 || hasEffect(MobEffects.WATER_BREATHING) || isPassenger()) return false;
        BlockPos out = dryLanding(level, blockPosition());
        // Falls back from a nearby dry landing, to a free spot within 8 blocks, to a surface spot
        // beside the altar.
        if (out == null) out = ColonyManager.freeSpotNear(level, blockPosition(), 8, true);
        if (out == null && colony != null && colony.altarPos != null)
            out = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, colony.altarPos.offset(2, 0, 2));
        if (out == null) return false;
        BlockPos from = blockPosition();
        getNavigation().stop();
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 1.0, getZ(), 10, 0.3, 0.4, 0.3, 0.05);
        teleportTo(out.getX() + 0.5, out.getY(), out.getZ() + 0.5);
        resetFallDistance();
        waterTicks = 0;
        underwaterTicks = 0;
        stuckTicks = 0;
        stuckAnchor = null;
        setMood(Mood.QUESTION, 40);
        LOGGER.info("elnofen/rescue: {} \u0447\u0443\u0442\u044c \u043d\u0435 \u0443\u0442\u043e\u043d\u0443\u043b \u043d\u0430 {} (\u043d\u0435 \u0432\u0441\u043f\u043b\u044b\u0442\u044c), \u0432\u044b\u043d\u0435\u0441\u0435\u043d \u043d\u0430 \u0441\u0443\u0448\u0443 {}",
                getVillagerName(), from.toShortString(), out.toShortString());
        return true;
    }

    // Searches rings of radius 2..8 in loaded chunks for a standable, dry spot at or near ground level.
    private static @Nullable BlockPos dryLanding(ServerLevel level, BlockPos from){
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int r = 2; r <= 8; r++){
            // Heights above the start are tried first, and each radius is searched fully before
            // the next.
            for (int dy : new int[]{1, 2, 3, 0, -1}){
                for (int dx = -r; dx <= r; dx++){
                    for (int dz = -r; dz <= r; dz++){
                        if (Math.abs(dx) != r && Math.abs(dz) != r) continue; // ring edge only
                        int x = from.getX() + dx;
                        int z = from.getZ() + dz;
                        // Unloaded chunks are skipped so the search never loads terrain.
                        if (!level.hasChunk(x >> 4, z >> 4)) continue;
                        pos.set(x, from.getY() + dy, z);
                        if (ColonyManager.standable(level, pos)
                                && TownPlanner.groundTop(level, x, z) + 1 >= pos.getY()
                                && !wetAround(level, pos)) {
                            return pos.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

    // True if a fluid lies beside the spot or beside and one below it.
    private static boolean wetAround(ServerLevel level, net.minecraft.core.BlockPos p){
        for (var d : net.minecraft.core.Direction.Plane.HORIZONTAL){
            var n = p.relative(d);
            if (!level.getFluidState(n).isEmpty() || !level.getFluidState(n.below()).isEmpty()) return true;
        }
        return false;
    }

    public boolean isDiving(){ return diving; }

    // Divers sink unless their path leads up, and follow an attack target in water up or down.
    private void tickDiverSwim(){
        double bob = 0;
        Path p = getNavigation().getPath();
        if (p != null && !p.isDone()) bob = p.getNextNodePos().getY() + 0.5 - getY();
        LivingEntity target = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        boolean steer = false;
        if (target != null && target.isAlive() && target.isInWater() && distanceToSqr(target) < 576.0){
            double dy = target.getY() - getY();
            if (Math.abs(dy) > 1.0){
                bob = dy;
                steer = true;
            }
        }
        // Divers count as diving unless the goal is at least half a block up, and they are held to
        // a steady sink.
        diving = bob < 0.5;
        if (diving){
            Vec3 motion = getDeltaMovement();
            // sink faster when chasing a target well below
            double sink = steer && bob < -2.0 ? -0.12 : -0.06;
            if (motion.y > sink) setDeltaMovement(motion.x, sink, motion.z);
            if (yya != 0) setYya(0);
        } else {
            setYya((float)Mth.clamp(bob * 0.3, -1, 1));
        }
        // Without a path, divers steer toward a water target every 10 ticks.
        if (steer && (p == null || p.isDone()) && TickSlots.every(this, 10))
            getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 0.65);
        if (hasPose(Pose.SWIMMING)) setPose(Pose.STANDING);
    }

    public boolean isDiver(){return entityData.get(DATA_DIVER);}

    /** Extends, never shortens, the dive order. */
    public void orderDive(long until){ diveOrderUntil = Math.max(diveOrderUntil, until); }

    public boolean diveOrdered(long now){ return diveOrderUntil > now; }

    public long diverUntil(){ return diverUntil; }

    /** Dive length: two minutes plus one per level. */
    public int diveTicks(){ return 20 * 60 * 2 + 20 * 60 * Math.max(1, getLevel()); }

    /**
     * Empty stack when no dive helmet is stored.
     */
    public net.minecraft.world.item.ItemStack diverHelmet(){ return diverHelmet != null ? diverHelmet : net.minecraft.world.item.ItemStack.EMPTY; }

    /** Holds a temporary offhand item; the original is kept until restoreOffhand. */
    public void stashOffhand(net.minecraft.world.item.ItemStack temp){
        if (diveOffhand == null) diveOffhand = getItemBySlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND).copy();
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, temp);
    }

    /**
     * Puts back the stashed offhand item, if any, and forgets it.
     */
    public void restoreOffhand(){
        if (diveOffhand != null){
            setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, diveOffhand);
            diveOffhand = null;
        }
    }

    /**
     * Ignored while already diving. Grants water breathing for the full dive, swaps the helmet for
     * glass, boosts swim speed with level, paths through water and arms ranged jobs with a
     * trident.
     */
    public void beginDive(ServerLevel level, ColonyState colony, long now){
        if (isDiver()) return;
        int dt = diveTicks();
        entityData.set(DATA_DIVER, true);
        diverUntil = now + dt;
        addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, dt, 0, false, false));
        setAirSupply(getMaxAirSupply());
        // remember the real head item and wear glass for the dive
        if (diverHelmet == null){
            diverHelmet = getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).copy();
            diverHelmetDrop = getDropChances().byEquipment(net.minecraft.world.entity.EquipmentSlot.HEAD);
        }
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS));
        setDropChance(net.minecraft.world.entity.EquipmentSlot.HEAD, 0.0F);
        // swim speed bonus grows with level
        var ss = getAttribute(ForgeMod.SWIM_SPEED.getHolder().get());
        int dlv = Math.max(1, getLevel());
        // The bonus is 0.1 per level above 1, so level 3 adds 0.2 of base swim speed; level 1 gets
        // none.
        if (ss != null && dlv > 1 && ss.getModifier(MOD_DIVER) == null)
            ss.addTransientModifier(new AttributeModifier(MOD_DIVER, 0.1 * (dlv - 1), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        // Floating off and a water malus of 0 let paths run under water.
        getNavigation().setCanFloat(false);
        setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType.WATER, 0);
        // ranged jobs take a trident for the dive
        if (colony != null && getJob().isRanged() && !disarmed){
            var pick = Armory.weapon(colony, this, net.minecraft.world.item.Items.TRIDENT, null);
            if (pick != null){
                if (!owns(pick)) inventory.addItem(new net.minecraft.world.item.ItemStack(pick));
                holdTool(pick);
            }
        }
        // Resets swim state and forces a path that uses the new water rules.
        endSwim();
        getNavigation().recomputePath();
    }

    /**
     * Restores floating and a water malus of 4, drops the swim bonus and trades the trident for
     * the best weapon.
     */
    public void endDive(){
        if (isDiver()){
            entityData.set(DATA_DIVER, false);
            diverUntil = -1L;
            diveOrderUntil = -1L;
            // still submerged: keep the breathing effect until it runs out
            if (!isUnderWater()) removeEffect(MobEffects.WATER_BREATHING);
            getNavigation().setCanFloat(true);
            // Water pathing costs 4 again after the dive.
            setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType.WATER, 4);
            var sw = getAttribute(ForgeMod.SWIM_SPEED.getHolder().get());
            if (sw != null) sw.removeModifier(MOD_DIVER);
            // swap the dive trident for the best weapon
            if (getMainHandItem().is(net.minecraft.world.item.Items.TRIDENT)){
                var surf = bestWeapon();
                if (surf != null) holdTool(surf);
            }
        }
        // the helmet swap runs even when the villager is no longer a diver
        takeOffDiveHelmet();
    }

    /**
     * Only glass or an empty slot is replaced, but the stored helmet is forgotten in every case.
     */
    private void takeOffDiveHelmet(){
        if (diverHelmet == null) return;
        // only our glass leaves: anything else in the slot stays
        var head = getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD);
        if (head.isEmpty() || head.is(net.minecraft.world.item.Items.GLASS)){
            setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, diverHelmet);
            setDropChance(net.minecraft.world.entity.EquipmentSlot.HEAD, diverHelmetDrop);
        }
        diverHelmet = null;
    }

    /**
     * A mission lasts 600 ticks from the latest note, only extending.
     */
    public void noteMission(long now){ missionUntil = Math.max(missionUntil, now + 600L); }

    /** True while a noted mission lasts. */
    public boolean onMission(long now){ return missionUntil > now; }

    // keeps the lowest feet height since the climb began
    public void noteClimb(long now, int feetY){
        if (climbTick < 0) climbBaseY = feetY;
        else climbBaseY = Math.min(climbBaseY, feetY);
        climbTick = now;
    }

    public long climbTick(){ return climbTick; }

    public int climbBaseY(){ return climbBaseY; }

    public void clearClimb(){ climbTick = -1L; climbBaseY = Integer.MIN_VALUE; }

    /**
     * Resets diving, vertical input and the swim pose.
     */
    private void endSwim(){
        diving = false;
        if (yya != 0){ setYya(0); }
        if (hasPose(Pose.SWIMMING)) setPose(Pose.STANDING);
    }

    /**
     * Swimming state follows the swim pose while in water.
     */
    public void updateSwimming(){
        setSwimming(isInWater() && hasPose(Pose.SWIMMING));
    }

    // Villagers stuck far below the altar are led out, and after a minute teleported up.
    private boolean tickDeepRescue(ServerLevel level, ColonyState colony){
        if (colony == null || colony.altarPos == null){ deepRescueTicks = 0; return false; }
        // jobs that work deep are left alone
        var job = getJob();
        boolean own = job == Job.MINER || job == Job.ADVENTURER || job == Job.SCOUT || job == Job.SAPPER
                || Duty.is(this, Duty.Kind.EXPEDITION);
        // Deep means more than 24 blocks below the altar and within 160 blocks of it.
        boolean deep = getY() < colony.altarPos.getY() - 24 && blockPosition().distSqr(colony.altarPos) < 160 * 160;
        if (!deep || own || getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET) // fight, don't ferry
                || deepOnPurpose(colony, level.getGameTime())) {
            deepRescueTicks = 0;
            return false;
        }
        // first 30s: wait
        if (++deepRescueTicks < 600) return false;
        // next 30s: try to walk out once a second
        if (deepRescueTicks < 1_200){
            if (deepRescueTicks % 20 == 0) Vertical.honestExit(level, colony, this, level.getGameTime());
            return false;
        }
        // a player nearby delays the teleport by 15s
        if (ColonyManager.get().runtime(colony).nearestPlayer(level, colony, this, 24) != null) {
            deepRescueTicks = 900;
            return false;
        }
        deepRescueTicks = 0;
        // Teleports 2 to 4 blocks from the altar on both axes, onto the surface.
        var spot = colony.altarPos.offset(2 + getRandom().nextInt(3), 0, 2 + getRandom().nextInt(3));
        var top = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot);
        getNavigation().stop();
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        Vertical.teleportOut(level, colony, this, top);
        stuckTicks = 0; stuckAnchor = null;
        return true;
    }

    /**
     * Missions, diving, pursuit, held positions, or fighting during an alarm or an offensive
     * justify being deep.
     */
    private boolean deepOnPurpose(ColonyState colony, long now){
        return onMission(now) || isDiver() || Pursuit.chasing(this) || Pursuit.holdsPosition(this)
                || ((colony.alarmActive(now) || colony.warState.isOffensive()) && inWarParty(colony));
    }

    /**
     * Passengers only handle boat ownership. Otherwise the checks run in order: temporary water,
     * water drops, ladders, vegetation, deep rescue, climbs, swimming, parkour, and every 20 ticks
     * dives, upkeep, terrain, underground, pit and stuck escalation.
     */
    private void tickMovementRescue(ServerLevel level, ColonyState colony, long now) {
        if (isPassenger()) {
            stuckTicks = 0;
            stuckAnchor = null;
            waterTicks = 0;
            // A boat counts as ours if it carries the elnofen_boat tag or a crossing is under
            // way. Any other boat is left after 100 ticks, and the colony taunts.
            if (getVehicle() instanceof AbstractBoat boat) {
                boolean crossing = BoatNav.crossing(this);
                boolean ours = crossing || boat.entityTags().contains("elnofen_boat");
                if (!ours) {
                    foreignRideTicks++;
                    if (foreignRideTicks > 100) {
                        foreignRideTicks = 0;
                        stopRiding();
                        if (colony != null) ColonyManager.get().taunt(level, colony, "boat_kidnap", this, 1200L);
                    }
                } else {
                    foreignRideTicks = 0;
                }
            } else {
                foreignRideTicks = 0;
            }
            return;
        }

        // Temporary water is dried once its shared expiry passes.
        if (!tempWater.isEmpty() && now >= tempWaterUntil) removeTempWater(level);
        // A water drop needs a fall of more than 5 blocks, downward speed beyond 0.5, no water
        // already out, a qualifying job and colony approval.
        if (!onGround() && fallDistance > 5.0 && getDeltaMovement().y < -0.5 && tempWater.isEmpty()
                && mlgJob(getJob()) && Economy.canWaterDrop(colony)) tryWaterDrop(level);

        if (isSleeping()) {
            stuckTicks = 0;
            stuckAnchor = null;
            waterTicks = 0;
            return;
        }

        // tickLadder returns false while a climb continues, which ends this tick's rescue work.
        if (ladderRim != null && !tickLadder(level, colony, now)) return;

        // Vegetation is cleared on every other tick slot.
        if (TickSlots.every(this, 2)) clearVegetationOnPath(level);
        if (tickDeepRescue(level, colony)) return;

        if (colony != null && climbTick >= 0L && TickSlots.every(this, 5)
                && Vertical.stepDown(level, colony, this, now)) return;

        // The last walk target is recorded for use as a fallback goal.
        boolean walk = getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET);
        if (walk) {
            BlockPos wp = NavTuning.walkTargetPos(this);
            if (wp != null) {
                lastWalkTarget = wp;
                lastWalkTargetTick = now;
            }
        }

        tickSwim();
        if (isInWater()) {
            waterTicks++;
            underwaterTicks = isUnderWater() ? underwaterTicks + 1 : 0;
            // After 20 ticks under water a non-diver jumps toward the surface.
            if (underwaterTicks > 20 && !diving && !isDiver()) getJumpControl().jump();

            // Drowning checks run every 10 ticks while submerged.
            if (underwaterTicks > 0 && tickCount % 10 == 0 && rescueFromDrowning(level, colony)) return;

            boolean chasing = walk && Pursuit.chasing(this)
                    && getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
            // After 60 ticks in water, every 40 ticks, a shore target is set when the walk target
            // is missing, unreachable or the villager is stuck, except when chasing.
            if (waterTicks > 60 && tickCount % 40 == 0 && !chasing && !isDiver()
                    && (!walk || NavTuning.unreachableFor(this, now) > 40L || stuckTicks >= 40)) {
                BlockPos shore = NavTuning.findShore(level, this, walk ? NavTuning.walkTargetPos(this) : null);
                if (shore != null)
                    BehaviorUtils.setWalkAndLookTargetMemories(this, shore, 0.65f, 0);
            }
            // Lowering waterTicks to 120 after an escape makes the next one wait at least 80 more
            // ticks in water.
            if (colony != null && waterTicks > 200 && !isDiver() && tickCount % 20 == 0
                    && (stuckTicks >= 60 || NavTuning.unreachableFor(this, now) > 100L)
                    && NavTuning.waterEscape(level, colony, this, now)) {
                stuckTicks = 0;
                waterTicks = 120;
            }
        } else {
            waterTicks = 0;
            underwaterTicks = 0;
        }

        // Every 5 ticks a parkour jump is tried when stuck, unreachable or facing a trap; at a
        // trap with no jump the path is recomputed.
        if (TickSlots.every(this, 5)) {
            boolean trap = NavTuning.trapAhead(level, this);
            if ((walk && stuckTicks >= 20) || NavTuning.unreachableFor(this, now) > 10L || trap) {
                if (NavTuning.tryParkourJump(level, this)) stuckTicks = 0;
                else if (trap) {
                    getNavigation().stop();
                    getNavigation().recomputePath();
                    setMood(Mood.SURPRISED, 20);
                }
            }
        }

        // The rest runs once per 20 ticks, so the counters below grow by 20 per check.
        if (!TickSlots.every(this, 20)) return;
        if (isDiver() && (now >= diverUntil || !hasEffect(MobEffects.WATER_BREATHING))) endDive();

        // Phase 0 runs colony-wide door, temporary block, tunnel and siege upkeep, and phase 40
        // closes this villager's gates.
        int phase = Math.floorMod(tickCount + getId(), 100);
        if (colony != null && phase == 0) {
            NavTuning.tickDoors(level, colony, this, now);
            NavTuning.tickTempBlocks(level, colony, now);
            Vertical.tickTunnelFill(level, colony, now);
            NavTuning.tickSiegeStone(level, colony, now);
            if (NavTuning.DEBUG) NavTuning.debugTick(level, colony, now);
        }
        if (phase == 40) NavTuning.closeGates(level, this, false);
        // Counts ticks with a walk target but no path, in steps of 20.
        noPathTicks = walk && getNavigation().getPath() == null ? noPathTicks + 20 : 0;
        if (noPathTicks >= 40 && pitRim != null
                && !getBrain().hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE))
            getBrain().setMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, now - 1L);

        // Height above ground for the too-high rule.
        int hy = DescendBehavior.heightAboveGround(level, colony, this);
        elevatedTicks = hy > 4 ? elevatedTicks + 20 : 0;

        if (tickTerrainRescue(level, colony)) return;
        if (tickUnderground(level, colony, now)) return;
        if (tickPit(level, colony, now)) return;

        // The goal is the walk target, else an attack target beyond 2.5 blocks, else a recent walk
        // target while unreachable, else the pit rim.
        BlockPos goal = null;
        if (walk) {
            goal = NavTuning.walkTargetPos(this);
        } else {
            LivingEntity tgt = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (tgt != null && tgt.isAlive() && tgt.distanceToSqr(this) > 6.25) goal = tgt.blockPosition();
            if (goal == null && NavTuning.unreachableFor(this, now) > 0L) goal = recentWalkTarget(now, 100L);
        }
        if (goal == null) goal = pitRim;
        if (goal == null) {
            stuckTicks = 0;
            stuckAnchor = null;
            return;
        }

        // Moving under about 0.45 blocks between samples adds 20 stuck ticks; more movement resets
        // them.
        Vec3 pos = position();
        if (stuckAnchor != null && pos.distanceToSqr(stuckAnchor) < 0.2) stuckTicks += 20;
        else {
            stuckAnchor = pos;
            stuckTicks = 0;
        }
        // Escalation by stuck time: 40 opens or seeks a gate and breaks vegetation, 60 builds a
        // step, 160 escapes a pit rim, 300 (or 100 when too high) tries tunneling, dropping or
        // unsticking.
        if (stuckTicks >= 40 && NavTuning.openGateAhead(level, this)) stuckTicks = 0;
        else if (stuckTicks >= 40 && NavTuning.seekGate(level, colony, this, goal, now)) stuckTicks = 0;
        else if (stuckTicks < 40 || !breakVegetationAhead(level, goal)) {
            if ((stuckTicks >= 60 || NavTuning.unreachableFor(this, now) > 60L)
                    && NavTuning.tryBuildStep(level, colony, this, goal, now)) {
                stuckTicks = 0;
                getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            } else if (stuckTicks >= 160 && pitRim != null && NavTuning.rimEscape(level, colony, this, goal)) {
                stuckTicks = 0;
                getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
                onPitExit(level, colony, now);
            } else {
                boolean tooHigh = elevatedTicks > 200 && hy > 4 && !heightAllowed(now);
                if (stuckTicks >= 300 || (tooHigh && stuckTicks >= 100)) {
                    if (TunnelBehavior.allowed(level, this, colony)
                            && TunnelBehavior.canStart(level, this, colony)) {
                        // дальше выручает подкоп
                    } else if (tooHigh) {
                        if (DescendBehavior.drop(level, this)) {
                            stuckTicks = 0;
                            elevatedTicks = 0;
                        }
                    } else if (NavTuning.unstick(level, colony, this, goal, now)) stuckTicks = 0;
                }
            }
        }
    }

    /**
     * Stuck at one height inside a building for 200 ticks triggers a door escape; a failure waits
     * 100 more ticks.
     */
    private boolean tickUnderground(ServerLevel level, ColonyState colony, long now) {
        if (colony == null || isInWater() || !onGround()) {
            deepTicks = 0;
            return false;
        }
        BlockPos pos = blockPosition();
        if (!ColonyManager.isLoaded(level, pos)) {
            deepTicks = 0;
            return false;
        }
        Building inB = NavTuning.buildingUnder(colony, pos);
        if (inB == null) {
            deepTicks = 0;
            deepY = Integer.MIN_VALUE;
            return false;
        }
        // A changed height resets the count, since the villager is moving vertically.
        if (pos.getY() != deepY) {
            deepY = pos.getY();
            deepTicks = 0;
            return false;
        }

        boolean stuck = NavTuning.unreachableFor(this, now) > 0L || stuckTicks >= 40 || isPanicking();
        if (!stuck) {
            deepTicks = 0;
            return false;
        }
        deepTicks += 20;
        if (deepTicks < 200) return false;
        if (NavTuning.doorEscape(level, colony, this, inB)) {
            deepTicks = 0;
            deepY = Integer.MIN_VALUE;
            stuckTicks = 0;
            getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            return true;
        }
        // Setting 100 means five more checks before the next try.
        deepTicks = 100;
        return false;
    }

    /**
     * The climb is handled by tickLadder until the deadline or until the climb routine stops.
     */
    public void startLadderClimb(BlockPos rim, Direction wall, long until) {
        ladderRim = rim;
        ladderWall = wall;
        ladderUntil = until;
    }

    /**
     * Returns false while the climb continues; once it ends, counts reaching the rim height as a
     * pit exit.
     */
    private boolean tickLadder(ServerLevel level, ColonyState colony, long now) {

        if (now < ladderUntil && NavTuning.tickLadderClimb(level, this, ladderRim, ladderWall)) {
            return false;
        }
        boolean out = blockPosition().getY() >= ladderRim.getY();
        if (NavTuning.DEBUG) LOGGER.info("elnofen[debug] {}: {} лестница — {}", colony,
                getVillagerName(), out ? "вылез" : "не долез, дальше по-старому");
        ladderRim = null;
        ladderWall = null;
        if (out) onPitExit(level, colony, now);
        return true;
    }

    /**
     * Clears pit state and dig progress; a living colony taunts and queues the pit to be filled up
     * to the rim height.
     */
    private void onPitExit(ServerLevel level, ColonyState colony, long now) {
        BlockPos rim = pitRim;
        BlockPos floor = pitFloor;
        pitTicks = 0;
        pitSteps = 0;
        pitRim = null;
        pitFloor = null;
        pitY = Integer.MIN_VALUE;
        rescueDig.reset(level, this);
        if (colony == null || colony.destroyed) return;
        ColonyManager.get().taunt(level, colony, "pit_out", this, 600L);
        if (rim != null && floor != null)
            ru.elnofen.core.colony.GroundKeeper.queuePitFill(level, colony,
                    ColonyManager.get().runtime(colony), floor, rim.getY());
    }

    /**
     * Reuses the last lookup at the same block for 40 ticks after a hit and 100 after a miss.
     */
    private BlockPos belowRimCached(ServerLevel level, ColonyState colony, long now) {
        BlockPos pos = blockPosition();
        if (now < pitRimCacheUntil && pos.equals(pitRimCachePos)) return pitRimCache;
        BlockPos rim = NavTuning.belowRim(level, colony, this, NavTuning.walkTargetPos(this));
        pitRimCachePos = pos;
        pitRimCache = rim;
        pitRimCacheUntil = now + (rim == null ? 100L : 40L);
        return rim;
    }

    /**
     * Every 20 ticks: from 60 ticks in a pit, and if stuck or after 200, up to 6 climb steps, then
     * from 160 a rim escape. Water or an active tunnel resets it.
     */
    private boolean tickPit(ServerLevel level, ColonyState colony, long now) {
        boolean digging = colony != null
                && ColonyManager.get().runtime(colony).tunnelUntil.containsKey(getId());
        if (isInWater() || digging) {
            if (pitTicks > 0) rescueDig.reset(level, this);
            pitTicks = 0;
            pitSteps = 0;
            return false;
        }
        if (!onGround()) return false;
        boolean inside = NavTuning.inPit(level, this);
        boolean check = inside || NavTuning.unreachableFor(this, now) > 40L
                || stuckTicks >= 40 || pitTicks > 0;
        // Rim lookups run only when in a pit, unreachable, stuck or already counting.
        pitRim = check ? belowRimCached(level, colony, now) : null;
        inside |= pitRim != null;
        boolean moat = !inside && NavTuning.inMoat(level, colony, this);
        if (!inside && !moat) {
            if (pitTicks > 0) rescueDig.reset(level, this);
            pitTicks = 0;
            pitSteps = 0;
            return false;
        }
        BlockPos here = blockPosition();
        if (here.getY() != pitY) {
            pitY = here.getY();
            pitTicks = 0;
            rescueDig.reset(level, this);
        }
        pitFloor = here;
        pitTicks += 20;
        if (pitTicks < 60) return false;
        boolean stuck = NavTuning.unreachableFor(this, now) > 0L || stuckTicks >= 40;
        if (!stuck && pitTicks < 200) return false;

        BlockPos goal = NavTuning.walkTargetPos(this);
        if (goal == null) {
            LivingEntity t = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (t != null && t.isAlive()) goal = t.blockPosition();
        }
        if (goal == null) goal = pitRim;

        // Results 2 and 3 count as a step taken; any nonzero result ends this tick's handling.
        if (!moat && pitSteps < 6 && colony != null) {
            int r = NavTuning.climbOut(level, colony, this, goal, now);
            if (r == 2 || r == 3) {
                pitSteps++;
                stuckTicks = 0;
                getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            }
            if (r != 0) return true;
        }
        if (pitTicks >= 160 && (stuck || moat) && NavTuning.rimEscape(level, colony, this, goal)) {
            stuckTicks = 0;
            getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            onPitExit(level, colony, now);
            return true;
        }
        return false;
    }

    /**
     * A villager standing on vegetation more than 2 blocks above the ground top is moved to the
     * nearest standable ground within radius 3.
     */
    private boolean tickTerrainRescue(ServerLevel level, ColonyState colony) {
        BlockPos pos = blockPosition();
        if (!ColonyManager.isLoaded(level, pos)) return false;
        BlockPos under = pos.below();
        BlockState uState = level.getBlockState(under);
        if (!onGround() || !passableVegetation(uState)) return false;
        int groundY = ru.elnofen.core.colony.TownPlanner.groundTop(level, pos.getX(), pos.getZ());
        if (pos.getY() - groundY <= 2) return false;
        BlockPos best = null;
        // Rings grow from radius 0 and the first match on a ring wins.
        for (int r = 0; r <= 3 && best == null; r++) {
            for (int dx = -r; dx <= r && best == null; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int gy1 = ru.elnofen.core.colony.TownPlanner.groundTop(level, pos.getX() + dx, pos.getZ() + dz) + 1;
                    BlockPos cand = new BlockPos(pos.getX() + dx, gy1, pos.getZ() + dz);
                    if (gy1 < pos.getY() && ColonyManager.standable(level, cand)) {
                        best = cand;
                        break;
                    }
                }
            }
        }
        if (best == null) return false;
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, under, Block.getId(uState));
        getNavigation().stop();
        teleportTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5);
        rescueTerrain++;
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        setMood(Mood.TIRED, 40);
        return true;
    }

    /**
     * Breaks the first vegetation block found toward the goal, then in the other horizontal
     * directions, one per call.
     */
    private boolean breakVegetationAhead(ServerLevel level, BlockPos goal) {
        BlockPos pos = blockPosition();
        Vec3 here = position();
        Direction dir = getDirection();
        Vec3 g = Vec3.atCenterOf(goal);
        if (g.distanceToSqr(here) > 1.0)
            dir = Direction.getApproximateNearest(g.x - here.x, 0, g.z - here.z);
        java.util.List<BlockPos> cands = new java.util.ArrayList<>(java.util.List.of(
                pos.relative(dir), pos.relative(dir).above(), pos.above(2),
                pos.relative(dir).above(2), pos.relative(dir, 2), pos.relative(dir, 2).above()));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (d == dir) continue;
            cands.add(pos.relative(d));
            cands.add(pos.relative(d).above());
        }
        for (BlockPos cell : cands) {
            if (!ColonyManager.isLoaded(level, cell)) continue;
            BlockState state = level.getBlockState(cell);
            if (!passableVegetation(state)) continue;
            level.destroyBlock(cell, false, this);
            swing(InteractionHand.MAIN_HAND);
            stuckTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * True only for the current suspect while detection lasts.
     */
    public boolean isPlayerDetected(Player p) {
        return p != null && p.getUUID().equals(suspectId) && detectedUntil > level().getGameTime();
    }

    public boolean suspectIs(Player p) {
        return p != null && p.getUUID().equals(suspectId);
    }

    public float suspicion() {
        return suspicion;
    }

    public void resetSuspicion() {
        suspicion = 0;
        suspectId = null;
        detectedUntil = -1;
    }

    /**
     * Suspicion rises to at least 70, so it sits above the alert threshold without triggering
     * detection.
     */
    public void alertedBy(Player p, long now) {
        suspectId = p.getUUID();
        suspicion = Math.max(suspicion, 70.0F);
        getLookControl().setLookAt(p, 30.0f, 30.0f);
        if (!isSleeping()) setMood(Mood.QUESTION, 40);
    }

    /**
     * Sets full suspicion and 200 ticks of detection at once.
     */
    public void detectNow(Player p, long now) {
        suspectId = p.getUUID();
        suspicion = 100;
        detectedUntil = now + 200L;
    }

    /**
     * Keeps suspicion at most 70 and ends detection, leaving the suspect remembered.
     */
    public void loseTrack() {
        suspicion = Math.min(suspicion, 70.0F);
        detectedUntil = -1;
    }

    /**
     * Within 1.5 blocks an entity is always seen; beyond that the horizontal angle decides.
     */
    public boolean inFieldOfView(Entity e, double halfAngle) {
        Vec3 to = e.getEyePosition().subtract(getEyePosition());
        return to.lengthSqr() < 1.5 * 1.5 || facing(e, halfAngle);
    }

    /**
     * Horizontal angle only: a half-angle of 65 accepts directions whose cosine to the look vector
     * is at least about 0.42. Degenerate vectors count as facing.
     */
    public boolean facing(Entity e, double halfAngle) {
        Vec3 to = e.getEyePosition().subtract(getEyePosition());
        Vec3 look = getViewVector(1.0F);
        Vec3 look2 = new Vec3(look.x, 0, look.z);
        Vec3 to2 = new Vec3(to.x, 0, to.z);
        if (look2.lengthSqr() < 1.0E-4 || to2.lengthSqr() < 1.0E-4) return true;
        return look2.normalize().dot(to2.normalize()) >= Math.cos(Math.toRadians(halfAngle));
    }

    /** Игрок смотрит прямо на жителя. */
    public boolean staredAtBy(Player p) {
        Vec3 to = getEyePosition().subtract(p.getEyePosition());
        double d = to.length();
        return d > 1.0e-4 && p.getLookAngle().dot(to.scale(1 / d)) >= 0.8;
    }

    /** Подозрение и реакция на игрока — раз в 5 тиков. */
    private void tickSuspicion(ServerLevel level, ColonyState colony) {
        if (tickCount % 5 != 0) return;
        long now = level.getGameTime();
        ColonyRuntime rt = colony == null ? null : ColonyManager.get().runtime(colony);
        double viewDist = SUSPICION_REACH + LifePerk.sight(this);

        // Если поднята тревога — сразу видим её цель
        Player reported = null;
        if (colony != null && colony.alarmSuspect != null && colony.alarmActive(now)) {
            if (level.getEntity(colony.alarmSuspect) instanceof Player p && p.isAlive()
                && !Observers.unseen(p) && p.distanceToSqr(this) < 64 * 64
                && !Relations.isFriend(colony, p)) reported = p;
        }
        // Если уже следили за игроком — не забываем его
        Player suspect = reported;
        if (suspect == null && suspectId != null && level.getEntity(suspectId) instanceof Player p
            && p.isAlive() && p.distanceToSqr(this) < 48 * 48 && !Observers.unseen(p)) {
            suspect = p;
        }
        if (suspect == null) {
            suspect = rt != null ? rt.nearestPlayer(level, colony, this, viewDist)
                    : level.getNearestPlayer(getX(), getY(), getZ(), viewDist, Observers.SEEN);
        }

        if (suspect == null || isSleeping()) {
            suspicion = Math.max(0, suspicion - 2.5F);
            return;
        }
        final Player hit = suspect;
        boolean fromColony = hit == reported;
        Job job = getJob();
        boolean hurt = getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).orElse(null) == hit;
        boolean alarmed = job == Job.LOOKOUT;
        boolean seen = getSensing().hasLineOfSight(hit)
            && (hurt || alarmed || inFieldOfView(hit, 65));
        double dist = distanceTo(hit);
        Relations.Stage stage = colony != null ? Relations.stage(colony, hit) : null;
        boolean trusted = stage == Relations.Stage.FRIEND && !hurt;

        // Друзей и тех, кого скрывает культ, не замечаем; невидимку рядом — замечаем
        if (trusted || (seen && colony != null && Cult.hides(level, colony, hit))) {
            seen = false;
        } else if (!seen && hit.isInvisible() && !hit.isCrouching() && distanceToSqr(hit) <= 36) {
            seen = true;
        }

        if (seen && dist <= viewDist) {
            // Прирост подозрения падает с расстоянием
            float gain = (float) (40 - 32 * (dist / viewDist));
            if (stage == Relations.Stage.NEUTRAL && Relations.insideWalls(colony, hit.blockPosition()))
                gain *= 0.5F;
            if (hit instanceof ServerPlayer sp) gain *= PlayerProgress.detectionMultiplier(sp);
            if (hit.isCrouching()) gain *= 0.4F;
            if (hit instanceof ServerPlayer csp && PlayerProgress.get(csp).stat("castle_pass") > 0) gain *= 0.5F;
            if (hit.isSprinting()) gain *= 1.6F;
            // В темноте подозрение копится медленнее
            if (level.getMaxLocalRawBrightness(hit.blockPosition()) < 8)
                gain *= 0.6F * PlayerProgress.modifier(level.getServer(), hit.getUUID(), Effect.DARK_STEALTH);
            if (hit.getY() - getY() >= 5) gain *= 0.55F; // фигуру сверху замечают хуже
            if (job == Job.SCOUT || job == Job.LOOKOUT) gain *= 2.2F;
            else if (!job.isWarParty()) gain *= 0.7F;
            if (colony != null && (colony.warActive() || colony.threat >= 35 || colony.alarmActive(now))) gain *= 2.0F;
            if (colony != null && colony.playerReportFresh(now) && colony.lastPlayerPos != null
                && colony.lastPlayerPos.closerThan(hit.blockPosition(), 10)) gain *= 2.5F;

            // Вблизи и при свете следят за руками игрока
            if (tickCount % 10 == 0 && dist <= 12 && inFieldOfView(hit, 65)
                && level.getMaxLocalRawBrightness(hit.blockPosition()) >= 4) {
                Crime.watchHands(level, colony, this, hit, now);
                if (colony != null) Witness.suspect(level, colony, this, hit, now);
            }

            // В упор: стоящего открыто или глядящего в глаза замечают сразу
            if (dist <= 3 && !hit.isInvisible()) {
                if ((!hit.isCrouching() && facing(hit, 45))
                    || (facing(hit, 65) && staredAtBy(hit))) gain = 1000; // в упор — без вопросов
                else if (dist <= 1.5 && inFieldOfView(hit, 45)) suspicion = Math.max(suspicion, 70);
            }
            if (hurt) gain = 1000; // ударили — драка не ждёт

            // Suspicion is capped at 100, and a gain of 1000 reaches 100 at once.
            suspicion = Math.min(100, suspicion + gain / 4F);
            suspectId = hit.getUUID();
        } else if (!fromColony) { // цель тревоги не забываем
            // Suspicion above 70 decays slowly, 0.6 per check, and below that 2.5 per check.
            suspicion = Math.max(0, suspicion - (suspicion > 70 ? 0.6F : 2.5F));
        }
        // Цель тревоги — сразу полное подозрение
        if (fromColony) {
            suspectId = hit.getUUID();
            suspicion = 100;
        }

        // Переход подозрение -> обнаружение
        boolean wasSeen = detectedUntil > now;
        if (trusted) {
            if (wasSeen) {
                detectedUntil = -1;
            }
            if (suspicion <= 0) suspectId = null;
        } else if (fromColony) {
            if (!wasSeen) setMood(Mood.ALERT, 40);
            detectedUntil = now + 200;
            if (seen && dist <= 48) {
                getLookControl().setLookAt(hit, 30F, 30F);
                // Враждебный игрок рядом — тревога продлевается
                if (dist <= 32 && Relations.stage(colony, hit).atLeast(Relations.Stage.HOSTILE))
                    colony.extendAlarm(now, 500);
                if (now - colony.lastPlayerSeenTick >= 20)
                    ColonyManager.get().reportPlayer(level, colony, hit.blockPosition(), false);
            }
        } else if (suspicion >= 100) {
            if (!wasSeen) onDetected(level, colony, hit, now);
            detectedUntil = now + 200;
        } else if (suspicion >= 30 && !wasSeen) {
            // Подозревает: вопрос и взгляд на игрока
            if (tickCount % 40 == 0) setMood(Mood.QUESTION, 30);
            if (seen) getLookControl().setLookAt(hit, 30F, 30F);
        }
        // The suspect is forgotten only when suspicion is gone and it was neither seen nor
        // detected.
        if (suspicion <= 0 && !seen && !wasSeen) suspectId = null;

        // Раз в 3 с ищем постройки игрока
        if (colony != null && now - lastBaseScan >= 60) {
            lastBaseScan = now;
            scanPlayerBuildings(level, colony, now);
        }
    }

    /** Игрок обнаружен: реакция, оповещение соседей, опыт и статистика. */
    private void onDetected(ServerLevel level, ColonyState colony, Player p, long now) {
        setMood(Mood.ALERT, 50);
        level.playSound(null, blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1F, 1.3F);
        // Разведка и часовые всегда, остальные — при перке WATCHFUL вне перезарядки
        Job job = getJob();
        boolean horn = job == Job.SCOUT || job == Job.LOOKOUT
            || (LifePerk.is(this, LifePerk.WATCHFUL) && lifePerkCooldownReady(now, LifePerk.WATCHFUL_COOLDOWN));
        Alarm.onDetected(level, colony, this, p, horn, now);
        // Соседи в радиусе 14 блоков тоже узнают об игроке
        for (WarVillager n : level.getEntitiesOfClass(WarVillager.class,
            getBoundingBox().inflate(14), e -> e != this && e.isAlive())) {
            n.alertedBy(p, now);
        }
        addXp(1);
        if (colony != null) colony.stat("spotted", 1);
    }

    /** Ищет видимое скопление построек игрока и сообщает о нём колонии. */
    private void scanPlayerBuildings(ServerLevel level, ColonyState colony, long now) {
        if (!WarMachine.wantsBaseScan(colony, ColonyManager.get().runtime(colony), now)) return;
        BlockPos p = ColonyManager.get().visiblePlayerCluster(level, this, 24);
        if (p != null) ColonyManager.get().reportPlayerBase(level, colony, p, this);
    }

    /** Аура старейшины: боец рядом с вожаком наносит больше урона. */
    private void tickElderAura(ServerLevel level, ColonyState colony) {
        if (colony == null || colony.destroyed) return;
        long now = level.getGameTime();
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (isLeader() && !isSleeping()) { rt.leaderPos = blockPosition(); rt.leaderTick = now; }
        if (tickCount % 20 != 3) return;

        boolean aura = !isLeader() && nearElder(colony) && inWarParty(colony);
        if (aura == elderAura) return;
        elderAura = aura;
        AttributeInstance dmg = getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg == null) return;
        if (aura) dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_ELDER_AURA, 0.2D,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        else dmg.removeModifier(MOD_ELDER_AURA);
    }

    /** Вожак недавно был рядом (в пределах 12 блоков) во время тревоги. */
    public boolean nearElder(ColonyState colony) {
        if (colony == null || colony.altarPos == null) return false;
        long now = level().getGameTime();
        // Аура действует только во время тревоги
        if (!colony.alarmActive(now)) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        return rt.leaderPos != null && now - rt.leaderTick < 40
            && rt.leaderPos.closerThan(blockPosition(), 12);
    }

    /** Решает, когда отступать из боя и когда возвращаться. */
    private void tickRetreat(ServerLevel level, ColonyState colony) {
        if (colony == null || colony.destroyed) { retreating = false; return; }
        float hp = getHealth() / getMaxHealth();
        boolean brave = colony.active(Research.FANATICISM)
            || RealmBuffs.brave(this, colony, level.getGameTime());
        boolean fighting = getLastHurtByMob() != null && tickCount - getLastHurtByMobTimestamp() < 200
            || getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
        boolean inAura = nearElder(colony); // под старейшиной не отступают

        float myRetreat = getTrait().retreatHp;
        // На войне и при тревоге бойцы держатся дольше
        if (inWarParty(colony) && (colony.warActive() || colony.alarmActive(level.getGameTime()))) myRetreat = Math.min(myRetreat, 0.25F);
        if ((perkBits() & PERK_STALWART) != 0 ) myRetreat = Math.max(0.05F, myRetreat - 0.1F);
        long now = level.getGameTime();
        // The outmatch test runs only when not retreating, fighting, below 60% health and on every
        // tenth tick.
        boolean outnumbered = !retreating && fighting && hp < 0.6F && tickCount % 10 == 0 && outmatched(colony, hp);
        if (!retreating && !inAura && (hp < myRetreat || outnumbered) && !brave && fighting) {
            retreating = true;
            retreatSince = now;
            getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            setMood(Mood.RUN, 60);
            ColonyManager.get().taunt(level, colony, "retreat", this, 400);
            // Тяжело ранен или проигрывает — зовёт на помощь
            if (hp < 0.35F || outnumbered) callForHelp(level, colony, now);
        }
        if (!retreating) return;
        if (hp >= 0.85F || brave || inAura || now - retreatSince > 1600) { retreating = false; return; }

        // При отступлении цель забыта, житель уходит в укрытие
        getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        // A new escape target is set every 20 ticks if none exists, unless a bell run or mob alert
        // has priority.
        if (tickCount % 20 != 0 || getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) return;
        if (Alarm.pending(this) != null) return; // к колоколу — важнее бегства
        if (MobAlert.isRunner(ColonyManager.get().runtime(colony), this)) return;
        BlockPos escape = BehaviorHelper.escapeTarget(level, colony, this);
        if (!blockPosition().closerThan(escape, 3))
            BehaviorUtils.setWalkAndLookTargetMemories(this, escape, 0.75F, 2);
    }

    /** Противник вдвое сильнее (или тяжело ранен опытным игроком), а своих бойцов рядом нет. */
    private boolean outmatched(ColonyState colony, float hp) {
        LivingEntity enemy = getLastHurtByMob();
        if (enemy == null || !enemy.isAlive())
            enemy = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        boolean desperate = hp < 0.4F && enemy instanceof Player && Balance.skilledEnemy(colony);
        if (enemy == null || !enemy.isAlive() || (!desperate && power(enemy) < power(this) * 2)) return false;
        // Рядом свой боец, который не отступает, — держимся
        for (LivingEntity e : visible().map(NearestVisibleLivingEntities::nearbyEntities).orElse(List.of()))
            if (e instanceof WarVillager ally && ally.getColonyId() == colony.id
                && ally.getJob().isWarParty() && !ally.isRetreating()
                && ally.distanceToSqr(this) <= 64) return false;
        return true;
    }

    /** Зовёт помощь: против игрока — колокол, против моба — тревога по мобу. */
    private void callForHelp(ServerLevel level, ColonyState colony, long now) {
        LivingEntity foe = getLastHurtByMob();
        if (foe == null || !foe.isAlive()) return;
        // Колокол нужен, если тревоги нет или она далеко
        boolean farOff = !colony.alarmActive(now)
            || !Alarm.alarmPoint(colony, now).closerThan(blockPosition(), 24);
        if (foe instanceof Player p) {
            if (farOff && Alarm.pending(this) == null) {
                Alarm.requestBell(this, p, blockPosition(), now);
                ColonyManager.get().taunt(level, colony, "bell_help", this, 200);
            }
        } else if (foe instanceof Mob m) {
            MobAlert.onRetreat(level, colony, this, m, now);
        }
    }

    /**
     * Nearest visible entities from the brain's sensor memory, empty before the first sense.
     */
    public Optional<NearestVisibleLivingEntities> visible() {
        return getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_LIVING_ENTITIES);
    }

    /**
     * Sets a random trait and a trait-based name only when missing, so prepared villagers keep
     * theirs.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, SpawnGroupData spawnGroupData) {
        RandomSource random = level.getRandom();
        populateDefaultEquipmentSlots(random, difficulty);
        if (getTrait() == Trait.NONE) setTrait(Trait.random(random));
        if (getVillagerName().isEmpty()) setVillagerName(Names.villagerName(random, getTrait()));
        return super.finalizeSpawn(level, difficulty, reason, spawnGroupData);
    }

    /**
     * Recruits get a wooden axe and sword, with the sword held and never dropped.
     */
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // Новобранец начинает с деревянных топора и меча
        ensure(Items.WOODEN_AXE);
        ensure(Items.WOODEN_SWORD);
        holdTool(Items.WOODEN_SWORD); // в руке по умолчанию меч
        setDropChance(EquipmentSlot.MAINHAND, 0.0f);
    }

    protected SoundEvent getAmbientSound() {
        return SoundEvents.VILLAGER_AMBIENT;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    /**
     * Incoming damage passes through job and ruler-gear modifiers, and fully absorbed damage
     * returns false. Player hits notify the colony; hits from another colony's villager or a
     * hostile mob raise an alarm if none is active.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        ColonyState colony = ColonyManager.colonyOf(this);
        float modified = TsarGear.modifyIncoming(this, colony, source, JobCombat.modifyIncoming(level, this, source, amount));
        // A positive hit reduced to zero counts as blocked, and the vanilla hurt path is skipped.
        if (modified <= 0 && amount > 0) return false; // урон полностью поглощён
        boolean hurt = super.hurtServer(level, source, modified);
        if (hurt && source.getEntity() instanceof Player p) {
            ColonyManager.get().onMemberHurtByPlayer(level, this, p);
            if (!isPanicking()) {
                setMood(Mood.ANGRY, 30);
                getLookControl().setLookAt(p, 30F, 30F);
            }
        } else if (hurt && source.getEntity() instanceof WarVillager att && att.isAlive()
            && att.getColonyId() > 0 && att.getColonyId() != getColonyId()) {
            // Ударил житель чужой колонии: враждебный акт между колониями
            ColonyState mine = ColonyManager.colonyOf(this), theirs = ColonyManager.colonyOf(att);
            if (mine != null && theirs != null) {
                Relations.hostileAct(level, mine, theirs);
                // Своих поднимаем, если тревоги ещё нет
                if (!mine.asleep && !mine.destroyed && !mine.alarmActive(level.getGameTime()))
                    MobAlert.onAttacked(level, mine, this, att, level.getGameTime());
            }
        } else if (hurt && source.getEntity() instanceof Mob m && m instanceof Enemy && m.isAlive()) {
            // Ударил враждебный моб — сигнал своим, если тревоги ещё нет
            ColonyState c = ColonyManager.colonyOf(this);
            if (c != null && !c.asleep && !c.destroyed && !c.alarmActive(level.getGameTime()))
                MobAlert.onAttacked(level, c, this, m, level.getGameTime());
        }
        return hurt;
    }

    /**
     * Set by applyGear; bestWeapon prefers spears while it is true.
     */
    public boolean isSpearman() {
        return spear;
    }

    /**
     * With a spear the attack box grows by SPEAR_REACH, about 1.83 blocks.
     */
    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        if (getMainHandItem().is(ItemTags.SPEARS))
            return getAttackBoundingBox(SPEAR_REACH).intersects(target.getBoundingBox());
        return super.isWithinMeleeAttackRange(target);
    }

    /**
     * Damage dealt is measured as the target's health drop across the vanilla hit, and 0 when the
     * hit misses.
     */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        JobCombat.preHit(this, target);
        float before = target instanceof LivingEntity le ? le.getHealth() : 0f;
        boolean hit = super.doHurtTarget(level, target);
        float dealt = hit && target instanceof LivingEntity le0 ? Math.max(0f, before - le0.getHealth()) : 0f;
        JobCombat.postHit(level, this, target, hit, dealt);
        return hit;
    }

    /**
     * On the server, colony relations handle the interaction first. On the client, main-hand use
     * on a colonist succeeds early with a gift, a letter or when not crouching.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (level() instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            InteractionResult r = Relations.interact(sl, this, sp, hand);
            if (r != null) return r;
        } else {
            // На клиенте взаимодействие с колонистом сразу считается успешным
            if (hand == InteractionHand.MAIN_HAND && getColonyId() > 0
                && (Relations.giftValue(player.getItemInHand(hand)) > 0 || Quests.isLetter(player.getItemInHand(hand))
                || !player.isCrouching()))
                return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    /**
     * Swings the main hand and plays the sound for everyone nearby at volume 0.7.
     */
    public void swingAndSound(ServerLevel level, SoundEvent sound, float pitch) {
        swing(InteractionHand.MAIN_HAND);
        level.playSound(null, blockPosition(), sound, SoundSource.NEUTRAL, 0.7F, pitch);
    }
}
