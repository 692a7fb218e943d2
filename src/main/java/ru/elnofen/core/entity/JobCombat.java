package ru.elnofen.core.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Army;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Horde;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.player.PlayerPower;

/** Combat specialisations by job: working jobs fight with their tools, healers patch nearby
 *  fighters up and throw potions, builders throw up cobble walls in front of hostile players,
 *  captains rally the line, scholars throw ink, and shield bearers block from the front. */
public final class JobCombat {
	private JobCombat() {}

	private static final net.minecraft.resources.Identifier MOD_JOB_HIT =
		net.minecraft.resources.Identifier.fromNamespaceAndPath("elnofen", "job_hit_bonus");
	private static final net.minecraft.resources.Identifier MOD_DOCTRINE_HIT =
		net.minecraft.resources.Identifier.fromNamespaceAndPath("elnofen", "doctrine_hit_bonus");
	/**
	 * Villager id to the id of the entity it last landed a blow on; feeds the AMBUSH fresh-target
	 * bonus. It is emptied wholesale past 512 entries.
	 */
	private static final it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap LAST_TARGET =
		new it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap();
	/** Units currently wound up mid-swing (key = entity, value = game time after which the next
	 *  swing is allowed). */
	private static final it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap SWING_DELAY =
		new it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap();
	/**
	 * Last fire time per villager for due(); the builder, captain, scholar and healer-heal
	 * throttles all share it.
	 */
	private static final it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap LAST_ACTION =
		new it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap();
	/**
	 * Last fire time per villager for due2(); potion drinking and the healer's potion throw share
	 * it.
	 */
	private static final it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap LAST_ACTION_2 =
		new it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap();

	/**
	 * Villager id to the game time before which no further combat XP is given.
	 */
	private static final it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap COMBAT_XP =
		new it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap();
	private static boolean registered;

	/** Colony stat holding the potion stock. */
	public static final String POTIONS_STAT = "potions";

	/**
	 * Every per-entity map is keyed by entity id and they are emptied together. The registered
	 * flag is left alone, so the listeners stay on the bus.
	 */
	public static void resetStatics() {
		SWING_DELAY.clear();
		LAST_ACTION.clear();
		LAST_ACTION_2.clear();
		COMBAT_XP.clear();
		SHIELD_DOWN.clear();
		LAST_TARGET.clear();
		ARROW_SEEN.clear();
	}

	public static void register() {
		// Guards against adding the listeners twice, which would run every impact and death
		// handler twice per event.
		if (registered) return;
		registered = true;
		ProjectileImpactEvent.BUS.addListener(JobCombat::onProjectileImpact);
		LivingDeathEvent.BUS.addListener(JobCombat::onCombatDeath);
	}

	/** Jobs that fight with their working tool when the alarm rings. */
	public static boolean toolFighter(Job job) {
		return job == Job.FARMER || job == Job.LUMBERJACK || job == Job.MINER
			|| job == Job.BUILDER || job == Job.HUNTER;
	}

	public static boolean alarmFighter(WarVillager villager, ColonyState colony, Job job) {
		long gameTime = villager.level().getGameTime();
		// War-party jobs are excluded; everyone else fights only while the alarm rings, and then
		// only tool jobs unless all hands are called.
		return !job.isWarParty() && colony.alarmActive(gameTime)
			&& (toolFighter(job) || ru.elnofen.core.colony.Army.allHands(colony, gameTime));
	}

	/** Hunters use a bow once the colony has a tavern. */
	public static boolean usesBow(WarVillager villager, ColonyState colony) {
		return villager.getJob() == Job.HUNTER && colony.has(BuildingType.TAVERN);
	}

	/** Whether this unit may swing again yet; an expired delay is dropped. */
	public static boolean canSwing(WarVillager villager) {
		// Fast path: with no delays recorded at all, no lookup is needed.
		if (SWING_DELAY.isEmpty()) return true;
		long delay = SWING_DELAY.getOrDefault(villager.getId(), 0L);
		// A missing entry reads as 0, which means no delay.
		if (delay <= 0) return true;
		if (villager.level().getGameTime() >= delay) {
			SWING_DELAY.remove(villager.getId());
			return true;
		}
		return false;
	}

