package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Off-screen travel for colony members. A colony does not simulate the journey of its troops:
 * a {@link Trip} holds an arrival time computed from distance and a flat speed. Members are
 * absorbed into snapshots on departure and spawned again on arrival.
 *
 * <p>Four kinds of trip: a <b>march</b> against an enemy player, a runner's <b>report</b> to the
 * altar, a <b>return</b> home or to a tower, and a <b>scout</b> search around a point.</p>
 */
public final class ShadowMarch {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Travel speed in blocks per second. */
	public static final double SPEED = 4.0;
	/** Any trip takes at least 30 s. */
	public static final long MIN_TRAVEL = 600L;
	/** How long a march may take before it is called off. */
	public static final long MARCH_TIMEOUT = 48_000L;
	/** How long a march waits for the enemy base to load before landing near the enemy instead. */
	private static final long BASE_WAIT = 2400L;
	/** Beyond this distance troops travel in shadow rather than on foot. */
	public static final double FAR = 96.0;
	/** How far the enemy may move from the march target before the march follows him. */
	public static final double FIELD_LEASH = 480.0;
	/** How long a scout searches at the target. */
	public static final long SEARCH_MAX = 4_800L;
	/** Scout search radius: at the start and its cap. */
	private static final double SEARCH_START = 32.0;
	private static final double SEARCH_CAP = 192.0;
	/** Chunk ticket radius around landed troops. */
	private static final int FIELD_TICKET = 2;

	/** Landing distances from the target, tried in this order. */
	private static final double[] LANDING = {90.0, 80.0, 100.0, 64.0, 48.0};

	private static final String SCOUT_TRIP_KEY = "scout_trip_tick";

	private ShadowMarch() {
	}

	/** Travel time: distance at {@link #SPEED}, but no less than {@link #MIN_TRAVEL}. */
	public static long travelTicks(BlockPos from, BlockPos to) {
		double d = Math.sqrt(from.distSqr(to));
		// Ticks = blocks / 4 per second * 20. For 400 blocks that is 2000 ticks (100 s). For 100
		// blocks it is 500, raised to MIN_TRAVEL (600).
		return Math.max(MIN_TRAVEL, (long) (d / SPEED * 20.0));
	}

	/**
	 * Whether the target is far enough for troops to travel in shadow: it is not loaded, or it lies
	 * beyond {@link #FAR} and the straight path to it is not fully loaded.
	 **/
	public static boolean far(ServerLevel level, BlockPos from, BlockPos target) {
		// A missing endpoint never counts as far, so callers go on foot.
		if (from == null || target == null) {
			return false;
		}
		if (!ColonyManager.isLoaded(level, target)) {
			return true;
		}
		// Within FAR flat blocks troops always go on foot, even when the path crosses unloaded
		// chunks.
		if (WarMachine.flatCloser(from, target, FAR)) {
			return false;
		}
		return !pathLoaded(level, from, target);
	}

	/** Whether the chunk at every 16 blocks along the straight line is loaded. */
	private static boolean pathLoaded(ServerLevel level, BlockPos from, BlockPos to) {
		double dx = to.getX() - from.getX();
		double dz = to.getZ() - from.getZ();
		double len = Math.sqrt(dx * dx + dz * dz);
		// One sample per 16 blocks, at least one. Sampling starts at i = 1, so the start chunk is
		// never checked and the end point always is. For 40 blocks, steps = 2, at 20 and 40
		// blocks.
		int steps = Math.max(1, (int) (len / 16.0));
		for (int i = 1; i <= steps; i++) {
			int x = from.getX() + Mth.floor(dx * i / steps);
			int z = from.getZ() + Mth.floor(dz * i / steps);
			if (!level.hasChunk(x >> 4, z >> 4)) {
				return false;
			}
		}
		return true;
	}

	// --- inquiry ----------------------------------------------------------

	public static @Nullable Trip march(ColonyState colony) {
		for (Trip t : colony.trips) {
			if (t.kind == Kind.MARCH) {
				return t;
			}
		}
		return null;
	}

	/** A march is under way but has not landed yet. */
	public static boolean marching(ColonyState colony) {
		Trip t = march(colony);
		return t != null && !t.landed;
	}

	/** The march has landed in the field. */
	public static boolean landed(ColonyState colony) {
		Trip t = march(colony);
		return t != null && t.landed;
	}

	/** Whether {@code v} is one of the landed troops. */
	public static boolean inField(ColonyState colony, WarVillager v) {
		Trip t = march(colony);
		return t != null && t.landed && t.fielded.contains(v.getUUID());
	}

	/** Whether the march has landed and {@code v} stayed at home. */
	public static boolean stayHome(ColonyState colony, WarVillager v) {
		Trip t = march(colony);
		return t != null && t.landed && !t.fielded.contains(v.getUUID());
	}

	/** Where the march landed, or {@code null}. */
	public static @Nullable BlockPos anchor(ColonyState colony) {
		Trip t = march(colony);
		return t != null && t.landed ? t.landing : null;
	}

	/** Whether a scout trip is under way. */
	public static boolean scoutTripActive(ColonyState colony) {
		for (Trip t : colony.trips) {
			if (t.kind == Kind.SCOUT) {
				return true;
			}
		}
		return false;
	}

	// --- departure ---------------------------------------------------------

	/** Absorbs the villager and takes its snapshot out of the dormant list. */
	private static @Nullable MemberSnapshot shadow(ServerLevel level, ColonyState colony, WarVillager v) {
		UUID id = v.getUUID();
		Simulation.absorb(level, colony, v);
		// The snapshot is moved from the dormant list into the caller's trip, so a member is never
		// both dormant and travelling. null means absorb left no dormant record.
		MemberSnapshot snap = colony.dormantSnapshot(id);
		if (snap != null) {
			colony.dormant.remove(snap);
		}
		return snap;
	}

