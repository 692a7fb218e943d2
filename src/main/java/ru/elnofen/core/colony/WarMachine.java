/*
 * Runs a colony's military side: sightings of non-friendly players go into the colony's per-player
 * memory (lastSeen) and into smoothed threat stats, and reputation decides when war is declared or
 * ended. It also picks campaign targets, launches marches or scouts (from live villagers, or from
 * member snapshots while the colony sleeps), and drives a war state machine through PEACE, MUSTER,
 * STRIKE, RETREAT, REGROUP, RAID, SIEGE and FURY. All shared state sits on ColonyState (warState,
 * warSince, warTarget, lastSeen, stats, campaign counters) and ColonyRuntime, so every method here
 * reads and writes the same colony fields. watch is the observation pass that feeds sightings and
 * threat; tick advances the state machine after SiegePlan, SiegeCleanup, Pursuit and trackEnemy
 * have refreshed reports; tickDormant is the cheaper campaign path for colonies with no loaded
 * villagers.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerPower;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.RealmDecisions;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

public final class WarMachine {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Keys into colony.stats. That map holds ints (every write here casts to int), so threat power
	 * is stored times 10 and enemy skill times 1000 to keep fractional precision: power 37.4 is
	 * kept as 374, skill 1.25 as 1250.
	 */
	public static final String ENEMY_PLAYERS = "enemy_players";
	public static final String THREAT_POWER = "threat_x10";
	public static final String THREAT_SKILL = "threat_skill_x1000";

	/**
	 * Weights for one averaging step: a rise closes 25% of the gap to the observed value, a fall
	 * only 3%; raise uses only the rising weight.
	 */
	private static final double THREAT_RISE = 0.25;
	private static final double THREAT_FALL = 0.03;

	/**
	 * Horizontal-plus-vertical block radius (compared as squared distance) within which an enemy
	 * is attacked directly instead of at a remembered spot, and within which trackEnemy searches
	 * around the war target.
	 */
	private static final double CAMPAIGN_RANGE = 320.0;
	/**
	 * Tick limits for a STRIKE without contact: it goes stale after STRIKE_STALE, or
	 * STRIKE_STALE_FIELD once a shadow march has landed, and ends after STRIKE_MAX no matter what.
	 */
	private static final long STRIKE_STALE = 900L;
	private static final long STRIKE_STALE_FIELD = 2400L;
	private static final long STRIKE_MAX = 6000L;
	/**
	 * SEEN_TTL bounds how old a delivered sighting may be to serve as a campaign destination;
	 * SEEN_FRESH is the shorter age under which no scout is sent.
	 */
	private static final long SEEN_TTL = 36000L;
	private static final long SEEN_FRESH = 12000L;
	private static final long SCOUT_EVERY = 6000L;
	/**
	 * Each refused campaign lowers the strength needed next time by 10%, at most REFUSALS_MAX
	 * times; once the count reaches that cap the colony launches even when weaker.
	 */
	private static final double REFUSAL_STEP = 0.1;
	private static final int REFUSALS_MAX = 4;
	/**
	 * Shared per colony-and-enemy cooldown for siege toasts and base-moved toasts.
	 */
	private static final long SIEGE_MSG_COOLDOWN = 600L;
	private static final long UNREACHABLE_TTL = 12000L;

	/**
	 * A newly reported base counts as moved only if it is farther than this horizontally from the
	 * old one.
	 */
	public static final double BASE_MOVED = 96.0;
	/**
	 * A camp belongs to a base if its center is within this horizontal distance of it; farther
	 * camps are removed as stale.
	 */
	private static final double CAMP_REACH = 60.0;
	/**
	 * Consecutive failed checks at a base before the colony forgets it.
	 */
	private static final int BASE_MISSES_MAX = 2;

	/**
	 * Ticks without a base confirmation before tickBases checks whether the base is still in use.
	 */
	private static final long BASE_STALE = 72000L;

	public static final double BASE_NEAR = 160.0;

	private WarMachine() {}

	/**
	 * Records a sighting for any visible, non-friendly player, with the dimension taken from the
	 * player's own level when it is a ServerLevel. delivered tells whether the colony itself knows
	 * (true) or the sighting still has to be carried home. Threat stats are then raised as well.
	 */
	public static void noteSeen(ServerLevel level, ColonyState colony, @Nullable ServerPlayer p, long tick, boolean delivered) {
		if (colony == null || p == null || Observers.unseen(p) || Relations.isFriend(colony, p)) return;
		colony.noteEnemy(p.getUUID(), p.blockPosition(), tick,
				LastSeen.dimensionOf(p.level() instanceof ServerLevel sl ? sl : level),
				Relations.stage(colony, p).ordinal(), delivered);
		noteThreat(colony, p);
	}

	/**
	 * Only ever pushes the threat stats up; lowering happens in updateThreat. Example: stored
	 * power 300 (power 30) and a player of power 50 give observed 500, so the stat becomes 300 +
	 * 0.25 × 200 = 350.
	 */
	public static void noteThreat(@Nullable ColonyState colony, @Nullable ServerPlayer p) {
		if (colony == null || p == null || !threatening(colony, p)) return;
		raise(colony, THREAT_POWER, PlayerPower.power(p) * 10.0);
		seedSkill(colony);
		raise(colony, THREAT_SKILL, PlayerPower.skill(p) * 1000.0);
	}

	/**
	 * Keeps the stored skill at a floor of 1000 (skill 1.0), so that a stat that was never set
	 * starts averaging from a neutral value instead of zero.
	 */
	private static void seedSkill(ColonyState colony) {
		if (colony.stat(THREAT_SKILL) <= 0) colony.stats.put(THREAT_SKILL, 1000);
	}

	/**
	 * One-way step: if the observed value is at or below the stored one, nothing changes.
	 */
	private static void raise(ColonyState colony, String key, double observed) {
		double cur = colony.stat(key);
		if (observed > cur) colony.stats.put(key, (int) Math.round(cur + THREAT_RISE * (observed - cur)));
	}

	// Moving average: rises quickly, falls slowly.
	private static void ema(ColonyState colony, String key, double observed) {
		// Example: stored 400, observed 800 gives 500; observed 0 gives 388. Because the result is
		// rounded, a falling step under 0.5 has no effect, so with observed 0 a value of 16 stays
		// at 16.
		double cur = colony.stat(key);
		colony.stats.put(key, (int) Math.round(cur + (observed > cur ? THREAT_RISE : THREAT_FALL) * (observed - cur)));
	}

	/**
	 * A player threatens only if not in creative mode, visible to observers, and at least WARY
	 * toward this colony.
	 */
	private static boolean threatening(ColonyState colony, ServerPlayer p) {
		return !p.isCreative() && Observers.seen(p) && Relations.stage(colony, p).atLeast(Relations.Stage.WARY);
	}

	/**
	 * Called from watch every 100 ticks. It measures threat among nearby players first, then
	 * smooths both stats toward what it saw, and logs only when the number of notional fighters
	 * derived by Balance changes.
	 */
	static void updateThreat(ServerLevel level, ColonyState colony, List<ServerPlayer> near) {
		boolean free = Balance.freeColony(colony);
		int headsBefore = Balance.threatHeads(colony);
		// Free colonies measure the combined strength of the whole group; other colonies count
		// only the single strongest player.
		double observed = observe(colony, near, free);
		double skill = 1.0;
		// With nobody threatening nearby, hostile players anywhere in this level are measured
		// instead, so threat does not fade while an enemy stays away.
		if (observed <= 0.0) observed = observe(colony, hostilePlayers(level, colony), free);

		// Skill takes the highest value among every threatening player in the level, not only
		// those measured, and starts at 1.0 so it never averages toward less.
		if (observed > 0.0) {
			for (ServerPlayer p : level.players()) {
				if (threatening(colony, p)) skill = Math.max(skill, PlayerPower.skill(p));
			}
		}
		ema(colony, THREAT_POWER, observed * 10.0);
		seedSkill(colony);
		// With no threat seen, skill drifts back toward 1000 (skill 1.0) at the slow falling rate.
		ema(colony, THREAT_SKILL, observed > 0.0 ? skill * 1000.0 : 1000.0);

		int heads = Balance.threatHeads(colony);
		if (heads != headsBefore) LOGGER.info("elnofen: {} угроза {} (условных бойцов {} -> {}, скилл врага {}, {})",
				colony, (int) Balance.threatPower(colony), headsBefore, heads,
				String.format(Locale.ROOT, "%.2f", Balance.threatSkill(colony)),
				free ? "группа" : "держава: один враг");
	}

	/**
	 * Returns the strongest single power, or for free colonies the value PlayerPower.group builds
	 * from every threatening power. The list stays null when nobody qualifies.
	 */
	private static double observe(ColonyState colony, List<ServerPlayer> players, boolean free) {
		double best = 0.0;
		List<Double> powers = null;
		for (ServerPlayer p : players) {
			if (!threatening(colony, p)) continue;
			double pw = PlayerPower.power(p);
			best = Math.max(best, pw);
			if (free) {
				if (powers == null) powers = new ArrayList<>(4);
				powers.add(pw);
			}
		}
		return free ? PlayerPower.group(powers) : best;
	}

	/**
	 * Handles a sighting that reached the colony from a tower or a scout. The enemy memory is
	 * overwritten with the payload's position, tick, dimension and stage and marked delivered.
	 * Position-based follow-ups only run when the sighting is in this level; the bell,
	 * announcement, taunt and log always run.
	 */
	public static void onReport(ServerLevel level, ColonyState colony, UUID enemy, LastSeen payload, boolean fromTower, long now) {
		colony.noteEnemy(enemy, payload.pos(), payload.tick(), payload.dimension(), payload.stage(), true);
		colony.markSeenDelivered(enemy);
		colony.lastReportTick = now;
		if (payload.inLevel(level)) {
			colony.reportPlayer(payload.pos(), payload.tick());
			// A hostile-stage report also provokes the colony, which tickPeace uses as a reason to
			// muster.
			if (payload.atLeast(Relations.Stage.HOSTILE)) {
				colony.reportHostile(now);
				Relations.provoke(colony, now);
			}
			// Tower reports can seed an enemy base, but baseFromTower never replaces a base the
			// colony already knows.
			if (fromTower) baseFromTower(level, colony, enemy, payload.pos(), payload.tick());
		}
		if (colony.altarPos != null) {
			level.playSound(null, colony.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 2.0F, 0.8F);
			ColonyManager.announceNear(level, colony.altarPos,
					Component.translatable("elnofen.colony.report_arrived", payload.pos().getX(), payload.pos().getZ()), 1);
		}
		ColonyManager.get().taunt(level, colony, "spotted");
		ColonyManager.markDirty(level);
		// The age printed is converted from ticks to seconds by dividing by 20 and clamped at 0
		// when the report tick is in the future.
		LOGGER.info("elnofen: {} доклад доставлен: враг {} у {} ({} с назад, стадия {}, {})",
				colony, enemy, payload.pos().toShortString(),
				Math.max(0L, now - payload.tick()) / 20L, payload.stage(),
				fromTower ? "с башни" : "от разведчика");
	}

	/**
	 * Ends a march from any offensive state or MUSTER by switching to REGROUP. The old target is
	 * captured before warTarget is cleared so that the march-over message can be placed there. A
	 * muster that ends gets the state change event but no march-over announcement.
	 */
	public static void marchEnded(ServerLevel level, ColonyState colony, String why, long now) {
		if (!colony.warState.isOffensive() && colony.warState != ColonyState.WarState.MUSTER) return;
		ColonyState.WarState before = colony.warState;
		BlockPos at = colony.warTarget;
		colony.warState = ColonyState.WarState.REGROUP;
		colony.warSince = now;
		colony.warTarget = null;
		LOGGER.info("elnofen: {} война {} -> {} (поход окончен: {})", colony, before, colony.warState, why);
		ColonyEvents.post(new ColonyEvents.WarStateChanged(colony, before, colony.warState));
		if (!before.isOffensive()) return;
		marchOver(level, colony, why, at, now);
	}

	/**
	 * Sends a warning toast (and a chat line if the config asks for it) to an enemy who is online.
	 * Messages to the same enemy from the same colony share one cooldown key, so march-over,
	 * give-up and refusal notices together reach a player at most once per SIEGE_MSG_COOLDOWN
	 * ticks.
	 */
	static void toastEnemy(ServerLevel level, ColonyState colony, @Nullable UUID enemy, String titleKey, Component text, long now) {
		if (enemy == null) return;
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(enemy);
		if (p == null) return;
		if (!Relations.cooldownReady("siege_msg:" + colony.id + ":" + enemy, now, SIEGE_MSG_COOLDOWN)) return;
		Network.toast(p, Network.TOAST_WARN, Component.translatable(titleKey), text);
		if (Config.announcementsInChat) p.sendSystemMessage(text);
	}

	/**
	 * The reason string becomes the translation-key suffix, for example "timeout" or "losses". The
	 * announcement is placed at the march target, or at the altar when there was none.
	 */
	private static void marchOver(ServerLevel level, ColonyState colony, String why, @Nullable BlockPos at, long now) {
		Component text = Component.translatable("elnofen.siege.march_over." + why, colony.displayName());
		ColonyManager.announceNear(level, at != null ? at : colony.altarPos, text, 1);
		UUID enemy = Pursuit.of(colony).target != null ? Pursuit.of(colony).target : colony.campaignEnemy;
		toastEnemy(level, colony, enemy, "elnofen.siege.march_over.title", text, now);
	}

	/**
	 * Used when a strike cannot reach its target: it tells the enemy and switches to RETREAT. The
	 * enemy is the pursuit target or, without one, the campaign enemy, and may be offline.
	 */
	private static void giveUp(ServerLevel level, ColonyState colony, Pursuit pursuit, long now) {
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		rt.warOverWhy = "unreachable";
		UUID enemy = pursuit.target != null ? pursuit.target : colony.campaignEnemy;
		ServerPlayer p = enemy != null ? level.getServer().getPlayerList().getPlayer(enemy) : null;
		giveUpPursuit(level, colony, pursuit, p, now);
		toRetreat(colony, now);
	}

	/**
	 * Publishes the give-up message and marks the enemy as unreachable for UNREACHABLE_TTL ticks.
	 * The reason defaults to "height", the enemy id falls back from player to pursuit target to
	 * campaign enemy, and the spot falls back from the pursuit's last known position to the war
	 * target to the altar.
	 */
	static void giveUpPursuit(ServerLevel level, ColonyState colony, Pursuit pursuit, @Nullable ServerPlayer player, long now) {
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		String reason = pursuit.unreachableReason != null ? pursuit.unreachableReason : "height";
		UUID id = player != null ? player.getUUID() : pursuit.target != null ? pursuit.target : colony.campaignEnemy;
		BlockPos at = pursuit.lastKnown != null ? pursuit.lastKnown
				: colony.warTarget != null ? colony.warTarget : colony.altarPos;
		Component text = Component.translatable("elnofen.siege.give_up." + reason, colony.displayName());
		ColonyManager.announceNear(level, at, text, 1);
		toastEnemy(level, colony, id, "elnofen.siege.give_up.title", text, now);
		if (id != null) {
			LastSeen seen = colony.lastSeen(id);
			// When the enemy has no memory entry yet, one is created at the give-up spot as a
			// hostile, delivered sighting, so that the unreachable mark below has an entry to sit
			// on. campaignTarget then skips this enemy while the mark is fresh and the player is
			// within 32 blocks of that spot.
			if (seen == null && at != null) seen = colony.noteEnemy(id, at, now, LastSeen.dimensionOf(level),
					Relations.Stage.HOSTILE.ordinal(), true);
			if (seen != null) colony.lastSeen.put(id, seen.withUnreachable(now));
			rt.unreachableTarget = id;
			rt.unreachableUntil = now + UNREACHABLE_TTL;
		}
		colony.stat("give_ups", 1);
		ColonyManager.markDirty(level);
		LOGGER.info("elnofen: {} отряд не добрался до игрока {} ({}) у {} и отступает",
				colony, player != null ? player.getName().getString() : id, reason,
				at != null ? at.toShortString() : "?");
	}

	/**
	 * True only if the player has a memory entry and war was declared in it; a null or unknown
	 * player gives false.
	 */
	public static boolean declared(ColonyState colony, @Nullable UUID player) {
		LastSeen seen = colony.lastSeen(player);
		return seen != null && seen.declared();
	}

	/**
	 * Checks every online player on the server, not just this level, against the colony's own
	 * reputation stage. Reaching WAR without a declaration declares war: it sets razeBase, picks a
	 * campaign enemy if there is none, and alerts the player. Dropping below HOSTILE while no war
	 * is active withdraws an earlier declaration. Invisible players and those loyal to the
	 * colony's realm are skipped.
	 */
	static void declareWars(ServerLevel level, ColonyState colony, long now) {
		boolean anyDeclared = false;
		for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
			UUID id = p.getUUID();
			if (Observers.unseen(p)) continue;
			if (Realm.loyal(colony, id)) continue;
			Relations.Stage own = Relations.stageOf(colony.reputation(id));
			boolean atWar = own == Relations.Stage.WAR;
			LastSeen seen = colony.lastSeen(id);
			boolean wasDeclared = seen != null && seen.declared();
			boolean calmed = !own.atLeast(Relations.Stage.HOSTILE);
			// The declaration is stored in the player's memory entry. warDeclaredTick always holds
			// the latest declaration, across all players.
			if (atWar && !wasDeclared) {
				colony.markWarDeclared(id, now);
				colony.warDeclaredTick = now;
				colony.razeBase = true;
				if (colony.campaignEnemy == null) colony.campaignEnemy = id;
				anyDeclared = true;
				Component text = Component.translatable("elnofen.colony.war_declared", colony.displayName());
				p.sendSystemMessage(text);
				ShadowMarch.titles(p, Component.translatable("elnofen.colony.war_declared_title"), text);
				Network.toast(p, Network.TOAST_WARN, Component.translatable("elnofen.colony.war_declared_title"), text);
				level.playSound(null, p.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 4.0F, 0.8F);
				ColonyManager.markDirty(level);
				LOGGER.info("elnofen: {} объявила войну игроку {} (репутация {})",
						colony, p.getName().getString(), colony.reputation(id));
			} else if (calmed && wasDeclared && !colony.warActive()) {
				colony.lastSeen.put(id, seen.withDeclared(-1L));
				p.sendSystemMessage(Component.translatable("elnofen.colony.war_over", colony.displayName()));
				if (id.equals(colony.campaignEnemy)) colony.campaignEnemy = null;
				ColonyManager.markDirty(level);
				LOGGER.info("elnofen: {} помирилась с игроком {}", colony, p.getName().getString());
			} else if (wasDeclared) {
				anyDeclared = true;
			}
		}
		// Online players alone are not enough to clear razeBase: memory entries of offline players
		// are checked too, and any declaration left keeps it set.
		if (!anyDeclared && colony.razeBase) {
			for (LastSeen seen : colony.lastSeen.values()) {
				if (seen.declared()) return;
			}
			colony.razeBase = false;
		}
	}

	/**
	 * Records that a player was spotted at pos. firstReport is read before the report is stored,
	 * so the story text and bell only happen when the previous report had gone stale. Offensive
	 * states other than SIEGE move their war target to the new spot, while a siege keeps aiming at
	 * the base.
	 */
	public static void reportPlayer(ServerLevel level, ColonyState colony, BlockPos pos, boolean announce, String storyKey) {
		long now = level.getGameTime();
		boolean firstReport = !colony.playerReportFresh(now);
		ServerPlayer reported = ColonyManager.nearestPlayer(level, pos, 8.0);
		// The nearest player within 8 blocks decides the decay: with no player nearby, or a
		// modifier of 1 or more, the report is stamped now.
		float decay = reported == null ? 1.0F : PlayerProgress.modifier(reported, Effect.REPORT_DECAY);
		// A modifier below 1 backdates the report so it goes stale sooner: 0.5 moves it 1200 ticks
		// into the past, 0 or below the full 2400. The result is clamped to 0 so it never turns
		// negative early in a world.
		long reportTick = decay >= 1.0F ? now
				: Math.max(0L, now - (long) (2400.0F * (1.0F - Math.max(0.0F, decay))));
		colony.reportPlayer(pos, reportTick);
		noteSeen(level, colony, reported, reportTick, true);

		if (firstReport && storyKey != null) {
			// Players at least WARY get the caller's story text at announce level 2; calmer ones
			// get the generic noticed text at level 1.
			boolean wary = Relations.stageNear(level, colony, pos).atLeast(Relations.Stage.WARY);
			ColonyManager.announceNear(level, pos,
					Component.translatable(wary ? storyKey : "elnofen.story.noticed"), wary ? 2 : 1);
			if (colony.altarPos != null) {
				level.playSound(null, colony.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 2.0F, 1.0F);
			}
			ColonyManager.get().taunt(level, colony, "spotted");
		}

		if (colony.warState.isOffensive() && colony.warState != ColonyState.WarState.SIEGE) colony.warTarget = pos;
		SiegePlan.noteSighting(level, colony, pos, now);
	}

	/**
	 * Stores a player's base and posts PlayerBaseFound the first time, or when the base moved more
	 * than BASE_MOVED horizontally. On a move, camps that are no longer within CAMP_REACH of any
	 * known base are removed, and the owner, if online, gets a toast that depends on whether any
	 * camp was removed. Nearby updates replace the stored position silently.
	 */
	public static void baseFound(ServerLevel level, ColonyState colony, UUID player, BlockPos pos,
								 int source, long now) {
		if (colony == null || player == null || pos == null) return;
		BlockPos before = colony.setEnemyBase(player, pos, now, source);
		boolean moved = before != null && !flatCloser(before, pos, BASE_MOVED);
		ColonyManager.markDirty(level);
		if (before == null || moved) ColonyEvents.post(new ColonyEvents.PlayerBaseFound(colony, pos, player, moved));
		if (!moved) return;

		int camps = abandonStaleCamps(level, colony, now);
		LOGGER.info("elnofen: {} база игрока {} переехала {} -> {} (источник {}), лагерей снято {}",
				colony, player, before.toShortString(), pos.toShortString(), source, camps);
		ServerPlayer enemy = level.getServer().getPlayerList().getPlayer(player);
		if (enemy != null && Relations.cooldownReady("base_moved:" + colony.id + ":" + player, now, SIEGE_MSG_COOLDOWN)) {
			Network.toast(enemy, Network.TOAST_WARN, "elnofen.story.base_moved.title",
					camps > 0 ? "elnofen.story.base_moved" : "elnofen.story.base_moved_plain",
					colony.displayName());
		}
	}

	/**
	 * Only seeds a base from a tower report when none is known for that player, using source code
	 * 3.
	 */
	static void baseFromTower(ServerLevel level, ColonyState colony, UUID player, BlockPos pos, long tick) {
		if (player == null || colony.enemyBase(player) != null) return;
		baseFound(level, colony, player, pos, 3, tick);
	}

	/**
	 * Counts a failed check at a player's base, with the owner resolved through enemyBaseOwner.
	 * Reaching BASE_MISSES_MAX misses forgets the base; with the current limit of 2 the second
	 * miss does it. A player without a resolvable base is ignored.
	 */
	public static void baseMiss(ServerLevel level, ColonyState colony, @Nullable UUID player, String why, long now) {
		UUID owner = colony.enemyBaseOwner(player);
		if (owner == null) return;
		BlockPos base = colony.enemyBase(owner);
		int misses = colony.noteBaseMiss(owner, now);
		if (misses >= BASE_MISSES_MAX) {
			baseLost(level, colony, owner, base, why + ", осечек " + misses, now);
		} else {
			LOGGER.info("elnofen: {} игрока {} не нашли у базы {} ({}), осечка {}/{}",
					colony, owner, base.toShortString(), why, misses, BASE_MISSES_MAX);
			ColonyManager.markDirty(level);
		}
	}

	/**
	 * Records a confirmation at the owner's base, which the colony can use to reset its miss
	 * tracking.
	 */
	public static void baseHit(ServerLevel level, ColonyState colony, @Nullable UUID player, long now) {
		UUID owner = colony.enemyBaseOwner(player);
		if (owner != null) colony.noteBaseHit(owner, now);
	}

	/**
	 * Forgetting a base can leave camps near no remaining base, so those are removed right away.
	 */
	private static void baseLost(ServerLevel level, ColonyState colony, UUID owner, BlockPos base, String why, long now) {
		colony.clearEnemyBase(owner);
		int camps = abandonStaleCamps(level, colony, now);
		ColonyManager.markDirty(level);
		LOGGER.info("elnofen: {} забыла базу игрока {} у {} ({}), лагерей снято {}",
				colony, owner, base.toShortString(), why, camps);
		ColonyEvents.post(new ColonyEvents.PlayerBaseLost(colony, owner, base));
	}

	/**
	 * Runs every 100 ticks from watch. Each base unconfirmed for BASE_STALE ticks counts as still
	 * in use if its player was seen within BASE_STALE ticks horizontally near it, or if
	 * player-placed blocks known to the runtime lie within 24 blocks. Otherwise it gets a miss.
	 */
	static void tickBases(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
		if (colony.lastSeen.isEmpty()) return;
		List<UUID> stale = null;
		for (var entry : colony.lastSeen.entrySet()) {
			LastSeen seen = entry.getValue();
			if (!seen.hasBase() || now - seen.baseTick() < BASE_STALE) continue;
			// A tick below 0 marks a player never actually seen, so such an entry cannot confirm
			// its base.
			boolean seenNear = seen.tick() >= 0L && now - seen.tick() < BASE_STALE
					&& flatCloser(seen.pos(), seen.basePos(), BASE_MOVED);
			if (seenNear || blocksNear(rt, seen.basePos(), 24.0)) {
				colony.noteBaseHit(entry.getKey(), now);
				continue;
			}
			// Stale owners are collected and missed after the loop, so baseMiss and the base
			// removal it may trigger do not run while lastSeen is being iterated.
			if (stale == null) stale = new ArrayList<>(2);
			stale.add(entry.getKey());
		}
		if (stale == null) return;
		for (UUID id : stale) baseMiss(level, colony, id, "3 дня без игрока и построек у базы", now);
	}

	private static boolean blocksNear(ColonyRuntime rt, BlockPos at, double radius) {
		for (BlockPos b : rt.playerBlocks) {
			if (flatCloser(b, at, radius)) return true;
		}
		return false;
	}

	/**
	 * A base scan is wanted when no enemy base is known at all, when the last base sighting is
	 * 24000 or more ticks old, or when a base position is waiting to be confirmed.
	 */
	public static boolean wantsBaseScan(ColonyState colony, ColonyRuntime rt, long now) {
		return colony.enemyBase(null) == null
				|| now - colony.playerBaseSeenTick >= 24000L
				|| rt.pendingBasePos != null;
	}

	/**
	 * Removes each CAMP that is not within CAMP_REACH of any remembered base; colony.playerBase is
	 * included as well when it is not already in the list. It iterates over a copy because
	 * forgetBuilding changes colony.buildings, and returns how many camps were removed.
	 */
	static int abandonStaleCamps(ServerLevel level, ColonyState colony, long now) {
		List<BlockPos> bases = new ArrayList<>(2);
		for (LastSeen seen : colony.lastSeen.values()) {
			if (seen.hasBase()) bases.add(seen.basePos());
		}
		if (colony.playerBase != null && !bases.contains(colony.playerBase)) bases.add(colony.playerBase);
		int removed = 0;
		for (Building camp : new ArrayList<>(colony.buildings)) {
			if (camp.type != BuildingType.CAMP) continue;
			boolean near = false;
			for (BlockPos base : bases) {
				if (flatCloser(camp.center(), base, CAMP_REACH)) {
					near = true;
					break;
				}
			}
			if (near) continue;
			LOGGER.info("elnofen: {} снимает лагерь у старой базы: {}", colony, camp);
			ColonyManager.get().forgetBuilding(level, colony, camp, "лагерь у старой базы");
			removed++;
		}
		return removed;
	}

	/**
	 * Observation pass for an awake colony. Alarms, altar defense and the guild tick first, then
	 * enmity is enforced when every player is treated as an enemy, and war declarations are
	 * updated. Altar and building watches run only with players nearby.
	 */
	public static void watch(ServerLevel level, ColonyState colony, long now) {
		Alarm.tickAlarm(level, colony, now);
		AltarDefense.tick(level, colony, now);
		Guild.tick(level, colony, now);

		if (Relations.allEnemies(level)) {
			for (ServerPlayer p : level.players()) Relations.enforceEnmity(level, colony, p);
		}
		// The stored enemy count can be raised, never lowered, by a debug stat with the key
		// dbg_enemy_players.
		colony.stats.put(ENEMY_PLAYERS, Math.max(provokedPlayers(level, colony), colony.stat("dbg_enemy_players")));
		declareWars(level, colony, now);

		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		List<ServerPlayer> near = rt.nearPlayers(level, colony);
		if (!near.isEmpty()) {
			watchAltar(level, colony, near, now);
			watchBuildings(level, colony, near, now);
		}
		// The colony id times 7 offsets the 100-tick slot, so colonies do their threat and base
		// checks on different ticks.
		if (TickSlots.every(now, colony.id * 7, 100)) {
			updateThreat(level, colony, near);
			tickBases(level, colony, rt, now);
		}
	}

	/**
	 * Campaign logic for a sleeping colony, working on MemberSnapshot records instead of live
	 * villagers. It stops when campaigns are disabled, when a march is already out or when a horde
	 * is active. With no target it tries to send a scout instead.
	 */
	public static void tickDormant(ServerLevel level, ColonyState colony, long now) {
		if (colony.destroyed || colony.altarPos == null) return;
		declareWars(level, colony, now);
		long base = Balance.campaignTicks();
		if (base <= 0L || ShadowMarch.march(colony) != null || Horde.active(colony.id)) return;
		Target target = campaignTarget(level, colony, now);
		if (target == null) {
			requestScoutDormant(level, colony, now);
			return;
		}
		// Enemies at war can be attacked every campaignTicks ticks; others only every second
		// period.
		long interval = target.war ? base : base * 2;
		if (now - colony.lastRaidTick < interval) return;
		List<MemberSnapshot> troops = new ArrayList<>();
		double have = 0.0;
		for (MemberSnapshot s : colony.dormant) {
			// Snapshots in a war-party job count as troops unless they are the leader or on
			// garrison duty, and only with health of at least 0.8; their power comes from
			// snapshotPower.
			if (!s.job().isWarParty() || s.leader() || Garrison.is(colony, s.uuid())) continue;
			if (s.health() >= 0.8F) {
				troops.add(s);
				have += snapshotPower(s);
			}
		}
		int alive = Math.max(colony.alive(), 1);
		// At least 3 troops are needed, and at least a quarter of the living members: with 20
		// alive that means 5.
		if (troops.size() < Math.max(3, alive / 4)) return;
		// Each earlier strike adds 10% to the colony's power, up to 50% after five.
		have *= 1.0 + 0.1 * Math.min(5, colony.strikeNumber);
		// Example: enemy power 100 with the colony not at war gives need 110; after two refusals
		// the factor 0.8 lowers it to 88.
		double need = campaignEnemyPower(level, colony, target) * (target.war ? 0.9 : 1.1)
				* refusalFactor(colony);
		// A weaker colony refuses instead of marching, until it has refused REFUSALS_MAX times;
		// after that it marches anyway.
		if (have < need && colony.campaignRefusals < REFUSALS_MAX) {
			refuse(level, colony, target.enemy, now, interval, have, need);
			return;
		}
		// A true result from the realm decision stops the launch here.
		if (RealmDecisions.war(level, colony, target.dest, troops.size(), now)) return;
		if (ShadowMarch.launchMarchDormant(level, colony, troops, target.dest, target.enemy.getUUID(), now)) {
			launched(level, colony, target, now, true);
		}
	}

	/**
	 * Power estimate of a snapshot: 20 per unit of health, 2 per level, plus a gear bonus by job.
	 * Example: a knight with health 1.0 at level 3 scores 20 + 6 + 45 = 71; any job not listed, or
	 * none, gets 8.
	 */
	static double snapshotPower(MemberSnapshot s) {
		double gear = switch (s.job()) {
			case KNIGHT -> 45;
			case ADVENTURER -> 25;
			case ARCHER -> 22;
			case CAPTAIN -> 40;
			case GUARD -> 28;
			case SAPPER, HUNTER -> 15;
			case null, default -> 8;
		};
		return 20.0 * s.health() + s.level() * 2.0 + gear;
	}

	/**
	 * Picks whom to attack and where. Among hostile players in this level the order is: the
	 * current campaign enemy, then the first one with a declared war, then the one with the newest
	 * delivered sighting, then the one nearest the altar. Since the last search accepts any finite
	 * distance, a non-empty list always yields an enemy. Returns null when that enemy was recently
	 * found unreachable and is still within 32 blocks of that spot.
	 */
	static @Nullable Target campaignTarget(ServerLevel level, ColonyState colony, long now) {
		List<ServerPlayer> enemies = hostilePlayers(level, colony);
		if (enemies.isEmpty() || colony.altarPos == null) return null;
		ServerPlayer enemy = null;
		for (ServerPlayer p : enemies) if (p.getUUID().equals(colony.campaignEnemy)) enemy = p;
		if (enemy == null) for (ServerPlayer p : enemies) if (declared(colony, p.getUUID())) {
			enemy = p;
			break;
		}
		if (enemy == null) {
			long best = -1L;
			for (ServerPlayer p : enemies) {
				LastSeen s = colony.lastSeen(p.getUUID());
				if (s != null && s.delivered() && s.tick() > best) {
					best = s.tick();
					enemy = p;
				}
			}
		}
		if (enemy == null) {
			double best = Double.MAX_VALUE;
			for (ServerPlayer p : enemies) {
				double d = p.blockPosition().distSqr(colony.altarPos);
				if (d < best) {
					best = d;
					enemy = p;
				}
			}
		}

		boolean war = Relations.stage(colony, enemy).atLeast(Relations.Stage.WAR);
		UUID id = enemy.getUUID();
		BlockPos base = colony.enemyBase(id);
		LastSeen seen = colony.lastSeen(id);
		if (seen != null && seen.unreachableFresh(now, UNREACHABLE_TTL)
				&& flatCloser(seen.pos(), enemy.blockPosition(), 32.0)) {
			return null;
		}
		// Destinations in order: the player itself when within CAMPAIGN_RANGE of the altar; the
		// base when war is declared and razing is on; a fresh delivered sighting in this level;
		// any known base; the respawn point. If none applies, there is no target.
		if (enemy.blockPosition().distSqr(colony.altarPos) <= CAMPAIGN_RANGE * CAMPAIGN_RANGE) {
			return new Target(enemy, enemy.blockPosition(), war, false, "враг рядом");
		} else if (colony.razeBase && declared(colony, id) && base != null) {
			return new Target(enemy, base, war, true, "снести базу");
		} else if (seen != null && seen.delivered() && seen.inLevel(level) && seen.fresh(now, SEEN_TTL)) {
			return new Target(enemy, seen.pos(), war, false,
					"последняя позиция " + seen.age(now) / 20L + " с назад");
		} else if (base != null) {
			return new Target(enemy, base, war, true, "база");
		} else if (colony.respawnPos != null) {
			return new Target(enemy, colony.respawnPos, war, false, "точка возрождения");
		}
		return null;
	}

	/**
	 * The stronger of two readings is used: players within 200 blocks of the destination, and
	 * players within 64 blocks of the enemy's current position.
	 */
	private static double campaignEnemyPower(ServerLevel level, ColonyState colony, Target target) {
		double atDest = enemyPower(level, colony, target.dest, 200.0);
		double atEnemy = enemyPower(level, colony, target.enemy.blockPosition(), 64.0);
		return Math.max(atDest, atEnemy);
	}

	/**
	 * Zero refusals give 1.0, two give 0.8, and four or more give 0.6.
	 */
	private static double refusalFactor(ColonyState colony) {
		return 1.0 - REFUSAL_STEP * Math.min(REFUSALS_MAX, colony.campaignRefusals);
	}

	/**
	 * Counts a refusal at most once per campaign interval, so repeated checks inside one interval
	 * do not lower the threshold more than once. The percentage shown to the enemy is the colony's
	 * strength against what it needed, or 100 when nothing was needed.
	 */
	private static void refuse(ServerLevel level, ColonyState colony, ServerPlayer enemy, long now, long interval,
							   double have, double need) {
		if (colony.campaignRefusalTick >= 0L && now - colony.campaignRefusalTick < interval) return;
		colony.campaignRefusals++;
		colony.campaignRefusalTick = now;
		int percent = need > 0.0 ? (int) Math.round(have * 100.0 / need) : 100;
		LOGGER.info("elnofen: {} поход отменён — слабы ({} против {}), отказов {}, порог силы теперь {}%",
				colony, (int) have, (int) need, colony.campaignRefusals,
				(int) (refusalFactor(colony) * 100.0));
		toastEnemy(level, colony, enemy.getUUID(), "elnofen.siege.refused.title",
				Component.translatable("elnofen.siege.refused", colony.displayName(), percent), now);
	}

	/**
	 * Resets the refusal state and starts a new campaign interval through lastRaidTick. A
	 * destination within 16 blocks of the enemy means the player is targeted directly, so this is
	 * also noted as a delivered sighting.
	 */
	private static void launched(ServerLevel level, ColonyState colony, Target target, long now, boolean shadow) {
		colony.campaignEnemy = target.enemy.getUUID();
		colony.campaignRefusals = 0;
		colony.campaignRefusalTick = -1L;
		colony.lastRaidTick = now;
		colony.stat("campaigns", 1);
		if (target.dest.closerThan(target.enemy.blockPosition(), 16.0)) {
			noteSeen(level, colony, target.enemy, now, true);
		}
		LOGGER.info("elnofen: {} кампания против {} -> {} ({}; война: {}; {})",
				colony, target.enemy.getName().getString(), target.dest.toShortString(), target.how, target.war,
				shadow ? "теневой марш" : "пешком");
	}

	/**
	 * Picks a free scout from live members: a SCOUT ends the search, while a LOOKOUT is only kept
	 * while no one else was picked. Villagers panicking, retreating or on any duty are skipped.
	 */
	private static void requestScout(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
		if (!scoutWanted(level, colony, now)) return;
		WarVillager scout = null;
		for (WarVillager v : alive) {
			Job job = v.getJob();
			if (job != Job.SCOUT && (job != Job.LOOKOUT || scout != null)) continue;
			if (v.isPanicking() || v.isRetreating() || Duty.any(v)) continue;
			scout = v;
			if (job == Job.SCOUT) break;
		}

		ServerPlayer enemy = scoutEnemy(level, colony);
		BlockPos dest = scoutDest(level, colony, enemy);
		// The request time is stored even when nothing is launched, so the next try waits
		// SCOUT_EVERY ticks.
		colony.scoutRequestTick = now;
		if (scout != null && enemy != null && dest != null) {
			ShadowMarch.launchScout(level, colony, scout, dest, enemy.getUUID(), now);
		}
	}

	/**
	 * Same choice over snapshots, without busy checks, since sleeping members have no live state.
	 */
	private static void requestScoutDormant(ServerLevel level, ColonyState colony, long now) {
		if (!scoutWanted(level, colony, now)) return;
		MemberSnapshot scout = null;
		for (MemberSnapshot s : colony.dormant) {
			if (s.job() != Job.SCOUT && (s.job() != Job.LOOKOUT || scout != null)) continue;
			scout = s;
			if (s.job() == Job.SCOUT) break;
		}
		ServerPlayer enemy = scoutEnemy(level, colony);
		BlockPos dest = scoutDest(level, colony, enemy);
		colony.scoutRequestTick = now;
		if (scout != null && enemy != null && dest != null) {
			ShadowMarch.launchScoutDormant(level, colony, scout, dest, enemy.getUUID(), now);
		}
	}

	/**
	 * A scout is wanted only when campaigns are enabled, the colony has an altar, no scout trip is
	 * under way, SCOUT_EVERY ticks have passed and there is a target enemy. A fresh delivered
	 * sighting of that enemy in this level makes a scout unnecessary.
	 */
	private static boolean scoutWanted(ServerLevel level, ColonyState colony, long now) {
		if (Balance.campaignTicks() <= 0L || colony.altarPos == null) return false;
		if (ShadowMarch.scoutTripActive(colony) || now - colony.scoutRequestTick < SCOUT_EVERY) return false;
		ServerPlayer enemy = scoutEnemy(level, colony);
		if (enemy == null) return false;
		LastSeen seen = colony.lastSeen(enemy.getUUID());
		if (seen != null && seen.delivered() && seen.fresh(now, SEEN_FRESH) && seen.inLevel(level)) return false;
		return true;
	}

	/**
	 * Only players at WAR stage, or with a declared war, are scouted. Among them a declared one
	 * replaces an undeclared pick; otherwise the first found stays.
	 */
	private static @Nullable ServerPlayer scoutEnemy(ServerLevel level, ColonyState colony) {
		ServerPlayer best = null;
		for (ServerPlayer p : hostilePlayers(level, colony)) {
			boolean war = Relations.stage(colony, p).atLeast(Relations.Stage.WAR) || declared(colony, p.getUUID());
			if (war && (best == null || declared(colony, p.getUUID()) && !declared(colony, best.getUUID()))) best = p;
		}
		return best;
	}

	/**
	 * Falls back from the last real sighting in this level, to the enemy's base, to the respawn
	 * point; with no enemy, enemyBase is asked with null.
	 */
	private static @Nullable BlockPos scoutDest(ServerLevel level, ColonyState colony, @Nullable ServerPlayer enemy) {
		LastSeen seen = enemy != null ? colony.lastSeen(enemy.getUUID()) : null;
		if (seen != null && seen.tick() >= 0L && seen.inLevel(level)) return seen.pos();
		BlockPos base = colony.enemyBase(enemy != null ? enemy.getUUID() : null);
		return base != null ? base : colony.respawnPos;
	}

	/**
	 * Starts a march against the given player at once and returns a status line for the caller. It
	 * skips the strength, refusal and interval checks and provokes the colony. A sleeping colony
	 * sends every non-garrison war-party snapshot regardless of health. A far target gets a shadow
	 * march; a near one goes straight into MUSTER with a fresh report, so tickMuster does not
	 * cancel it.
	 */
	public static String forceMarch(ServerLevel level, ColonyState colony, ServerPlayer enemy, long now) {
		if (colony.altarPos == null) return "у колонии нет алтаря";
		if (ShadowMarch.march(colony) != null) {
			return "отряд уже в походе: " + ShadowMarch.describe(colony, now);
		}
		BlockPos dest = enemy.blockPosition();
		Relations.provoke(colony, now);
		colony.campaignEnemy = enemy.getUUID();
		colony.campaignRefusals = 0;
		colony.lastRaidTick = now;

		if (colony.asleep) {
			List<MemberSnapshot> troops = new ArrayList<>();
			for (MemberSnapshot s : colony.dormant) {
				if (s.job().isWarParty() && !Garrison.is(colony, s.uuid())) troops.add(s);
			}
			return ShadowMarch.launchMarchDormant(level, colony, troops, dest, enemy.getUUID(), now)
					? "теневой марш из снимков: " + troops.size() + " бойцов к " + dest.toShortString()
					: "в снимках нет бойцов";
		}

		List<WarVillager> party = party(level, colony, ColonyManager.get().aliveMembers(level, colony));
		if (party.isEmpty()) return "нет боеспособного отряда";
		if (ShadowMarch.far(level, colony.altarPos, dest)) {
			return ShadowMarch.launchMarch(level, colony, party, dest, enemy.getUUID(), now)
					? "теневой марш: " + party.size() + " бойцов к " + dest.toShortString()
					: "марш не запустился";
		}
		colony.warState = ColonyState.WarState.MUSTER;
		colony.warSince = now;
		colony.warTarget = dest;
		colony.reportPlayer(dest, now);
		noteSeen(level, colony, enemy, now, true);
		markEnemy(colony, enemy);
		return "цель близко — сбор отряда пешком, " + party.size() + " бойцов";
	}

	public static String forceScout(ServerLevel level, ColonyState colony, ServerPlayer enemy, long now) {
		if (colony.altarPos == null) return "у колонии нет алтаря";
		if (ShadowMarch.scoutTripActive(colony)) return "поисковик уже в пути: " + ShadowMarch.describe(colony, now);
		// Stores a backdated scout trip tick; the value is clamped to the int range before the
		// cast, since stats hold ints.
		colony.stats.put("scout_trip_tick", (int) Math.min(now - 2400L, Integer.MAX_VALUE));
		BlockPos dest = enemy.blockPosition();
		if (colony.asleep) {
			MemberSnapshot scout = null;
			for (MemberSnapshot s : colony.dormant) {
				// Ends with the last SCOUT in the list, or else the last LOOKOUT, or else the
				// first snapshot.
				if (scout == null || s.job() == Job.SCOUT || s.job() == Job.LOOKOUT && scout.job() != Job.SCOUT) scout = s;
			}
			return scout != null && ShadowMarch.launchScoutDormant(level, colony, scout, dest, enemy.getUUID(), now)
					? "поисковик " + scout.name() + " ушёл из снимков к " + dest.toShortString()
					: "в снимках никого нет";
		}
		WarVillager scout = null;
		for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
			if (v.isPanicking()) continue;
			// The same preference over live members, skipping those who panic.
			if (scout == null || v.getJob() == Job.SCOUT || v.getJob() == Job.LOOKOUT && scout.getJob() != Job.SCOUT) scout = v;
		}
		String name = scout != null ? scout.getVillagerName() : "?";
		return scout != null && ShadowMarch.launchScout(level, colony, scout, dest, enemy.getUUID(), now)
				? "поисковик " + name + " ушёл к " + dest.toShortString()
				: "живых жителей нет";
	}

	/**
	 * Builds a one-line status: declared wars, how many remembered enemies have a real delivered
	 * sighting out of all entries, refusals with the current threshold, then the march and
	 * sentinel descriptions.
	 */
	public static String huntLine(ServerLevel level, ColonyState colony, long now) {
		StringBuilder sb = new StringBuilder();
		int declared = 0;
		int known = 0;
		for (LastSeen s : colony.lastSeen.values()) {
			if (s.declared()) declared++;
			if (s.tick() >= 0L && s.delivered()) known++;
		}
		if (declared > 0) sb.append("война объявлена ").append(declared)
				.append(colony.razeBase ? " (снести базу)" : "").append("; ");
		sb.append("врагов в памяти ").append(known).append('/').append(colony.lastSeen.size());
		if (colony.campaignRefusals > 0) {
			sb.append("; отказов ").append(colony.campaignRefusals)
					.append(" (порог ").append((int) (refusalFactor(colony) * 100.0)).append("%)");
		}
		sb.append("; ").append(ShadowMarch.describe(colony, now));
		sb.append("; ").append(Sentinels.describe(colony));
		return sb.toString();
	}

	/**
	 * Handles players at the altar. An intruder within 24 blocks (about 14.4 while crouching) is
	 * always noted as seen. Within 6 blocks the nearest awake member within 24 reacts: a polite
	 * stop, the first alarm with a message, threat +5 capped at 100 and a shout, or, with the
	 * alarm already on, a report and raised alarm. Farther out, up to three nearest awake members
	 * within 16 blocks are alerted.
	 */
	private static void watchAltar(ServerLevel level, ColonyState colony, List<ServerPlayer> near, long now) {
		ServerPlayer intruder = intruder(colony, near, colony.altarPos, 24.0, 0.6);
		if (intruder == null) return;
		noteSeen(level, colony, intruder, now, true);

		List<WarVillager> members = ColonyManager.get().aliveMembers(level, colony);
		if (intruder.blockPosition().closerThan(colony.altarPos, 6.0)) {
			WarVillager guard = nearestMember(members, intruder, 24.0);
			if (guard == null) return;
			if (Alarm.politeOnly(colony, intruder, now)) {
				Alarm.politeStop(level, colony, guard, intruder, now);
			} else if (!colony.alarmActive(now)) {
				intruder.sendSystemMessage(Component.translatable(
						Relations.stage(colony, intruder).atLeast(Relations.Stage.HOSTILE)
								? "elnofen.story.alarm_hostile" : "elnofen.story.alarm_calm"));
				colony.threat = Math.min(100, colony.threat + 5);
				guard.detectNow(intruder, now);
				Alarm.shout(level, colony, guard, intruder, false);
			} else {
				ColonyManager.get().reportPlayer(level, colony, intruder.blockPosition(), false);
				ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.SHOUT, intruder);
			}
		} else {
			alertNearest(members, intruder, now, 16.0, 3);
		}
	}

	/**
	 * Each functional building with a detection radius watches for intruders, with the radius 25%
	 * larger when the watch network is researched and halved for crouching players. Awake members
	 * within 10 blocks of the building are alerted; members are loaded only once an intruder is
	 * found.
	 */
	private static void watchBuildings(ServerLevel level, ColonyState colony, List<ServerPlayer> near, long now) {
		boolean network = colony.active(Research.WATCH_NETWORK);
		List<WarVillager> members = null;
		for (Building building : colony.buildings) {
			double radius = building.type.detectRadius(building.level);
			if (radius <= 0 || !building.isFunctional()) continue;
			if (network) radius *= 1.25;

			BlockPos center = building.center();
			ServerPlayer seen = intruder(colony, near, center, radius, 0.5);
			if (seen == null) continue;

			if (members == null) members = ColonyManager.get().aliveMembers(level, colony);
			boolean freshly = false;
			for (WarVillager v : members) {
				if (!v.isSleeping() && v.blockPosition().closerThan(center, 10.0)) {
					// freshly is true when any alerted villager's suspicion was below 70 before
					// this alert, and it is passed to the tower sighting.
					if (v.suspicion() < 70) freshly = true;
					v.alertedBy(seen, now);
				}
			}
			Sighting.tower(level, colony, building, seen, freshly, now);
		}
	}

	/**
	 * Picks the most dangerous visible non-friend within the radius: the highest relation stage
	 * wins, then the smaller distance. Crouching shrinks the reach by crouchFactor: radius 24 with
	 * factor 0.6 gives 576 squared normally and 207.36 (about 14.4 blocks) crouched.
	 */
	static @Nullable ServerPlayer intruder(ColonyState colony, List<ServerPlayer> players, @Nullable BlockPos center,
										   double radius, double crouchFactor) {
		if (center == null || players.isEmpty()) return null;
		ServerPlayer best = null;
		Relations.Stage bestStage = Relations.Stage.FRIEND;
		double bestDist = 0.0;
		double reach = radius * radius;
		double crouchReach = reach * crouchFactor * crouchFactor;
		for (ServerPlayer p : players) {
			double d = p.blockPosition().distSqr(center);
			if (!Observers.seen(p) || d > reach || p.isCrouching() && d > crouchReach) continue;
			Relations.Stage stage = Relations.stage(colony, p);
			if (stage == Relations.Stage.FRIEND) continue;
			if (best == null || stage.ordinal() > bestStage.ordinal()
					|| stage == bestStage && d < bestDist) {
				best = p;
				bestStage = stage;
				bestDist = d;
			}
		}
		return best;
	}

	/**
	 * Returns the closest awake member within the radius, or null when there is none.
	 */
	private static WarVillager nearestMember(List<WarVillager> members, ServerPlayer player, double radius) {
		WarVillager nearest = null;
		double best = radius * radius;
		for (WarVillager v : members) {
			if (v.isSleeping()) continue;
			double d = v.distanceToSqr(player);
			if (d <= best) {
				best = d;
				nearest = v;
			}
		}
		return nearest;
	}

	/**
	 * Keeps the up to count closest awake members within the radius, in arrays sorted by distance,
	 * then alerts them.
	 */
	private static void alertNearest(List<WarVillager> members, ServerPlayer player, long now, double radius, int count) {
		double reach = radius * radius;
		WarVillager[] picked = new WarVillager[count];
		double[] dist = new double[count];
		for (WarVillager v : members) {
			if (v.isSleeping()) continue;
			double d = v.distanceToSqr(player);
			if (d > reach) continue;
			// Insert into the list kept sorted by distance.
			for (int i = 0; i < count; i++) {
				// The first empty slot or the first slot farther than d is taken; later entries
				// move back one place and the last one drops out. Example with count 3 and
				// distances 5, 2, 9, 1 in that order: the final picks are 1, 2, 5.
				if (picked[i] == null || d < dist[i]) {
					for (int j = count - 1; j > i; j--) {
						picked[j] = picked[j - 1];
						dist[j] = dist[j - 1];
					}
					picked[i] = v;
					dist[i] = d;
					break;
				}
			}
		}
		for (WarVillager v : picked) if (v != null) v.alertedBy(player, now);
	}

	public static void decayThreat(ColonyState colony, long now) {
		decayThreat(colony, now, 1L);
	}

	/**
	 * Lowers threat by one when now modulo 600 falls within the last step ticks, so callers that
	 * run every step ticks still decay once per 600. Example: step 20 at tick 1210 gives 10, which
	 * is below 20, so threat drops.
	 */
	public static void decayThreat(ColonyState colony, long now, long step) {
		if (now % 600L < step && colony.threat > 0) colony.threat--;
	}

	/**
	 * Fighters are war-party members that are not panicking, not disarmed and not on garrison
	 * duty.
	 */
	public static List<WarVillager> party(ServerLevel level, ColonyState colony, List<WarVillager> alive) {
		List<WarVillager> party = new ArrayList<>();
		for (WarVillager v : alive) {
			if (v.inWarParty(colony) && !v.isPanicking() && !v.isDisarmed() && !Garrison.is(colony, v.getUUID())) party.add(v);
		}
		return party;
	}

	public static double strength(List<WarVillager> party) {
		double sum = 0;
		for (WarVillager v : party) sum += WarVillager.power(v);
		return sum;
	}

	/**
	 * Mean health as a fraction of max health; an empty party gives 0.
	 */
	public static float averageHealth(List<WarVillager> party) {
		if (party.isEmpty()) return 0f;
		float sum = 0f;
		for (WarVillager v : party) sum += v.getHealth() / v.getMaxHealth();
		return sum / party.size();
	}

	/**
	 * Free colonies count every visible non-friend in range; others count only hostile ones.
	 * Creative players are ignored. With nobody found the result is a flat 40; otherwise 1.2 × the
	 * strongest (or grouped) power, so power 50 gives 60.
	 */
	static double enemyPower(ServerLevel level, ColonyState colony, BlockPos at, double range) {
		double best = 0.0;
		double reach = range * range;
		boolean free = Balance.freeColony(colony);
		List<Double> powers = null;
		for (ServerPlayer p : level.players()) {
			if (p.isCreative() || !Observers.seen(p) || p.blockPosition().distSqr(at) > reach) continue;
			if (Relations.isFriend(colony, p)) continue;
			if (!free && !hostile(colony, p)) continue;
			double pw = PlayerPower.power(p);
			best = Math.max(best, pw);
			if (free) {
				if (powers == null) powers = new ArrayList<>(4);
				powers.add(pw);
			}
		}
		return best <= 0 ? 40 : (free ? PlayerPower.group(powers) : best) * 1.2;
	}

	/**
	 * Needs at least two fighters. Example: strikeNumber 3 and 2 pending vengeance give resolve 1
	 * + 0.3 + 0.3 = 1.6, plus 0.2 with Discipline, multiplied against enemy power near the last
	 * report, or near the altar without one.
	 */
	private static boolean strongEnough(ServerLevel level, ColonyState colony, List<WarVillager> party) {
		if (party.size() < 2) return false;
		double enemy = enemyPower(level, colony, colony.lastPlayerPos != null ? colony.lastPlayerPos : colony.altarPos, 200.0);
		double own = strength(party);
		double resolve = 1.0 + 0.1 * Math.min(5, colony.strikeNumber) + 0.15 * colony.pendingVengeance;
		if (colony.active(Research.DISCIPLINE)) resolve += 0.2;
		return own * resolve >= enemy * Strategy.strikeMargin(colony);
	}

	/**
	 * Advances the war state machine once. After a shadow march has landed, only members counted
	 * as in the field take part. The siege plan, cleanup, pursuit and enemy tracking run before
	 * the switch, so the states see this tick's reports. Every state change is saved, logged,
	 * announced and posted.
	 */
	public static void tick(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
		ColonyState.WarState before = colony.warState;
		List<WarVillager> party = party(level, colony, alive);
		if (ShadowMarch.landed(colony)) {
			List<WarVillager> fielded = new ArrayList<>(party.size());
			for (WarVillager v : party) if (ShadowMarch.inField(colony, v)) fielded.add(v);
			party = fielded;
		}

		SiegePlan.tick(level, colony, party, now);
		SiegeCleanup.tick(level, colony, now);
		Pursuit.tick(level, colony, alive, now);
		trackEnemy(level, colony, now);

		BlockPos targetBefore = colony.warTarget;
		switch (colony.warState) {
			case PEACE -> tickPeace(level, colony, party, now);
			case MUSTER -> tickMuster(level, colony, party, now);
			case STRIKE -> tickStrike(level, colony, party, now);
			case RETREAT -> tickRetreat(colony, party, now);
			case REGROUP -> tickRegroup(level, colony, party, now);
			case RAID -> tickRaid(level, colony, party, now);
			case SIEGE -> tickSiege(colony, party, now);
			case FURY -> tickFury(colony, now);
		}

		if (before != colony.warState) {
			ColonyManager.markDirty(level);
			LOGGER.info("elnofen: {} война {} -> {}", colony, before, colony.warState);
			announce(level, colony, colony.warState);
			ColonyEvents.post(new ColonyEvents.WarStateChanged(colony, before, colony.warState));
			ColonyRuntime rt = ColonyManager.get().runtime(colony);
			// Leaving an offensive state for PEACE or REGROUP announces the end of the march with
			// the stored reason, or "timeout" without one; the reason is then cleared, so it only
			// ever applies to one change.
			if (before.isOffensive() && (colony.warState == ColonyState.WarState.PEACE
					|| colony.warState == ColonyState.WarState.REGROUP)) {
				marchOver(level, colony, rt.warOverWhy != null ? rt.warOverWhy : "timeout", targetBefore, now);
			}
			rt.warOverWhy = null;
		}
	}

	/**
	 * Leaves warSince unchanged; only the state and target are reset.
	 */
	private static void toPeace(ColonyState colony) {
		colony.warState = ColonyState.WarState.PEACE;
		colony.warTarget = null;
	}

	private static void toPeace(ColonyState colony, String why) {
		ColonyManager.get().runtime(colony).warOverWhy = why;
		toPeace(colony);
	}

	/**
	 * lastRetreatTick keeps tickPeace idle for 1200 ticks after a retreat.
	 */
	private static void toRetreat(ColonyState colony, long now) {
		colony.warState = ColonyState.WarState.RETREAT;
		colony.warSince = now;
		colony.lastRetreatTick = now;
	}

	/**
	 * Heavy means at least 40% of the starting party lost, rounded up: a start of 5 needs 2
	 * losses, a start of 3 also 2. A party that started with fewer than 2 never counts as heavy.
	 */
	private static boolean lossesHeavy(ColonyState colony) {
		return colony.warPartyStart >= 2 && colony.warLosses >= Math.ceil(colony.warPartyStart * 0.4f);
	}

	/**
	 * Gathers the party for 150 ticks with War Drums, 300 otherwise, and cancels when the party is
	 * empty, there is no fresh report and no vengeance-plus-base reason, a horde is active, or no
	 * player is hostile any more.
	 */
	private static void tickMuster(ServerLevel level, ColonyState colony, List<WarVillager> party, long now) {
		long musterTicks = colony.active(Research.WAR_DRUMS) ? 150L : 300L;
		BlockPos base = colony.enemyBase(colony.campaignEnemy);
		boolean reason = colony.playerReportFresh(now)
				|| colony.pendingVengeance > 0 && base != null;
		if (party.isEmpty() || !reason || Horde.active(colony.id)
				|| !Relations.worstStage(level, colony).atLeast(Relations.Stage.HOSTILE)) {
			toPeace(colony);
			LOGGER.info("elnofen: {} сбор отряда отменён (отряд {}, повод {})",
					colony, party.size(), reason);
			return;
		}
		// When the muster time is up it strikes: at the fresh report, else at the base, else at
		// the last player position. Losses are counted from the current party size, strikeNumber
		// rises (raising later resolve), and one pending vengeance is used up.
		if (now - colony.warSince >= musterTicks) {
			colony.warState = ColonyState.WarState.STRIKE;
			colony.warSince = now;
			colony.warTarget = colony.playerReportFresh(now) ? colony.lastPlayerPos
					: base != null ? base : colony.lastPlayerPos;
			colony.warPartyStart = party.size();
			colony.warLosses = 0;
			colony.strikeNumber++;
			if (colony.pendingVengeance > 0) colony.pendingVengeance--;
			for (WarVillager v : party) v.setMood(Mood.SWORD, 60);
		}
	}

	/**
	 * Checks in priority order. Heavy losses or average health under 35% mean retreat unless
	 * Fanaticism is researched. An empty party regroups for "losses"; an unreachable pursuit gives
	 * up. With Siege researched, no fresh report, half the party within 20 blocks of the base and
	 * more than 400 ticks spent, it becomes a siege. Otherwise the strike ends when it is too long
	 * or stale without contact.
	 */
	private static void tickStrike(ServerLevel level, ColonyState colony, List<WarVillager> party, long now) {
		if (colony.playerReportFresh(now)) colony.warTarget = colony.lastPlayerPos;
		boolean battered = !party.isEmpty() && averageHealth(party) < 0.35f;
		BlockPos base = colony.enemyBase(colony.campaignEnemy);
		Pursuit pursuit = Pursuit.of(colony);
		if ((lossesHeavy(colony) || battered) && !colony.active(Research.FANATICISM)) {
			toRetreat(colony, now);
		} else if (party.isEmpty()) {
			ColonyManager.get().runtime(colony).warOverWhy = "losses";
			colony.warState = ColonyState.WarState.REGROUP;
			colony.warSince = now;
		} else if (pursuit.unreachable(now)) {
			giveUp(level, colony, pursuit, now);
		} else if (colony.active(Research.SIEGE) && base != null && !colony.playerReportFresh(now)
				&& nearTargetFlat(party, base, 20.0) && now - colony.warSince > 400L) {
			colony.warState = ColonyState.WarState.SIEGE;
			colony.warSince = now;
			colony.warTarget = base;
		} else {
			// Contact means the pursuit touched the enemy within the last 200 ticks; a lastContact
			// below 0 means never.
			boolean contact = pursuit.lastContact >= 0 && now - pursuit.lastContact < 200L;
			long staleAfter = ShadowMarch.landed(colony) ? STRIKE_STALE_FIELD : STRIKE_STALE;
			boolean tooLong = now - colony.warSince > STRIKE_MAX && !contact;
			boolean stale = !contact && now - colony.warSince > staleAfter
					&& !colony.playerReportFresh(now) && now - colony.lastPlayerSeenTick > staleAfter;
			if (tooLong || stale) toPeace(colony);
		}
	}

	/**
	 * The retreat ends once half the party is within 8 blocks of the rally point, the party is
	 * empty, or 1200 ticks have passed.
	 */
	private static void tickRetreat(ColonyState colony, List<WarVillager> party, long now) {
		boolean home = party.isEmpty() || nearTarget(party, colony.rally(), 8.0);
		if (home || now - colony.warSince > 1200L) {
			colony.warState = ColonyState.WarState.REGROUP;
			colony.warSince = now;
		}
	}

	private static void tickRegroup(ServerLevel level, ColonyState colony, List<WarVillager> party, long now) {
		boolean healed = !party.isEmpty() && averageHealth(party) >= 0.8f;
		// Example: a start of 5 needs ceil(4.0) = 4 fighters back; a start of 1 still needs 2.
		boolean manned = party.size() >= Math.max(2, (int) Math.ceil(colony.warPartyStart * 0.8));
		if ((healed && manned) || now - colony.warSince > 2400L) {
			toPeace(colony);
			ColonyManager.get().taunt(level, colony, "regrouped");
		}
	}

	/**
	 * A raid on the respawn point turns into a strike as soon as a fresh report arrives, resetting
	 * the loss count; it ends at daylight or after 6000 ticks.
	 */
	private static void tickRaid(ServerLevel level, ColonyState colony, List<WarVillager> party, long now) {
		if (colony.playerReportFresh(now)) {
			colony.warState = ColonyState.WarState.STRIKE;
			colony.warSince = now;
			colony.warTarget = colony.lastPlayerPos;
			colony.warPartyStart = party.size();
			colony.warLosses = 0;
		} else if (level.isBrightOutside() || now - colony.warSince > 6000L) {
			toPeace(colony);
		}
	}

	/**
	 * A siege retreats on heavy losses (unless Fanaticism is researched) and ends when the base is
	 * forgotten. A fresh report within 40 blocks of the base turns it into a strike on that spot;
	 * otherwise it ends when the party is gone or after 4800 ticks.
	 */
	private static void tickSiege(ColonyState colony, List<WarVillager> party, long now) {
		BlockPos base = colony.enemyBase(colony.campaignEnemy);
		if (lossesHeavy(colony) && !colony.active(Research.FANATICISM)) {
			toRetreat(colony, now);
		} else if (base == null) {
			toPeace(colony, "enemy_gone");
		} else if (colony.playerReportFresh(now) && flatCloser(colony.lastPlayerPos, base, 40.0)) {
			colony.warState = ColonyState.WarState.STRIKE;
			colony.warSince = now;
			colony.warTarget = colony.lastPlayerPos;
		} else if (party.isEmpty()) {
			toPeace(colony, "losses");
		} else if (now - colony.warSince > 4800L) {
			toPeace(colony, "timeout");
		}
	}

	/**
	 * A destroyed colony stays in FURY; otherwise the target follows fresh reports, and the fury
	 * ends after 3600 ticks without one.
	 */
	private static void tickFury(ColonyState colony, long now) {
		if (colony.destroyed) return;
		if (colony.playerReportFresh(now)) colony.warTarget = colony.lastPlayerPos;
		else if (now - colony.warSince > 3600L) toPeace(colony);
	}

	/**
	 * Does nothing during a horde or within 1200 ticks of a retreat. Then in order: muster against
	 * a fresh nearby report with a reason for war and enough strength; muster at the base for
	 * pending vengeance; a campaign; or a night raid on the respawn point, limited to one every
	 * 12000 ticks.
	 */
	private static void tickPeace(ServerLevel level, ColonyState colony, List<WarVillager> party, long now) {
		if (Horde.active(colony.id) || now - colony.lastRetreatTick < 1200L) return;

		Relations.Stage worst = Relations.worstStage(level, colony);
		Relations.Stage nearStage = Relations.stageNear(level, colony,
				colony.lastPlayerPos != null ? colony.lastPlayerPos : colony.altarPos, worst);
		// The reason for war is a WAR stage near the last player position (or the altar), or
		// HOSTILE there while the colony is provoked.
		boolean casusBelli = nearStage == Relations.Stage.WAR
				|| nearStage.atLeast(Relations.Stage.HOSTILE) && Relations.provoked(colony, now);
		boolean reachable = colony.playerReportFresh(now)
				&& !ShadowMarch.far(level, colony.altarPos, colony.lastPlayerPos);
		BlockPos base = colony.enemyBase(colony.campaignEnemy);
		if (reachable && casusBelli && strongEnough(level, colony, party)) {
			startMuster(level, colony, party, now, colony.lastPlayerPos);
		} else if (colony.pendingVengeance > 0 && party.size() >= 2 && base != null
				&& worst.atLeast(Relations.Stage.HOSTILE) && !ShadowMarch.far(level, colony.altarPos, base)) {
			startMuster(level, colony, party, now, base);
		} else if (campaign(level, colony, party, now)) {
			// a campaign was launched
		} else if (level.isDarkOutside() && worst == Relations.Stage.WAR && colony.respawnPos != null
				&& party.size() >= 3 && now - colony.lastRaidTick > 12000L) {
			colony.warState = ColonyState.WarState.RAID;
			colony.warSince = now;
			colony.warTarget = colony.respawnPos;
			colony.lastRaidTick = now;
			colony.warPartyStart = party.size();
			colony.warLosses = 0;
			colony.stat("raids", 1);
		}
	}

	/**
	 * Counts non-spectator, visible players in this level that are at least WARY.
	 */
	public static int provokedPlayers(ServerLevel level, ColonyState colony) {
		int n = 0;
		for (ServerPlayer p : level.players()) {
			if (!p.isSpectator() && !Observers.unseen(p) && Relations.stage(colony, p).atLeast(Relations.Stage.WARY)) n++;
		}
		return n;
	}

	public static List<ServerPlayer> hostilePlayers(ServerLevel level, ColonyState colony) {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer p : level.players()) if (hostile(colony, p)) out.add(p);
		return out;
	}

	private static boolean hostile(ColonyState colony, ServerPlayer p) {
		return !p.isSpectator() && !Observers.unseen(p) && Relations.stage(colony, p).atLeast(Relations.Stage.HOSTILE);
	}

	/**
	 * Resolves a UUID to a player that is alive, in this level and hostile, or null.
	 */
	private static @Nullable ServerPlayer hostilePlayer(ServerLevel level, ColonyState colony, @Nullable UUID id) {
		return id != null && level.getEntity(id) instanceof ServerPlayer p
				&& p.isAlive() && p.level() == level && hostile(colony, p) ? p : null;
	}

	/**
	 * Campaign check for an awake colony, with the same target, interval and refusal rules as
	 * tickDormant. A missing target triggers a scout request before party size is checked. The
	 * live party must reach the size minimum with an average health of at least 0.8. Far targets
	 * get a shadow march and near ones a muster on foot.
	 */
	private static boolean campaign(ServerLevel level, ColonyState colony, List<WarVillager> party, long now) {
		long base = Balance.campaignTicks();
		int alive = Math.max(colony.alive(), 1);
		if (base <= 0L || colony.altarPos == null || ShadowMarch.march(colony) != null) return false;
		Target target = campaignTarget(level, colony, now);
		if (target == null) {
			requestScout(level, colony, ColonyManager.get().aliveMembers(level, colony), now);
			return false;
		}
		if (party.size() < Math.max(3, alive / 4) || averageHealth(party) < 0.8f) return false;
		long interval = target.war ? base : base * 2;
		if (now - colony.lastRaidTick < interval) return false;

		double need = campaignEnemyPower(level, colony, target) * (target.war ? 0.9 : 1.1)
				* refusalFactor(colony);
		double have = strength(party) * (1.0 + 0.1 * Math.min(5, colony.strikeNumber));
		if (have < need && colony.campaignRefusals < REFUSALS_MAX) {
			refuse(level, colony, target.enemy, now, interval, have, need);
			return false;
		}
		if (ShadowMarch.far(level, colony.altarPos, target.dest)) {
			int warriors = 0;
			for (WarVillager v : party) if (v.getJob().warParty) warriors++;
			if (RealmDecisions.war(level, colony, target.dest, warriors, now)) return false;
			if (!ShadowMarch.launchMarch(level, colony, party, target.dest, target.enemy.getUUID(), now)) return false;
			launched(level, colony, target, now, true);
			return true;
		}
		if (!startMuster(level, colony, party, now, target.dest)) return false;
		markEnemy(colony, target.enemy);
		// A muster on foot is backed by a fresh report at the destination, otherwise tickMuster
		// would cancel it for lack of a reason.
		colony.reportPlayer(target.dest, now);
		launched(level, colony, target, now, false);
		return true;
	}

	private static void markEnemy(ColonyState colony, ServerPlayer enemy) {
		Pursuit pursuit = Pursuit.of(colony);
		// Only an idle pursuit takes the new target, so an ongoing chase keeps its quarry.
		if (pursuit.mode == Pursuit.Mode.NONE) pursuit.target = enemy.getUUID();
	}

	/**
	 * During STRIKE, MUSTER and RAID it keeps a report on the enemy fresh. It keeps the pursuit
	 * target while it stays within CAMPAIGN_RANGE of the war target (or the altar); otherwise it
	 * picks the nearest hostile player in that range. The report is refreshed every tick while
	 * someone is tracked.
	 */
	private static void trackEnemy(ServerLevel level, ColonyState colony, long now) {
		var state = colony.warState;
		if (state != ColonyState.WarState.STRIKE && state != ColonyState.WarState.MUSTER
				&& state != ColonyState.WarState.RAID) return;
		BlockPos anchor = colony.warTarget != null ? colony.warTarget : colony.altarPos;
		if (anchor == null) return;
		double reach = CAMPAIGN_RANGE * CAMPAIGN_RANGE;

		Pursuit pursuit = Pursuit.of(colony);
		ServerPlayer tracked = hostilePlayer(level, colony, pursuit.target);
		if (tracked != null && tracked.blockPosition().distSqr(anchor) > reach) tracked = null;
		if (tracked == null) {
			double best = reach;
			for (ServerPlayer p : level.players()) {
				if (!hostile(colony, p)) continue;
				double d = p.blockPosition().distSqr(anchor);
				if (d <= best) {
					best = d;
					tracked = p;
				}
			}
			if (tracked != null) markEnemy(colony, tracked);
		}
		if (tracked == null) return;
		colony.reportPlayer(tracked.blockPosition(), now);
		noteSeen(level, colony, tracked, now, true);
	}

	/**
	 * The realm decision can block the muster, in which case the state is left untouched and false
	 * is returned.
	 */
	private static boolean startMuster(ServerLevel level, ColonyState colony, List<WarVillager> alive,
							long now, BlockPos target) {
		int warriors = 0;
		for (WarVillager v : alive) if (v.getJob().warParty) warriors++;
		if (RealmDecisions.war(level, colony, target, warriors, now)) return false;
		colony.warState = ColonyState.WarState.MUSTER;
		colony.warSince = now;
		colony.warTarget = target;
		return true;
	}

	private static boolean nearTargetFlat(List<WarVillager> party, BlockPos at, double radius) {
		if (at == null || party.isEmpty()) return false;
		int near = 0;
		for (WarVillager v : party) if (flatCloser(v.blockPosition(), at, radius)) near++;
		// At least half the party must be near: 3 of 5, 2 of 4.
		return near * 2 >= party.size();
	}

	/**
	 * Compares only X and Z, so height differences are ignored; a null position is never close.
	 */
	public static boolean flatCloser(BlockPos a, BlockPos b, double radius) {
		if (a == null || b == null) return false;
		double dx = a.getX() - b.getX();
		double dz = a.getZ() - b.getZ();
		return dx * dx + dz * dz <= radius * radius;
	}

	/**
	 * Same majority rule as nearTargetFlat, but with full 3D distance.
	 */
	private static boolean nearTarget(List<WarVillager> party, BlockPos at, double radius) {
		if (at == null || party.isEmpty()) return false;
		int near = 0;
		for (WarVillager v : party) if (v.blockPosition().closerThan(at, radius)) near++;
		return near * 2 >= party.size();
	}

	private static void announce(ServerLevel level, ColonyState colony, ColonyState.WarState state) {
		switch (state) {
			case MUSTER -> {
				ColonyManager.announceNear(level, colony.altarPos,
						Component.translatable("elnofen.colony.muster"));
				level.playSound(null, colony.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 2.0F, 0.9F);
			}
			case STRIKE -> {
				ColonyManager.announceNear(level,
						colony.warTarget != null ? colony.warTarget : colony.altarPos,
						Component.translatable("elnofen.colony.strike"));
				level.playSound(null, colony.altarPos, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 8.0F, 1.1F);
				ColonyManager.get().taunt(level, colony, "strike");
			}
			case RETREAT -> ColonyManager.announceNear(level, colony.altarPos,
					Component.translatable("elnofen.colony.retreat"));
			case RAID -> ColonyManager.announceAllWar(level.getServer(),
					Component.translatable("elnofen.colony.raid"));
			case SIEGE -> ColonyManager.announceAllWar(level.getServer(),
					Component.translatable("elnofen.colony.siege"));
			default -> {
			}
		}
	}

	/**
	 * Losses are counted only while fighting (STRIKE, SIEGE, RAID); lossesHeavy reads this count.
	 */
	public static void onLoss(ColonyState colony) {
		if (colony.warState == ColonyState.WarState.STRIKE || colony.warState == ColonyState.WarState.SIEGE
				|| colony.warState == ColonyState.WarState.RAID) colony.warLosses++;
	}

	/**
	 * For free colonies with Expansion: stale camps are removed first. A new camp is then planned
	 * near the campaign enemy's base when the base is at least 160 blocks inside the world edge,
	 * the camp limit is not reached, no standing camp is within CAMP_REACH, and the colony can
	 * pay. Payment is taken only after placement succeeds.
	 */
	public static void maybePlanCamp(ServerLevel level, ColonyState colony, long now) {
		if (!Balance.freeColony(colony) || !colony.active(Research.EXPANSION)) return;
		BlockPos base = colony.enemyBase(colony.campaignEnemy);
		if (base != null && colony.count(BuildingType.CAMP) > 0) abandonStaleCamps(level, colony, now);
		if (base == null || !WorldEdge.inside(level, base, 160)
				|| colony.count(BuildingType.CAMP) >= BuildingType.CAMP.maxCount) return;
		for (Building building : colony.buildings) {
			if (building.type == BuildingType.CAMP && building.center().closerThan(base, CAMP_REACH)
					&& building.state != Building.State.DESTROYED) return;
		}
		if (!colony.canAfford(BuildingType.CAMP.cost(1))) return;
		Building camp = BuildPlanner.placeCamp(level, colony, base);
		if (camp == null) return;
		colony.spend(BuildingType.CAMP.cost(1));
		colony.stat("camps", 1);
		LOGGER.info("elnofen: запланирован лагерь у базы игрока {}", camp);
		ColonyManager.announceAllWar(level.getServer(),
				Component.translatable("elnofen.colony.camp_planned"));
	}

	/**
	 * A chosen campaign: the enemy, the destination, whether the enemy is at WAR stage, whether
	 * the destination is a base, and the reason text written to the log.
	 */
	record Target(ServerPlayer enemy, BlockPos dest, boolean war, boolean base, String how) {}
}