	/** Picks the item to fight with: the job tool for working jobs, the bow for a hunter whose foe
	 *  is beyond melee, and the sword for an archer of level 2+ whose foe is close. */
	public static net.minecraft.world.item.Item fightingWeapon(
		WarVillager villager, @Nullable ColonyState colony, net.minecraft.world.item.Item proposed, long gameTime
	) {
		// A cornered villager with a bow pulls it out whatever the job.
		if (villager.isCornered(gameTime) && villager.getInventory().hasAnyMatching(s -> s.is(net.minecraft.world.item.Items.BOW))) return net.minecraft.world.item.Items.BOW;
		Job job = villager.getJob();
		switch (job) {
			case FARMER, LUMBERJACK, MINER, BUILDER:
				// A working job with no tool of its own falls back to the proposed weapon.
				net.minecraft.world.item.Item job_tool = villager.toolForJob(job);
				return job_tool != null ? job_tool : proposed;
			case HUNTER:
				// && binds tighter than ||, so a bow already in the main hand qualifies even with
				// no colony, no tavern and no spare bow in the inventory.
				if (colony != null && usesBow(villager, colony)
					&& villager.getInventory().hasAnyMatching(stack -> stack.is(net.minecraft.world.item.Items.BOW))
					|| villager.getMainHandItem().is(net.minecraft.world.item.Items.BOW)) {
					net.minecraft.world.entity.LivingEntity foe = villager.getBrain()
						.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET).orElse(null);
					// 36 is 6 blocks squared; at or inside that range the hunter keeps the melee
					// weapon.
					if (foe != null && foe.distanceToSqr(villager) > 36.0) return net.minecraft.world.item.Items.BOW;
				}
				return proposed;
			case ARCHER:
				if (villager.getLevel() >= 2) {
					net.minecraft.world.item.Item sword = villager.bestSword();
					net.minecraft.world.entity.LivingEntity foe = villager.getBrain()
						.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET).orElse(null);
					// A best sword that is a bow would be no melee weapon, so it is skipped.
					if (sword != null && sword != net.minecraft.world.item.Items.BOW && foe != null) {
						double dsq = foe.distanceToSqr(villager);
						// Hysteresis: the sword comes out inside 3 blocks (9 squared) and stays
						// out until the foe is beyond 6 blocks (36 squared), so the weapon doesn't
						// flip at one distance.
						boolean melee = villager.getMainHandItem().is(sword) ? dsq <= ARCHER_MELEE_KEEP_SQ : dsq <= ARCHER_MELEE_ENTER_SQ;
						if (melee) return sword;
					}
				}
				return proposed;
			default:
				return proposed;
		}
	}

	/** An archer inside melee switches to the sword, and stays on it until the foe is well out of
	 *  reach again (wider keep than enter range). */
	private static final double ARCHER_MELEE_ENTER_SQ = 9.0;
	private static final double ARCHER_MELEE_KEEP_SQ = 36.0;

	// ---- Warriors' shields: raised against a faced foe or an incoming projectile, lowered briefly
	// after landing a blow -------------------------------------------------------------------------

	/** Absolute game-time until which the shield stays lowered per villager. */
	private static final it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap SHIELD_DOWN =
		new it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap();
	private static final long SHIELD_DOWN_TICKS = 6;
	/** Level 4 villagers keep the shield down for a shorter time. */
	private static final long SHIELD_DOWN_TICKS_MASTER = 3;
	/** Shield bash of a veteran guard: chance per landed blow, push and weakness duration. */
	private static final float SHIELD_BASH_CHANCE = 0.2f;
	private static final double SHIELD_BASH_PUSH = 0.8;
	private static final int SHIELD_BASH_WEAKNESS = 40;

	/** Lowers the shield briefly after a landed blow; level 5 never lowers it. */
	private static void lowerShield(WarVillager villager, long gameTime) {
		int level = villager.getLevel();
		if (level >= 5) return;
		// Stores an absolute game time, not a duration; tickShield compares the current time
		// against it.
		SHIELD_DOWN.put(villager.getId(), gameTime + (level >= 4 ? SHIELD_DOWN_TICKS_MASTER : SHIELD_DOWN_TICKS));
		// A shield already raised is dropped at once instead of waiting for the next tickShield.
		if (villager.isUsingItem() && villager.getUsedItemHand() == InteractionHand.OFF_HAND) {
			villager.stopUsingItem();
		}
	}

	/** Knights, warrior adventurers, and guards of level 3+ or with shield research or doctrine. */
	public static boolean shieldBearer(WarVillager villager, ColonyState colony) {
		return villager.getJob() == Job.KNIGHT
			|| villager.getJob() == Job.ADVENTURER && Guild.advClass(villager) == Guild.AdvClass.WARRIOR
			|| villager.getJob() == Job.GUARD && (villager.getLevel() >= 3 || colony.active(Research.SHIELD_WALL)
				|| Doctrine.is(colony, Doctrine.SHIELD_WALL) || colony.active(Research.GARRISON));
	}

	/** Once SPEARS is researched, one in three guards of level 2+ carries a spear; with shield-wall
	 *  research or doctrine, guards posted on ramparts and gates do too. */
	private static final int SPEAR_LEVEL = 2;
	private static final int SPEAR_SHARE = 3;
	public static boolean usesSpear(WarVillager villager, ColonyState colony) {
		// A null colony or a disarmed guard never gets a spear.
		if (colony == null || villager.isDisarmed()) return false;
		if (villager.getJob() != Job.GUARD || !colony.active(Research.SPEARS)) return false;
		// floorMod keeps the result in 0..2 even for a negative hash. The UUID is fixed for an
		// entity, so the same guards always carry a spear.
		if (villager.getLevel() >= SPEAR_LEVEL && Math.floorMod(villager.getUUID().hashCode(), SPEAR_SHARE) == 0) return true;
		if (!colony.active(Research.SHIELD_WALL) && !Doctrine.is(colony, Doctrine.SHIELD_WALL)) return false;
		ru.elnofen.core.colony.GuardPosts.Post post = ru.elnofen.core.colony.GuardPosts.postOf(colony, villager);
		return post != null && (post.type == ru.elnofen.core.colony.GuardPosts.PostType.RAMPART || post.type == ru.elnofen.core.colony.GuardPosts.PostType.GATE);
	}

	// Spear attack damage: base + material (stone 1, iron 2) + bonus.
	private static final double SPEAR_SWORD_BASE = 3.0;
	private static final double SPEAR_OVER_SWORD = 1.0;

	public static net.minecraft.world.item.Item spearItem(ColonyState colony) {
		return colony.active(Research.IRON_WEAPONS) ? net.minecraft.world.item.Items.IRON_SPEAR
			: colony.active(Research.STONE_WEAPONS) ? net.minecraft.world.item.Items.STONE_SPEAR
			: net.minecraft.world.item.Items.WOODEN_SPEAR;
	}

	/** The spear a guard carries: a named, unbreakable stack with its attack damage set by
	 *  material. */
	public static net.minecraft.world.item.ItemStack guardSpear(net.minecraft.world.item.Item item) {
		net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item);
		stack.set(net.minecraft.core.component.DataComponents.ITEM_NAME,
			net.minecraft.network.chat.Component.translatable("elnofen.item.guard_spear"));
		// A guard's spear never wears out.
		stack.set(net.minecraft.core.component.DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE);
		double material = item == net.minecraft.world.item.Items.IRON_SPEAR ? 2 : item == net.minecraft.world.item.Items.STONE_SPEAR ? 1 : 0;
		net.minecraft.world.item.component.ItemAttributeModifiers current = stack.getOrDefault(
			net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
		stack.set(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
			current.withModifierAdded(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
				new net.minecraft.world.entity.ai.attributes.AttributeModifier(
					net.minecraft.world.item.Item.BASE_ATTACK_DAMAGE_ID, SPEAR_SWORD_BASE + material + SPEAR_OVER_SWORD,
					net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE),
				net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND));
		return stack;
	}

	private static final int GUARD_SHIELD_LEVEL = 3;
	/** Reconciles shields with the loadout: shield bearers get one in the offhand that never
	 *  drops; everyone else, and disarmed bearers, lose theirs. */
	public static void applyExtraGear(WarVillager villager, ColonyState colony) {
		net.minecraft.world.item.ItemStack offhand = villager.getItemBySlot(
			net.minecraft.world.entity.EquipmentSlot.OFFHAND);
		if (shieldBearer(villager, colony) && !villager.isDisarmed()) {
			if (!offhand.is(net.minecraft.world.item.Items.SHIELD)) {
				villager.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
					new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SHIELD));
				// A drop chance of 0 means a killed bearer leaves no free shield behind.
				villager.setDropChance(net.minecraft.world.entity.EquipmentSlot.OFFHAND, 0f);
			}
		} else if (offhand.is(net.minecraft.world.item.Items.SHIELD)) {
			villager.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
				net.minecraft.world.item.ItemStack.EMPTY);
		}
	}

	/** The class profile of the fight  - pushes the damage through transient modifiers around
	 *  the vanilla hit, never touching the weapon item itself. */
	public static void preHit(WarVillager villager, net.minecraft.world.entity.Entity target) {
		double bonus = 0;
		net.minecraft.world.item.ItemStack held = villager.getMainHandItem();
		Job job = villager.getJob();
		if (job == Job.LUMBERJACK && held.is(net.minecraft.tags.ItemTags.AXES)) bonus += 2.0; // an axe is a real weapon
		if (job == Job.MINER && held.is(net.minecraft.tags.ItemTags.PICKAXES)
			&& target instanceof net.minecraft.world.entity.LivingEntity living) {
			// Armour times 0.15: a target with 20 armour adds 3 damage.
			bonus += living.getArmorValue() * 0.3 * 0.5;
		}
		// Knights, captains and level 4+ guards pierce armour.
		boolean piercer = job == Job.KNIGHT || job == Job.CAPTAIN
			|| job == Job.GUARD && villager.getLevel() >= 4;
		if (piercer && target instanceof net.minecraft.world.entity.LivingEntity armored) {
			// Armour times 0.2: a target with 20 armour adds 4 damage; this stacks with the miner
			// bonus only if both apply.
			bonus += armored.getArmorValue() * 0.2;
		}

		// Perk 0x40: 30% more damage under half health.
		double doctrineMult = 1.0;
		// Applies only below half of max health.
		if ((villager.perkBits() & WarVillager.PERK_BERSERK) != 0 && villager.getHealth() < villager.getMaxHealth() * 0.5f) {
			doctrineMult *= 1.3;
		}
		// RAIDERS doctrine: bonus against a victim facing away, and with AMBUSH against a fresh target.
		ColonyState colony = ColonyManager.colonyOf(villager);
		if (Doctrine.is(colony, Doctrine.RAIDERS) && target instanceof net.minecraft.world.entity.LivingEntity living) {
			if (!faces(living, villager.position())) doctrineMult *= 1.3; // taken before they could turn
			if (colony.active(Research.AMBUSH)
				&& LAST_TARGET.getOrDefault(villager.getId(), -1) != target.getId()) {
				doctrineMult *= 1.5;
			}
		}
		net.minecraft.world.entity.ai.attributes.AttributeInstance damage = villager.getAttribute(
			net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
		if (damage != null) {
			// Modifiers are transient and keyed by fixed ids, so re-adding replaces the old value;
			// when the bonus is zero it is removed so nothing from an earlier hit carries over.
			// postHit removes both again, so every preHit needs a matching postHit.
			if (bonus > 0) damage.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(MOD_JOB_HIT, bonus, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
			else damage.removeModifier(MOD_JOB_HIT);
			// One multiplier for the whole product: 1.3 times 1.5 gives 1.95, so the total attack
			// damage is multiplied by 1.95 (a modifier of 0.95).
			if (doctrineMult != 1.0) damage.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(MOD_DOCTRINE_HIT, doctrineMult - 1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			else damage.removeModifier(MOD_DOCTRINE_HIT);
		}
	}

	/** Clears the hit modifiers and applies what follows a swing: ruler retaliation, combat XP,
	 *  life perks, the shield bash, spear and per-job riders. */
	public static void postHit(net.minecraft.server.level.ServerLevel level, WarVillager villager, net.minecraft.world.entity.Entity target, boolean hit, float dealt) {
		net.minecraft.world.entity.ai.attributes.AttributeInstance damage = villager.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
		if (damage != null) {
			damage.removeModifier(MOD_JOB_HIT);
			damage.removeModifier(MOD_DOCTRINE_HIT);
		}
		// Striking a ruler is a hostile act against their realm and calls in the realm's villager
		// nearest to the ruler.
		if (hit && target instanceof net.minecraft.server.level.ServerPlayer ruler && villager.getColonyId() > 0) {
			ColonyState mine = ru.elnofen.core.realm.Realm.ofTeam(ruler);
			ColonyState theirs = ColonyManager.colonyOf(villager);
			// Here mine is the struck ruler's realm and theirs is the attacker's colony; striking
			// one's own realm's ruler is ignored.
			if (mine != null && theirs != null && mine.id != theirs.id) {
				ru.elnofen.core.colony.Relations.hostileAct(level, mine, theirs);
				long gt = level.getGameTime();
				// 100-tick cooldown per attacking villager; a sleeping or destroyed realm sends no one.
				if (!mine.asleep && !mine.destroyed && ru.elnofen.core.colony.Relations.cooldownReady("ruler_hit:" + villager.getId(), gt, 100)) {
					// Starting at 32 squared, only a realm villager within 32 blocks of the ruler
					// is called in.
					WarVillager defender = null; double best = 32 * 32;
					for (WarVillager v : ColonyManager.get().aliveMembers(level, mine)) {
						double dd = v.distanceToSqr(ruler);
						if (dd < best) { best = dd; defender = v; }
					}
					if (defender != null) ru.elnofen.core.colony.MobAlert.onAttacked(level, mine, defender, villager, gt);
				}
			}
		}
		// A missed blow against a player who is blocking counts as an evasion for that player.
		if (!hit && target instanceof net.minecraft.server.level.ServerPlayer p && p.isBlocking()) {
			PlayerPower.onEvaded(p); // the player's raised shield took this blow
		}
		if (!hit || !(target instanceof net.minecraft.world.entity.LivingEntity living)) return;
		if (LAST_TARGET.size() > 512) LAST_TARGET.clear();
		LAST_TARGET.put(villager.getId(), target.getId());
		net.minecraft.world.item.ItemStack weapon = villager.getMainHandItem();
		long gameTime = level.getGameTime();
		// A player with 12 or more armour gives double combat XP.
		boolean armored = target instanceof net.minecraft.world.entity.player.Player player && player.getArmorValue() >= 12;
		awardCombatXp(villager, living, armored ? 2 : 1, gameTime);

		// LIFE-PERK hooks: Lifesteal heals the striker; Warcry buffs nearby friendlies.
		lifePerkHit(level, villager, dealt, gameTime);

		// A kill of a monster or villager makes the killer's colony taunt (600-tick cooldown).
		if (living.isDeadOrDying()) {
			if (target instanceof net.minecraft.world.entity.monster.Enemy || target instanceof WarVillager) {
				ColonyState colony = ColonyManager.colonyOf(villager);
				if (colony != null) ColonyManager.get().taunt(level, colony, "victory", villager, 600);
			}
		}

		// Landing a blow lowers the shield briefly; a veteran guard may bash the target back.
		if (villager.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD)) {
			lowerShield(villager, gameTime);
			if (villager.getJob() == Job.GUARD && villager.getLevel() >= GUARD_SHIELD_LEVEL
				&& villager.getRandom().nextFloat() < SHIELD_BASH_CHANCE) {
				net.minecraft.world.phys.Vec3 away = living.position().subtract(villager.position());
				away = new net.minecraft.world.phys.Vec3(away.x, 0, away.z);
				// Skips the push when both stand at the same spot, where normalising would give no
				// usable direction.
				if (away.lengthSqr() > 1.0E-4) {
					away = away.normalize();
					living.push(away.x * SHIELD_BASH_PUSH, 0.2, away.z * SHIELD_BASH_PUSH);
					// Flags the player so the server sends the new velocity to the client;
					// otherwise the push would not show up for them.
					if (living instanceof net.minecraft.server.level.ServerPlayer) living.hurtMarked = true;
				}
				living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, SHIELD_BASH_WEAKNESS, 0), villager);
				level.playSound(null, living.blockPosition(), SoundEvents.SHIELD_BLOCK.value(),
					SoundSource.NEUTRAL, 1.0f, 0.8f);
				villager.swing(InteractionHand.OFF_HAND);
				villager.setMood(Mood.STRONG, 30);
			}
		}
		// Spear hit: light knockback and slowness.
		if (weapon.is(net.minecraft.tags.ItemTags.SPEARS)) {
			net.minecraft.world.phys.Vec3 away = living.position().subtract(villager.position());
			away = new net.minecraft.world.phys.Vec3(away.x, 0, away.z);
			if (away.lengthSqr() > 1.0E-4) {
				away = away.normalize();
				living.push(away.x * 0.5, 0.15, away.z * 0.5);
				if (living instanceof net.minecraft.server.level.ServerPlayer) living.hurtMarked = true;
			}
			living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0), villager);
		}
		// Per-job hit effects.
		switch (villager.getJob()) {
			case FARMER -> {
				// Hoe: knockback and slowness.
				if (weapon.is(net.minecraft.tags.ItemTags.HOES)) {
					net.minecraft.world.phys.Vec3 away = living.position().subtract(villager.position());
					away = new net.minecraft.world.phys.Vec3(away.x, 0, away.z);
					if (away.lengthSqr() > 1.0E-4) {
						away = away.normalize();
						living.push(away.x * 0.6, 0.25, away.z * 0.6);
						if (living instanceof net.minecraft.server.level.ServerPlayer) living.hurtMarked = true;
					}
					living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), villager);
				}
			}
			case LUMBERJACK -> {
				if (weapon.is(net.minecraft.tags.ItemTags.AXES)) {
					// Heavy swing: long recovery, and a 25% chance to stagger.
					SWING_DELAY.put(villager.getId(), gameTime + 18 + 8);
					if (villager.getRandom().nextFloat() < 0.25f) {
						living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 2), villager);
						living.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 20, 0), villager);
						level.playSound(null, living.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
							SoundSource.NEUTRAL, 0.8f, 0.7f);
						level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
							living.getX(), living.getEyeY(), living.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
						villager.setMood(Mood.STRONG, 30);
					}
				}
			}
			case SMITH -> {
				if (!living.fireImmune()) {
					living.igniteForSeconds(2f);
					level.playSound(null, living.blockPosition(), SoundEvents.FIRECHARGE_USE,
						SoundSource.NEUTRAL, 0.5f, 1.4f);
					villager.setMood(Mood.FIRE, 30);
				}
			}
			default -> {}
		}
	}

	/** Life-perk rider on any landed blow: Lifesteal mends a fraction of what was dealt; Warcry
	 *  steels every same-colony ally in earshot on a cooldown, the radius set by tier. */
	private static void lifePerkHit(net.minecraft.server.level.ServerLevel level, WarVillager villager, float dealt, long gameTime) {
		float lifesteal = ru.elnofen.core.entity.LifePerk.lifesteal(villager);
		if (lifesteal > 0f && dealt > 0f && villager.getHealth() < villager.getMaxHealth()) {
			villager.heal(dealt * lifesteal);
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.DAMAGE_INDICATOR,
				villager.getX(), villager.getEyeY() - 0.2, villager.getZ(), 2, 0.2, 0.2, 0.2, 0);
		}
		if (ru.elnofen.core.entity.LifePerk.is(villager, ru.elnofen.core.entity.LifePerk.WARCRY)
			&& villager.lifePerkCooldownPassed(gameTime)) {
			ColonyState colony = ColonyManager.colonyOf(villager);
			if (colony != null) {
				int tier = villager.lifePerkTier();
				// Tier must be at least 1 and within WARCRY_RADIUS, or the lookup throws.
				double r = ru.elnofen.core.entity.LifePerk.WARCRY_RADIUS[tier - 1];
				int raised = 0;
				for (WarVillager mate : ColonyManager.get().aliveMembers(level, colony)) {
					if (mate == villager || !mate.isAlive() || mate.isSleeping()) continue;
					if (mate.distanceToSqr(villager) > r * r) continue;
					mate.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 0, false, true), villager);
					if (tier >= 2) mate.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100, 0, false, true), villager);
					mate.setMood(Mood.STRONG, 40);
					raised++;
				}
				if (raised > 0) {
					// The cooldown starts only when someone was actually steeled, so a cry with no
					// one in range can be tried again on the next hit.
					villager.lifePerkCooldownReady(gameTime, ru.elnofen.core.entity.LifePerk.WARCRY_COOLDOWN);
					level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1f, 0.8f);
					// Visible: a burst of notes around the caller + the colony taunt.
					level.sendParticles(net.minecraft.core.particles.ParticleTypes.NOTE,
						villager.getX(), villager.getEyeY() + 0.5, villager.getZ(), 6, 0.5, 0.3, 0.5, 0);
					villager.setMood(Mood.STRONG, 40);
					ColonyManager.get().taunt(level, colony, "battlecry", villager, 0);
				}
			}
		}
	}

	/** Landed blows against anyone outside the colony earn a little XP, at most once every 40
	 *  ticks per villager. */
	static void awardCombatXp(WarVillager villager, net.minecraft.world.entity.Entity target, int amount, long now) {
		// Only the server level awards XP.
		if (!(villager.level() instanceof net.minecraft.server.level.ServerLevel)) return;
		if (target instanceof WarVillager bro && sameColony(villager, bro)) return;
		if (COMBAT_XP.size() > 512) COMBAT_XP.clear();
		// Entries are next-allowed times, so a missing entry (0) always lets the XP through.
		if (COMBAT_XP.getOrDefault(villager.getId(), 0) > now) return;
		COMBAT_XP.put(villager.getId(), now + 40);
		villager.addXp(amount);
	}

	private static boolean sameColony(WarVillager villager, WarVillager bro) {
		ColonyState colonyA = ColonyManager.colonyOf(villager);
		ColonyState colonyB = ColonyManager.colonyOf(bro);
		return colonyA != null && colonyB != null && colonyA.id == colonyB.id;
	}

	/** Drops a dead unit's entries from every combat map, since the keys are entity ids. */
	private static void forget(int id) {
		SWING_DELAY.remove(id);
		LAST_ACTION.remove(id);
		LAST_ACTION_2.remove(id);
		COMBAT_XP.remove(id);
		SHIELD_DOWN.remove(id);
		LAST_TARGET.remove(id);
		ARROW_SEEN.remove(id);
	}

	/** Forgets a dead villager and rewards a villager that killed a foe outside its colony. */
	private static void onCombatDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
		// Runs before the kill checks, so a villager's entries are dropped even when no villager
		// killed it.
		if (event.getEntity() instanceof WarVillager departed && departed.level() instanceof net.minecraft.server.level.ServerLevel) {
			forget(departed.getId());
		}
		if (!(event.getEntity().level() instanceof net.minecraft.server.level.ServerLevel)) return;
		// The source's entity is the shooter for projectiles, so archer kills count too; a killer
		// that died in the same exchange gets nothing.
		if (!(event.getSource().getEntity() instanceof WarVillager killer) || !killer.isAlive()) return;
		// Killing a member of one's own colony earns nothing.
		if (event.getEntity() instanceof WarVillager bro && sameColony(killer, bro)) return;
		killer.addXp(8);
		killer.setMood(Mood.STRONG, 40);
		ColonyState colony = ColonyManager.colonyOf(killer);
		if (colony != null) colony.stat("combat_kills", 1);
	}

	/** Incoming-hit modifier: the dodge and anti-projectile perks, and an offhand shield that is
	 *  not raised still cushions melee and projectile hits from the front. */
	public static float modifyIncoming(ServerLevel level, WarVillager villager, DamageSource source, float amount) {
		boolean projectile = source.is(DamageTypeTags.IS_PROJECTILE);
		int perks = villager.perkBits();
		// Perk 0x800: a 10% chance to dodge a blow from a living attacker.
		if ((perks & WarVillager.PERK_LUCKY) != 0 && amount > 0f && source.getEntity() instanceof LivingEntity
			&& villager.getRandom().nextFloat() < 0.1f) {
			level.sendParticles(ParticleTypes.CLOUD, villager.getX(), villager.getY(0.6), villager.getZ(), 4, 0.2, 0.2, 0.2, 0.02);
			villager.setMood(Mood.SMIRK, 20);
			return 0f;
		}
		// Perk 0x400: projectiles deal 30% less.
		if ((perks & WarVillager.PERK_IRONSKIN) != 0 && projectile) amount *= 0.7f;
		// This passive cushion applies only when the shield is not raised. A living direct
		// attacker or a projectile is needed, and the attacker must be in front.
		if (villager.getJob().isWarParty() && amount > 0f && !villager.isBlocking()
			&& (projectile || source.getDirectEntity() instanceof LivingEntity)
			&& villager.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD)) {
			Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
			if (attacker != null && faces(villager, attacker.position())) {
				ColonyState colony = ColonyManager.colonyOf(villager);
				boolean wall = colony != null
					&& (colony.active(Research.SHIELD_WALL) || colony.doctrine == Doctrine.SHIELD_WALL);
				// Share of damage kept: a projectile keeps 30%, or 20% with PHALANX; a melee blow
				// keeps 50%, or 35% with a shield wall. For example, 10 melee damage becomes 5, or
				// 3.5.
				float keep = projectile ? (colony != null && colony.active(Research.PHALANX) ? 0.2f : 0.3f)
					: (wall ? 0.35f : 0.5f);
				level.playSound(null, villager.blockPosition(), SoundEvents.SHIELD_BLOCK.value(),
					SoundSource.NEUTRAL, 0.9f, 1.0f);
				villager.setMood(Mood.STRONG, 20);
				villager.swing(InteractionHand.OFF_HAND);
				Vec3 dir = attacker.position().subtract(villager.position()).normalize();
				double sx = villager.getX() + dir.x * 0.6;
				double sy = villager.getEyeY() - 0.3;
				double sz = villager.getZ() + dir.z * 0.6;
				WorkFx.burst(level, projectile ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.CRIT, sx, sy, sz,
					projectile ? 4 : 6, 0.15, 0.15, 0.15, 0.1);
				if (!projectile) WorkFx.burst(level, ParticleTypes.SWEEP_ATTACK, sx, sy, sz, 1, 0, 0, 0, 0);
				return amount * keep;
			}
		}
		return amount;
	}

	/** Raises the offhand shield of war-party villagers when threatened, and lowers it otherwise. */
	public static void tickShield(WarVillager villager, long gameTime) {
		boolean blocking = villager.isUsingItem() && villager.getUsedItemHand() == InteractionHand.OFF_HAND;
		if (villager.getJob().isWarParty() && villager.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD)) {
			net.minecraft.world.entity.LivingEntity target = villager.getBrain()
				.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET).orElse(null);
			boolean raise = !villager.isRetreating() && !villager.isPanicking() && !villager.isSleeping()
				&& gameTime >= SHIELD_DOWN.getOrDefault(villager.getId(), Long.MIN_VALUE)
				&& shouldRaiseShield(villager, target);
			if (raise) {
				if (!villager.isUsingItem()) villager.startUsingItem(InteractionHand.OFF_HAND);
			} else if (blocking) villager.stopUsingItem();
			// The map is emptied past 512 entries only when this villager has no target, to avoid
			// resetting a lowered shield mid-fight as far as this villager goes.
			if (target == null && SHIELD_DOWN.size() > 512) SHIELD_DOWN.clear();
		} else {
			if (blocking) villager.stopUsingItem();
			// A villager that is not a shield bearer no longer needs a lowered-shield entry.
			SHIELD_DOWN.remove(villager.getId());
		}
	}
	/** Raise against a faced foe within 5 blocks or a faced ranged foe in sight within 20;
	 *  otherwise only for an incoming projectile. */
	private static boolean shouldRaiseShield(WarVillager villager, net.minecraft.world.entity.LivingEntity target) {
		if (target != null && target.isAlive() && faces(villager, target.position())) {
			double d = villager.distanceToSqr(target);
			// Within 5 blocks any faced living target is enough; further out only a ranged foe in
			// sight within 20 blocks counts.
			if (d <= 5 * 5) return true;
			if ((target instanceof net.minecraft.world.entity.monster.RangedAttackMob
					|| target.getMainHandItem().getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem)
					&& d <= 20 * 20 && villager.getSensing().hasLineOfSight(target)) return true;
		}
		return incomingArrow(villager);
	}
	/** Cached result of the incoming-projectile scan, refreshed at most every 10 ticks per
	 *  villager (value = {scan time, 1 if seen}). */
	private static final Map<Integer, long[]> ARROW_SEEN = new HashMap<>();
	private static boolean incomingArrow(WarVillager villager) {
		long gt = villager.level().getGameTime();
		long[] cached = ARROW_SEEN.get(villager.getId());
		// A result younger than 10 ticks is reused, so a crowd of shield bearers doesn't scan
		// every tick.
		if (cached != null && gt - cached[0] < 10) return cached[1] != 0;
		// Setting cached to null forces a fresh array below, because the old one no longer sits in
		// the cleared map.
		if (ARROW_SEEN.size() > 512) { ARROW_SEEN.clear(); cached = null; } // hard cap before the next put
		boolean seen = scanIncomingArrow(villager);
		// The array is updated in place, so an existing entry needs no second put.
		if (cached == null) { ARROW_SEEN.put(villager.getId(), cached = new long[2]); }
		cached[0] = gt;
		cached[1] = seen ? 1 : 0;
		return seen;
	}
	/** Whether a projectile not fired by this villager is heading toward them from a direction
	 *  they face. */
	private static boolean scanIncomingArrow(WarVillager villager) {
		java.util.List<net.minecraft.world.entity.projectile.Projectile> arrows = villager.level().getEntitiesOfClass(
			net.minecraft.world.entity.projectile.Projectile.class, villager.getBoundingBox().inflate(7.0D, 5.0D, 7.0D));
		if (arrows.isEmpty()) return false;
		net.minecraft.world.phys.Vec3 me = villager.position();
		for (net.minecraft.world.entity.projectile.Projectile a : arrows) {
			if (a.getOwner() == villager) continue;
			net.minecraft.world.phys.Vec3 v = a.getDeltaMovement();
			net.minecraft.world.phys.Vec3 torso = me.subtract(a.position());
			// The projectile must move within about 53 degrees (cos 0.6) of a straight line at the
			// villager. Both vectors are checked for length first, because normalising a near-zero
			// vector would make the dot product meaningless.
			if (v.lengthSqr() > 1.0e-4 && torso.lengthSqr() > 1.0e-4 && v.normalize().dot(torso.normalize()) > 0.6
				&& faces(villager, a.position())) return true;
		}
		return false;
	}

	/** Whether the entity's horizontal look points within 60 degrees of the given spot. */
	private static boolean faces(LivingEntity entity, Vec3 at) {
		Vec3 look = entity.getLookAngle();
		Vec3 to = at.subtract(entity.position());
		Vec3 lookFlat = new Vec3(look.x, 0, look.z);
		Vec3 toFlat = new Vec3(to.x, 0, to.z);
		return lookFlat.lengthSqr() > 1.0e-4 && toFlat.lengthSqr() > 1.0e-4
			&& lookFlat.normalize().dot(toFlat.normalize()) > 0.5;
	}

	// Healer potion throws: intervals with and without potion stock, and the strength chance.
	private static final long THROW_STOCKED = 200;
	private static final long THROW_DRY = 600;
	private static final float THROW_STRENGTH_CHANCE = 0.4f;
	/** No drinking with a foe within 3 blocks. */
	private static final double DRINK_FOE_SQ = 9.0;

	/** Per-tick job combat: war-party potion drinking, builder barricades, captain battle cries,
	 *  scholar ink and healer support. */
	public static void tick(ServerLevel level, WarVillager villager, @Nullable ColonyState colony, long gameTime) {
		// A panicking or retreating villager does no job combat at all, not even drinking.
		if (colony == null || villager.isPanicking() || villager.isRetreating()) return;
		Job job = villager.getJob();
		LivingEntity target = villager.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
		boolean fighting = target != null && target.isAlive();
		if (job.isWarParty() && (fighting || colony.alarmActive(gameTime))) {
			// With only the alarm active no foe is passed, so the close-foe check in drinkPotion
			// is skipped.
			drinkPotion(level, villager, colony, fighting ? target : null, gameTime);
		}
		switch (job) {
			case BUILDER -> {
				// A builder already in the war party fights and does not barricade.
				if (!villager.inWarParty(colony) && due(villager, gameTime, 300)) {
					Player foe = hostilePlayerNear(villager, colony, gameTime, 4.0);
					if (foe != null) barricade(level, villager, foe);
				}
			}
			case CAPTAIN -> {
				if (fighting && due(villager, gameTime, 400)) battleCry(level, villager, colony);
			}
			case SCHOLAR -> {
				if (fighting && due(villager, gameTime, 100)) {
					double dsq = target.distanceToSqr(villager);
					// Ink is thrown only between 3 and 14 blocks (9 and 196 squared) and with line
					// of sight.
					if (dsq >= 9.0 && dsq <= 196.0 && villager.getSensing().hasLineOfSight(target)) {
						throwInk(level, villager, target);
					}
				}
			}
			case HEALER -> {
				if (fighting || colony.alarmActive(gameTime) || colony.warActive()) {
					if (due(villager, gameTime, 60)) healAround(level, villager, colony);
					boolean stocked = colony.stat(POTIONS_STAT) > 0;
					if (due2(villager, gameTime, stocked ? THROW_STOCKED : THROW_DRY)) {
						throwPotion(level, villager, colony, stocked, gameTime);
					}
				}
			}
			default -> {}
		}
	}

	/** A war-party villager below half health drinks one of the colony's potions, unless a foe
	 *  is close. */
	private static void drinkPotion(ServerLevel level, WarVillager villager, ColonyState colony, @Nullable LivingEntity foe,
		long gameTime) {
		// Only below half of max health.
		if (villager.getHealth() >= villager.getMaxHealth() * 0.5f) return;
		if (colony.stat(POTIONS_STAT) <= 0) return;
		if (foe != null && foe.distanceToSqr(villager) <= DRINK_FOE_SQ) return;
		// This shares the due2 clock with the healer's potion throw, so for one villager each call
		// restarts the other's interval.
		if (!due2(villager, gameTime, 1200)) return;
		// The stock drops before the effects, and only once per drink.
		colony.stat(POTIONS_STAT, -1);
		int lvl = villager.getLevel();
		villager.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1), villager);
		if (lvl >= 3) villager.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 300, 0), villager);
		if (lvl >= 5) villager.addEffect(new MobEffectInstance(MobEffects.SPEED, 300, 0), villager);
		villager.holdDisplay(PotionContents.createItemStack(Items.POTION,
			lvl >= 3 ? Potions.STRENGTH : Potions.REGENERATION), gameTime + 20);
		villager.startUsingItem(InteractionHand.MAIN_HAND);
		level.playSound(null, villager.blockPosition(), SoundEvents.GENERIC_DRINK.value(),
			SoundSource.NEUTRAL, 0.8f, 1.0f);
		villager.setMood(Mood.HEAL, 30);
		colony.stat("potions_drunk", 1);
	}

	/** Per-villager action throttle: true at most once per interval. */
	private static boolean due(WarVillager villager, long gameTime, long interval) {
		long last = LAST_ACTION.getOrDefault(villager.getId(), Long.MIN_VALUE);
		// The Long.MIN_VALUE check must come first: gameTime minus Long.MIN_VALUE overflows to a
		// negative number, which is always below the interval, so without it the first call would
		// never fire.
		if (last != Long.MIN_VALUE && gameTime - last < interval) return false;
		LAST_ACTION.put(villager.getId(), gameTime);
		// Clearing after the put drops this entry as well, so once the cap trips every villager's
		// throttled actions may fire again on their next call.
		if (LAST_ACTION.size() > 2048) LAST_ACTION.clear();
		return true;
	}

	/** A second, independent action throttle. */
	private static boolean due2(WarVillager villager, long gameTime, long interval) {
		long last = LAST_ACTION_2.getOrDefault(villager.getId(), Long.MIN_VALUE);
		// Same sentinel rule as in due: without the check, gameTime minus Long.MIN_VALUE overflows
		// and the action would never fire.
		if (last != Long.MIN_VALUE && gameTime - last < interval) return false;
		LAST_ACTION_2.put(villager.getId(), gameTime);
		if (LAST_ACTION_2.size() > 2048) LAST_ACTION_2.clear();
		return true;
	}

	/** The nearest visible player within range, if detected and the colony has reason to treat
	 *  them as hostile. */
	private static @Nullable Player hostilePlayerNear(WarVillager villager, ColonyState colony, long gameTime, double range) {
		Player player = villager.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER).orElse(null);
		if (player == null || player.distanceToSqr(villager) > range * range) return null;
		// The player must be detected, and the colony must have a grudge: reputation below -20, a
		// war, the alarm, or a threat of 35 or more.
		boolean hostile = villager.isPlayerDetected(player) && (colony.reputation(player.getUUID()) < -20
			|| colony.warActive() || colony.alarmActive(gameTime) || colony.threat >= 35);
		return hostile ? player : null;
	}

	/** Captain's horn: strength for awake colony mates within 12 blocks. */
	private static void battleCry(ServerLevel level, WarVillager villager, ColonyState colony) {
		level.playSound(null, villager.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL,
			0.35f, 1.3f);
		villager.setMood(Mood.STAR, 60);
		int rallied = 0;
		for (WarVillager mate : ColonyManager.get().aliveMembers(level, colony)) {
			// 144 is 12 blocks squared.
			if (mate != villager && mate.distanceToSqr(villager) <= 144.0 && !mate.isSleeping()) {
				mate.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 200, 0, false, true), villager);
				mate.setMood(Mood.SWORD, 60);
				rallied++;
			}
		}
		if (rallied > 0) ColonyManager.get().taunt(level, colony, "battlecry", villager, 200);
	}

	/** Throws a cobblestone at the target; the damage is applied on impact. */
	public static void throwStone(ServerLevel level, WarVillager villager, LivingEntity target) {
		ItemStack stone = new ItemStack(Items.COBBLESTONE);
		Snowball snowball = new Snowball(level, villager, stone);
		double dx = target.getX() - villager.getX();
		// The height difference is taken from the projectile's spawn point. Adding 20% of the
		// horizontal distance aims upward to make up for the drop; 1.1 is the speed and 6 the
		// spread.
		double dy = target.getY(0.5) - snowball.getY();
		double dz = target.getZ() - villager.getZ();
		double flat = Math.sqrt(dx * dx + dz * dz);
		Projectile.spawnProjectileUsingShoot(snowball, level, stone, dx, dy + flat * 0.2, dz, 1.1f, 6.0f);
		level.playSound(null, villager.blockPosition(), SoundEvents.SNOWBALL_THROW, SoundSource.NEUTRAL, 0.9f, 0.7f);
		villager.swing(InteractionHand.MAIN_HAND);
	}

	/** Scholar throws an ink sac at the target's face; it blinds on impact. */
	private static void throwInk(ServerLevel level, WarVillager villager, LivingEntity target) {
		ItemStack ink = new ItemStack(Items.INK_SAC);
		Snowball snowball = new Snowball(level, villager, ink);
		double dx = target.getX() - villager.getX();
		double dy = target.getEyeY() - 0.4 - snowball.getY();
		double dz = target.getZ() - villager.getZ();
		double flat = Math.sqrt(dx * dx + dz * dz);
		Projectile.spawnProjectileUsingShoot(snowball, level, ink, dx, dy + flat * 0.12, dz, 1.3f, 3.0f);
		level.playSound(null, villager.blockPosition(), SoundEvents.SNOWBALL_THROW, SoundSource.NEUTRAL, 0.8f, 0.8f);
		villager.swing(InteractionHand.MAIN_HAND);
		villager.setMood(Mood.BOOK, 30);
	}

	/** Master archers' arrows slow what they hit for this many ticks. */
	private static final int LEGEND_ARROW_SLOW = 40;

	private static void onProjectileImpact(ProjectileImpactEvent event) {
		// Friendly fire: villager projectiles pass through the shooter's colony mates, except
		// splash potions, which are meant to burst on them.
		if (event.getProjectile().getOwner() instanceof WarVillager shooter
			&& !(event.getProjectile() instanceof ThrownSplashPotion)
			&& event.getRayTraceResult() instanceof EntityHitResult friendly
			&& friendly.getEntity() instanceof WarVillager ally
			&& ally != shooter && ally.getColonyId() == shooter.getColonyId() && shooter.getColonyId() > 0) {
			// SKIP_ENTITY lets the projectile fly on through the ally instead of stopping.
			event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
			return;
		}
		if (event.getProjectile().getOwner() instanceof WarVillager archer
			&& event.getRayTraceResult() instanceof EntityHitResult entityHit
			&& entityHit.getEntity() instanceof LivingEntity struck
			&& archer.level() instanceof ServerLevel serverLevel) {
			boolean armoredPlayer = struck instanceof Player && struck.getArmorValue() >= 12;
			awardCombatXp(archer, entityHit.getEntity(), armoredPlayer ? 2 : 1, serverLevel.getGameTime());
			if (event.getProjectile().isOnFire() && !struck.fireImmune()
				&& (!(struck instanceof WarVillager other) || other.getColonyId() != archer.getColonyId())) {
				struck.igniteForSeconds(4f);
			}
			// Only level 5 archers slow their targets, and never villagers.
			if (archer.getJob() == Job.ARCHER && archer.getLevel() >= 5 && !(struck instanceof WarVillager)) {
				struck.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, LEGEND_ARROW_SLOW, 0), archer);
				WorkFx.burst(serverLevel, ParticleTypes.ELECTRIC_SPARK, struck.getX(), struck.getY(0.5),
					struck.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
				WorkFx.burst(serverLevel, ParticleTypes.END_ROD, struck.getX(), struck.getEyeY(), struck.getZ(), 2,
					0.1, 0.1, 0.1, 0.02);
			}
		}
		// Thrown cobblestone hurts anyone outside the thrower's colony.
		if (event.getProjectile() instanceof Snowball stone && stone.getItem().is(Items.COBBLESTONE)
			&& stone.getOwner() instanceof WarVillager thrower
			&& event.getRayTraceResult() instanceof EntityHitResult stoneHit
			&& stoneHit.getEntity() instanceof LivingEntity victim
			&& (!(stoneHit.getEntity() instanceof WarVillager mate) || mate.getColonyId() != thrower.getColonyId())
			&& victim.level() instanceof ServerLevel victimLevel) {
			// Damage scales with the difficulty: 2 at a factor of 1.
			victim.hurtServer(victimLevel, victimLevel.damageSources().thrown(stone, thrower),
				(float) (2.0 * Balance.difficulty()));
		}
		// A scholar's ink blinds anything but villagers.
		if (event.getProjectile() instanceof Snowball ink && ink.getItem().is(Items.INK_SAC)
			&& ink.getOwner() instanceof WarVillager scholar && scholar.getJob() == Job.SCHOLAR
			&& event.getRayTraceResult() instanceof EntityHitResult inkHit
			&& inkHit.getEntity() instanceof LivingEntity blinded
			&& !(inkHit.getEntity() instanceof WarVillager)
			&& blinded.level() instanceof ServerLevel inkLevel) {
			blinded.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), scholar);
			inkLevel.sendParticles(ParticleTypes.SQUID_INK, blinded.getX(), blinded.getEyeY(),
				blinded.getZ(), 20, 0.3, 0.3, 0.3, 0.05);
			inkLevel.playSound(null, blinded.blockPosition(), SoundEvents.GENERIC_SPLASH,
				SoundSource.NEUTRAL, 0.6f, 1.5f);
			scholar.addXp(1);
		}
	}

	/** Heals wounded colony mates within 6 blocks. */
	private static void healAround(ServerLevel level, WarVillager villager, ColonyState colony) {
		int healed = 0;
		for (WarVillager mate : ColonyManager.get().aliveMembers(level, colony)) {
			if (mate != villager && mate.getHealth() < mate.getMaxHealth()
				&& mate.distanceToSqr(villager) <= 36.0) {
				mate.heal(1.5f);
				level.sendParticles(ParticleTypes.HEART, mate.getX(), mate.getEyeY() + 0.3,
					mate.getZ(), 2, 0.3, 0.2, 0.3, 0);
				healed++;
			}
		}
		if (healed > 0) {
			villager.swing(InteractionHand.MAIN_HAND);
			villager.setMood(Mood.HEAL, 30);
			level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_WORK_CLERIC, SoundSource.NEUTRAL, 0.6f,
				1.3f);
		}
	}

	/** Throws a splash potion at the most wounded fighting colony mate within 2-10 blocks:
	 *  sometimes strength for a shield bearer in a real battle, regeneration otherwise. */
	private static void throwPotion(ServerLevel level, WarVillager villager, ColonyState colony, boolean stocked, long gameTime) {
		WarVillager patient = null;
		// Starting at 0.7 means only mates below 70% health and with an attack target are
		// candidates.
		float lowest = 0.7f;
		for (WarVillager mate : ColonyManager.get().aliveMembers(level, colony)) {
			// Mates are picked only between 2 and 10 blocks away (4 and 100 squared).
			if (mate != villager && mate.distanceToSqr(villager) <= 100.0
				&& mate.distanceToSqr(villager) >= 4.0) {
				float ratio = mate.getHealth() / mate.getMaxHealth();
				if (ratio < lowest && mate.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
					lowest = ratio;
					patient = mate;
				}
			}
		}
		if (patient == null) return;
		boolean battle = Horde.active(colony.id) || colony.warActive() || Army.threatLevel(colony, gameTime) >= 2;
		// Strength needs at least two potions in stock, so a throw never uses up the last one on
		// strength.
		boolean strength = stocked && battle && colony.stat(POTIONS_STAT) >= 2 && shieldBearer(patient, colony)
			&& villager.getRandom().nextFloat() < THROW_STRENGTH_CHANCE;
		// A dry throw costs nothing from the stock.
		if (stocked) colony.stat(POTIONS_STAT, -1);
		ItemStack flask = PotionContents.createItemStack(Items.SPLASH_POTION,
			strength ? Potions.STRENGTH : Potions.REGENERATION);
		ThrownSplashPotion potion = new ThrownSplashPotion(level, villager, flask);
		double dx = patient.getX() - villager.getX();
		double dy = patient.getY(0.5) - potion.getY();
		double dz = patient.getZ() - villager.getZ();
		double flat = Math.sqrt(dx * dx + dz * dz);
		Projectile.spawnProjectileUsingShoot(potion, level, flask, dx, dy + flat * 0.2, dz, 0.75f, 5.0f);
		level.playSound(null, villager.blockPosition(), SoundEvents.SPLASH_POTION_THROW, SoundSource.NEUTRAL, 0.8f,
			1.0f);
		villager.swing(InteractionHand.MAIN_HAND);
		villager.setMood(Mood.HEAL, 30);
		villager.addXp(1);
	}

	/** Builder's answer to a hostile player up close: a two-high cobblestone wall between them,
	 *  recorded as temporary, then the builder backs off. */
	private static void barricade(ServerLevel level, WarVillager villager, Player foe) {
		// With mob griefing off, no blocks are ever placed.
		if (!Balance.mobGriefing()) return;
		Vec3 toFoe = foe.position().subtract(villager.position());
		toFoe = new Vec3(toFoe.x, 0, toFoe.z);
		// Closer than half a block horizontally there is no usable direction.
		if (toFoe.lengthSqr() < 0.25) return;
		toFoe = toFoe.normalize();
		Vec3 side = new Vec3(-toFoe.z, 0, toFoe.x);
		// The wall stands 1.2 blocks toward the foe, three columns wide across that line.
		Vec3 center = villager.position().add(toFoe.scale(1.2));
		ColonyState colony = ColonyManager.colonyOf(villager);
		long gameTime = level.getGameTime();
		int placed = 0;
		BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
		BlockPos[] columns = {BlockPos.containing(center), BlockPos.containing(center.add(side)),
			BlockPos.containing(center.subtract(side))};
		for (BlockPos column : columns) {
			// The cap is checked only before each column, so up to four blocks can go down, for
			// example 2 in the first column and 2 in the second before the loop stops.
			if (placed >= 3) break;
			for (int dy = 0; dy <= 1; dy++) {
				BlockPos pos = column.above(dy);
				// Never places inside either body, and never outside the build height or over a
				// non-air block.
				if (!level.isOutsideBuildHeight(pos) && level.getBlockState(pos).isAir()
					&& !foe.getBoundingBox().intersects(new AABB(pos))
					&& !villager.getBoundingBox().intersects(new AABB(pos))) {
					// Flag 3 updates neighbours and sends the change to clients.
					level.setBlock(pos, cobble, 3);
					// Recorded as temporary so the block can be taken down again later.
					NavTuning.noteTempBlock(colony, pos, Blocks.COBBLESTONE, gameTime);
					placed++;
				}
			}
		}
		if (placed > 0) {
			villager.swing(InteractionHand.MAIN_HAND);
			level.playSound(null, villager.blockPosition(), SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 1.0f, 0.9f);
			villager.setMood(Mood.BUILD, 30);
			// Once a wall is up, the builder avoids the player and panics for 200 ticks and drops
			// its attack target.
			villager.getBrain().setMemoryWithExpiry(MemoryModuleType.AVOID_TARGET, foe, 200L);
			villager.getBrain().setMemoryWithExpiry(MemoryModuleType.IS_PANICKING, true, 200L);
			villager.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
		}
	}
}