	// --- marches -------------------------------------------------------------

	/** Starts a march against {@code enemy}; the {@code party} is absorbed into snapshots. */
	public static boolean launchMarch(ServerLevel level, ColonyState colony, List<WarVillager> party,
									  BlockPos target, UUID enemy, long now) {
		if (enemy == null || target == null || colony.altarPos == null || party.isEmpty()) {
			return false;
		}
		// There can be only one march at a time.
		if (march(colony) != null) {
			return false;
		}
		Trip trip = new Trip(Kind.MARCH, colony.altarPos, target, now,
				now + travelTicks(colony.altarPos, target), now + MARCH_TIMEOUT, enemy, -1, null);
		// Party members that yield no snapshot are skipped. launched() refuses the march if none
		// remain.
		for (WarVillager v : new ArrayList<>(party)) {
			MemberSnapshot snap = shadow(level, colony, v);
			if (snap != null) {
				trip.troops.add(snap);
			}
		}
		return launched(level, colony, trip, now);
	}

	/** The same, but the troops are dormant snapshots taken straight from {@code colony.dormant}. */
	public static boolean launchMarchDormant(ServerLevel level, ColonyState colony, List<MemberSnapshot> troops,
											 BlockPos target, UUID enemy, long now) {
		if (enemy == null || target == null || colony.altarPos == null || troops.isEmpty()) {
			return false;
		}
		if (march(colony) != null) {
			return false;
		}
		Trip trip = new Trip(Kind.MARCH, colony.altarPos, target, now,
				now + travelTicks(colony.altarPos, target), now + MARCH_TIMEOUT, enemy, -1, null);
		for (MemberSnapshot snap : new ArrayList<>(troops)) {
			// Only snapshots actually present in the dormant list are taken, which prevents
			// launching a member twice.
			if (colony.dormant.remove(snap)) {
				trip.troops.add(snap);
			}
		}
		return launched(level, colony, trip, now);
	}

	private static boolean launched(ServerLevel level, ColonyState colony, Trip trip, long now) {
		// An empty party adds no trip and counts no march statistic.
		if (trip.troops.isEmpty()) {
			return false;
		}
		colony.trips.add(trip);
		colony.stat("marches", 1);
		ColonyManager.get().runtime(colony).invalidateAlive();
		ColonyManager.markDirty(level);
		ServerPlayer enemy = online(level, trip.enemy);
		if (enemy != null) {
			enemy.sendSystemMessage(Component.translatable("elnofen.colony.march_far",
					colony.displayName()));
		}
		LOGGER.info("elnofen: {} теневой марш: {} бойцов к {} ({} блоков, прибытие через {} с)",
				colony, trip.troops.size(), trip.target.toShortString(),
				(int) Math.sqrt(trip.from.distSqr(trip.target)),
				(trip.arrive - now) / 20);
		return true;
	}

	// --- runners, scouts and returns -------------------------------------------

	/** Sends a runner with a report home to the altar; the runner is absorbed. */
	public static boolean launchReport(ServerLevel level, ColonyState colony, WarVillager runner,
									   @Nullable UUID enemy, @Nullable LastSeen payload, int towerId, long now) {
		if (colony.altarPos == null) {
			return false;
		}
		// The position is read before shadow() absorbs the runner.
		BlockPos from = runner.blockPosition();
		MemberSnapshot snap = shadow(level, colony, runner);
		if (snap == null) {
			return false;
		}
		long arrive = now + travelTicks(from, colony.altarPos);
		// Timeout is arrival plus 6000 ticks (5 min).
		Trip trip = new Trip(Kind.REPORT, from, colony.altarPos, now, arrive, arrive + 6_000L,
				enemy, towerId, payload);
		trip.troops.add(snap);
		colony.trips.add(trip);
		ColonyManager.markDirty(level);
		LOGGER.info("elnofen: {} бегун {} ушёл в тень с докладом, дома через {} с",
				colony, snap.name(), (arrive - now) / 20);
		return true;
	}

	/** Sends a scout to search around {@code target}; at most one scout trip at a time and per 2400 ticks. */
	public static boolean launchScout(ServerLevel level, ColonyState colony, WarVillager scout, BlockPos target,
									  @Nullable UUID enemy, long now) {
		if (colony.altarPos == null || target == null || scoutTripActive(colony)) {
			return false;
		}
		// A new scout trip needs 2400 ticks (2 min) since the last one. The tick is stored as an
		// int capped at Integer.MAX_VALUE.
		if (now - colony.stat(SCOUT_TRIP_KEY) < 2400L) {
			return false;
		}
		BlockPos from = scout.blockPosition();
		MemberSnapshot snap = shadow(level, colony, scout);
		return snap != null && scoutLaunched(level, colony, snap, from, target, enemy, now);
	}

	/** The same, with a dormant scout that leaves from the altar. */
	public static boolean launchScoutDormant(ServerLevel level, ColonyState colony, MemberSnapshot scout,
											 BlockPos target, @Nullable UUID enemy, long now) {
		if (colony.altarPos == null || target == null || scoutTripActive(colony)) {
			return false;
		}
		if (now - colony.stat(SCOUT_TRIP_KEY) < 2400L) {
			return false;
		}
		// The scout must be in the dormant list; otherwise nothing is launched.
		return colony.dormant.remove(scout)
				&& scoutLaunched(level, colony, scout, colony.altarPos, target, enemy, now);
	}

