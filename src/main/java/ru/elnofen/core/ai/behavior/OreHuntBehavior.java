/*
 * Sends miner and sapper villagers to break iron ore near the colony's mine while
 * Armory.ironHungry reports the colony needs it, crediting iron for each ore broken.
 * checkExtraStartConditions refills a shared per-colony vein set through scan, then claims the
 * best usable entry with pick and removes it from that set. start walks toward the claim. Each
 * tick then mines it, keeps walking, or, once the villager stops moving, opens a three-block-high
 * step cell with nextStep and digStep. The ironHunters map in ColonyRuntime is keyed by entity id,
 * refreshed every tick and cleared in stop, and it caps how many villagers hunt at once.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Armory;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Iron ore hunter. When the colony is short on iron, miner and sapper villagers walk to
 * iron ore around the mine and break it, digging through obstacles on the way. The vein
 * list is shared per colony and is rescanned at most once per {@link #SCAN_PERIOD}.
 */
public final class OreHuntBehavior extends Behavior<WarVillager> {

	/**
	 * Scan limits: a circle of radius 48 around the center, 32 blocks below the surface, and at
	 * most 64 newly added positions per scan.
	 */
	public static final int SCAN_RADIUS = 48;
	public static final int SCAN_DEPTH = 32;
	public static final int VEIN_CAP = 64;
	/**
	 * Caps hunters per colony at two. SCAN_PERIOD is the minimum gap in ticks between scans,
	 * measured from ColonyRuntime.ironScanTick.
	 */
	public static final int HUNTERS_MAX = 2;
	public static final long SCAN_PERIOD = 1200L;
	/**
	 * SCAN_COST is taken from TickBudget before a scan may run. HUNTER_STALE frees a hunter slot
	 * whose timestamp has not been refreshed for more than 100 ticks.
	 */
	private static final int SCAN_COST = 40;
	private static final long HUNTER_STALE = 100L;
	/**
	 * Stuck detection is sampled through TickSlots.every(body, 5), so the limit is compared as
	 * STUCK_LIMIT / 5 = 8 samples. The run ends once fails exceeds 24.
	 */
	private static final int STUCK_LIMIT = 40;
	private static final int FAILS_MAX = 24;

	// Cooldown for the "ore_vein" taunt.
	private static final long TAUNT_COOLDOWN = 1200L;

	/**
	 * The claimed ore, already removed from the shared vein set. When it is null, canStillUse ends
	 * the behavior.
	 */
	private BlockPos vein;
	/**
	 * Start checks return false until this game tick, which spaces them 60 ticks apart.
	 */
	private long nextCheck;
	private int stuck;
	/**
	 * One-element holder so BehaviorHelper.stuckTicks can keep the last sampled position between
	 * calls. Setting it to null restarts the sampling.
	 */
	private final Vec3[] lastPos = new Vec3[1];
	private int fails;
	// Obstacle-stair state.
	private BlockPos step;
	/**
	 * Values 0, 1 and 2 select the block two above the step cell, one above it and the cell
	 * itself. A value above 2 means the cell is open.
	 */
	private int stepStage;
	/**
	 * Tick of the last walk order, or -1 until one is issued. Walk orders are reissued every 40
	 * ticks.
	 */
	private long walkTick = -1L;

	public OreHuntBehavior() {
		// No memory requirements. The run lasts between 400 and 3600 ticks.
		super(Map.of(), 400, 3600);
	}

