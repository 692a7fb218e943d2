/*
 * Runs a villager's short social antics as a brain behavior. A throttled start check rolls a
 * trait-scaled chance and picks one of four kinds, plus a nearby partner where the kind needs one.
 * start registers the antic with the colony and walks toward the partner. tick waits until the
 * villager is within two blocks, then plays a tick-counted script for the chosen kind, and stop
 * unregisters it. Pumpkins put on sleepers go into a static map shared by every instance;
 * tickPumpkins must be called periodically with the game time to take them off, and resetStatics
 * empties the map.
 */
package ru.elnofen.core.ai.behavior;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Trait;
import ru.elnofen.core.entity.WarVillager;

public final class PrankBehavior extends Behavior<WarVillager> {
	// Надетые в шутку тыквы: entityId -> игровое время, когда тыкву снять
	private static final Int2LongOpenHashMap PUMPKINS = new Int2LongOpenHashMap();

	private enum Kind { PUMPKIN, THEFT, GOSSIP, WEATHER }

	private Kind kind;
	private WarVillager buddy;
	private int ticks;
	/**
	 * Updated by BehaviorHelper.stuckTicks during the approach; canStillUse ends the behavior once
	 * it reaches 200.
	 */
	private int stuck;
	private boolean arrived;
	private boolean done;
	/**
	 * Per-instance game time before which checkExtraStartConditions refuses without testing
	 * anything.
	 */
	private long nextCheck;
	/**
	 * Passed to BehaviorHelper.stuckTicks together with stuck, seeded with the position in start.
	 */
	private final Vec3[] lastPos = new Vec3[1];

	public static void resetStatics() {
		PUMPKINS.clear();
	}

