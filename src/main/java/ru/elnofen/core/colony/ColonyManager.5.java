package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;

public final class ColonyManager {
	private static final Logger LOGGER = LogUtils.getLogger();

	private final Map<Integer, ColonyRuntime> runtimes = new HashMap<>();

	/**
	 * Only the first base of a player is reported at once. A sighting away from a known base must
	 * be seen again near the same spot at least 1200 ticks later before the base moves.
	 */
	public void reportPlayerBase(ServerLevel level, ColonyState colony, BlockPos placed, WarVillager reporter) {
		long tick = level.getGameTime();
		ColonyRuntime rt = runtime(colony);
		UUID owner = clusterOwner(rt, placed);
		// With no placed blocks nearby, the sighting is blamed on the colony's campaign enemy.
		if (owner == null)
			owner = colony.campaignEnemy;
		if (owner == null || !Relations.stage(colony, owner).atLeast(Relations.Stage.WARY))
			return;
		BlockPos known = colony.enemyBase(owner);
		// Sightings within 96 blocks of the known base only refresh it and trigger no reaction
		// below.
		boolean already = known != null && WarMachine.flatCloser(known, placed, 96.0);
		if (already) {
			colony.noteBaseHit(owner, tick);
			markDirty(level);
		} else if (rt.pendingBasePos != null && owner.equals(rt.pendingBaseOwner)
				&& WarMachine.flatCloser(rt.pendingBasePos, placed, 24.0)) {
			// The pending tick is not reset here, so the wait counts from the first sighting, not
			// the latest.
			if (tick - rt.pendingBaseTick < 20L * 60L) {
				return;
			}

			rt.pendingBasePos = null;
			rt.pendingBaseOwner = null;
			WarMachine.baseFound(level, colony, owner, placed, 2, tick);
		} else {
			rt.pendingBasePos = placed.immutable();
			rt.pendingBaseTick = tick;
			rt.pendingBaseOwner = owner;
			// A sighting away from an already known base needs a second confirmation
			if (known != null) {
				LOGGER.info("elnofen: {} постройки игрока {} у {} дальше прежней базы — ждём второго подтверждения",
						colony, owner, placed.toShortString());
				return;
			}
			rt.pendingBasePos = null;
			rt.pendingBaseOwner = null;
			WarMachine.baseFound(level, colony, owner, placed, 2, tick);
		}
		// Only a newly found or moved base gets the moods, sound, announcement and taunt below.
		if (already)
			return;

		reporter.setMood(Mood.EYE, 60);
		level.playSound(null, reporter.blockPosition(), SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 1.0F, 0.8F);
		for (WarVillager nearby : level.getEntitiesOfClass(WarVillager.class, reporter.getBoundingBox().inflate(14.0),
				v -> v != reporter && v.isAlive())) {
			nearby.setMood(Mood.SURPRISED, 40);
			nearby.getLookControl().setLookAt(Vec3.atCenterOf(placed));
		}
		announce(level, placed,
				Component.translatable("elnofen.colony.base_spotted", directionName(colony.altarPos, placed),
						(int) Math.sqrt(colony.altarPos.distSqr(placed))),
				1);
		taunt(level, colony, "base");
		LOGGER.info("elnofen: постройки игрока {} замечены у {}", owner, placed.toShortString());
	}

	// Owner with the most player-placed blocks near the given position
	private @Nullable UUID clusterOwner(ColonyRuntime rt, BlockPos center) {
		if (rt.playerBlockOwner.isEmpty())
			return null;
		Map<UUID, Integer> votes = new HashMap<>();
		for (Map.Entry<BlockPos, UUID> e : rt.playerBlockOwner.entrySet()) {
			if (e.getKey().closerThan(center, 8.0))
				votes.merge(e.getValue(), 1, Integer::sum);
		}
		UUID best = null;
		int bv = 0;
		for (Map.Entry<UUID, Integer> e : votes.entrySet()) {
			if (e.getValue() > bv) {
				bv = e.getValue();
				best = e.getKey();
			}
		}
		return best;
	}

	private void vandalismSeen(ServerLevel level, ColonyState colony, Player vandal, BlockPos pos,
			List<WarVillager> witnesses) {
		long tick = level.getGameTime();
		for (WarVillager v : witnesses) {
			v.getLookControl().setLookAt(Vec3.atCenterOf(pos));
			v.setMood(v.getJob().isWarParty() ? Mood.ANGRY : Mood.SHOCK, 60);
			v.detectNow(vandal, tick);
		}
		if (!witnesses.isEmpty()) {
			WarVillager voice = witnesses.get(0);
			voice.say(Speech.phrase(100, new Mood[] { Mood.SHOCK, Mood.NO }));
			Crime.rumour(level, colony, voice, vandal, new Mood[] { Mood.SHOCK, Mood.EYE }, tick);
			level.playSound(null, voice.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0F, 0.9F);
			taunt(level, colony, "vandal", voice, 100L);
		}
	}

