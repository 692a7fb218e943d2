/*
 * An advisor villager, while its colony has COUNCIL researched, walks to its colony's leader
 * within 64 blocks. Once within 3 blocks it stays put, stamps the colony runtime with the current
 * time and plays a looping talk with the leader, with a science gain every 600 ticks. Start claims
 * the ADVISE duty and stop releases it; elder, ticks and stuck belong to one run and are reset in
 * start.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Совет: пока у колонии изучено COUNCIL, советник подходит к старейшине (в радиусе 64 блоков),
 * стоя рядом, отмечает в рантайме колонии работу советника, пантомимой листает «книгу», а
 * раз в 30 с приносит колонии науку. Не активен у запаниковавших и отступающих.
 */
public final class AdviseBehavior extends Behavior<WarVillager> {
	private WarVillager elder;
	private int ticks;
	/**
	 * Ticks without progress while approaching; canStillUse ends the run once this reaches 300.
	 */
	private int stuck;
	/**
	 * One-element holder for the last position, passed to BehaviorHelper.stuckTicks together with
	 * stuck.
	 */
	private final Vec3[] lastPos = new Vec3[1];

	public AdviseBehavior() {
		// No required memories; a run lasts between 600 and 2400 ticks.
		super(Map.of(), 600, 2400);
	}

	private static boolean applies(WarVillager body) {
		if (body.getJob() != Job.ADVISOR || body.isPanicking() || body.isRetreating()) return false;
		// ADVISE is excluded so the duty this behavior claims in start does not end its own run
		// through canStillUse.
		if (BehaviorHelper.busyExcept(body, Duty.Kind.ADVISE)) return false;
		return true;
	}

	/**
	 * Returns the first matching member in aliveMembers order, or null; self is skipped so a
	 * leading advisor never advises itself.
	 */
	static WarVillager elder(ServerLevel level, ColonyState colony, WarVillager self) {
		for (WarVillager w : ColonyManager.get().aliveMembers(level, colony)) {
			if (w != self && w.isLeader() && w.isAlive()) return w;
		}
		return null;
	}

	@Override
	protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
		if (!applies(body) || !TickSlots.brain(body, 10)) return false;
		ColonyState colony = ColonyManager.colonyOf(body);
		if (colony == null || colony.destroyed || !colony.active(Research.COUNCIL)) return false;
		WarVillager e = elder(level, colony, body);
		// Squared distances: 64 * 64 = 4096 means 64 blocks.
		return e != null && !e.isSleeping() && e.distanceToSqr(body) < 64 * 64;
	}

	@Override
	protected void start(ServerLevel level, WarVillager body, long now) {
		ColonyState colony = ColonyManager.colonyOf(body);
		// Looked up again and may now be null; canStillUse then stops the run.
		elder = elder(level, colony, body);
		ticks = 0;
		stuck = 0;
		lastPos[0] = body.position();
		Duty.claim(body, Duty.Kind.ADVISE);
		if (elder != null) BehaviorHelper.walkToNow(body, elder, 0.6F, 2);
	}

	@Override
	protected boolean canStillUse(ServerLevel level, WarVillager body, long now) {
		return applies(body) && elder != null && elder.isAlive() && elder.isLeader()
			&& !elder.isSleeping()
			&& stuck < 300 && elder.distanceToSqr(body) < 64 * 64;
	}

	@Override
	protected void tick(ServerLevel level, WarVillager body, long now) {
		ticks++;
		double d = elder.distanceToSqr(body);
		// 9 is squared, so 3 blocks; beyond 10 blocks (d > 100) it walks at 0.6, nearer at 0.55,
		// re-pathing every 20 ticks.
		if (d > 9) {
			// подходим ближе — советник слушает вплотную
			stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
			if (ticks % 20 == 0) BehaviorHelper.walkToNow(body, elder, d > 10 * 10 ? 0.6F : 0.55F, 2);
			return;
		}
		body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		body.getNavigation().stop();
		// Time spent standing beside the elder must not count toward the 300-tick give-up.
		stuck = 0;
		body.getLookControl().setLookAt(elder, 30, 30);
		ColonyState colony = ColonyManager.colonyOf(body);
		if (colony == null) return;
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		rt.advisorTick = now;
		rt.advisorNow = now;
		// «киванье» — короткая цикличная пантомима, чтобы было видно, что совет идёт
		if (ticks % 140 == 20) {
			// «читает записи» — книгой-пантомимой
			body.say(Speech.phrase(90, Mood.THINK, Mood.BOOK));
			body.swingAndSound(level, SoundEvents.BOOK_PAGE_TURN, 1.1F);
			body.setMood(Mood.THINK, 40);
			elder.getLookControl().setLookAt(body, 30, 30); // оба смотрят друг на друга
		}
		// The talk repeats every 140 ticks: the advisor reads at tick 20 of the cycle, the elder
		// answers at 60, with a 1 in 4 chance of NO.
		if (ticks % 140 == 60) {
			elder.say(Speech.phrase(70, body.getRandom().nextInt(4) == 0 ? Mood.NO : Mood.YES));
			elder.setMood(Mood.THINK, 30);
		}
		// советник копит опыт, раз в 30с даёт науч. бонус
		if (ticks % 600 == 300) {
			// ticks also counts walking, so the grant lands at ticks 300, 900, 1500 and so on, and
			// only when the advisor is beside the elder at that tick.
			colony.add(Resource.SCIENCE, 2);
			body.addXp(1);
			ColonyManager.get().taunt(level, colony, "advisor", body, 900);
			ColonyManager.markDirty(level);
		}
	}

	@Override
	protected void stop(ServerLevel level, WarVillager body, long now) {
		Duty.release(body, Duty.Kind.ADVISE);
		body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		ColonyState colony = ColonyManager.colonyOf(body);
		if (colony != null) {
			ColonyManager.get().runtime(colony).advisorNow = now;
		}
		elder = null;
	}
}