	public PrankBehavior() {
		// Allowed only while the villager has no attack target; the scripts normally end earlier
		// through done, and 100 to 400 ticks is the base class's run bound.
		super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 400);
	}

	// Снимает надетые тыквы по истечении таймаута.
	public static void tickPumpkins(ServerLevel level, long now) {
		if (PUMPKINS.isEmpty()) return;
		// Expired entries are dropped whether or not the entity is found. The head is cleared only
		// if it still holds a carved pumpkin, so anything worn in its place is kept.
		for (ObjectIterator<Int2LongMap.Entry> it = PUMPKINS.int2LongEntrySet().iterator(); it.hasNext(); ) {
			Int2LongMap.Entry e = it.next();
			if (now >= e.getLongValue()) {
				if (level.getEntity(e.getIntKey()) instanceof WarVillager v
						&& v.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN)) {
					v.setItemSlot(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.EMPTY);
					ColonyState st = ColonyManager.colonyOf(v);
					// Re-applies colony gear so the emptied head slot is refilled when the
					// villager still has a colony.
					if (st != null) v.applyGear(st);
				}
				it.remove();
			}
		}
	}

	@Override
	protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
		long now = level.getGameTime();
		if (now < nextCheck) return false;
		// The next check is scheduled before any other test, so a refused check also waits 200 to
		// 499 ticks; for example, at time 1000 with a roll of 150, the next check is at 1350.
		nextCheck = now + 200 + v.getRandom().nextInt(300);

		if (BehaviorHelper.busy(v) || v.isOnDuty() || v.isPanicking() || v.isRetreating()
				|| v.needsDeposit() || v.suspicion() >= 30.0F) return false;
		ColonyState st = ColonyManager.colonyOf(v);
		if (st == null || st.destroyed || st.warActive() || st.alarmActive(now)) return false;

		ColonyManager cm = ColonyManager.get();
		// The cap is a quarter of the living members, rounded down but at least one: 7 alive gives
		// 1 slot, 12 alive gives 3.
		List<WarVillager> alive = cm.aliveMembers(level, st);
		// Не больше четверти деревни с активными чудачествами сразу
		if (cm.anticsActive(st, now) >= Math.max(1, alive.size() / 4)) return false;

		// Базовый шанс чудачества, зависит от характера
		Trait t = v.getTrait();
		float base = 0.04F * t.anticsMult;
		// Chance per check is 0.04 times the trait multiplier, capped at 0.3; a multiplier of 2.5
		// gives 0.10, and 10 would give 0.4, capped to 0.3.
		if (v.getRandom().nextFloat() > Math.min(0.3F, base)) return false;

		// The chosen kind is kept in the field for start and tick; null means no partner fit and
		// start is refused.
		this.kind = pick(level, v, st, alive);
		return this.kind != null;
	}

	/**
	 * Precedence runs as follows. A GRUMPY villager in daytime rain gets WEATHER two times in
	 * three. A JOKER tries PUMPKIN at night, on the nearest sleeper within 24 with an empty head,
	 * or THEFT by day, on the nearest awake member within 16 carrying food. Anyone, a joker who
	 * failed included, may then GOSSIP by day with the nearest awake member within 8. At night a
	 * non-joker gets nothing.
	 */
	private Kind pick(ServerLevel level, WarVillager v, ColonyState st, List<WarVillager> alive) {
		Trait t = v.getTrait();
		boolean night = level.isDarkOutside();
		// Cleared first so WEATHER, and any failed pick, leaves no partner behind.
		this.buddy = null;

		// GRUMPY: дождь кипятит кровь
		if (t == Trait.GRUMPY && level.isRaining() && !night && v.getRandom().nextInt(3) != 0) {
			return Kind.WEATHER;
		}
		if (t == Trait.JOKER) {
			if (night) {
				this.buddy = pickBuddy(v, alive, 24, true, false);
				if (this.buddy != null && this.buddy.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
					return Kind.PUMPKIN;
				}
			} else {
				this.buddy = pickBuddy(v, alive, 16, false, true);
				if (this.buddy != null) return Kind.THEFT;
			}
		}
		if (!night) {
			this.buddy = pickBuddy(v, alive, 8, false, false);
			// Only the single nearest candidate is tested; if it is already in an antic there is
			// no second search.
			if (this.buddy != null && !ColonyManager.get().runtime(st).anticsUntil.containsKey(this.buddy.getId())) {
				return Kind.GOSSIP;
			}
		}
		return null;
	}

	private static boolean hasFood(WarVillager v) {
		SimpleContainer inv = v.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).has(DataComponents.FOOD)) return true;
		}
		return false;
	}

	/**
	 * Returns the nearest eligible member strictly inside range, comparing squared distances, or
	 * null. mustSleep has to match exactly, so awake-only searches skip sleepers.
	 */
	private static WarVillager pickBuddy(WarVillager v, List<WarVillager> alive, double range,
										 boolean mustSleep, boolean needsFood) {
		WarVillager best = null;
		double bestDist = range * range;
		for (WarVillager o : alive) {
			if (o == v || o.isPanicking() || o.isRetreating()
					|| o.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) continue;
			if (mustSleep != o.isSleeping()) continue;
			if (needsFood && !hasFood(o)) continue;
			double d = o.distanceToSqr(v);
			if (d < bestDist) {
				bestDist = d;
				best = o;
			}
		}
		return best;
	}

	@Override
	protected void start(ServerLevel level, WarVillager v, long gt) {
		this.done = false;
		// WEATHER has no partner, so it counts as arrived at once and its script starts on the
		// first tick.
		this.arrived = this.kind == Kind.WEATHER;
		this.ticks = 0;
		this.stuck = 0;
		this.lastPos[0] = v.position();
		ColonyState st = ColonyManager.colonyOf(v);
		if (st != null) {
			// Registration feeds the quarter cap; a gossip partner is registered too, and stop
			// ends both.
			ColonyManager.get().anticsStarted(st, v, gt);
			if (this.buddy != null && this.kind == Kind.GOSSIP) {
				ColonyManager.get().anticsStarted(st, this.buddy, gt);
			}
		}
		if (this.buddy != null) {
			// The pumpkin approach is slower than the 0.6 speed the approach uses on later ticks.
			BehaviorHelper.walkToNow(v, this.buddy, this.kind == Kind.PUMPKIN ? 0.45F : 0.6F, 1);
			if (this.kind == Kind.PUMPKIN) v.setMood(Mood.SMIRK, 60);
		}
	}

	@Override
	protected boolean canStillUse(ServerLevel level, WarVillager v, long gt) {
		return !this.done && !BehaviorHelper.busy(v) && !v.isPanicking() && !v.isRetreating()
				&& v.suspicion() < 60.0F && this.stuck < 200;
	}

	@Override
	protected void tick(ServerLevel level, WarVillager v, long gt) {
		if (!this.arrived) {
			if (this.buddy == null || !this.buddy.isAlive()) { this.done = true; return; }
			// Squared distance, so the villager must come within two blocks; ticks stays at zero
			// until then, so script timings count from arrival.
			if (v.distanceToSqr(this.buddy) > 4.0D) {
				this.stuck = BehaviorHelper.stuckTicks(v, this.lastPos, this.stuck);
				BehaviorHelper.walkToNow(v, this.buddy, 0.6F, 1);
				return;
			}
			this.arrived = true;
			// Clears the approach target so the villager stands still during the script.
			v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
			v.getNavigation().stop();
		}
		this.ticks++;
		ColonyState st = ColonyManager.colonyOf(v);
		switch (this.kind) {
			case PUMPKIN -> tickPumpkin(level, v, st);
			case THEFT -> tickTheft(level, v, st);
			case GOSSIP -> tickGossip(level, v, st);
			case WEATHER -> tickWeather(level, v, st);
		}
	}

	private void tickPumpkin(ServerLevel level, WarVillager v, ColonyState st) {
		if (this.buddy == null || !this.buddy.isAlive()) { this.done = true; return; }
		v.getLookControl().setLookAt(this.buddy, 30, 30);
		// If the partner woke or its head was filled during the 20 ticks, done ends the antic and
		// the later steps never run.
		if (this.ticks == 20) {
			// Спит и голова свободна — надеваем тыкву
			if (this.buddy.isSleeping() && this.buddy.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
				v.swing(InteractionHand.MAIN_HAND);
				this.buddy.setItemSlot(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(Items.CARVED_PUMPKIN));
				// Zero drop chance keeps the prank pumpkin from dropping if the partner dies.
				this.buddy.setDropChance(EquipmentSlot.HEAD, 0.0F);
				// tickPumpkins removes it 1200 game ticks later.
				PUMPKINS.put(this.buddy.getId(), level.getGameTime() + 1200L);
				level.playSound(null, this.buddy.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
						SoundSource.NEUTRAL, 0.7F, 0.9F);
				v.setMood(Mood.LAUGH, 60);
			} else {
				this.done = true;
			}
		}
		if (this.ticks == 40) {
			// Жертва просыпается в шоке, шутник убегает
			this.buddy.stopSleeping();
			this.buddy.setMood(Mood.SHOCK, 80);
			level.playSound(null, this.buddy.blockPosition(), SoundEvents.VILLAGER_HURT,
					SoundSource.NEUTRAL, 0.8F, 1.4F);
			this.buddy.getLookControl().setLookAt(v, 30, 30);
			// Direction from the victim to the prankster, stretched to six blocks, becomes the
			// flee target.
			Vec3 away = v.position().subtract(this.buddy.position()).normalize().scale(6.0D);
			BehaviorHelper.walkToNow(v, BlockPos.containing(v.position().add(away)), 0.65F, 2);
			if (st != null && v.getRandom().nextBoolean()) {
				ColonyManager.get().taunt(level, st, "laugh", v, 400L);
			}
		}
		if (this.ticks >= 70) this.done = true;
	}

	private void tickTheft(ServerLevel level, WarVillager v, ColonyState st) {
		if (this.buddy == null || !this.buddy.isAlive()) { this.done = true; return; }
		v.getLookControl().setLookAt(this.buddy, 30, 30);
		if (this.ticks == 15) {
			// Крадёт одну единицу еды из инвентаря мишени
			SimpleContainer inv = this.buddy.getInventory();
			ItemStack picked = ItemStack.EMPTY;
			// Stops after the first food stack; split(1) takes one item out of the victim's stack.
			for (int i = 0; i < inv.getContainerSize() && picked.isEmpty(); i++) {
				ItemStack s = inv.getItem(i);
				if (s.has(DataComponents.FOOD)) picked = s.split(1);
			}
			if (picked.isEmpty()) { this.done = true; return; }
			v.swing(InteractionHand.MAIN_HAND);
			ItemStack rest = v.getInventory().addItem(picked);
			// Whatever does not fit in the thief's inventory goes back to the victim, and the
			// antic ends.
			if (!rest.isEmpty()) { this.buddy.getInventory().addItem(rest); this.done = true; return; }
			v.holdDisplay(picked.copy());
			level.playSound(null, v.blockPosition(), SoundEvents.ITEM_PICKUP,
					SoundSource.NEUTRAL, 0.7F, 1.2F);
			v.setMood(Mood.SMIRK, 50);
		}
		if (this.ticks == 40) {
			// Мишень замечает кражу и отталкивает вора, тот убегает
			this.buddy.setMood(Mood.ANGRY, 60);
			this.buddy.getLookControl().setLookAt(v, 30, 30);
			this.buddy.swing(InteractionHand.MAIN_HAND);
			Vec3 dir = v.position().subtract(this.buddy.position()).normalize();
			// A light shove of 0.3 horizontally away from the victim, plus a small lift.
			v.push(dir.x * 0.3D, 0.1D, dir.z * 0.3D);
			if (st != null) ColonyManager.get().taunt(level, st, "theft", this.buddy, 300L);
			v.setMood(Mood.LAUGH, 50);
			Vec3 away = dir.scale(7.0D);
			BehaviorHelper.walkToNow(v, BlockPos.containing(v.position().add(away)), 0.65F, 2);
		}
		if (this.ticks >= 70) this.done = true;
	}

	private void tickGossip(ServerLevel level, WarVillager v, ColonyState st) {
		if (this.buddy == null || !this.buddy.isAlive() || this.buddy.isSleeping()) {
			this.done = true;
			return;
		}
		v.getLookControl().setLookAt(this.buddy, 30, 30);
		this.buddy.getLookControl().setLookAt(v, 30, 30);
		// Реплики — ванильные звуки, собеседники говорят по очереди.
		if (this.ticks % 30 == 5) {
			// Lines fall at ticks 5, 35, 65 and 95; ticks/30 gives 0, 1, 2 and 3, so the villager
			// speaks first and the partner answers.
			WarVillager speaker = ((this.ticks / 30) % 2 == 0) ? v : this.buddy;
			level.playSound(null, speaker.blockPosition(), SoundEvents.VILLAGER_AMBIENT,
					SoundSource.NEUTRAL, 0.6F, speaker == v ? 1.1F : 0.9F);
		}
		if (this.ticks == 10 && st != null) ColonyManager.get().taunt(level, st, "gossip", v, 300L);
		if (this.ticks == 50 && st != null) ColonyManager.get().taunt(level, st, "gossip", this.buddy, 30L);
		if (this.ticks == 80) {
			v.setMood(Mood.LAUGH, 50);
			this.buddy.setMood(Mood.LAUGH, 50);
			level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_YES,
					SoundSource.NEUTRAL, 0.7F, 1.2F);
		}
		if (this.ticks >= 100) this.done = true;
	}

	private void tickWeather(ServerLevel level, WarVillager v, ColonyState st) {
		// ticks is already 1 on the first tick, because it is incremented before the switch.
		if (this.ticks == 1) {
			v.getNavigation().stop();
			// Looks at a point four blocks above its eyes.
			v.getLookControl().setLookAt(v.getX(), v.getEyeY() + 4, v.getZ());
			v.setMood(Mood.ANGRY, 60);
		}
		if (this.ticks == 15 && st != null) {
			ColonyManager.get().taunt(level, st, "weather", v, 600L);
			level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_NO,
					SoundSource.NEUTRAL, 0.7F, 0.8F);
		}
		// Puffs at ticks 20, 40 and 60; the last one shares its tick with the end.
		if (this.ticks % 20 == 0) {
			WorkFx.puff(level, v, ParticleTypes.ANGRY_VILLAGER,
					v.getX(), v.getEyeY() + 0.5D, v.getZ(), 1, 0.2D, 0.1D, 0.2D, 0.0D);
		}
		if (this.ticks >= 60) this.done = true;
	}

	@Override
	protected void stop(ServerLevel level, WarVillager v, long gt) {
		// Drops any remaining flee target so it does not outlive the behavior; kind is not reset
		// and is replaced by the next start check.
		v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		ColonyState st = ColonyManager.colonyOf(v);
		if (st != null) {
			ColonyManager.get().anticsEnded(st, v);
			if (this.buddy != null && this.kind == Kind.GOSSIP) ColonyManager.get().anticsEnded(st, this.buddy);
		}
		this.buddy = null;
	}
}