	/**
	 * Raw iron blocks count as ore as well, both when scanning and when checking that a claimed
	 * vein still exists.
	 */
	public static boolean isIronOre(BlockState state) {
		return state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE) || state.is(Blocks.RAW_IRON_BLOCK);
	}

	private static boolean eligible(WarVillager body, ColonyState colony) {
		Job job = body.getJob();
		if (job != Job.MINER && job != Job.SAPPER) {
			return false;
		}
		// During a war every sapper is withheld, but a miner is withheld only when it is in the
		// war party.
		return !(colony.warActive() && (job == Job.SAPPER || body.inWarParty(colony)));
	}

	@Override
	protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
		long now = level.getGameTime();
		if (now < nextCheck) {
			return false;
		}
		// Set before the remaining checks so that a failing check also waits the full 60 ticks.
		nextCheck = now + 60L;
		if (body.needsDeposit() || body.isRetreating() || body.isPanicking() || BehaviorHelper.busy(body)
				|| !Balance.mobGriefing()) {
			return false;
		}
		ColonyState colony = ColonyManager.colonyOf(body);
		if (colony == null || colony.destroyed || !eligible(body, colony) || WorkReserve.alarmStopsWork(level, colony, body)) {
			return false;
		}
		if (!Armory.ironHungry(colony)) {
			return false;
		}
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		// Prunes stale hunters before counting, then refuses a third villager while still letting
		// one that is already listed continue.
		rt.ironHunters.values().removeIf(t -> now - t > HUNTER_STALE);
		if (rt.ironHunters.size() >= HUNTERS_MAX && !rt.ironHunters.containsKey(body.getId())) {
			return false;
		}
		// Scans only when the set is empty and either no scan has run yet (a negative tick) or the
		// period has passed. A short tick budget fails this start attempt, which is retried 60
		// ticks later.
		if (rt.ironVeins.isEmpty() && (rt.ironScanTick < 0 || now - rt.ironScanTick >= SCAN_PERIOD)) {
			if (!TickBudget.take(SCAN_COST)) {
				return false;
			}
			rt.ironScanTick = now;
			scan(level, colony, rt);
		}
		BlockPos pick = pick(level, colony, rt, body);
		if (pick == null) {
			// Entries remain but none is usable, for example unloaded or failing the hazard check.
			// Once the period has passed the set is cleared, so a later check takes the rescan
			// branch.
			if (!rt.ironVeins.isEmpty() && rt.ironScanTick >= 0 && now - rt.ironScanTick >= SCAN_PERIOD) {
				rt.ironVeins.clear(); // exhausted - rescan next period
			}
			return false;
		}
		// Removing the claim from the shared set keeps other hunters from choosing the same block.
		rt.ironVeins.remove(pick);
		vein = pick;
		return true;
	}

	/** Center of the search: mine first, then quarry, then altar. */
	private static BlockPos center(ColonyState colony) {
		Building best = null;
		for (Building b : colony.buildings) {
			if (b.state == Building.State.DESTROYED) {
				continue;
			}
			// A mine is taken at once and ends the loop. A quarry replaces an earlier pick only if
			// that pick is not a mine: with quarries A then B, B wins; with a quarry then a mine,
			// the mine wins.
			if (b.type == BuildingType.MINE || (b.type == BuildingType.QUARRY && (best == null || best.type != BuildingType.MINE))) {
				best = b;
				if (b.type == BuildingType.MINE) {
					break;
				}
			}
		}
		// Falls back to the altar when no live mine or quarry exists. If that is null too, scan
		// returns without scanning.
		return best == null ? colony.altarPos : best.center();
	}

	/** Scans loaded chunks around the center: every second column, down to SCAN_DEPTH below the surface. */
	static void scan(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
		BlockPos c = center(colony);
		if (c == null) {
			return;
		}
		int found = 0;
		int minY = level.getMinY();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// Chunk bounds are block bounds shifted right by 4: a center x of 100 spans blocks 52 to
		// 148, which is chunks 3 to 9. Chunks that getChunkNow does not return are skipped.
		for (int cx = (c.getX() - SCAN_RADIUS) >> 4; cx <= (c.getX() + SCAN_RADIUS) >> 4 && found < VEIN_CAP; cx++) {
			for (int cz = (c.getZ() - SCAN_RADIUS) >> 4; cz <= (c.getZ() + SCAN_RADIUS) >> 4 && found < VEIN_CAP; cz++) {
				LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
				if (chunk == null) {
					continue;
				}
				// stride 2 on both axes
				for (int x = cx << 4; x < (cx << 4) + 16 && found < VEIN_CAP; x += 2) {
					for (int z = cz << 4; z < (cz << 4) + 16 && found < VEIN_CAP; z += 2) {
						int dx = x - c.getX();
						int dz = z - c.getZ();
						if (dx * dx + dz * dz > SCAN_RADIUS * SCAN_RADIUS) {
							continue;
						}
						int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
						// Reads from the heightmap top down to 32 blocks below it inclusive,
						// clamped at the world bottom, so each column holds up to 33 blocks.
						int bottom = Math.max(minY, top - SCAN_DEPTH);
						for (int y = top; y >= bottom; y--) {
							cursor.set(x, y, z);
							if (!isIronOre(chunk.getBlockState(cursor))) {
								continue;
							}
							// The cursor is reused, so it is copied before storing. found counts
							// only positions newly added, and player-placed ore is never stored.
							BlockPos ore = cursor.immutable();
							if (!rt.playerBlocks.contains(ore) && rt.ironVeins.add(ore)) {
								found++;
							}
						}
					}
				}
			}
		}
	}

	/** Nearest claimable vein (horizontal distance plus vertical penalty); prunes dead entries. */
	private BlockPos pick(ServerLevel level, ColonyState colony, ColonyRuntime rt, WarVillager body) {
		BlockPos here = body.blockPosition();
		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;
		Iterator<BlockPos> it = rt.ironVeins.iterator();
		while (it.hasNext()) {
			BlockPos pos = it.next();
			boolean loaded = ColonyManager.isLoaded(level, pos);
			// Drops an entry if it is player-placed, or if it is loaded and no longer ore.
			// Unloaded or hazardous entries stay in the set for later picks.
			if (rt.playerBlocks.contains(pos) || (loaded && !isIronOre(level.getBlockState(pos)))) {
				it.remove();
				continue;
			}
			if (!loaded || Hazards.digCheck(level, pos, colony) != Hazards.Dig.OK) {
				continue;
			}
			double dx = pos.getX() - here.getX();
			double dz = pos.getZ() - here.getZ();
			// Each block the vein lies below the villager adds 3. A vein 10 blocks away and 4
			// lower scores 10 + 12 = 22, so a vein 20 blocks away on the same level (score 20)
			// wins.
			double score = Math.sqrt(dx * dx + dz * dz) + 3.0 * Math.max(0, here.getY() - pos.getY());
			if (score < bestScore) {
				bestScore = score;
				best = pos;
			}
		}
		return best;
	}

	@Override
	protected void start(ServerLevel level, WarVillager body, long timestamp) {
		stuck = 0;
		fails = 0;
		step = null;
		stepStage = 0;
		lastPos[0] = null;
		walkTick = -1L;
		// Stays on duty until stop clears it.
		body.setOnDuty(true);
		BehaviorHelper.walkToNow(body, vein, 0.55F, 2);
	}

	@Override
	protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
		// Each failed step adds 6, so the fifth failure (30) ends the run, while four failures
		// leave fails at exactly 24.
		if (vein == null || fails > FAILS_MAX || body.isRetreating() || body.isPanicking() || BehaviorHelper.busy(body)) {
			return false;
		}
		ColonyState colony = ColonyManager.colonyOf(body);
		return colony != null && !colony.destroyed && eligible(body, colony) && !WorkReserve.stopsWork(level, colony, body);
	}

	@Override
	protected void tick(ServerLevel level, WarVillager body, long now) {
		ColonyState colony = ColonyManager.colonyOf(body);
		if (colony == null || vein == null) {
			vein = null;
			return;
		}
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		// Refreshed every tick so this hunter's slot never goes stale while it runs.
		rt.ironHunters.put(body.getId(), now);
		// A vein that is unloaded or already gone clears the claim, and canStillUse then ends the
		// run.
		if (!ColonyManager.isLoaded(level, vein) || !isIronOre(level.getBlockState(vein))) {
			vein = null;
			return;
		}
		BlockPos here = body.blockPosition();
		// A distSqr of at most 12 is about 3.5 blocks, with no more than 2 blocks of height
		// difference.
		if (here.distSqr(vein) <= 12.0 && Math.abs(vein.getY() - here.getY()) <= 2) {
			mine(level, body, colony, now);
			return;
		}
		// An open step is finished before any walking resumes.
		if (step != null) {
			digStep(level, body, colony, rt);
			return;
		}
		if (walkTick < 0 || now - walkTick >= 40) {
			walkTick = now;
			BehaviorHelper.walkToNow(body, vein, 0.55F, 2);
		}
		if (!TickSlots.every(body, 5)) {
			return;
		}
		stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
		// After 8 stuck samples the villager tries a step. If no step is possible it adds 6 fails.
		if (stuck >= STUCK_LIMIT / 5) {
			stuck = 0;
			step = nextStep(level, colony, rt, here);
			stepStage = 0;
			if (step == null) {
				fails += 6;
			}
		}
	}

	private void mine(ServerLevel level, WarVillager body, ColonyState colony, long now) {
		// A result of 0 counts as a failure worth 4 fails and 2 means the ore broke. Any other
		// result leaves state as it is, so the next tick keeps digging.
		int r = NavTuning.digStep(level, colony, body, vein, Economy.DigMode.FULL);
		body.workMood(Mood.PICK);
		if (r == 0) {
			fails += 4;
			return;
		}
		if (r == 2) {
			// The base yield is 2 with BLAST_FURNACE research and 1 without, and it passes through
			// LifePerk.thriftyYield before it is credited.
			int n = LifePerk.thriftyYield(body, colony.has(Research.BLAST_FURNACE) ? 2 : 1);
			Economy.credit(colony, Resource.IRON, n, "mine");
			colony.stat("ore_hunted", 1);
			body.addXp(2);
			body.setMood(Mood.STAR, 40);
			level.playSound(null, vein, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.6F, 1.4F);
			ColonyManager.get().taunt(level, colony, "ore_vein", body, TAUNT_COOLDOWN);
			// Clearing the claim ends the run at the next canStillUse.
			vein = null;
		}
	}

	/** Next step cell along the dominant axis toward the vein; steps down when the vein is more than one block lower. */
	private BlockPos nextStep(ServerLevel level, ColonyState colony, ColonyRuntime rt, BlockPos here) {
		// Moves along the larger horizontal axis only, with ties going to x. For dx=5, dz=-3 the
		// step goes one block east.
		int dx = vein.getX() - here.getX();
		int dz = vein.getZ() - here.getZ();
		int dy = vein.getY() - here.getY();
		int sx = Integer.signum(dx);
		int sz = Integer.signum(dz);
		if (Math.abs(dx) >= Math.abs(dz)) {
			sz = 0;
		} else {
			sx = 0;
		}
		if (sx == 0 && sz == 0) {
			sx = 1; // vein straight above/below: open the corridor east
		}
		// Steps down one block only when the vein is at least two blocks lower.
		int sy = dy < -1 ? -1 : 0;
		BlockPos pos = here.offset(sx, sy, sz);
		if (rt.playerBlocks.contains(pos) || rt.playerBlocks.contains(pos.above()) || rt.playerBlocks.contains(pos.above(2))) {
			return null;
		}
		Hazards.Dig below = Hazards.digCheck(level, pos.below(), colony);
		if (below == Hazards.Dig.LAVA || below == Hazards.Dig.WATER) {
			return null;
		}
		// A floor one or two blocks below is accepted, so a step may include a one-block drop.
		return level.getBlockState(pos.below()).isSolid() || level.getBlockState(pos.below(2)).isSolid() ? pos : null;
	}

	private void digStep(ServerLevel level, WarVillager body, ColonyState colony, ColonyRuntime rt) {
		// Clears from the top down: two above, then one above, then the cell itself.
		BlockPos target = stepStage == 0 ? step.above(2) : (stepStage == 1 ? step.above() : step);
		BlockState state = level.getBlockState(target);
		// Air, or the claimed vein itself, is skipped without digging. The vein is left for mine.
		if (!state.isSolid() || (isIronOre(state) && target.equals(vein))) {
			stepStage++;
		} else if (rt.playerBlocks.contains(target)) {
			fails += 6; // player-placed block: give up this step
			step = null;
		} else {
			// As in mine, a result of 0 abandons the step and 2 advances the stage. Any other
			// value retries the same block next tick.
			int r = NavTuning.digStep(level, colony, body, target, Economy.DigMode.FULL);
			body.workMood(Mood.PICK);
			if (r == 0) {
				fails += 6;
				step = null;
			} else if (r == 2) {
				stepStage++;
			}
		}
		// After all three stages the villager walks into the cell. Resetting walkTick postpones
		// the regular rewalk by 40 ticks, and clearing lastPos restarts stuck sampling.
		if (step != null && stepStage > 2) {
			BehaviorHelper.walkToNow(body, step, 0.55F, 0);
			walkTick = level.getGameTime();
			step = null;
			lastPos[0] = null;
		}
	}

	@Override
	protected void stop(ServerLevel level, WarVillager body, long timestamp) {
		// Releases the hunter slot at once rather than after HUNTER_STALE.
		body.rescueDig().reset(level, body);
		body.setOnDuty(false);
		ColonyState colony = ColonyManager.colonyOf(body);
		if (colony != null) {
			ColonyManager.get().runtime(colony).ironHunters.remove(body.getId());
		}
		vein = null;
		step = null;
	}
}
