package ru.elnofen.core.entity;

import com.mojang.logging.LogUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.WarVillagerAi;
import ru.elnofen.core.colony.Armory;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Loot;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Storage;
import ru.elnofen.core.realm.CommandMode;
import ru.elnofen.core.realm.TsarGear;

public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * XP thresholds per level. The array length also caps the rank used for arrows.
	 */
	public static final int[] LEVEL_XP = {0, 30, 80, 160, 300};

	private static final Brain.Provider<WarVillager> BRAIN_PROVIDER = Brain.provider(
		WarVillagerAi.SENSOR_TYPES, v -> _lambda$static$0((WarVillager) v));

	private static final Item[] LEATHER = {
		Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS};

	private final SimpleContainer inventory = new SimpleContainer(8);

	private long depositRetryTick;
	private long carrySince;
	private long surplusRetryTick;
	private long rearmTick;
	private boolean disarmed;

	@Nullable private ItemStack diverHelmet;
	private int lifePerkTier;

	private void dyeLeather(EquipmentSlot slot, int color) {
		ItemStack stack = getItemBySlot(slot);
		// -1 stands for "no dye", so undyed leather is always recoloured and matching colours are
		// skipped.
		if (stack.isEmpty() || DyedItemColor.getOrDefault(stack, -1) == color) return;
		for (Item leather : LEATHER) {
			if (stack.is(leather)) {
				stack.set(DataComponents.DYED_COLOR, new DyedItemColor(color));
				return;
			}
		}
	}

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
			// Any other job wants no tool.
			default -> false;
		};
	}

	private void keepOnly(Item[] family, Item keep) {
		for (Item item : family) {
			if (item != keep) removeAll(item);
		}
	}

	private void setArmor(EquipmentSlot slot, Item item) {
		// A stored diver helmet means the head slot is in use for diving and must not be
		// overwritten.
		if (slot == EquipmentSlot.HEAD && diverHelmet != null) return;
		// Only a golden helmet can replace a helmet that TsarGear keeps.
		if (slot == EquipmentSlot.HEAD && item != Items.GOLDEN_HELMET
			&& TsarGear.keepsHelmet(this, ColonyManager.colonyOf(this))) return;
		item = Armory.armor(this, slot, item);
		// A null from Armory means this slot must be bare.
		if (item == null) {
			if (!getItemBySlot(slot).isEmpty()) setItemSlot(slot, ItemStack.EMPTY);
		} else if (!getItemBySlot(slot).is(item)) {
			setItemSlot(slot, new ItemStack(item));
			// The drop chance is set only when a new item is equipped.
			setDropChance(slot, 0.08F);
		}
	}

	public void rearm(ColonyState colony) {
		// Rearming does nothing until the disarm delay has passed.
		if (!disarmed || level().getGameTime() < rearmTick) return;
		disarmed = false;
		applyGear(colony);
		Item weapon = bestWeapon();
		if (weapon != null) holdTool(weapon);
		setMood(Mood.STRONG, 40);
	}

	/**
	 * Tools and kept props are not loot and never force a deposit.
	 */
	public int lootCount() {
		int n = 0;
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (!stack.isEmpty() && !isTool(stack) && !keepsProp(stack)) n += stack.getCount();
		}
		return n;
	}

	private void tickCarry(long now) {
		// The timer starts on the first tick with loot and is not moved while loot stays.
		if (lootCount() == 0) carrySince = 0L;
		else if (carrySince == 0L) carrySince = now;
	}

	public boolean carriedTooLong(long now) {
		// carrySince is 0 while nothing is carried. A value of 1200 ticks means one minute of
		// carrying.
		return carrySince > 0L && now - carrySince >= 1200L;
	}

	/**
	 * Deposit is needed when loot reaches capacity plus the perk bonus, when it has been carried
	 * too long, or when all 8 slots are filled.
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

	public boolean hasForeignLoot() {
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (!stack.isEmpty() && !isTool(stack) && !isColonyLoot(stack)) return true;
		}
		return false;
	}

	public void deferDeposit(long until) {
		// max ensures a deferral never shortens a delay that is already pending.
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
				// Foreign items go to the chest from a copy. What does not fit stays in the slot
				// and blocks further foreign deposits through depositRetryTick.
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
				int bonus = LifePerk.yield_2(this, before) - before;
				if (bonus > 0) colony.add(credited, bonus);
			}
			deposited += before;
			if (resource != null && before > 0) {
				Storage.insert(level, colony, stack.copyWithCount(Math.min(n, before)), chest);
			}
			// часть стека, которую колония не приняла
			int surplus = start > 0
				? (int) Math.min(n, (long) (start - before) * n / start) : 0;
			if (surplus > 0 && resource != null) {
				ItemStack over = stack.copyWithCount(surplus);
				Storage.insertSurplus(level, colony, over, chest);
				// insertSurplus can shrink the copy. Whatever is left of it is what stays in the
				// inventory.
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
		// Foreign leftovers and unaccepted resources get separate retry ticks. needsDeposit waits
		// on each one only while loot of that kind is carried.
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

	public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
		if (!canPickUpLoot()) return false;
		if (isTool(stack)) {
			// из инструментов подбираются только мечи, луки и топоры, которых ещё нет
			if (disarmed) return false;
			if (!(stack.is(ItemTags.SWORDS) || stack.getItem() instanceof BowItem
				|| stack.is(ItemTags.AXES))) return false;
			return !owns(stack.getItem());
		}
		// Non-tools need a free place in the 8 slots and must be colony resources, unless loot
		// mode is on.
		return (isColonyLoot(stack) || Loot.lootMode(this)) && inventory.canAddItem(stack);
	}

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

	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
		// The offhand and diving helmet are put back first, so that super drops the real
		// equipment.
		restoreOffhand();
		takeOffDiveHelmet();
		super.dropCustomDeathLoot(level, source, recentlyHit);
		// копья из инвентаря не выпадают
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			if (inventory.getItem(i).is(ItemTags.SPEARS)) inventory.setItem(i, ItemStack.EMPTY);
		}
		Containers.dropContents(level, this, inventory);
		// Cleared after dropping so the same items can never drop twice.
		inventory.clearContent();
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// Cleanup runs on the server only and always after super.die.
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
			// Without ammo in the inventory a plain arrow is used, so a bow never runs dry.
			if (ammo.isEmpty()) ammo = new ItemStack(Items.ARROW);
			return ForgeHooks.getProjectile(this, shooter, ammo);
		}
		return super.getProjectile(shooter);
	}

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
		int gPerks = perkBits();
		int gLevel = getLevel();
		// Clamps the level to a rank from 0 to LEVEL_XP.length - 1, which indexes ARROW_BASE.
		// Level 0 uses rank 0, and level 7 uses rank 4.
		int gRank = Mth.clamp(gLevel, 1, LEVEL_XP.length) - 1;
		Trait gTrait = getTrait();
		double keen = (gPerks & 4) != 0 ? 1.4 : 1.0;
		double sharp = gTrait == Trait.SHARP ? 1.15 : 1.0;
		// Arrows shot by villagers can never be picked up.
		arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
		// чем крепче броня цели, тем сильнее стрела
		double pierce = 1.0 + 0.02 * target.getArmorValue();
		boolean scout = LifePerk.is(this, LifePerk.MARKSMAN);
		// MARKSMAN tables are indexed by lifePerkTier - 1, so a marksman needs a tier of at least
		// 1.
		double scoutBond = scout ? LifePerk.MARKSMAN_DAMAGE[lifePerkTier - 1] : 1.0;
		arrow.setBaseDamage((Balance.ARROW_BASE[gRank] + (marks ? 1.0 : 0)) * Balance.difficulty()
			* (ballistics ? 1.3 : 1.0) * (storm ? 1.25 : 1.0) * (sharpshooter ? 1.3 : 1.0)
			* keen * sharp * pierce * scoutBond);
		if (gLevel >= 4 && getRandom().nextFloat() < 0.25f) arrow.setCritArrow(true);
		float fire = colony != null && colony.active(Research.FIRE_ARROWS)
			? 0.25f : 0f;
		// At level 3 or higher, either research gives at least a 20% fire chance, and this never
		// lowers the FIRE_ARROWS 25%.
		if (colony != null && getLevel() >= 3
			&& (colony.active(Research.INCENDIARIES)
			|| colony.active(Research.MARKSMANSHIP))) {
			fire = Math.max(fire, 0.2f);
		}
		if (fire > 0 && getRandom().nextFloat() < fire)
			arrow.igniteForSeconds(8.0f);
		// Example: rank 4 with no perk gives 2.0.
		float velocity = 1.6f + 0.1f * gRank + (scout ? LifePerk.MARKSMAN_VELOCITY[lifePerkTier - 1] : 0.0f);
		double dx = target.getX() - getX();
		double dy = target.getY(1.0 / 3.0) - arrow.getY();
		double dz = target.getZ() - getZ();
		double dist = Math.sqrt(dx * dx + dz * dz);
		// упреждение по движению цели
		Vec3 lead = target.getKnownMovement().scale(dist / velocity);
		dx += lead.x;
		dz += lead.z;
		if (this.level() instanceof ServerLevel serverLevel) {
			float spread = 10.0f - 2.0f * gRank - (marks ? 3.0f : 0)
				- ((gPerks & 0x80) != 0 ? 3.0f : 0)
				- ((gPerks & 4) != 0 ? 1.5f : 0)
				- (gTrait == Trait.SHARP ? 2.0f : 0)
				- (scout ? LifePerk.MARKSMAN_SPREAD[lifePerkTier - 1] : 0.0f);
			// Bonuses can push the spread below zero. For example, rank 4 with every bonus gives
			// 10 - 8 - 3 - 3 - 1.5 - 2, which is clamped up to 1.
			spread = Mth.clamp(spread, 1.0f, 10.0f);
			Projectile.spawnProjectileUsingShoot(arrow, serverLevel, ammo,
				dx, dy + dist * 0.2f, dz, velocity, spread);
		}
		this.playSound(SoundEvents.SKELETON_SHOOT, 1.0f, 1.0f / (getRandom().nextFloat() * 0.4f + 0.8f));
	}

	protected Brain<WarVillager> makeBrain(Brain.Packed packed) {
		return BRAIN_PROVIDER.makeBrain(this, packed);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Brain<WarVillager> getBrain() {
		return (Brain<WarVillager>) super.getBrain();
	}

}
