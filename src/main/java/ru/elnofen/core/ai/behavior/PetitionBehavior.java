/*
 * Sends an idle realm citizen to the petition spot near the throne, lodges one petition there and
 * then waits facing the throne. Start checks run on one brain tick in 40. They also need
 * Petitions.mayAsk, no open PROMOTE question and a spot within 64 blocks. tick moves stage from
 * walking to asking when arrive calls Petitions.ask. It moves to answered when the question closes
 * and to done after a short pause or the wait limit. canStillUse ends the run at stage 3, after
 * 1500 ticks, or when applies fails, and stop releases the ERRAND claim taken in start.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.Advisor;
import ru.elnofen.core.realm.Petitions;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.Throne;

/**
 * The petitioner: an idle citizen of a realm walks to the petition spot by the throne,
 * lodges a petition through {@link Petitions} and waits there facing the throne until the
 * question is closed or the wait runs out. It only starts while no PROMOTE question is open
 * for the colony, and holds the {@link Duty.Kind#ERRAND} claim while running.
 */
public final class PetitionBehavior extends Behavior<WarVillager> {

	/**
	 * After 900 ticks of walking the villager petitions wherever it stands. WAIT_LIMIT counts from
	 * the ask, and ARRIVE_SQ is a squared distance of about 1.6 blocks.
	 */
	private static final int WALK_LIMIT = 900;
	private static final int WAIT_LIMIT = 1300;
	private static final double ARRIVE_SQ = 2.6;

	private final Vec3[] lastPos = new Vec3[1];
	private @Nullable BlockPos spot;
	private @Nullable BlockPos throne;
	private int ticks;
	private int stuck;
	/** 0 walking; 1 asking (waiting for the answer); 2 answered; 3 done. */
	private int stage;
	/**
	 * -3 means not yet asked, and a villager with no colony stores -2. Any negative value is
	 * treated as already answered.
	 */
	private int questionId = -3;
	/**
	 * Value of ticks when the petition was lodged. It is moved to the answer tick in stage 2.
	 */
	private int askedAt;

	public PetitionBehavior() {
		// No memory requirements. The run lasts between 200 and 1600 ticks.
		super(Map.of(), 200, 1600);
	}

	private static boolean applies(WarVillager body, @Nullable ColonyState colony, long now) {
		// busyExcept ignores ERRAND so this behavior's own claim does not fail canStillUse.
		return Realm.isRealm(colony) && !colony.destroyed && colony.thronePos != null
				&& !colony.warActive() && !colony.alarmActive(now)
				&& !body.isPanicking() && !body.isRetreating() && !body.isSleeping()
				&& !body.isOnDuty() && !BehaviorHelper.busyExcept(body, Duty.Kind.ERRAND);
	}

	@Override
	protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
		if (body.brainTicks() % 40 != 7) {
			return false;
		}
		ColonyState colony = ColonyManager.colonyOf(body);
		long now = level.getGameTime();
		if (!applies(body, colony, now) || !Petitions.mayAsk(body, colony, now)) {
			return false;
		}
		if (Advisor.hasOpen(colony.id, Realm.Topic.PROMOTE)) {
			return false;
		}
		BlockPos spot = Throne.petitionSpot(level, colony);
		return spot != null && spot.closerThan(body.blockPosition(), 64.0);
	}

	@Override
	protected void start(ServerLevel level, WarVillager body, long timestamp) {
		ColonyState colony = ColonyManager.colonyOf(body);
		spot = colony == null ? null : Throne.petitionSpot(level, colony);
		throne = colony == null ? null : colony.thronePos;
		ticks = 0;
		stuck = 0;
		stage = 0;
		questionId = -3;
		lastPos[0] = body.position();
		Duty.claim(body, Duty.Kind.ERRAND);
		if (spot != null) {
			BehaviorHelper.walkToNow(body, spot, 0.6F, 1);
			body.setMood(Mood.QUESTION, 60);
		}
	}

	@Override
	protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
		// The 1500-tick cap can cut the wait short: after arriving at tick 400 the WAIT_LIMIT
		// deadline would be 1700, but the run ends at 1500.
		if (spot == null || stage >= 3 || ticks >= 1500) {
			return false;
		}
		return applies(body, ColonyManager.colonyOf(body), level.getGameTime());
	}

	@Override
	protected void tick(ServerLevel level, WarVillager body, long timestamp) {
		ticks++;
		if (spot == null) {
			return;
		}
		if (stage == 0) {
			// Measured to the center of the spot block at its floor height.
			double dx = body.position().distanceToSqr(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
			if (dx <= ARRIVE_SQ || ticks > WALK_LIMIT) {
				arrive(level, body);
				return;
			}
			if (ticks % 5 == 0) {
				stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
				// Reissues the walk every 40 ticks, or at speed 0.65 once the stuck count exceeds
				// 60, then resets the count.
				if (ticks % 40 == 0 || stuck > 60) {
					BehaviorHelper.walkToNow(body, spot, stuck > 60 ? 0.65F : 0.6F, 1);
					stuck = 0;
				}
			}
			return;
		}
		// Waiting at the spot: face the throne every ten ticks.
		if (throne != null && ticks % 10 == 0) {
			body.getLookControl().setLookAt(throne.getX() + 0.5, throne.getY() + 1.2, throne.getZ() + 0.5);
		}
		if (stage == 1) {
			boolean answered = questionId < 0 || !Advisor.isOpen(questionId);
			if (answered) {
				stage = 2;
				// The villager lingers 60 ticks after the answer before finishing.
				askedAt = ticks;
				return;
			}
			if (ticks - askedAt > WAIT_LIMIT) {
				stage = 3;
			} else if (ticks % 200 == 100) {
				body.setMood(Mood.QUESTION, 40); // a patient, soft reminder
			}
		} else if (stage == 2) {
			if (ticks - askedAt > 60) {
				stage = 3;
			}
		}
	}

	/** At the spot: stop, show the love mood and the petition phrase, lodge the petition. */
	private void arrive(ServerLevel level, WarVillager body) {
		// Erasing the walk target and stopping navigation makes the villager halt where it is,
		// even when it arrives by timeout.
		body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		body.getNavigation().stop();
		body.setMood(Mood.LOVE, 60);
		body.setPhrase("elnofen.realm.phrase.petition", 100);
		body.swing(InteractionHand.MAIN_HAND);
		ColonyState colony = ColonyManager.colonyOf(body);
		questionId = colony == null ? -2 : Petitions.ask(level, colony, body);
		askedAt = ticks;
		stage = 1;
	}

	@Override
	protected void stop(ServerLevel level, WarVillager body, long timestamp) {
		// Releases the claim and the walk target whichever way the run ended.
		Duty.release(body, Duty.Kind.ERRAND);
		body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		spot = null;
	}
}
