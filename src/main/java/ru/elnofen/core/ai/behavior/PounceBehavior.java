package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Height changes toward the attack target. With the target within six blocks horizontally:
 * if it stands three or more blocks higher, the villager tries to build a step toward it;
 * if it stands 3 to 16 blocks lower and a water drop is allowed (or the job can do an MLG
 * drop), the villager jumps off toward a free spot next to it.
 */
public final class PounceBehavior extends Behavior<WarVillager> {

	private int ticks;

	/** Set once the villager has jumped off. */
	private boolean jumped;

	/** Ends the behavior on the next check. */
	private boolean done;

	public PounceBehavior() {
		// Needs an attack target and runs between 40 and 200 ticks.
		super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_PRESENT), 40, 200);
	}

	/**
	 * Block-level height difference. Positive means the target is higher.
	 */
	private static int dy(WarVillager body, LivingEntity target) {
		return target.blockPosition().getY() - body.blockPosition().getY();
	}

	/**
	 * Squared horizontal distance. 36.0 corresponds to 6 blocks.
	 */
	private static double flat(WarVillager body, LivingEntity target) {
		double dx = target.getX() - body.getX();
		double dz = target.getZ() - body.getZ();
		return dx * dx + dz * dz;
	}

	private static LivingEntity target(WarVillager body) {
		LivingEntity mob = body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
		return mob == null || !mob.isAlive() ? null : mob;
	}

	private static boolean mayDrop(ColonyState colony, WarVillager body) {
		return WarVillager.mlgJob(body.getJob()) || Economy.canWaterDrop(colony);
	}

	@Override
	protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
		// Checks once every 10 brain ticks and never while panicking, retreating or sleeping.
		if (body.brainTicks() % 10 != 5 || body.isPanicking() || body.isRetreating() || body.isSleeping()) {
			return false;
		}
		ColonyState colony = ColonyManager.colonyOf(body);
		LivingEntity foe = target(body);
		if (colony == null || foe == null || flat(body, foe) > 36.0) { // 6 blocks out
			return false;
		}
		int d = dy(body, foe);
		if (d >= 3) {
			return true; // high ground attempt
		}
		// A drop starts only from solid ground, with the target 3 to 16 blocks lower.
		return d <= -3 && d >= -16 && mayDrop(colony, body) && body.onGround();
	}

	@Override
	protected void start(ServerLevel level, WarVillager body, long timestamp) {
		ticks = 0;
		jumped = false;
		done = false;
		body.setMood(Mood.SWORD, 40);
	}

	@Override
	protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
		return !done && !body.isPanicking() && !body.isSleeping() && target(body) != null;
	}

	@Override
	protected void tick(ServerLevel level, WarVillager body, long timestamp) {
		ticks++;
		LivingEntity foe = target(body);
		ColonyState colony = ColonyManager.colonyOf(body);
		if (foe == null || colony == null) {
			done = true;
			return;
		}
		if (jumped) {
			// After the jump: give the fall time, then end.
			if (ticks > 40) {
				done = true;
			}
			return;
		}
		// Acts once every 10 ticks.
		if (ticks % 10 != 0) {
			return;
		}
		int d = dy(body, foe);
		double dx = flat(body, foe);
		// Ends when the target leaves 6 blocks or is within one block of height. A difference of
		// exactly 2 matches neither branch and runs out at 160 ticks.
		if (dx > 36.0 || Math.abs(d) <= 1) {
			done = true;
			return;
		}
		if (d >= 3) {
			// Climb: place a step toward the target, otherwise walk toward it.
			if (NavTuning.tryBuildStep(level, colony, body, foe.blockPosition(), timestamp)) {
				ColonyManager.get().runtime(colony).siegePlaced++;
			} else {
				BehaviorHelper.walkTo(body, foe.blockPosition(), 0.65F, 1);
				// Gives up climbing after 120 ticks without placing a step.
				if (ticks > 120) {
					done = true;
				}
			}
			return;
		}
		// Drop: jump off toward a free spot next to the target.
		if (d <= -3 && d >= -16 && mayDrop(colony, body)) {
			BlockPos landing = ColonyManager.freeSpotNear(level, foe.blockPosition(), 2);
			// Never lands on the target's own block.
			if (landing != null && !landing.equals(foe.blockPosition()) && NavTuning.jumpOff(level, body, landing)) {
				jumped = true;
				// Restarts the count, so the 40-tick fall wait is measured from the jump.
				ticks = 0;
				body.setMood(Mood.SWORD, 40);
				return;
			}
		}
		if (ticks > 160) {
			done = true;
		}
	}

	@Override
	protected void stop(ServerLevel level, WarVillager body, long timestamp) {
		jumped = false;
		done = false;
	}
}
