package ru.elnofen.core.dungeon;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.ForgeEventFactory;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.goal.HordeBreakGoal;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.HordeTier;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerPower;

/**
 * Dungeon mobs: spawning, scaling by tier, role and floor, equipment, naming,
 * containment inside the dungeon, pursuit between floors and boss phases.
 */
public final class DungeonMobs {
	private static final Logger LOGGER = LogUtils.getLogger();
	public static final String TAG = "elnofen_dungeon";
	public static final String KEY_ID = "vw_dungeon";
	public static final String KEY_TIER = "vw_dungeon_tier";
	public static final String KEY_ROLE = "vw_dungeon_role";
	public static final String KEY_SPAWN = "vw_dungeon_spawn";
	public static final String RAID_TAG = "elnofen_dungeon_raid";
	public static final String KEY_RAID = "vw_dungeon_raid";     // colony the raider is sent against
	public static final String KEY_WAVE = "vw_dungeon_wave";     // 1 on wave mobs

	public static final int ROLE_MOB = 0;
	public static final int ROLE_ELITE = 1;
	public static final int ROLE_BOSS = 2;
	/** Warden — guards arenas, shrines and the floors above the boss. */
	public static final int ROLE_WARDEN = 3;

	private static final Identifier MOD_HEALTH =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_health");
	private static final Identifier MOD_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_damage");
	private static final Identifier MOD_SPEED =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_speed");
	private static final Identifier MOD_ARMOR =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_armor");
	private static final Identifier MOD_KNOCKBACK =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_knockback");
	private static final Identifier MOD_SCALE =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_scale");
	/** Armor toughness for non-armoured bosses from tier 4. */
	private static final Identifier MOD_TOUGHNESS =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_toughness");
	/** Warden bonus depending on the floor kind. */
	private static final Identifier MOD_FLOOR =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_floor");
	private static final Identifier MOD_PARTY_HEALTH =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_party_health");
	private static final Identifier MOD_PARTY_DAMAGE =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_party_damage");
	/** Extra health for untracked non-boss spawns while a party is inside. */
	private static final Identifier MOD_REINFORCE =
			Identifier.fromNamespaceAndPath("elnofen", "dungeon_reinforce");
	/** Players inside the dungeon needed for the reinforcement. */
	private static final int REINFORCE_PARTY = 3;
	/** Health bonus of the reinforcement (+25%). */
	private static final double REINFORCE_HEALTH = 0.25;
	/** Gear score range over which gearScale grows from no bonus to the full bonus. */
	private static final double GEAR_POWER_LOW = 55.0;
	private static final double GEAR_POWER_HIGH = 90.0;
	/** From this tier the second spawn of a room is an elite slot too. */
	private static final int DOUBLE_ELITE_TIER = 6;
	/** From this tier each floor above the boss gets two wardens instead of one. */
	private static final int DOUBLE_WARDEN_TIER = 8;
	/** From which tier mobs dress in netherite. */
	private static final int NETHERITE_TIER = 7;
	/** Home radius around the spawn point. */
	private static final int HOME_RADIUS = 10;
	/** Larger home radius for the boss. */
	private static final int BOSS_HOME_RADIUS = 14;
	/** From which tier suffix showing scale appears. */
	private static final int SUFFIX_TIER = 4;
	/** Pursuit: max horizontal distance to the target. */
	private static final double PURSUE_XZ = 12.0;
	/** Pursuit: reach for the nearest spawn point on the target's floor. */
	private static final double PURSUE_LANDING = 10.0;
	/** Min ticks between hops of the same mob. */
	private static final long PURSUE_COOLDOWN = 100L;
	/** NBT key: tick of the mob's last hop. */
	private static final String KEY_PURSUE = "vw_dungeon_pursue";
	/** Ticks the target must stay on another floor before the mob follows. */
	private static final long PURSUE_DELAY = 200L;
	/** Mob enters well (aperture) when within this distance. */
	private static final double WELL_REACH = 2.5;
	/** NBT key: tick when the target was first seen on another floor. */
	private static final String KEY_PURSUE_SINCE = "vw_dungeon_pursue_since";
	/** NBT key: string UUID of player who mob follows. */
	private static final String KEY_PURSUE_TARGET = "vw_dungeon_pursue_target";
	/** Max adds summoned per boss phase. */
	private static final int PHASE_CHAMPIONS_MAX = 2;

	private DungeonMobs() {
	}

	public static boolean isDungeonMob(Entity entity) {
		// isDungeonMob accepts null, but the NBT readers below it do not.
		return entity != null && entity.entityTags().contains(TAG);
	}

	public static int dungeonOf(Entity entity) {
		return entity.getPersistentData().getIntOr(KEY_ID, 0);
	}

	public static int roleOf(Entity entity) {
		return entity.getPersistentData().getIntOr(KEY_ROLE, ROLE_MOB);
	}

	public static int spawnIndexOf(Entity entity) {
		// The index is -1 for raiders and boss adds, which have no spawn point.
		return entity.getPersistentData().getIntOr(KEY_SPAWN, -1);
	}

	/** Raider sent out of the dungeon against a colony. */
	public static boolean isRaider(Entity entity) {
		return entity != null && entity.entityTags().contains(RAID_TAG);
	}

	/** Dungeon mob to keep inside the dungeon — not a raider. */
	public static boolean isContained(Entity entity) {
		return isDungeonMob(entity) && !isRaider(entity);
	}

	/**
	 * Compressed tier for health and damage: full steps up to tier 3, half steps
	 * up to tier 6, then 0.35 per tier.
	 */
	static double scaledTier(int tier) {
		// Example: tier 3 gives 3.0, tier 6 gives 3 + 1.5 = 4.5, and tier 8 gives 3 + 1.5 + 0.7 =
		// 5.2. Tier 0 gives 0.
		return Math.min(tier, 3) + 0.5 * Math.min(Math.max(0, tier - 3), 3) + 0.35 * Math.max(0, tier - 6);
	}

	/** Colony the raider was sent against. */
	public static int raidTargetOf(Entity entity) {
		return entity.getPersistentData().getIntOr(KEY_RAID, 0);
	}

	/** Whether the mob belongs to a wave. */
	public static boolean isWaveMob(Entity entity) {
		return entity.getPersistentData().getIntOr(KEY_WAVE, 0) == 1;
	}