	private static boolean scoutLaunched(ServerLevel level, ColonyState colony, MemberSnapshot snap,
										 BlockPos from, BlockPos target, @Nullable UUID enemy, long now) {
		long arrive = now + travelTicks(from, target);
		// Timeout: arrival, the full search time and a minute to spare.
		Trip trip = new Trip(Kind.SCOUT, from, target, now, arrive,
				arrive + SEARCH_MAX + 1_200L, enemy, -1, null);
		trip.troops.add(snap);
		colony.trips.add(trip);
		// The launch tick is recorded here, so the 2400-tick cooldown runs from launch, not from
		// the scout's return.
		colony.stats.put(SCOUT_TRIP_KEY, (int) Math.min(now, Integer.MAX_VALUE));
		colony.stat("scout_trips", 1);
		colony.scoutRequestTick = now;
		ColonyManager.get().runtime(colony).invalidateAlive();
		ColonyManager.markDirty(level);
		LOGGER.info("elnofen: {} разведчик {} ушёл в тень к {} ({} блоков, на месте через {} с)",
				colony, snap.name(), target.toShortString(),
				(int) Math.sqrt(from.distSqr(target)), (arrive - now) / 20);
		Component text = Component.translatable("elnofen.siege.scout_sent", colony.displayName());
		ColonyManager.announceNear(level, colony.altarPos, text, 1);
		WarMachine.toastEnemy(level, colony, enemy, "elnofen.siege.scout_sent.title", text, now);
		return true;
	}

	/** Sends a member back to the building {@code buildingId} in shadow. */
	public static boolean launchReturn(ServerLevel level, ColonyState colony, WarVillager v,
									   int buildingId, long now) {
		Building building = colony.building(buildingId);
		if (colony.altarPos == null || building == null) {
			return false;
		}
		BlockPos from = v.blockPosition();
		MemberSnapshot snap = shadow(level, colony, v);
		if (snap == null) {
			return false;
		}
		// With a null center this line would fail; launchReturn relies on every Building having a
		// center.
		long arrive = now + travelTicks(from, building.center());
		Trip trip = new Trip(Kind.RETURN, from, building.center(), now, arrive,
				arrive + 6_000L, null, buildingId, null);
		trip.troops.add(snap);
		colony.trips.add(trip);
		ColonyManager.get().runtime(colony).invalidateAlive();
		ColonyManager.markDirty(level);
		return true;
	}

	// --- heartbeat ------------------------------------------------------------

	public static void tick(ServerLevel level, ColonyState colony, long now) {
		if (colony.destroyed) {
			// The colony has fallen: all trips are dropped.
			if (!colony.trips.isEmpty()) {
				LOGGER.info("elnofen: {} пала — переходов снято: {}", colony, colony.trips.size());
				colony.trips.clear();
				ColonyManager.markDirty(level);
			}
			return;
		}
		if (colony.trips.isEmpty() || colony.altarPos == null) {
			return;
		}
		// Iterates over a copy because the handlers remove trips and can add new RETURN trips.
		// Trips added during this pass are first ticked on the next call.
		for (Trip trip : new ArrayList<>(colony.trips)) {
			// A trip can already be gone here because an earlier handler in this pass ended it,
			// for example through the field's war tick.
			if (!colony.trips.contains(trip)) {
				continue; // already removed while handling an earlier trip
			}
			switch (trip.kind) {
				case MARCH -> tickMarch(level, colony, trip, now);
				case REPORT -> tickReport(level, colony, trip, now);
				case RETURN -> tickReturn(level, colony, trip, now);
				case SCOUT -> tickScout(level, colony, trip, now);
			}
		}
	}

	/** The player, if online, alive, in this level and seen by observers. */
	static @Nullable ServerPlayer online(ServerLevel level, @Nullable UUID id) {
		if (id == null) {
			return null;
		}
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
		if (p == null || !p.isAlive() || p.level() != level || !Observers.seen(p)) {
			return null;
		}
		return p;
	}

	/** A march: on arrival it lands by the enemy base or near the enemy himself. */
	private static void tickMarch(ServerLevel level, ColonyState colony, Trip trip, long now) {
		// Landed: the war goes on in the field.
		if (trip.landed) {
			tickField(level, colony, trip, now);
			return;
		}
		// The timeout is checked before arrival, so a march whose enemy stays offline past the
		// timeout ends rather than waiting forever.
		if (now >= trip.timeout) {
			end(level, colony, trip, "таймаут похода", now);
			return;
		}
		if (now < trip.arrive) {
			return;
		}
		ServerPlayer enemy = online(level, trip.enemy);
		// An absent enemy holds the march at the arrival point, but the timeout above still
		// counts.
		if (enemy == null) {
			return; // the enemy is not online: wait
		}
		BlockPos spot = null;
		// A raid on the enemy base lands by the base, not by the player.
		BlockPos base = colony.enemyBase(trip.enemy);
		// A base run needs razeBase and a march target within 32 flat blocks of the known base.
		boolean baseRun = colony.razeBase && base != null && WarMachine.flatCloser(trip.target, base, 32.0);
		if (baseRun) {
			ticket(level, base, FIELD_TICKET);
			if (ColonyManager.isLoaded(level, base)) {
				spot = landing(level, base, colony.altarPos, trip, now, true);
			}
			if (spot == null) {
				// The base is not loaded yet: wait for it, but only for a while.
				if (trip.baseWaitSince < 0L) {
					trip.baseWaitSince = now;
				}
				if (now - trip.baseWaitSince < BASE_WAIT) {
					return;
				}
			}
		}
		if (spot == null) {
			// We are going to where the player is now, not to where he was when the march set out.
			BlockPos at = enemy.blockPosition();
			// The march re-targets only when the player is more than FIELD_LEASH (480) blocks from
			// the old target. timeout is final, so following him never extends the march's
			// deadline.
			if (!WarMachine.flatCloser(at, trip.target, FIELD_LEASH)) {
				long more = travelTicks(trip.target, at);
				trip.target = at.immutable();
				// Arrival is pushed back by the travel time from the old target to the player's
				// current position. With 800 blocks that is 800 / 4 * 20 = 4000 ticks.
				trip.arrive = now + more;
				LOGGER.info("elnofen: {} враг ушёл к {} — отряд идёт следом ещё {} с",
						colony, at.toShortString(), more / 20);
				WarMachine.toastEnemy(level, colony, trip.enemy, "elnofen.siege.following.title",
						Component.translatable("elnofen.siege.following", colony.displayName()), now);
				return;
			}
			spot = landing(level, at, colony.altarPos, trip, now, true);
		}
		if (spot == null) {
			// Landing site not loaded: the ticket keeps loading it, but the march gives up after a while.
			if (trip.loadSince >= 0L && now - trip.loadSince >= SEARCH_MAX / 2) {
				end(level, colony, trip, "площадка высадки не загрузилась", now);
			}
			return;
		}
		land(level, colony, trip, enemy, spot, now);
	}