	public void onBlockBroken(ServerLevel level, Player player, BlockPos pos, BlockState old) {
		for (ColonyState colony : colonies(level)) {
			// Breaking the altar block itself is left to other handling.
			if (colony.destroyed || colony.asleep || pos.equals(colony.altarPos))
				continue;
			for (Building b : colony.buildings) {
				if (b.state == Building.State.PLANNED || b.state == Building.State.DESTROYED)
					continue;
				boolean hit;
				if (b.type.isRing()) {
					// Ring hits also need the block within 12 levels of the altar height.
					hit = TownPlanner.onRing(colony, b, pos, 3.0) && Math
							.abs(pos.getY() - colony.altarPos.getY()) <= 12;
				} else {
					hit = b.contains(pos, 1, b.height());
				}
				if (!hit)
					continue;
				long tick = level.getGameTime();
				List<WarVillager> witnesses = Observers.unseen(player) ? List.of()
						: Witness.all(level, colony, pos, player, tick, 6);
				if (witnesses.isEmpty()) {
					// Unwitnessed damage schedules a check between tick-200 and tick+599. Max
					// keeps an earlier scheduled check from being pushed back.
					b.lastCheckTick = Math.max(b.lastCheckTick, tick - 600L + 400L
							+ level.getRandom().nextInt(800));
					ColonyRuntime crt = runtime(colony);
					Witness.remember(crt, pos, player.getUUID(), false, tick);
					if (old != null && pos.getY() <= colony.altarPos.getY() + 1 && RoadPlanner.isRoad(old)) {
						// Road columns are keyed with y=0, so only one broken road block is kept
						// per column.
						crt.roadColumns.put(BlockPos.asLong(pos.getX(), 0, pos.getZ()), old);
					}
					// Only the first building hit is handled, across all colonies.
					return;
				}
				// A witnessed hit cancels any pending check.
				b.lastCheckTick = -1L;
				colony.threat = Math.min(100, colony.threat + 2);
				WarMachine.reportPlayer(level, colony, player.blockPosition(), false, null);
				vandalismSeen(level, colony, player, pos, witnesses);
				if (citadel(b.type) || b.type.isRing()) {
					long now = level.getGameTime();
					// Citadel and ring hits add 3 more threat on top of the 2 above, still capped
					// at 100.
					colony.threat = Math.min(100, colony.threat + 3);
					Relations.provoke(colony, now);
					if (b.type == BuildingType.ALTAR) {
						runtime(colony).altarHitTick = now;
					}

					Justice.disobey(level, colony, player.getUUID(), "citadel", now);
					Justice.accuse(level, colony, player.getUUID(), 8, now);
					raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
				}
				ColonyRuntime crt = runtime(colony);
				// The window starts at the first break and restarts after 200 ticks. 20 breaks
				// within one window raise an alarm and start a new window.
				if (crt.vandalWindowStart < 0L || tick - crt.vandalWindowStart > 200L) {
					crt.vandalWindowStart = tick;
					crt.vandalCount = 0;
				}
				if (++crt.vandalCount >= 20) {
					crt.vandalCount = 0;
					crt.vandalWindowStart = tick;
					Justice.disobey(level, colony, player.getUUID(), "vandal", tick);
					raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
				}
				if (tick - crt.vandalMsgTick > 60L) {
					crt.vandalMsgTick = tick;
					actionbarNear(level, b.center(),
							Component.translatable("elnofen.colony.vandalism",
									Component.translatable(b.type.translationKey()),
									(int) (b.integrity * 100.0F)));
				}
				changeReputation(level, colony, player.getUUID(), -1);
				return;
			}

			// The first colony whose town radius plus 6 contains the block consumes the event,
			// even when the block is neither road nor terrain.
			if (old != null && pos.closerThan(colony.altarPos, TownPlanner.townRadius(colony) + 6.0)) {
				boolean road = RoadPlanner.isRoad(old);
				if (road || (Plans.isTerrain(old) && pos.getY() >= colony.altarPos.getY() - 6)) {
					ColonyRuntime crt = runtime(colony);
					long now = level.getGameTime();
					if (road)
						crt.roadColumns.put(BlockPos.asLong(pos.getX(), 0, pos.getZ()), old);
					Witness.remember(crt, pos, player.getUUID(), true, now);
					if (!Observers.unseen(player)) {
						WarVillager seen = Witness.find(level, colony, pos, player, now);
						if (seen != null) {
							seen.getLookControl().setLookAt(Vec3.atCenterOf(pos));
							seen.setMood(Mood.NO, 40);
							seen.detectNow(player, now);
							if (now - crt.vandalMsgTick > 200L) {
								crt.vandalMsgTick = now;
								taunt(level, colony, road ? "pothole" : "vandal", seen, 200L);
							}
						}
					}
				}
				return;
			}
		}
	}