	/**
	 * Fill every spawn point: boss in the boss room, wardens in arenas, shrines and
	 * on floors above the boss, elites at the first spawn of a room, rest regulars.
	 * Returns number of spawned mobs.
	 */
	public static int populate(ServerLevel level, DungeonState st) {
		// The seed mixes in the respawn count (multiplication binds before XOR). Each repopulation
		// of the same dungeon therefore rolls different mobs, but the same seed and count always
		// give the same layout.
		RandomSource r = RandomSource.create(st.seed ^ 0x9e3779b97f4a7c15L ^ st.respawns * 7L);
		int spawned = 0;
		int bossRoomIndex = bossRoomIndex(st);
		int lastRoom = -1;
		boolean bossOut = false;
		int bossFloor = bossRoomIndex >= 0 && bossRoomIndex < st.rooms.size()
				? floorOf(st, st.rooms.get(bossRoomIndex).getCenter()) : Integer.MAX_VALUE;
		Map<Integer, Integer> wardens = new HashMap<>();
		// from tier 8 each floor above the boss gets two wardens
		int wardensPerFloor = st.tier >= DOUBLE_WARDEN_TIER ? 2 : 1;
		int inRoom = 0;
		for (int i = 0; i < st.spawnPoints.size(); i++) {
			BlockPos pos = st.spawnPoints.get(i);
			int room = roomIndex(st, pos);
			// This relies on the spawn points of one room being adjacent in the list. If a room's
			// points were interleaved with another room's, the room would count as "first" again
			// and get extra elite or warden slots.
			boolean firstInRoom = room != lastRoom;
			inRoom = firstInRoom ? 0 : inRoom + 1;
			lastRoom = room;
			int role = ROLE_MOB;
			boolean eliteSlot = firstInRoom || (inRoom == 1 && st.tier >= DOUBLE_ELITE_TIER);
			// Only the first spawn point of the boss room holds the boss, and only once per
			// populate call.
			if (room == bossRoomIndex && firstInRoom && st.kind.hasBoss() && !bossOut) {
				role = ROLE_BOSS;
				bossOut = true;
			} else if (room > 0 && firstInRoom
					&& (st.roomKind(room) == DungeonLayout.RoomKind.ARENA || st.roomKind(room) == DungeonLayout.RoomKind.SHRINE)) {
				// arenas and shrines are guarded by a warden
				role = ROLE_WARDEN;
			} else if (room > 0 && eliteSlot
					&& (st.tier >= 2 || room % 2 == 1 || st.kind.size != DungeonKind.Size.SMALL)) {
				role = ROLE_ELITE;
				int floor = floorOf(st, pos);
				// Only a room's first elite slot can be promoted, at most wardensPerFloor times
				// per floor, and only on floors above the boss floor.
				if (firstInRoom && st.kind.hasBoss() && floor < bossFloor
						&& wardens.getOrDefault(floor, 0) < wardensPerFloor) {
					wardens.merge(floor, 1, Integer::sum);
					role = ROLE_WARDEN;
				}
			}
			// The spawn-point index doubles as the spawn index, which is how homeOf finds the
			// point later. Failed spawns are just not counted.
			Mob mob = spawnOne(level, st, pos, i, role, r);
			if (mob != null) {
				spawned++;
			}
		}
		return spawned;
	}

	/** Boss room index: the recorded boss room, else the room farthest from the shaft. */
	private static int bossRoomIndex(DungeonState st) {
		if (st.bossRoom != null) {
			for (int i = 0; i < st.rooms.size(); i++) {
				if (st.rooms.get(i).equals(st.bossRoom)) {
					return i;
				}
			}
		}
		int best = -1;
		double bestD = -1;
		BlockPos from = st.shaftBottom != null ? st.shaftBottom : st.origin;
		// The fallback skips room 0 and returns -1 when room 0 is the only room.
		for (int ix = 1; ix < st.rooms.size(); ix++) {
			double d = st.rooms.get(ix).getCenter().distSqr(from);
			if (d > bestD) {
				bestD = d;
				best = ix;
			}
		}
		return best;
	}

	/** Floor index by depth, 0 being the top floor. */
	public static int floorOf(DungeonState st, BlockPos pos) {
		int top = st.shaftBottom != null ? st.shaftBottom.getY() + 1 : st.origin.getY() - 12;
		// Floors are 9 blocks tall, and the +4 moves each boundary 4 blocks up from a multiple of
		// 9. Example with top = 50: y 50 and y 46 are floor 0, while y 45 and y 41 are floor 1.
		// The result is clamped, so positions above the top count as floor 0 and positions below
		// the bottom count as the last floor.
		int f = Math.floorDiv(top - pos.getY() + 4, 9);
		return Mth.clamp(f, 0, Math.max(0, st.floors() - 1));
	}

	/** Index of the room containing pos, or -1. */
	public static int roomIndex(DungeonState st, BlockPos pos) {
		for (int i = 0; i < st.rooms.size(); i++) {
			if (st.rooms.get(i).isInside(pos)) {
				return i;
			}
		}
		return -1;
	}

	public static Mob spawnOne(ServerLevel level, DungeonState st, BlockPos pos, int spawnIndex, int role, RandomSource r) {
		return spawnTyped(level, st, pickType(st.kind.theme, st.tier, role, r), pos, spawnIndex, role, r, true);
	}

	/**
	 * Spawn a mob of the given type. Only with {@code track} is it added to the
	 * dungeon's mob list.
	 */
	public static Mob spawnTyped(ServerLevel level, DungeonState st, EntityType<? extends Mob> type,
			BlockPos pos, int spawnIndex, int role, RandomSource r, boolean track) {
		DungeonTheme theme = st.kind.theme;
		Mob mob = type.create(level, EntitySpawnReason.EVENT);
		if (mob == null) {
			return null;
		}
		mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, r.nextFloat() * 360.0F, 0.0F);
		// Zombies skip the finalize-spawn hook and are forced adult with door breaking off. Every
		// other type goes through the hook before the dungeon settings below overwrite it.
		if (mob instanceof Zombie zombie) {
			zombie.setCanBreakDoors(false);
			zombie.setBaby(false);
		} else {
			ForgeEventFactory.onFinalizeSpawn(mob, level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.EVENT, null);
		}
		mob.setPersistenceRequired();
		mob.setCanPickUpLoot(false);
		mob.addTag(TAG);
		mob.getPersistentData().putInt(KEY_ID, st.id);
		mob.getPersistentData().putInt(KEY_TIER, st.tier);
		mob.getPersistentData().putInt(KEY_ROLE, role);
		mob.getPersistentData().putInt(KEY_SPAWN, spawnIndex);
		// home is the spawn point itself
		mob.setHomeTo(pos, role == ROLE_BOSS ? BOSS_HOME_RADIUS : HOME_RADIUS);
		// Untracked spawns with index -1 (raiders and boss adds) are scaled as floor 0.
		applyAttributes(mob, st, role, spawnIndex >= 0 ? floorOf(st, pos) : 0);
		if (role == ROLE_WARDEN) {
			// This is applied after applyAttributes, so the floor bonus adds to the role stats. It
			// does not touch current health.
			wardenByFloor(mob, st.floorKindAt(pos));
		}
		equip(level, mob, theme, st.tier, role, r);
		name(mob, theme, type, role, st);
		// untracked non-boss spawns get extra health while a party is inside
		if (!track && role != ROLE_BOSS && playersInside(level, st) >= REINFORCE_PARTY) {
			modifier(mob, Attributes.MAX_HEALTH, MOD_REINFORCE, REINFORCE_HEALTH, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
			mob.setHealth(mob.getMaxHealth());
		}
		if (role != ROLE_MOB) {
			mob.setGlowingTag(true);
		}
		if (mob instanceof AbstractPiglin piglin) {
			piglin.setImmuneToZombification(true);
		}
		// If the level rejects the mob, it is neither returned nor tracked.
		if (!level.addFreshEntity(mob)) {
			return null;
		}
		// Only tracked mobs count toward mobsTotal or can become st.boss.
		if (track) {
			st.mobs.add(mob.getUUID());
			st.mobsTotal++;
			if (role == ROLE_BOSS) {
				st.boss = mob.getUUID();
			}
		}
		return mob;
	}