	/** Adds a chunk ticket of {@code radius} around {@code at}. */
	private static void ticket(ServerLevel level, BlockPos at, int radius) {
		level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(at), radius);
	}

	/** Whether the march has landed near the enemy base during a base raid. */
	private static boolean atBase(ColonyState colony, Trip trip) {
		BlockPos base = colony.enemyBase(trip.enemy);
		return trip.landed && colony.razeBase && base != null && trip.landing != null
				&& WarMachine.flatCloser(trip.landing, base, 128.0);
	}

	/**
	 * Finds a landing spot around {@code around}, on the side facing {@code toward} (a random side
	 * when the two coincide). Each distance from {@link #LANDING} is tried straight and at ±0.45 and
	 * ±0.9 rad; only loaded chunks count, and the spot must be standable on the motion-blocking
	 * surface or one block above it. With {@code ticket}, when nothing is found the preferred spot gets
	 * a chunk ticket and the trip remembers when loading started.
	 */
	private static @Nullable BlockPos landing(ServerLevel level, BlockPos around, BlockPos toward,
											  Trip trip, long now, boolean ticket) {
		double dx = toward.getX() - around.getX();
		double dz = toward.getZ() - around.getZ();
		// Below one block of separation atan2 has no meaningful direction, so a random side is
		// used.
		double angle = dx * dx + dz * dz < 1.0
				? level.getRandom().nextDouble() * Math.PI * 2.0
				: Math.atan2(dz, dx);
		for (double dist : LANDING) {
			for (int k = 0; k < 5; k++) {
				// Heading offsets by k: 0, +0.45, -0.45, +0.9, -0.9 rad. Integer division makes (k
				// + 1) / 2 equal 1 for k = 1, 2 and 2 for k = 3, 4.
				double heading = angle + (k == 0 ? 0.0 : (k % 2 == 1 ? 1.0 : -1.0) * 0.45 * ((k + 1) / 2));
				BlockPos base = Pursuit.clamp(level, new BlockPos(
						around.getX() + Mth.floor(Math.cos(heading) * dist), around.getY(),
						around.getZ() + Mth.floor(Math.sin(heading) * dist)));
				if (!level.hasChunk(base.getX() >> 4, base.getZ() >> 4)) {
					continue;
				}
				int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, base.getX(), base.getZ());
				BlockPos at = new BlockPos(base.getX(), y, base.getZ());
				if (ColonyManager.standable(level, at)) {
					return at;
				}
				if (ColonyManager.standable(level, at.above())) {
					return at.above();
				}
			}
		}
		// The ticket goes on the 90-block straight-ahead spot, LANDING[0] at the base angle.
		// loadSince is set only the first time, so the give-up window in tickMarch runs from the
		// first failed try.
		if (ticket) {
			// Nothing loaded: ticket the preferred spot so that a later try has somewhere to land.
			BlockPos want = Pursuit.clamp(level, new BlockPos(
					around.getX() + Mth.floor(Math.cos(angle) * LANDING[0]), around.getY(),
					around.getZ() + Mth.floor(Math.sin(angle) * LANDING[0])));
			level.getChunkSource().addTicketWithRadius(TicketType.PORTAL,
					ChunkPos.containing(want), 1);
			if (trip.loadSince < 0L) {
				trip.loadSince = now;
			}
		}
		return null;
	}

	/** Spawns the troops at the landing spot and starts the strike. */
	private static void land(ServerLevel level, ColonyState colony, Trip trip,
							 ServerPlayer enemy, BlockPos spot, long now) {
		ColonyManager manager = ColonyManager.get();
		int n = 0;
		int slot = 0;
		for (MemberSnapshot snap : new ArrayList<>(trip.troops)) {
			// Each trooper gets its own slot index around the landing spot. When spawnSpot finds
			// nothing, the landing spot itself is used.
			BlockPos at = ColonyManager.spawnSpot(level, spot, slot++);
			WarVillager v = manager.spawnSnapshot(level, colony, snap, at != null ? at : spot);
			if (v == null) {
				continue; // not spawned: stays among the troops and goes home when the trip ends
			}
			trip.troops.remove(snap);
			trip.fielded.add(v.getUUID());
			v.setMood(Mood.SWORD, 80);
			v.clearTargetCooldown(enemy.getUUID());
			v.detectNow(enemy, now);
			n++;
		}
		// If nobody could be spawned the march ends here. The snapshots still in troops go home
		// through end().
		if (n == 0) {
			end(level, colony, trip, "никого не удалось высадить", now);
			return;
		}
		trip.landed = true;
		trip.landing = spot.immutable();
		trip.loadSince = -1L;
		boolean base = atBase(colony, trip);
		BlockPos baseAt = base ? colony.enemyBase(trip.enemy) : null;
		// At the base the war target is the base, otherwise the player's position at landing.
		trip.target = base ? baseAt : enemy.blockPosition();
		// Landed by the base: it counts as a hit only if the player is near it.
		if (base) {
			if (WarMachine.flatCloser(enemy.blockPosition(), baseAt, 160.0)) {
				WarMachine.baseHit(level, colony, trip.enemy, now);
			} else {
				WarMachine.baseMiss(level, colony, trip.enemy, "высадка у базы, игрока нет в 160 блоках", now);
			}
		}
		// The landed troops are the strike party.
		ColonyState.WarState before = colony.warState;
		colony.warState = ColonyState.WarState.STRIKE;
		colony.warSince = now;
		colony.warTarget = trip.target;
		colony.warPartyStart = n;
		colony.warLosses = 0;
		// strikeNumber counts only transitions into STRIKE. Landing during an ongoing strike keeps
		// the number.
		if (before != ColonyState.WarState.STRIKE) {
			colony.strikeNumber++;
		}
		// Outside a base raid the player is always reported. At the base he is reported only when
		// within 160 blocks of the landing spot.
		if (!base || enemy.blockPosition().closerThan(spot, 160.0)) {
			// The player is in sight of the landing.
			colony.reportPlayer(enemy.blockPosition(), now);
			WarMachine.noteSeen(level, colony, enemy, now, true);
		}
		colony.reportHostile(now);
		colony.campaignEnemy = enemy.getUUID();
		Pursuit pursuit = Pursuit.of(colony);
		pursuit.clear();
		pursuit.target = enemy.getUUID();
		pursuit.lastKnown = base ? baseAt : enemy.blockPosition();
		pursuit.lastContact = now;
		colony.stat("marches_landed", 1);
		manager.runtime(colony).invalidateAlive();
		// Let the player know the strike has arrived.
		level.playSound(null, spot, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 8.0f, 1.1f);
		enemy.sendSystemMessage(Component.translatable("elnofen.colony.strike_arrived", colony.displayName()));
		titles(enemy, Component.translatable("elnofen.colony.strike_arrived_title"),
				Component.translatable("elnofen.colony.strike_arrived", colony.displayName()));
		ColonyManager.markDirty(level);
		LOGGER.info("elnofen: {} отряд ({}) высажен у {} в {} блоках от {}",
				colony, n, spot.toShortString(),
				(int) Math.sqrt(spot.distSqr(enemy.blockPosition())), enemy.getName().getString());
		// The state-change event is posted last, after every colony field and the markDirty have
		// been set.
		if (before != colony.warState) {
			ColonyEvents.post(new ColonyEvents.WarStateChanged(colony, before, colony.warState));
		}
	}

	/** Shows a title and subtitle to the player. */
	static void titles(ServerPlayer p, Component title, Component sub) {
		// Title timings in ticks: 10 fade-in, 70 stay, 20 fade-out, that is 0.5 s, 3.5 s and 1 s.
		p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
		p.connection.send(new ClientboundSetTitleTextPacket(title));
		p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
	}

	/** The player, if in this level and not hidden from observers. */
	private static @Nullable ServerPlayer present(ServerLevel level, @Nullable UUID id) {
		if (id == null) {
			return null;
		}
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
		return p != null && p.level() == level && !Observers.unseen(p) ? p : null;
	}

	/** A landed march: keeps the field loaded and ends when the enemy, the troops or the war are gone. */
	private static void tickField(ServerLevel level, ColonyState colony, Trip trip, long now) {
		// present() does not require the player to be alive or seen by observers, only not unseen.
		// A death in the level does not by itself send the troops back into shadow.
		ServerPlayer enemy = present(level, trip.enemy);
		if (enemy == null) {
			// The enemy has left: the troops go back into shadow and wait for him.
			reshadow(level, colony, trip, now);
			return;
		}
		// A sleeping colony does not run the war by itself, so the field does it.
		if (colony.asleep) {
			WarMachine.tick(level, colony, ColonyManager.get().aliveMembers(level, colony), now);
			if (!colony.trips.contains(trip)) {
				return; // the war tick has already ended this trip
			}
		}
		// The field survives only while the war state is offensive or MUSTER. Any other state ends
		// the march.
		if (!colony.warState.isOffensive() && colony.warState != ColonyState.WarState.MUSTER) {
			end(level, colony, trip, "война " + colony.warState, now);
			return;
		}
		// How many of the landed troops are still alive, and where they are on average.
		int any = 0;
		double sx = 0;
		double sz = 0;
		for (UUID id : trip.fielded) {
			if (level.getEntity(id) instanceof WarVillager v && v.isAlive()) {
				any++;
				sx += v.getX();
				sz += v.getZ();
			}
		}
		if (any == 0) {
			end(level, colony, trip, "отряд полёг или пропал", now);
			return;
		}
		// The field is allowed SEARCH_MAX * 10 = 48000 ticks past the march timeout before it is
		// called off.
		if (now >= trip.timeout + SEARCH_MAX * 10) {
			end(level, colony, trip, "поход затянулся", now);
			return;
		}
		// Keep the chunks around the troops loaded.
		double top = trip.landing != null ? trip.landing.getY() : 64.0;
		ticket(level, BlockPos.containing(sx / any, top, sz / any), FIELD_TICKET);
		// At the enemy base, keep the base loaded as well.
		if (atBase(colony, trip)) {
			ticket(level, colony.enemyBase(trip.enemy), FIELD_TICKET);
		}
	}

	/**
	 * The enemy has left: the landed troops go back into shadow as snapshots and the march waits
	 * 100 ticks before trying to land again.
	 */
	private static void reshadow(ServerLevel level, ColonyState colony, Trip trip, long now) {
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		for (UUID id : new ArrayList<>(trip.fielded)) {
			MemberSnapshot snap;
			if (level.getEntity(id) instanceof WarVillager v && v.isAlive()) {
				snap = shadow(level, colony, v);
			} else {
				// No entity: take the snapshot from the roster, else from the dormant list.
				snap = rt.roster.get(id);
				if (snap == null) {
					snap = colony.dormantSnapshot(id);
					if (snap != null) {
						colony.dormant.remove(snap);
					}
				}
				colony.members.remove(id);
			}
			if (snap != null) {
				trip.troops.add(snap.withColony(colony.id));
			}
		}
		trip.fielded.clear();
		trip.landed = false;
		trip.landing = null;
		// The march retries landing after 100 ticks (5 s). baseWaitSince is reset, so a base run
		// waits the full BASE_WAIT again.
		trip.arrive = now + 100L;
		trip.baseWaitSince = -1L;
		Pursuit.of(colony).clear();
		rt.invalidateAlive();
		ColonyManager.markDirty(level);
		if (trip.troops.isEmpty()) {
			end(level, colony, trip, "отряд пропал", now);
			return;
		}
		LOGGER.info("elnofen: {} враг вышел — отряд ({}) ждёт его в тени",
				colony, trip.troops.size());
	}

	// --- squad disbandment -----------------------------------------------------

	/**
	 * Ends a trip: live troops away from the altar and the remaining snapshots go home, from where
	 * the trip actually is. A march also clears the pursuit and reports why it ended.
	 */
	static void end(ServerLevel level, ColonyState colony, Trip trip, String why, long now) {
		colony.trips.remove(trip);
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		List<MemberSnapshot> going = new ArrayList<>();
		// Go home from where we really are, not from where the trip began.
		BlockPos from = trip.landed && trip.landing != null ? trip.landing
				: now >= trip.arrive ? trip.target : trip.from;
		for (UUID id : new ArrayList<>(trip.fielded)) {
			if (level.getEntity(id) instanceof WarVillager v && v.isAlive()) {
				// Those already near home walk on their own.
				if (!v.blockPosition().closerThan(colony.altarPos, FAR)) {
					MemberSnapshot snap = shadow(level, colony, v);
					if (snap != null) {
						going.add(snap);
					}
				}
			} else {
				MemberSnapshot snap = rt.roster.get(id);
				// Skip those that already have a dormant record.
				if (snap != null && colony.dormantSnapshot(id) == null) {
					going.add(snap.withColony(colony.id));
				}
				colony.members.remove(id);
			}
		}
		// Troops still in shadow go home too; drop any stale dormant copies of them.
		for (MemberSnapshot s : trip.troops) {
			// Any dormant record with the same UUID is removed first, so the member cannot be both
			// dormant and on its way home.
			colony.dormant.removeIf(d -> d.uuid().equals(s.uuid()));
			going.add(s.withColony(colony.id));
		}
		trip.troops.clear();
		trip.fielded.clear();
		rt.invalidateAlive();
		if (trip.kind == Kind.MARCH) {
			Pursuit.of(colony).clear();
			WarMachine.marchEnded(level, colony,
					why.contains("полёг") ? "losses"
							: why.contains("таймаут") || why.contains("затянулся") ? "timeout"
									: "enemy_gone", now);
		}
		goHome(level, colony, going, from, now);
		ColonyManager.markDirty(level);
		LOGGER.info("elnofen: {} переход {} окончен ({}), домой идёт {}",
				colony, trip.kind, why, going.size());
	}

	/** Home by a return trip from afar, or appear at once when already near the altar. */
	private static void goHome(ServerLevel level, ColonyState colony, List<MemberSnapshot> going,
							   BlockPos from, long now) {
		if (going.isEmpty()) {
			return;
		}
		// With no start point, or within FAR of the altar, members appear at once instead of
		// travelling.
		if (from == null || from.closerThan(colony.altarPos, FAR)) {
			for (MemberSnapshot snap : going) {
				appearHome(level, colony, snap, now);
			}
			return;
		}
		long arrive = now + travelTicks(from, colony.altarPos);
		// A return with building -1 leaves the destination choice to Sentinels.restore.
		Trip back = new Trip(Kind.RETURN, from, colony.altarPos, now, arrive, arrive + 6_000L,
				null, -1, null);
		back.troops.addAll(going);
		colony.trips.add(back);
	}

	/** A runner: on arrival it delivers the report, then goes back to its tower or appears at home. */
	private static void tickReport(ServerLevel level, ColonyState colony, Trip trip, long now) {
		if (now >= trip.timeout) {
			end(level, colony, trip, "бегун не дошёл", now);
			return;
		}
		if (now < trip.arrive) {
			return;
		}
		// The trip is removed before the report is handled, so the report cannot be delivered
		// twice.
		colony.trips.remove(trip);
		MemberSnapshot runner = trip.troops.isEmpty() ? null : trip.troops.get(0);
		if (trip.payload != null && trip.enemy != null) {
			// The last argument tells onReport whether the runner came from a tower.
			WarMachine.onReport(level, colony, trip.enemy, trip.payload, trip.buildingId >= 0, now);
		}
		if (runner != null) {
			if (trip.buildingId >= 0) {
				// A runner from a tower goes back to it, or home if the tower is gone.
				Building tower = colony.building(trip.buildingId);
				BlockPos to = tower != null ? tower.center() : colony.altarPos;
				// A tower runner leaves again from the altar, since it has just delivered there.
				long arrive = now + travelTicks(colony.altarPos, to);
				Trip back = new Trip(Kind.RETURN, colony.altarPos, to, now, arrive,
						arrive + 6_000L, null, trip.buildingId, null);
				back.troops.add(runner);
				colony.trips.add(back);
			} else {
				appearHome(level, colony, runner, now);
			}
		}
		ColonyManager.markDirty(level);
	}

	/** Returning members are restored on arrival or timeout. */
	private static void tickReturn(ServerLevel level, ColonyState colony, Trip trip, long now) {
		// Members are restored on arrival; timeout is arrival plus 6000 ticks in every RETURN trip
		// built here.
		if (now >= trip.arrive || now >= trip.timeout) {
			colony.trips.remove(trip);
			for (MemberSnapshot snap : trip.troops) {
				Sentinels.restore(level, colony, trip.buildingId, snap, now);
			}
			trip.troops.clear();
			ColonyManager.markDirty(level);
		}
	}

	/**
	 * A scout searching around the target. The search radius starts at {@link #SEARCH_START} and grows
	 * one block per second up to {@link #SEARCH_CAP}. With a known {@code enemy} only he is looked for;
	 * otherwise the nearest seen hostile player. A find sends the scout home with a report.
	 */
	private static void tickScout(ServerLevel level, ColonyState colony, Trip trip, long now) {
		if (now >= trip.timeout) {
			scoutFailed(level, colony, trip, now);
			return;
		}
		if (now < trip.arrive) {
			return;
		}
		if (!trip.landed) {
			trip.landed = true;
			trip.landing = trip.target;
			LOGGER.info("elnofen: {} разведчик {} на месте у {}, ищет",
					colony, trip.troops.isEmpty() ? "?" : trip.troops.get(0).name(),
					trip.target.toShortString());
		}
		// Radius grows one block per 20 ticks after arrival. At 60 s it is 32 + 60 = 92. The cap
		// of 192 is reached 160 s after arrival.
		double radius = Math.min(SEARCH_CAP, SEARCH_START + (now - trip.arrive) / 20.0);
		ServerPlayer found = null;
		if (trip.enemy != null) {
			ServerPlayer p = online(level, trip.enemy);
			// A named enemy must be online, not a friend and within the radius in flat distance.
			if (p != null && !Relations.isFriend(colony, p) && WarMachine.flatCloser(p.blockPosition(), trip.target, radius)) {
				found = p;
			}
		} else {
			// Without a named enemy the nearest seen hostile player wins. This uses full 3D
			// distance, and a tie replaces the earlier pick.
			double best = radius * radius;
			for (ServerPlayer p : level.players()) {
				if (!Observers.seen(p) || !Relations.stage(colony, p).atLeast(Relations.Stage.HOSTILE)) {
					continue;
				}
				double d = p.blockPosition().distSqr(trip.target);
				if (d <= best) {
					best = d;
					found = p;
				}
			}
		}
		if (found != null) {
			colony.trips.remove(trip);
			MemberSnapshot scout = trip.troops.isEmpty() ? null : trip.troops.get(0);
			// Found at his own base: counts as a base hit.
			BlockPos base = colony.enemyBase(found.getUUID());
			if (base != null && WarMachine.flatCloser(found.blockPosition(), base, 160.0)) {
				WarMachine.baseHit(level, colony, found.getUUID(), now);
			}
			if (scout != null) {
				BlockPos at = found.blockPosition();
				LastSeen payload = new LastSeen(at, now, LastSeen.dimensionOf(level),
						Relations.stage(colony, found).ordinal(), false, -1L);
				colony.noteEnemy(found.getUUID(), at, now, payload.dimension(), payload.stage(), false);
				long arrive = now + travelTicks(at, colony.altarPos);
				// The scout reports from the found player's position, not from the search target.
				Trip report = new Trip(Kind.REPORT, at, colony.altarPos, now, arrive,
						arrive + 6_000L, found.getUUID(), -1, payload);
				report.troops.add(scout);
				colony.trips.add(report);
				colony.stat("scouts_found", 1);
				found.sendSystemMessage(Component.translatable("elnofen.colony.scout_found", colony.displayName()));
				LOGGER.info("elnofen: {} разведчик {} выследил игрока {} у {} (радиус поиска {}), доклад дома через {} с",
						colony, scout.name(), found.getName().getString(), at.toShortString(),
						(int) radius, (arrive - now) / 20);
			}
			ColonyManager.markDirty(level);
			return;
		}
		// The search ends after SEARCH_MAX (4800 ticks, 4 min) at the target, ahead of the trip
		// timeout that allows a further 1200 ticks.
		if (now - trip.arrive >= SEARCH_MAX) {
			scoutFailed(level, colony, trip, now);
		}
	}

	/** Nothing found: a search at the enemy base counts as a base miss; the scout goes home. */
	private static void scoutFailed(ServerLevel level, ColonyState colony, Trip trip, long now) {
		BlockPos base = colony.enemyBase(trip.enemy);
		// Counts as a base miss only when the search target lay within SEARCH_START (32) flat
		// blocks of the enemy base.
		if (base != null && trip.target != null && WarMachine.flatCloser(trip.target, base, SEARCH_START)) {
			WarMachine.baseMiss(level, colony, trip.enemy,
					"поисковик никого не нашёл у базы", now);
		}
		end(level, colony, trip, "разведчик никого не нашёл", now);
	}

	/** Spawns a member at home, or keeps it dormant when the colony sleeps or no spot is found. */
	static void appearHome(ServerLevel level, ColonyState colony, MemberSnapshot snap, long now) {
		BlockPos spot = colony.asleep ? null
				: ColonyManager.spawnSpot(level, colony.altarPos, snap.uuid().hashCode() & 7);
		WarVillager v = spot != null ? ColonyManager.get().spawnSnapshot(level, colony, snap, spot) : null;
		if (v == null) {
			// The existing dormant copy is replaced, so at most one dormant record is kept per
			// UUID.
			colony.dormant.removeIf(d -> d.uuid().equals(snap.uuid()));
			colony.dormant.add(snap.withColony(colony.id));
		} else {
			v.setMood(Mood.TIRED, 60);
		}
	}

	// --- description ---------------------------------------------------------------

	public static String describe(ColonyState colony, long now) {
		if (colony.trips.isEmpty()) {
			return "переходов нет";
		}
		StringBuilder sb = new StringBuilder("переходов ").append(colony.trips.size());
		for (Trip t : colony.trips) {
			sb.append("; ").append(t);
			if (t.kind == Kind.SCOUT && t.landed) {
				sb.append(", ищет ").append((now - t.arrive) / 20).append(" с");
			} else if (!t.landed) {
				sb.append(", прибытие через ").append(Math.max(0, t.arrive - now) / 20).append(" с");
			}
			if (t.kind == Kind.MARCH) {
				sb.append(", таймаут через ").append(Math.max(0, t.timeout - now) / 20).append(" с");
			}
		}
		return sb.toString();
	}

	public enum Kind {
		MARCH, REPORT, RETURN, SCOUT;

		public static Kind byName(String s) {
			for (Kind k : values()) {
				if (k.name().equalsIgnoreCase(s)) {
					return k;
				}
			}
			// Unknown or misspelled names load as MARCH, case-insensitively.
			return MARCH;
		}
	}

	/** A trip in shadow. All time points are absolute game ticks. */
	public static final class Trip {

		/**
		 * loadSince and baseWaitSince are not encoded, so after a reload both restart at -1 and
		 * their waiting windows begin anew.
		 */
		public static final Codec<Trip> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.fieldOf("kind").forGetter(t -> t.kind.name()),
				MemberSnapshot.CODEC.listOf().optionalFieldOf("troops", List.of()).forGetter(t -> new ArrayList<>(t.troops)),
				UUIDUtil.CODEC.listOf().optionalFieldOf("fielded", List.of()).forGetter(t -> new ArrayList<>(t.fielded)),
				BlockPos.CODEC.fieldOf("from").forGetter(t -> t.from),
				BlockPos.CODEC.fieldOf("target").forGetter(t -> t.target),
				Codec.LONG.fieldOf("start").forGetter(t -> t.start),
				Codec.LONG.fieldOf("arrive").forGetter(t -> t.arrive),
				Codec.LONG.fieldOf("timeout").forGetter(t -> t.timeout),
				UUIDUtil.STRING_CODEC.optionalFieldOf("enemy").forGetter(t -> Optional.ofNullable(t.enemy)),
				Codec.INT.optionalFieldOf("building", -1).forGetter(t -> t.buildingId),
				LastSeen.CODEC.optionalFieldOf("payload").forGetter(t -> Optional.ofNullable(t.payload)),
				Codec.BOOL.optionalFieldOf("landed", false).forGetter(t -> t.landed),
				BlockPos.CODEC.optionalFieldOf("landing").forGetter(t -> Optional.ofNullable(t.landing))
		).apply(inst, Trip::new));

		public final Kind kind;
		/** Members travelling in shadow, as snapshots. */
		public final List<MemberSnapshot> troops = new ArrayList<>();
		/** UUIDs of the members spawned in the field. */
		public final List<UUID> fielded = new ArrayList<>();
		public final BlockPos from;
		public BlockPos target;
		public final long start;
		public long arrive;
		public final long timeout;
		public final @Nullable UUID enemy;
		public final int buildingId;
		public final @Nullable LastSeen payload;
		/** The march has landed, or the scout has reached the target. */
		public boolean landed;
		/** Where the trip landed. */
		public @Nullable BlockPos landing;
		/** When a landing site was first ticketed for loading. */
		transient long loadSince = -1L;
		/** When the march started waiting for the enemy base to load. */
		transient long baseWaitSince = -1L;

		Trip(Kind kind, BlockPos from, BlockPos target, long start, long arrive, long timeout,
			 @Nullable UUID enemy, int buildingId, @Nullable LastSeen payload) {
			this.kind = kind;
			// Positions are stored as immutable copies, since callers may pass mutable positions.
			this.from = from.immutable();
			this.target = target.immutable();
			this.start = start;
			this.arrive = arrive;
			this.timeout = timeout;
			this.enemy = enemy;
			this.buildingId = buildingId;
			this.payload = payload;
		}

		private Trip(String kind, List<MemberSnapshot> troops, List<UUID> fielded, BlockPos from, BlockPos target,
					 long start, long arrive, long timeout, Optional<UUID> enemy, int buildingId,
					 Optional<LastSeen> payload, boolean landed, Optional<BlockPos> landing) {
			// The lists are filled after the main constructor, which starts them empty.
			this(Kind.byName(kind), from, target, start, arrive, timeout, enemy.orElse(null),
					buildingId, payload.orElse(null));
			this.troops.addAll(troops);
			this.fielded.addAll(fielded);
			this.landed = landed;
			this.landing = landing.orElse(null);
		}

		/**
		 * Counts both travelling snapshots and members spawned in the field.
		 */
		public int size() {
			return troops.size() + fielded.size();
		}

		@Override
		public String toString() {
			return kind + "[" + troops.size() + "+" + fielded.size() + "] "
					+ from.toShortString() + " -> " + target.toShortString()
					+ (landed
							? kind == Kind.SCOUT ? " на месте" : " высажен у " + (landing != null ? landing.toShortString() : "?")
							: "");
		}
	}
}