	public StructurePlan plan(ServerLevel level, ColonyState colony, Building building) {
		int lvl = building.planLevel();
		ColonyRuntime rt = runtime(colony);
		// The cache stays valid while the building's plan level and origin are unchanged.
		ColonyRuntime.CachedPlan cached = rt.planCache.get(building.id);
		boolean fresh = cached != null && cached.level() == lvl && cached.origin().equals(building.origin);
		if (fresh && !cached.dry())
			return cached.plan();
		if (!planLoaded(level, colony, building)) {
			// With chunks still unloaded, a matching dry plan is reused. It is replaced by a full
			// plan once the chunks load.
			if (fresh)
				return cached.plan();
			StructurePlan dry = Plans.dryPlan(level, colony, building);
			rt.planCache.put(building.id, new ColonyRuntime.CachedPlan(lvl, building.origin, dry, true));
			return dry;
		}
		// Only full plans are charged to the tick budget.
		TickBudget.spend(planCost(colony, building));
		StructurePlan plan = Plans.plan(level, colony, building);
		rt.planCache.put(building.id, new ColonyRuntime.CachedPlan(lvl, building.origin, plan, false));
		return plan;
	}

	/**
	 * Ring example: r=20 gives 125 circumference blocks, *20 = 2500, /40 = 62, so cost 102. The
	 * cost is always between 40 and 1240.
	 */
	public static int planCost(ColonyState colony, Building building) {
		if (building.type.isRing()) {
			int r = TownPlanner.ringRadius(colony, building);
			long blocks = (long) (Math.PI * 2.0 * r) * (building.type == BuildingType.MOAT ? 40L : 20L);
			return 40 + (int) Math.min(1200L, blocks / 40L);
		}

		// Height is clamped to 9..18. Example: a 7x7 footprint with h=9 gives 810 + 1331 cells,
		// /40 = 53, cost 93.
		long h = Math.max(9, Math.min(building.type.height(building.planLevel()), 18));
		long cells = (building.footprintX() + 2L) * (building.footprintZ() + 2L) * (h + 1L)
				+ (building.footprintX() + 4L) * (building.footprintZ() + 4L) * (h + 2L);
		return 40 + (int) Math.min(1200L, cells / 40L);
	}

	/**
	 * Returns null when the cached plan is missing or stale. The result may be a dry plan.
	 */
	public StructurePlan cachedPlan(ColonyState colony, Building building) {
		ColonyRuntime.CachedPlan cached = runtime(colony).planCache.get(building.id);
		return cached != null && cached.level() == building.planLevel() && cached.origin().equals(building.origin)
				? cached.plan()
				: null;
	}

	public Building buildingContaining(ColonyState colony, BlockPos pos) {
		if (colony == null || pos == null)
			return null;
		for (Building b : colony.buildings) {
			if (!b.type.isRing() && b.isFunctional() && b.contains(pos, 0, b.height())) {
				return b;
			}
		}
		return null;
	}

	public static boolean planLoaded(ServerLevel level, ColonyState colony, Building building) {
		int minX, minZ, maxX, maxZ;
		if (building.type.isRing()) {
			// Ring bounds are a square around the altar, 4 blocks wider than the ring.
			int r = TownPlanner.ringRadius(colony, building) + 4;
			minX = colony.altarPos.getX() - r;
			minZ = colony.altarPos.getZ() - r;
			maxX = colony.altarPos.getX() + r;
			maxZ = colony.altarPos.getZ() + r;
		} else {
			int margin = 2;
			minX = building.origin.getX() - margin;
			minZ = building.origin.getZ() - margin;
			maxX = building.origin.getX() + building.footprintX() + margin;
			maxZ = building.origin.getZ() + building.footprintZ() + margin;
			switch (building.facing) {
				case NORTH -> minZ -= 6;
				case SOUTH -> maxZ += 6;
				case WEST -> minX -= 6;
				// Covers EAST and any other facing.
				default -> maxX += 6;
			}
		}
		// The arithmetic shift floors negative coordinates, so it gives correct chunk indices.
		for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
			for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
				if (!level.hasChunk(cx, cz)) {
					return false;
				}
			}
		}
		return true;
	}

	public void invalidatePlan(ColonyState colony, int buildingId) {
		ColonyRuntime rt = runtime(colony);
		rt.planCache.remove(buildingId);
		rt.guardPostsDirty = true;
	}

	/**
	 * Drops the id from every colony's cache and marks every colony's guard posts dirty.
	 */
	public void invalidatePlan(int buildingId) {
		for (ColonyRuntime rt : runtimes.values()) {
			rt.planCache.remove(buildingId);
			rt.guardPostsDirty = true;
		}
	}
}