	/** Untracked dungeon mob without a home, sent to attack a colony. */
	public static Mob spawnRaider(ServerLevel level, DungeonState st, BlockPos pos, int role, RandomSource r, int colonyId) {
		Mob mob = spawnTyped(level, st, pickType(st.kind.theme, st.tier, role, r, true), pos, -1, role, r, false);
		if (mob != null) {
			// spawnTyped set a home at the spawn position, and raiders must roam, so it is cleared
			// here. RAID_TAG also makes isContained return false.
			mob.clearHome();
			mob.addTag(RAID_TAG);
			mob.getPersistentData().putInt(KEY_RAID, colonyId);
			raiderGoals(mob);
		}
		return mob;
	}

	/** Goals of a raiding mob. */
	static void raiderGoals(Mob mob) {
		if (mob instanceof PathfinderMob walker) {
			mob.targetSelector.addGoal(1, new HurtByTargetGoal(walker));
		}
		mob.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(mob, WarVillager.class, 10, true, false, null));
		mob.goalSelector.addGoal(5, new DungeonRaids.MarchGoal(mob));
		// break level from HordeBreakGoal, else the dungeon raid fallback
		HordeTier.Break level = HordeBreakGoal.freeLevel(mob);
		if (level == null) {
			level = DungeonRaids.breakLevel(mob);
		}
		if (level != null) {
			mob.goalSelector.addGoal(2, new HordeBreakGoal(mob, level));
		}
		if (mob instanceof Zombie zombie) {
			zombie.setCanBreakDoors(true);
		}
	}

	public static EntityType<? extends Mob> pickType(DungeonTheme theme, int tier, int role, RandomSource r) {
		return pickType(theme, tier, role, r, false);
	}

	/** Mob type by theme, tier and role; {@code walkersOnly} leaves out magma cubes. */
	public static EntityType<? extends Mob> pickType(DungeonTheme theme, int tier, int role, RandomSource r, boolean walkersOnly) {
		if (role == ROLE_BOSS) {
			return switch (theme) {
				case CRYPT -> EntityTypes.WITHER_SKELETON;
				case NEST -> EntityTypes.SPIDER;
				case LAIR -> EntityTypes.EVOKER;
				case FORGE -> EntityTypes.BLAZE;
			};
		}
		if (role == ROLE_ELITE || role == ROLE_WARDEN) {
			return switch (theme) {
				case CRYPT -> EntityTypes.ZOMBIE;
				case NEST -> EntityTypes.CAVE_SPIDER;
				case LAIR -> EntityTypes.VINDICATOR;
				case FORGE -> EntityTypes.WITHER_SKELETON;
			};
		}
		// Percent roll. CRYPT: 45% zombie, 30% skeleton, 13% husk, and for the last 12%, bogged
		// half the time from tier 3, otherwise stray from tier 2, otherwise zombie. NEST: 55%
		// spider, 35% cave spider, 10% skeleton. LAIR: 45% pillager, 35% vindicator, illusioner on
		// 92–99 from tier 2, otherwise witch.
		int i = r.nextInt(100);
		return switch (theme) {
			case CRYPT -> i < 45 ? EntityTypes.ZOMBIE
					: i < 75 ? EntityTypes.SKELETON
					: i < 88 ? EntityTypes.HUSK
					: tier >= 3 && r.nextBoolean() ? EntityTypes.BOGGED
					: tier >= 2 ? EntityTypes.STRAY : EntityTypes.ZOMBIE;
			case NEST -> i < 55 ? EntityTypes.SPIDER
					: i < 90 ? EntityTypes.CAVE_SPIDER : EntityTypes.SKELETON;
			case LAIR -> i < 45 ? EntityTypes.PILLAGER
					: i < 80 ? EntityTypes.VINDICATOR
					: i >= 92 && tier >= 2 ? EntityTypes.ILLUSIONER : EntityTypes.WITCH;
			// FORGE walkers: 55% wither skeleton, 30% skeleton, and 15% blaze from tier 2 (wither
			// skeleton below that). Otherwise the blaze band is 65–84 from tier 2, and at tier 1
			// everything from 65 up is a magma cube (35%).
			case FORGE -> walkersOnly
					? i < 55 ? EntityTypes.WITHER_SKELETON : i < 85 ? EntityTypes.SKELETON
					: tier >= 2 ? EntityTypes.BLAZE : EntityTypes.WITHER_SKELETON
					: i < 45 ? EntityTypes.WITHER_SKELETON
					: i < 65 ? EntityTypes.SKELETON
					: i < 85 && tier >= 2 ? EntityTypes.BLAZE : EntityTypes.MAGMA_CUBE;
		};
	}

	/** Stat scale by tier, role and floor: health as a multiple of base, damage
	 *  as a flat bonus. */
	private static void applyAttributes(Mob mob, DungeonState st, int role, int floor) {
		double tier = scaledTier(st.tier);
		double diff = DungeonConfig.difficulty;
		boolean large = st.kind.size == DungeonKind.Size.LARGE;
		boolean armoured = humanoid(mob);
		double health = switch (role) {
			case ROLE_ELITE -> 1.5 + 0.5 * tier;
			case ROLE_BOSS -> (large ? 3.0 : 2.0) + 1.6 * tier;
			case ROLE_WARDEN -> 3.0 + 0.8 * tier;
			default -> 0.5 * tier;
		};
		double damage = switch (role) {
			case ROLE_ELITE -> 0.5 + 0.8 * tier;
			case ROLE_BOSS -> 0.5 + 1.0 * tier;
			case ROLE_WARDEN -> 1.0 + 1.0 * tier;
			default -> 0.6 * tier;
		};
		// deeper floors scale health and damage up
		double floorMul = 1.0 + 0.15 * floor;
		// Floor scaling multiplies the role bonus and also adds the floor's own share, so even a
		// zero bonus grows with depth. Example: a regular at scaled tier 2 has bonus 1.0; on floor
		// 2, floorMul is 1.3, giving 1.0 * 1.3 + 0.3 = 1.6. Floor 0 leaves the value unchanged.
		health = health * floorMul + floorMul - 1.0;
		damage *= 1.0 + 0.1 * floor;
		// Example: a tier-2 elite gets 0.1 + 0.05 = 0.15. The tier part is 0 at tier 1 and reaches
		// its 0.15 cap at tier 4.
		double speed = (role == ROLE_ELITE || role == ROLE_WARDEN ? 0.1 : 0.0)
				+ Math.min(0.15, 0.05 * (st.tier - 1));
		// The health bonus multiplies base health (bonus 1.6 means base × 2.6 at difficulty 1). It
		// is clamped at zero so it never lowers health below base. Damage is a flat addition.
		modifier(mob, Attributes.MAX_HEALTH, MOD_HEALTH, Math.max(0.0, health * diff), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		modifier(mob, Attributes.ATTACK_DAMAGE, MOD_DAMAGE, damage * diff, AttributeModifier.Operation.ADD_VALUE);
		if (speed > 0.0) {
			modifier(mob, Attributes.MOVEMENT_SPEED, MOD_SPEED, speed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		}
		// humanoids wear armour items and get no extra armor; the rest scale by role and tier
		double armorBase = armoured ? 0.0 : switch (role) {
			case ROLE_ELITE -> 4.0 + 2.0 * Math.min(4, Math.max(0, st.tier - 3));
			case ROLE_BOSS -> 10.0 + 2.0 * Math.max(0, st.tier - 2);
			case ROLE_WARDEN -> 6.0 + 2.0 * Math.min(4, Math.max(0, st.tier - 3));
			default -> 1.5 * Math.max(0, st.tier - 4);
		};
		double armor = armorBase;
		modifier(mob, Attributes.ARMOR, MOD_ARMOR, armor, AttributeModifier.Operation.ADD_VALUE);
		if (role == ROLE_BOSS) {
			// Bosses get full knockback resistance from tier 3.
			modifier(mob, Attributes.KNOCKBACK_RESISTANCE, MOD_KNOCKBACK, st.tier >= 3 ? 1.0 : 0.8, AttributeModifier.Operation.ADD_VALUE);
			if (st.tier >= 4 && !armoured) {
				modifier(mob, Attributes.ARMOR_TOUGHNESS, MOD_TOUGHNESS, 4.0, AttributeModifier.Operation.ADD_VALUE);
			}
		}
		if (st.kind.theme == DungeonTheme.NEST && role != ROLE_MOB) {
			// A nest boss grows to twice its size, and other non-regulars to 1.4×.
			modifier(mob, Attributes.SCALE, MOD_SCALE, role == ROLE_BOSS ? 1.0 : 0.4, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		}
		// follow range at least 32
		AttributeInstance follow = mob.getAttribute(Attributes.FOLLOW_RANGE);
		if (follow != null) {
			// This only raises follow range and never lowers a larger base.
			follow.setBaseValue(Math.max(follow.getBaseValue(), 32.0));
		}
		// Health is refilled because every max-health change above leaves current health where it
		// was.
		mob.setHealth(mob.getMaxHealth());
	}

	/** Warden bonus by floor kind: armor and knockback resistance on no-break
	 * floors, speed on no-build floors. */
	private static void wardenByFloor(Mob mob, DungeonLayout.FloorKind floor) {
		switch (floor) {
			case NO_BREAK -> {
				modifier(mob, Attributes.ARMOR, MOD_FLOOR, 6.0, AttributeModifier.Operation.ADD_VALUE);
				modifier(mob, Attributes.KNOCKBACK_RESISTANCE, MOD_FLOOR, 1.0, AttributeModifier.Operation.ADD_VALUE);
			}
			case NO_BUILD -> modifier(mob, Attributes.MOVEMENT_SPEED, MOD_FLOOR, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
			default -> {
			}
		}
	}

	private static void modifier(Mob mob, Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation op) {
		AttributeInstance inst = mob.getAttribute(attribute);
		// A zero amount is skipped and does not remove an earlier modifier with the same id. This
		// is why migrateAttributes removes humanoid armor and toughness explicitly.
		if (inst != null && amount != 0.0) {
			inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount, op));
		}
	}

	/** Like {@link #modifier}, but a zero amount removes the modifier. */
	private static void replace(Mob mob, Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation op) {
		AttributeInstance inst = mob.getAttribute(attribute);
		if (inst != null) {
			if (amount == 0.0) {
				inst.removeModifier(id);
			} else {
				inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount, op));
			}
		}
	}

	/** Zombies and skeletons — the mobs that get armour items. */
	private static boolean humanoid(Mob mob) {
		return mob instanceof Zombie || mob instanceof AbstractSkeleton;
	}

	/** Living non-spectator players inside the dungeon (with a margin of 4). */
	public static int playersInside(ServerLevel level, DungeonState st) {
		int n = 0;
		for (ServerPlayer p : level.players()) {
			if (!p.isSpectator() && p.isAlive() && st.contains(p.blockPosition(), 4)) {
				n++;
			}
		}
		return n;
	}

	/** Party scale of the boss: health and damage per extra player, keeping the health fraction. */
	public static void partyScale(Mob boss, int players) {
		double extra = Math.max(0, players - 1);
		// The health fraction is read before the modifiers change, so the boss keeps the same
		// share of its health when max health changes. A zero max health counts as full health.
		float frac = boss.getMaxHealth() > 0 ? Mth.clamp(boss.getHealth() / boss.getMaxHealth(), 0.0F, 1.0F) : 1.0F;
		replace(boss, Attributes.MAX_HEALTH, MOD_PARTY_HEALTH, extra * DungeonConfig.bossHealthPerPlayer, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		replace(boss, Attributes.ATTACK_DAMAGE, MOD_PARTY_DAMAGE, extra * DungeonConfig.bossDamagePerPlayer, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		// Health never drops below 1, so rescaling never kills the boss. With one player, or with
		// none, extra is 0 and replace() removes both party modifiers.
		boss.setHealth(Math.max(1.0F, frac * boss.getMaxHealth()));
	}

	/**
	 * Damage multiplier of non-regular dungeon mobs by the victim's gear
	 * ({@link PlayerPower#gear(ServerPlayer)}): 1 up to 1 + bossGearScale.
	 */
	public static float gearScale(Mob attacker, ServerPlayer victim) {
		if (DungeonConfig.bossGearScale <= 0.0 || !isDungeonMob(attacker) || roleOf(attacker) == ROLE_MOB) {
			return 1.0F;
		}
		// Example: gear 55 or less gives 1.0, gear 72.5 gives t = 0.5 and so 1 + 0.5 *
		// bossGearScale, and gear 90 or more gives the full 1 + bossGearScale.
		double t = Mth.clamp((PlayerPower.gear(victim) - GEAR_POWER_LOW) / (GEAR_POWER_HIGH - GEAR_POWER_LOW), 0.0, 1.0);
		return (float) (1.0 + DungeonConfig.bossGearScale * t);
	}

	private static void equip(ServerLevel level, Mob mob, DungeonTheme theme, int tier, int role, RandomSource r) {
		boolean humanoid = mob instanceof Zombie || mob instanceof AbstractSkeleton;
		if (role == ROLE_BOSS) {
			if (humanoid) {
				ItemStack sword = new ItemStack(tier >= 5 ? Items.NETHERITE_SWORD
						: tier >= 3 ? Items.DIAMOND_SWORD : Items.IRON_SWORD);
				enchant(level, sword, Enchantments.SHARPNESS, Math.min(5, tier));
				if (theme == DungeonTheme.FORGE) {
					enchant(level, sword, Enchantments.FIRE_ASPECT, tier >= 4 ? 2 : 1);
				}
				boolean netherite = tier >= NETHERITE_TIER;
				boolean diamond = tier >= 4;
				set(mob, EquipmentSlot.MAINHAND, sword);
				ItemStack helmet = new ItemStack(netherite ? Items.NETHERITE_HELMET : diamond ? Items.DIAMOND_HELMET : Items.IRON_HELMET);
				ItemStack chest = new ItemStack(netherite ? Items.NETHERITE_CHESTPLATE : diamond ? Items.DIAMOND_CHESTPLATE : Items.IRON_CHESTPLATE);
				ItemStack legs = new ItemStack(netherite ? Items.NETHERITE_LEGGINGS : diamond ? Items.DIAMOND_LEGGINGS : Items.IRON_LEGGINGS);
				ItemStack boots = new ItemStack(netherite ? Items.NETHERITE_BOOTS : diamond ? Items.DIAMOND_BOOTS : Items.IRON_BOOTS);
				if (tier >= NETHERITE_TIER) {
					// Tier 7 gives Protection I, and tier 8 and above give Protection II.
					int protection = Math.min(2, tier - 6);
					enchant(level, helmet, Enchantments.PROTECTION, protection);
					enchant(level, chest, Enchantments.PROTECTION, protection);
					enchant(level, legs, Enchantments.PROTECTION, protection);
					enchant(level, boots, Enchantments.PROTECTION, protection);
				}
				set(mob, EquipmentSlot.HEAD, helmet);
				set(mob, EquipmentSlot.CHEST, chest);
				set(mob, EquipmentSlot.LEGS, legs);
				set(mob, EquipmentSlot.FEET, boots);
			}
			return;
		}
		if (role == ROLE_ELITE || role == ROLE_WARDEN) {
			boolean netherite = tier >= NETHERITE_TIER;
			// Wardens always get at least diamond.
			boolean diamond = netherite || tier >= 4 || role == ROLE_WARDEN;
			if (humanoid) {
				ItemStack weapon = new ItemStack(netherite ? Items.NETHERITE_SWORD : diamond ? Items.DIAMOND_SWORD : Items.IRON_SWORD);
				enchant(level, weapon, Enchantments.SHARPNESS, Math.min(5, tier));
				// Skeletons outside FORGE swap the sword for a bow with Power min(5, tier + 1).
				if (mob instanceof AbstractSkeleton && theme != DungeonTheme.FORGE) {
					weapon = new ItemStack(Items.BOW);
					enchant(level, weapon, Enchantments.POWER, Math.min(5, 1 + tier));
				}
				set(mob, EquipmentSlot.MAINHAND, weapon);
				set(mob, EquipmentSlot.HEAD, new ItemStack(netherite ? Items.NETHERITE_HELMET : diamond ? Items.DIAMOND_HELMET : Items.IRON_HELMET));
				set(mob, EquipmentSlot.CHEST, new ItemStack(netherite ? Items.NETHERITE_CHESTPLATE : diamond ? Items.DIAMOND_CHESTPLATE : Items.IRON_CHESTPLATE));
				set(mob, EquipmentSlot.LEGS, new ItemStack(netherite ? Items.NETHERITE_LEGGINGS : tier >= 2 ? Items.IRON_LEGGINGS : Items.CHAINMAIL_LEGGINGS));
				set(mob, EquipmentSlot.FEET, new ItemStack(netherite ? Items.NETHERITE_BOOTS : Items.IRON_BOOTS));
			} else if (mob instanceof Vindicator) {
				ItemStack axe = new ItemStack(netherite ? Items.NETHERITE_AXE : tier >= 2 ? Items.DIAMOND_AXE : Items.IRON_AXE);
				enchant(level, axe, Enchantments.SHARPNESS, Math.min(5, tier));
				set(mob, EquipmentSlot.MAINHAND, axe);
			}
			return;
		}
		// Regular non-humanoids get no equipment.
		if (!humanoid) {
			return;
		}
		Item blade = tier >= 7 ? Items.NETHERITE_SWORD
				: tier >= 5 ? Items.DIAMOND_SWORD : tier >= 3 ? Items.IRON_SWORD : Items.STONE_SWORD;
		if (mob instanceof Zombie) {
			// zombies always get a blade from tier 2, below that one in three
			if (tier >= 2 || r.nextInt(3) == 0) {
				set(mob, EquipmentSlot.MAINHAND, new ItemStack(blade));
			}
		} else if (theme == DungeonTheme.FORGE && mob instanceof WitherSkeleton) {
			set(mob, EquipmentSlot.MAINHAND, new ItemStack(tier >= 2 ? blade : Items.STONE_SWORD));
		}
		// Helmets are certain from tier 2 and one in three at tier 1. Chestplates are certain from
		// tier 3, a coin flip at tier 2, and never at tier 1. Both rules apply to skeletons as
		// well as zombies.
		if (tier >= 2 || r.nextInt(3) == 0) {
			set(mob, EquipmentSlot.HEAD, new ItemStack(tier >= 5 ? Items.DIAMOND_HELMET
					: tier >= 3 ? Items.IRON_HELMET : Items.CHAINMAIL_HELMET));
		}
		if (tier >= 3 || (tier == 2) && r.nextBoolean()) {
			set(mob, EquipmentSlot.CHEST, new ItemStack(tier >= 5 ? Items.DIAMOND_CHESTPLATE
					: tier >= 3 ? Items.IRON_CHESTPLATE : Items.CHAINMAIL_CHESTPLATE));
		}
	}

	private static void enchant(ServerLevel level, ItemStack stack, ResourceKey<Enchantment> key, int lvl) {
		if (lvl > 0) {
			stack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key), lvl);
		}
	}

	private static void set(Mob mob, EquipmentSlot slot, ItemStack stack) {
		mob.setItemSlot(slot, stack);
		// Equipment never drops on death.
		mob.setDropChance(slot, 0.0F);
	}

	private static void name(Mob mob, DungeonTheme theme, EntityType<?> type, int role, DungeonState st) {
		MutableComponent name;
		if (role == ROLE_BOSS) {
			name = Component.translatable("elnofen.dungeon.mob." + theme.key + ".boss")
					.withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
			BossController.BossKind kind = BossController.kindOf(st);
			if (kind != BossController.BossKind.CLASSIC) {
				name = name.append(Component.translatable(kind.translationKey()));
			}
		} else if (role == ROLE_WARDEN) {
			name = Component.translatable("elnofen.dungeon.mob." + theme.key + ".warden")
					.withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
		} else if (role == ROLE_ELITE) {
			name = Component.translatable("elnofen.dungeon.mob." + theme.key + ".elite")
					.withStyle(ChatFormatting.GOLD);
		} else {
			// A regular's name key ends with its entity registry path.
			String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
			name = Component.translatable("elnofen.dungeon.mob." + theme.key + "." + path);
		}
		// tier suffix from SUFFIX_TIER (capped at 10), never on bosses
		if (role != ROLE_BOSS && st.tier >= SUFFIX_TIER) {
			name = name.append(Component.translatable("elnofen.dungeon.mob.suffix." + Math.min(st.tier, 10)));
		}
		mob.setCustomName(name);
		// Only non-regulars show their name without being looked at.
		mob.setCustomNameVisible(role != ROLE_MOB);
	}

	/**
	 * Contain mobs in the dungeon: elites and wardens pursue across floors, mobs
	 * that left the dungeon are teleported home, dead or removed mobs are dropped
	 * from the list. Returns the number of alive tracked mobs.
	 */
	public static int contain(ServerLevel level, DungeonState st, long now) {
		int alive = 0;
		// The list is walked backwards so that remove(i) does not skip the next entry.
		for (int i = st.mobs.size() - 1; i >= 0; i--) {
			UUID uuid = st.mobs.get(i);
			Entity entity = level.getEntity(uuid);
			if (entity instanceof Mob mob && mob.isAlive()) {
				alive++;
				int role = roleOf(mob);
				if (role == ROLE_ELITE || role == ROLE_WARDEN) {
					// Pursuit runs before the containment check, so a mob that hopped this tick is
					// checked at its new position.
					pursue(level, st, mob, now);
				}
				if (!st.contains(mob.blockPosition(), 2)) {
					BlockPos home = homeOf(st, mob);
					level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 0.5, mob.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
					mob.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
					mob.getNavigation().stop();
					mob.setTarget(null);
					level.sendParticles(ParticleTypes.POOF, home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5, 12, 0.3, 0.5, 0.3, 0.02);
					level.playSound(null, home, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8F, 0.6F);
				}
			} else if (entity == null) {
				// not loaded: drop it only while the dungeon itself is ticking
				BlockPos where = st.shaftBottom != null ? st.shaftBottom : st.center();
				if (level.isPositionEntityTicking(where)) {
					st.mobs.remove(i);
					if (uuid.equals(st.boss)) {
						st.boss = null;
					}
				}
			} else {
				// dead or not a mob
				st.mobs.remove(i);
				if (uuid.equals(st.boss)) {
					st.boss = null;
				}
			}
		}
		return alive;
	}

	/**
	 * Pursued player: the mob's current target, else the one remembered while
	 * walking to a well.
	 */
	private static ServerPlayer pursueTarget(ServerLevel level, Mob mob) {
		if (mob.getTarget() instanceof ServerPlayer p && p.isAlive() && !p.isSpectator()) {
			return p;
		}
		String kept = mob.getPersistentData().getStringOr(KEY_PURSUE_TARGET, "");
		if (kept.isEmpty()) {
			return null;
		}
		ServerPlayer remembered = level.getServer().getPlayerList().getPlayer(UUID.fromString(kept));
		return remembered != null && remembered.isAlive() && !remembered.isSpectator() ? remembered : null;
	}

	/**
	 * Elite/warden pursuit of a target on another floor: walk to the well and hop
	 * through it, or hop to the nearest spawn point on the target's floor.
	 */
	private static void pursue(ServerLevel level, DungeonState st, Mob mob, long now) {
		ServerPlayer target = pursueTarget(level, mob);
		if (target == null) {
			mob.getPersistentData().remove(KEY_PURSUE_SINCE);
			return;
		}
		BlockPos tp = target.blockPosition();
		int targetFloor = floorOf(st, tp);
		int mobFloor = floorOf(st, mob.blockPosition());
		// chase only a target inside the dungeon, on another floor and horizontally close
		double dx = target.getX() - mob.getX();
		double dz = target.getZ() - mob.getZ();
		// A target outside the dungeon, on the same floor, or more than 12 blocks away
		// horizontally ends the chase and clears both pursuit keys.
		boolean chase = st.contains(tp, 0) && targetFloor != mobFloor
				&& dx * dx + dz * dz <= PURSUE_XZ * PURSUE_XZ;
		if (!chase) {
			mob.getPersistentData().remove(KEY_PURSUE_SINCE);
			mob.getPersistentData().remove(KEY_PURSUE_TARGET);
			return;
		}
		// The first sighting only stamps the tick. The hop waits PURSUE_DELAY (200 ticks), and
		// then at least PURSUE_COOLDOWN (100 ticks) since the last hop. A mob that has never
		// hopped reads -1 for its last hop, so the cooldown has passed from tick 99 on.
		long since = mob.getPersistentData().getLongOr(KEY_PURSUE_SINCE, -1L);
		if (since < 0) {
			mob.getPersistentData().putLong(KEY_PURSUE_SINCE, now);
			return;
		}
		if (now - since < PURSUE_DELAY) {
			return;
		}
		if (now - mob.getPersistentData().getLongOr(KEY_PURSUE, -1L) < PURSUE_COOLDOWN) {
			return;
		}
		BlockPos[] well = well(st, mobFloor, targetFloor, mob.blockPosition());
		if (well == null) {
			// no well between the floors: hop to the nearest spawn point on the target's floor
			BlockPos best = nearestSpawnOnFloor(st, targetFloor, tp, PURSUE_LANDING);
			if (best != null) {
				hop(level, mob, best, now);
			}
			return;
		}
		BlockPos entry = well[0];
		double ex = entry.getX() + 0.5 - mob.getX();
		double ez = entry.getZ() + 0.5 - mob.getZ();
		// The mob enters the well once it is within 2.5 blocks horizontally of the entry, and
		// height is ignored.
		if (ex * ex + ez * ez <= WELL_REACH * WELL_REACH) {
			hop(level, mob, well[1], now);
			// After the hop the target is restored, so the mob fights again at the exit.
			mob.setTarget(target);
			mob.getPersistentData().remove(KEY_PURSUE_TARGET);
		} else {
			// remember the target and walk to the well entry
			mob.getPersistentData().putString(KEY_PURSUE_TARGET, target.getUUID().toString());
			mob.setTarget(null);
			mob.getNavigation().moveTo(entry.getX() + 0.5, entry.getY(), entry.getZ() + 0.5, 1.0);
		}
	}

	/** Teleport for pursuit, stamping the cooldown, with effects at both ends. */
	private static void hop(ServerLevel level, Mob mob, BlockPos to, long now) {
		mob.getPersistentData().putLong(KEY_PURSUE, now);
		mob.getPersistentData().remove(KEY_PURSUE_SINCE); // next pursuit waits the delay again
		level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 0.5, mob.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
		mob.teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
		mob.getNavigation().stop();
		level.playSound(null, to, SoundEvents.LADDER_FALL, SoundSource.HOSTILE, 1.0F, 0.8F);
		level.sendParticles(ParticleTypes.POOF, to.getX() + 0.5, to.getY() + 0.5, to.getZ() + 0.5, 8, 0.3, 0.5, 0.3, 0.02);
	}

	/** Spawn point on given floor nearest to {@code near} within {@code reach}. */
	public static BlockPos nearestSpawnOnFloor(DungeonState st, int floor, BlockPos near, double reach) {
		BlockPos best = null;
		// Distances are compared squared. Ties go to the later spawn point.
		double bestD = reach * reach;
		for (BlockPos sp : st.spawnPoints) {
			if (floorOf(st, sp) == floor) {
				double d = sp.distSqr(near);
				if (d <= bestD) {
					bestD = d;
					best = sp;
				}
			}
		}
		return best;
	}

	/**
	 * Ladder well between adjacent floors whose entry is nearest to {@code pos}:
	 * {entry, exit}. Null if the floors aren't adjacent or no well connects them.
	 */
	public static BlockPos[] well(DungeonState st, int from, int to, BlockPos pos) {
		// Only adjacent floors are linked by a well. For any larger gap the caller falls back to a
		// spawn-point landing.
		if (Math.abs(from - to) != 1) {
			return null;
		}
		BlockPos[] best = null;
		double bestD = Double.MAX_VALUE;
		for (BlockPos top : st.ladderTops) {
			int topFloor = floorOf(st, top);
			// A well spans exactly one 9-block floor, matching the floor height used in floorOf.
			BlockPos bottom = top.below(9);
			BlockPos entry;
			BlockPos exit;
			if (topFloor == from && topFloor + 1 == to) {
				entry = top;
				exit = bottom;
			} else if (topFloor == to && topFloor + 1 == from) {
				entry = bottom;
				exit = top;
			} else {
				continue;
			}
			double d = entry.distSqr(pos);
			if (d < bestD) {
				bestD = d;
				best = new BlockPos[] {entry, exit};
			}
		}
		return best;
	}

	/** Nearest alive tracked mob on given floor within reach. */
	public static Mob nearestAliveOnFloor(ServerLevel level, DungeonState st, int floor, BlockPos pos, double reach) {
		return nearestAliveOnFloor(level, st, floor, pos, reach, null);
	}

	/** Same, but only mobs accepted by {@code ok} (if given). */
	public static Mob nearestAliveOnFloor(ServerLevel level, DungeonState st, int floor, BlockPos pos, double reach,
			@Nullable Predicate<Mob> ok) {
		Mob best = null;
		double bestD = reach * reach;
		for (UUID uuid : st.mobs) {
			if (level.getEntity(uuid) instanceof Mob mob && mob.isAlive() && floorOf(st, mob.blockPosition()) == floor) {
				double d = mob.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
				if (d < bestD && (ok == null || ok.test(mob))) {
					bestD = d;
					best = mob;
				}
			}
		}
		return best;
	}

	/**
	 * Teleport a mob back to a free spot near its home. Returns false if it is
	 * already within 3 blocks of home.
	 */
	public static boolean recall(ServerLevel level, DungeonState st, Mob mob) {
		BlockPos home = homeOf(st, mob);
		// Mobs within 3 blocks of home are left alone.
		if (home.closerToCenterThan(mob.position(), 3.0)) {
			return false;
		}
		BlockPos spot = ColonyManager.freeSpotNear(level, home, 2);
		// A free spot is used only if it lies inside the dungeon, otherwise the mob lands on home
		// itself.
		BlockPos to = spot != null && st.contains(spot, 0) ? spot : home;
		level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 0.5, mob.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
		mob.teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
		mob.getNavigation().stop();
		mob.setTarget(null);
		level.sendParticles(ParticleTypes.POOF, to.getX() + 0.5, to.getY() + 0.5, to.getZ() + 0.5, 10, 0.3, 0.5, 0.3, 0.02);
		level.playSound(null, to, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.6F, 0.7F);
		return true;
	}

	/** Remove a mob from the dungeon's list and discard it in a puff of smoke. */
	public static void dropStraggler(ServerLevel level, DungeonState st, Mob mob) {
		level.sendParticles(ParticleTypes.SMOKE, mob.getX(), mob.getY() + 0.5, mob.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
		st.mobs.remove(mob.getUUID());
		if (mob.getUUID().equals(st.boss)) {
			st.boss = null;
		}
		mob.discard();
	}

	/** Home of a mob: its spawn point, else its home inside the dungeon, else shaft bottom or center. */
	private static BlockPos homeOf(DungeonState st, Mob mob) {
		int idx = spawnIndexOf(mob);
		// The range check guards against an index from a spawn-point list that has since changed.
		if (idx >= 0 && idx < st.spawnPoints.size()) {
			return st.spawnPoints.get(idx);
		}
		if (mob.hasHome() && st.contains(mob.getHomePosition(), 0)) {
			return mob.getHomePosition();
		}
		return st.shaftBottom != null ? st.shaftBottom : st.center();
	}

	/**
	 * Re-register a dungeon mob with its dungeon and restore home, boss link and
	 * stats. Returns false unless the dungeon is active or at the start of collapsing.
	 */
	public static boolean adopt(ServerLevel level, DungeonState st, Mob mob) {
		// Adoption is also allowed in the first collapse stage, so mobs reloaded during the
		// countdown stay tracked.
		boolean countdown = st.phase == DungeonState.Phase.COLLAPSING && st.collapseStage == 0;
		if (st.phase != DungeonState.Phase.ACTIVE && !countdown) {
			return false;
		}
		// Adoption never adds a duplicate entry.
		if (!st.mobs.contains(mob.getUUID())) {
			st.mobs.add(mob.getUUID());
		}
		BlockPos home = homeOf(st, mob);
		mob.setHomeTo(home, roleOf(mob) == ROLE_BOSS ? BOSS_HOME_RADIUS : HOME_RADIUS);
		mob.setCanPickUpLoot(false);
		if (roleOf(mob) == ROLE_BOSS) {
			st.boss = mob.getUUID();
		}
		migrateAttributes(mob, st);
		return true;
	}

	/**
	 * Re-apply stats to mobs with a legacy (non-ADD_VALUE) damage modifier or an
	 * extra armor modifier on a humanoid. Mobs already on the current stats are skipped.
	 */
	private static void migrateAttributes(Mob mob, DungeonState st) {
		AttributeInstance dmg = mob.getAttribute(Attributes.ATTACK_DAMAGE);
		AttributeModifier old = dmg == null ? null : dmg.getModifier(MOD_DAMAGE);
		AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
		AttributeModifier oldArmor = armor == null ? null : armor.getModifier(MOD_ARMOR);
		boolean legacyDamage = old != null && old.operation() != AttributeModifier.Operation.ADD_VALUE;
		// humanoids get no armor modifier now, so a positive one is legacy
		boolean legacyArmor = humanoid(mob) && oldArmor != null && oldArmor.amount() > 0.0;
		if (!legacyDamage && !legacyArmor) {
			return;
		}
		int role = roleOf(mob);
		// The floor here comes from the mob's current position, not its spawn point.
		applyAttributes(mob, st, role, spawnIndexOf(mob) >= 0 ? floorOf(st, mob.blockPosition()) : 0);
		// humanoids lose any leftover armor and toughness modifiers
		if (humanoid(mob)) {
			if (armor != null) {
				armor.removeModifier(MOD_ARMOR);
			}
			AttributeInstance toughness = mob.getAttribute(Attributes.ARMOR_TOUGHNESS);
			if (toughness != null) {
				toughness.removeModifier(MOD_TOUGHNESS);
			}
		}
		// After re-scaling, max health can be lower than current health.
		if (mob.getHealth() > mob.getMaxHealth()) {
			mob.setHealth(mob.getMaxHealth());
		}
		LOGGER.info("elnofen: подземелье #{} — обитатель «{}» (роль {}) переведён на плоский урон: {} -> {}, броня сверх доспеха {} -> {}",
				st.id, mob.getName().getString(), role, old, dmg == null ? null : dmg.getModifier(MOD_DAMAGE),
				oldArmor, armor == null ? null : armor.getModifier(MOD_ARMOR));
	}

	/** Discard all tracked mobs and clear the list and boss. */
	public static void despawnAll(ServerLevel level, DungeonState st) {
		// The loop walks a copy of the list. Unloaded mobs are not discarded, only forgotten when
		// the list is cleared.
		for (UUID uuid : List.copyOf(st.mobs)) {
			if (level.getEntity(uuid) instanceof Mob mob) {
				mob.discard();
			}
		}
		st.mobs.clear();
		st.boss = null;
	}

	/** Alive boss of session, or null. */
	public static Mob boss(ServerLevel level, DungeonState st) {
		return st.boss != null && level.getEntity(st.boss) instanceof Mob mob && mob.isAlive() ? mob : null;
	}

	/**
	 * Boss phase change: visual lightning, sound, strength from phase 2, and up to
	 * {@link #PHASE_CHAMPIONS_MAX} untracked elite adds near the boss. Returns the adds.
	 */
	public static List<Mob> bossPhase(ServerLevel level, DungeonState st, Mob boss, int phase) {
		RandomSource r = level.getRandom();
		LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
		if (bolt != null) {
			bolt.snapTo(boss.position());
			bolt.setVisualOnly(true);
			level.addFreshEntity(bolt);
		}
		level.playSound(null, boss.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.0F, phase == 1 ? 0.9F : 0.7F);
		if (phase >= 2) {
			boss.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 600, 0, false, true));
		}
		level.sendParticles(ParticleTypes.SOUL, boss.getX(), boss.getY() + 1.0, boss.getZ(), 40, 1.5, 1.0, 1.5, 0.05);
		// Phase 1 gives one add, phase 2 and above give two, and phase 0 gives none. Spots that
		// are missing or outside the dungeon are skipped without a retry, so fewer adds may come
		// back.
		int adds = Math.min(PHASE_CHAMPIONS_MAX, phase);
		List<Mob> spawned = new ArrayList<>(adds);
		for (int i = 0; i < adds; i++) {
			BlockPos spot = ColonyManager.freeSpotNear(level, boss.blockPosition(), 4);
			if (spot == null || !st.contains(spot, 0)) {
				continue;
			}
			// Adds are untracked, so contain() never manages them, and they can get the party
			// reinforcement.
			Mob add = spawnTyped(level, st, pickType(st.kind.theme, st.tier, ROLE_ELITE, r), spot, -1, ROLE_ELITE, r, false);
			if (add != null) {
				add.addEffect(new MobEffectInstance(MobEffects.SPEED, 400, 0, false, false));
				spawned.add(add);
			}
		}
		return spawned;
	}
}
