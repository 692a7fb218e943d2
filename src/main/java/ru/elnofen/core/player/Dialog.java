/*
 * Runs server-side conversations between a player and a colony villager. open checks the pair and
 * stores a Session, send rebuilds the option rows from live colony and player state and pushes
 * them to the client, and choose takes a clicked row back, checks it against those rows and the
 * session nonce, and hands it to act. Two static maps hold the state: one from villager entity id
 * to Session, one from player UUID to villager id, and the open and close paths update both. Each
 * answer issues a fresh nonce and pushes the expiry forward, so tick ends idle talks and packets
 * from an older menu are rejected. register wires player damage, villager-hurt and member-death
 * events so they close the talk, and a server stop clears both maps.
 */
package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Epoch;
import ru.elnofen.core.colony.Focus;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Justice;
import ru.elnofen.core.colony.Membership;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Sides;
import ru.elnofen.core.colony.Trading;
import ru.elnofen.core.dungeon.DungeonManager;
import ru.elnofen.core.dungeon.DungeonState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

/**
 * Server side of talking to a villager: one session per player and villager,
 * with the menu built from the server's own state.
 */
public final class Dialog {
	private Dialog() {}

	/**
	 * Live sessions keyed by villager entity id; open refuses a second player while an entry
	 * exists, so a villager talks to one player at a time.
	 */
	private static final Map<Integer, Session> BY_VILLAGER = new HashMap<>();
	/**
	 * Reverse index from player to the villager id of their session; readers check the Session's
	 * own player field before trusting an entry.
	 */
	private static final Map<UUID, Integer> BY_PLAYER = new HashMap<>();
	/**
	 * Shared counter for session nonces; see bumpNonce for how it advances and wraps.
	 */
	private static int nextNonce = 1;
	/**
	 * Guards register so listeners are added once; resetStatics leaves it set, so the listeners
	 * stay in place across a server stop in the same process.
	 */
	private static boolean registered;

	/**
	 * Upper bound on rows in one menu; the main and council menus keep the last of these for Leave
	 * or Back, so their other rows stop at seven.
	 */
	private static final int MAX_OPTIONS = 8;

	/** Pages inside one talk (Session.topic). */
	private static final int TOPIC_COUNCIL = 2;
	/**
	 * Topics 0 (main menu) and 1 (quest page) are written as literals in options and act.
	 */
	private static final int TOPIC_COUNCIL_PICK = 3;
	/** Option argument that opens the council's kind menu. */
	private static final int COUNCIL_MENU = 15;
	/** The four menus, in the order they are offered. */
	private static final String[] COUNCIL_KIND_KEYS = {"war", "dungeon", "research", "build"};

	/** How far the colony's emerald stock may go below zero to pay for a book, and the stack size paid out. */
	private static final int GUILD_BOOK_CREDIT = 512;
	/**
	 * Emeralds go back to the player in stacks of at most this many.
	 */
	private static final int EMERALD_STACK = 64;

	/** What the player can ask of this villager. Ordinal = server id / 16. */
	public enum Act {
		LEAVE,
		TALK,
		RUMOUR,
		ASK_TOWN,
		QUESTS,
		QUEST_ACCEPT,
		QUEST_STATUS,
		QUEST_ABANDON,
		TRADE,
		BACK,
		TRUCE,
		HINT,
		SELL_BOOK,
		COUNCIL,
		COUNCIL_PICK,
		SIDE,
		JOIN
	}

	/** A talk lapses this many ticks after the last answer. */
	private static final long TIMEOUT = 400L;

	/**
	 * Mutable state of one talk, shared by open, options, act and tick; nonce and expires are
	 * renewed on every answer, and options holds the rows last sent so choose can validate a click
	 * against them.
	 */
	public static final class Session {
		public UUID player;
		public int villagerId;
		public UUID villagerUuid;
		public int colonyId;
		public int nonce;
		public long expires;
		/** 0 menu, 1 quest log, 2 council kinds, 3 targets for the picked kind. */
		public int topic;
		/**
		 * Hint rotation counter; each HINT answer passes the current value to hint and then
		 * increments it.
		 */
		public int hint;
		/**
		 * Text shown above the rows; every act case that keeps the talk open overwrites it before
		 * the menu is re-sent.
		 */
		public Component line = Component.empty();
		public List<Network.DialogOption> options = List.of();
		/** The offers the player is looking at; accept picks by position. */
		public List<QuestState> offers = List.of();
		/** On the target page: the council kind in [0] and its target in [1]. */
		public List<int[]> advice = List.of();
	}

	/**
	 * Adds the damage listener and three colony-event subscriptions; a second call returns at once
	 * because of the registered flag.
	 */
	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		// A hit on the player or on the villager ends the conversation.
		LivingDamageEvent.BUS.addListener((byte) -127, e -> {
			// Only player victims are passed on here; villagers hurt by a player arrive through
			// the VillagerHurtByPlayer event instead.
			if (e.getEntity() instanceof ServerPlayer p) {
				onPlayerHurt(p, e.getAmount());
			}
		});
		ColonyEvents.subscribe(ColonyEvents.VillagerHurtByPlayer.class,
				e -> onVillagerHurt(e.villager()));
		// A villager who died is no longer there to talk to.
		ColonyEvents.subscribe(ColonyEvents.MemberDied.class,
				e -> onVillagerGone(e.villager().getId(), 3));
		// Clearing on server stop keeps entity ids and UUIDs from one world from matching sessions
		// in the next.
		ColonyEvents.subscribe(ColonyEvents.ServerStopped.class, e -> resetStatics());
	}

	/**
	 * Drops every session without telling any client and restarts the nonce counter; the
	 * registered flag is left as is.
	 */
	public static void resetStatics() {
		BY_VILLAGER.clear();
		BY_PLAYER.clear();
		nextNonce = 1;
	}

	public static boolean isTalking(WarVillager villager) {
		// A null villager counts as not talking.
		return villager != null && BY_VILLAGER.containsKey(villager.getId());
	}

	public static UUID talkingPlayer(WarVillager villager) {
		// Null when the villager is null or has no session.
		Session s = villager == null ? null : BY_VILLAGER.get(villager.getId());
		return s == null ? null : s.player;
	}

	/** How far you can stand from a villager to talk, bonuses included. */
	public static double range(ServerPlayer player) {
		// Base reach of 8 blocks plus the player's dialog-range bonus; callers compare it squared
		// against the squared distance, so a bonus of 2 allows 10 * 10 = 100.
		return 8.0 + (player == null ? 0 : PlayerProgress.modifier(player, Effect.DIALOG_RANGE));
	}

	// --- Open and answer ---

	public static boolean open(ServerLevel level, ColonyState colony, WarVillager villager, ServerPlayer player) {
		// Checks run in order: sleep, hostility, busy villager, distance. The first failure sends
		// its own action-bar message and opens nothing; a hostile player gets through only when
		// parley allows, and one refused there also angers the villager.
		if (level == null || colony == null || villager == null || player == null) {
			return false;
		}
		if (villager.isSleeping()) {
			player.sendSystemMessage(Component.translatable("elnofen.dialog.asleep"), true);
			return false;
		}
		if (Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE)
				&& !parley(level, colony, villager, player)) {
			player.sendSystemMessage(Component.translatable("elnofen.dialog.refuse"), true);
			villager.setMood(Mood.ANGRY, 30);
			return false;
		}
		// The same player reopening the same villager passes this check; forget below drops the
		// old session before the new one is stored.
		if (isTalking(villager) && !player.getUUID().equals(talkingPlayer(villager))) {
			player.sendSystemMessage(Component.translatable("elnofen.dialog.busy"), true);
			return false;
		}
		double r = range(player);
		if (player.distanceToSqr(villager) > r * r) {
			player.sendSystemMessage(Component.translatable("elnofen.dialog.too_far"), true);
			return false;
		}
		// One conversation at a time per player.
		forget(player.getUUID());

		// Any earlier talk of this player, with this or another villager, is gone at this point,
		// so both maps can take the new entries without leaving a stale pair.
		long now = level.getGameTime();
		Session s = new Session();
		s.player = player.getUUID();
		s.villagerId = villager.getId();
		s.villagerUuid = villager.getUUID();
		s.colonyId = colony.id;
		// A fresh nonce ties the client's next answer to this menu.
		s.nonce = bumpNonce();
		s.expires = now + TIMEOUT;
		s.topic = 0;
		s.line = line(level, colony, villager, player, now);
		BY_VILLAGER.put(villager.getId(), s);
		BY_PLAYER.put(player.getUUID(), villager.getId());
		villager.setMood(Mood.THINK, 40);
		villager.getLookControl().setLookAt(player, 30.0f, 30.0f);
		level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_YES,
				SoundSource.NEUTRAL, 0.5f, 1.1f);
		// send builds the rows and stores them in the session before the packet goes out, so
		// choose can match the reply.
		send(level, colony, villager, player, s, true);
		return true;
	}

	/**
	 * The leader will still listen to a hostile player, unless it is open war,
	 * the colony is on the offensive or its alarm is up.
	 */
	private static boolean parley(ServerLevel level, ColonyState colony, WarVillager villager, ServerPlayer player) {
		// True only for the leader, while the stage is at least HOSTILE but not WAR, with no
		// offensive under way and no alarm at the current game time. options uses it to swap in
		// the truce menu, and act checks it again before taking payment.
		Relations.Stage stage = Relations.stage(colony, player);
		return villager.isLeader() && stage != Relations.Stage.WAR
				&& stage.atLeast(Relations.Stage.HOSTILE)
				&& !colony.warState.isOffensive()
				&& !colony.alarmActive(level.getGameTime());
	}

	/** What a truce costs. It grows with the colony's strikes and war losses, and if the player is an enemy. */
	public static int truceCost(ColonyState colony, ServerPlayer player) {
		// Each counter adds at most 16. Example: 3 strikes, 10 war losses and an enemy give 8 + 6
		// + 16 + 6 = 36; a gift modifier of 1.5 brings it to round(24.0) = 24, and a banished
		// player pays 48.
		int base = 8 + 2 * Math.min(8, colony.strikeNumber)
				+ 2 * Math.min(8, colony.warLosses)
				+ (Justice.isEnemy(colony, player.getUUID()) ? 6 : 0);
		// A gift-value modifier below 1 is raised to 1, so the modifier can only lower the price.
		float discount = Math.max(1f, PlayerProgress.modifier(player, Effect.GIFT_VALUE));
		// Never below 4 emeralds before the banishment doubling.
		int cost = Math.max(4, Math.round(base / discount));
		// They have not forgotten the old exile.
		return Membership.isBanished(colony, player.getUUID()) ? cost * 2 : cost;
	}

	/**
	 * Sums emeralds over every slot of the player's inventory container.
	 */
	private static int emeralds(ServerPlayer player) {
		int total = 0;
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack s = player.getInventory().getItem(i);
			if (s.is(Items.EMERALD)) {
				total += s.getCount();
			}
		}
		return total;
	}

	/**
	 * The total is checked first, so either the whole amount is taken or nothing is; stacks are
	 * drained from the lowest slot upward.
	 */
	private static boolean takeEmeralds(ServerPlayer player, int amount) {
		if (emeralds(player) < amount) {
			return false;
		}
		int left = amount;
		for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
			ItemStack s = player.getInventory().getItem(i);
			if (s.is(Items.EMERALD)) {
				int take = Math.min(left, s.getCount());
				s.shrink(take);
				left -= take;
			}
		}
		player.getInventory().setChanged();
		return true;
	}

	/**
	 * The caller has already taken cost from the player; this applies the peace to both colony and
	 * player and marks both stores dirty.
	 */
	private static void truce(ServerLevel level, ColonyState colony, WarVillager speaker, ServerPlayer player, int cost, long now) {
		// Kept so WarStateChanged is posted only when a war in muster, raid or regroup was
		// actually stopped.
		ColonyState.WarState before = colony.warState;
		// A war on the move stops.
		if (before == ColonyState.WarState.MUSTER || before == ColonyState.WarState.RAID
				|| before == ColonyState.WarState.REGROUP) {
			colony.warState = ColonyState.WarState.PEACE;
			colony.warTarget = null;
		}
		colony.pendingVengeance = 0;
		// Threat drops by 30 but not below zero: 20 becomes 0, 50 becomes 20.
		colony.threat = Math.max(0, colony.threat - 30);
		colony.lastRetreatTick = now;
		colony.stat("truces", 1);
		colony.stat("tribute", cost);
		Relations.appease(colony);
		Membership.lift(level, colony, player.getUUID(), "elnofen.banish.lift.tribute", true);
		Justice.pardon(level, colony, player.getUUID());

		// Reputation gain grows with the price paid: a 24-emerald truce gives 12 + 12 = 24.
		ColonyManager.get().changeReputation(level, colony, player.getUUID(), 12 + cost / 2);
		PlayerProgress pp = PlayerProgress.get(player);
		// The next truce is allowed 36000 ticks later; options reads this stat to disable the
		// truce row and show the wait.
		pp.stats.put("truce_next", (int) (now + 36000L));
		pp.stat("truces", 1);
		PlayerProgress.markDirty(level.getServer());
		ColonyManager.markDirty(level);
		ColonyManager.announceNear(level, colony.altarPos,
				Component.translatable("elnofen.dialog.truce.announce", colony.displayName(), player.getDisplayName()));
		level.playSound(null, speaker.blockPosition(), SoundEvents.VILLAGER_CELEBRATE,
				SoundSource.NEUTRAL, 0.8f, 1.0f);
		if (before != colony.warState) {
			ColonyEvents.post(new ColonyEvents.WarStateChanged(colony, before, colony.warState));
		}
	}

	/**
	 * Advances before returning, so after resetStatics the first nonce handed out is 2; once the
	 * counter passes 1,000,000 it restarts at 1.
	 */
	private static int bumpNonce() {
		nextNonce = nextNonce > 1_000_000 ? 1 : nextNonce + 1;
		return nextNonce;
	}

	private static void send(ServerLevel level, ColonyState colony, WarVillager villager,
			ServerPlayer player, Session s, boolean open) {
		long now = level.getGameTime();
		// Rows are rebuilt from current state on each send and kept in the session; a row sent
		// disabled cannot be acted on, because choose ignores disabled matches.
		List<Network.DialogOption> options = options(level, colony, villager, player, s, now);
		s.options = options;
		Mood mood = villager.getMood();
		// A villager with no mood is shown thinking.
		Network.send(player, new Network.S2CDialog(villager.getId(), s.nonce, title(colony, villager),
				s.line, (mood == null ? Mood.THINK : mood).ordinal(),
				Quests.rank(PlayerProgress.get(player)), options, open));
	}

	/**
	 * The villager's name, or the colony's name when the villager has none, then a middle dot and
	 * the job's translated name.
	 */
	private static Component title(ColonyState colony, WarVillager villager) {
		String name = villager.getVillagerName();
		MutableComponent nm = Component.literal(name == null || name.isEmpty() ? colony.displayName() : name);
		return nm.append(" \u00b7 ").append(Component.translatable(villager.getJob().translationKey()));
	}

	// --- Options ---

	/** A row the client can see. The id packs the act with an argument. */
	private static Network.DialogOption option(Act act, int arg, String key, Mood mood, boolean enabled, Component hint) {
		// A null hint is sent as an empty component, so the packet carries no null there.
		return new Network.DialogOption(act.ordinal() * 16 + arg, Component.translatable(key),
				hint == null ? Component.empty() : hint, mood.ordinal(), enabled);
	}

	/**
	 * Picks one of four menus by priority: council pages, then the truce menu when parley allows
	 * (except on the quest page), then the quest page, then the main menu. Each of them ends with
	 * a Back or Leave row.
	 */
	private static List<Network.DialogOption> options(ServerLevel level, ColonyState colony, WarVillager villager,
			ServerPlayer player, Session s, long now) {
		ArrayList<Network.DialogOption> o = new ArrayList<>();
		// The council pages have their own short menu.
		if (s.topic == TOPIC_COUNCIL || s.topic == TOPIC_COUNCIL_PICK) {
			councilOptions(level, colony, player, s, o);
			o.add(option(Act.BACK, 0, "elnofen.dialog.opt.back", Mood.ARROW, true, null));
			return o;
		}
		// Pleading for a truce has its own short menu.
		if (s.topic != 1 && parley(level, colony, villager, player)) {
			int cost = truceCost(colony, player);
			long nextTruce = PlayerProgress.get(player).stat("truce_next");
			// The wait is shown in whole minutes of 1200 ticks plus one: 2500 ticks left shows
			// 2500 / 1200 + 1 = 3.
			boolean tooSoon = nextTruce > now;
			int have = emeralds(player);
			Component hint = tooSoon
					? Component.translatable("elnofen.dialog.hint.truce_wait", (nextTruce - now) / 1200L + 1)
					: Component.translatable("elnofen.dialog.hint.truce_cost", cost, have);
			// The row is disabled while the wait runs or the player carries too few emeralds; act
			// re-checks parley and payment when it is clicked.
			o.add(option(Act.TRUCE, 0, "elnofen.dialog.opt.truce", Mood.COIN,
					!tooSoon && have >= cost, hint));
			o.add(option(Act.LEAVE, 0, "elnofen.dialog.opt.leave", Mood.RUN, true, null));
			return o;
		}
		if (s.topic == 1) {
			// The quest page.
			QuestState active = PlayerProgress.get(player).quest;
			// With a quest running the page offers only status and abandon; otherwise it lists up
			// to four of the offers stored by openQuests.
			if (active != null) {
				o.add(option(Act.QUEST_STATUS, 0, "elnofen.dialog.opt.quest_status", Mood.QUESTION, true, null));
				o.add(option(Act.QUEST_ABANDON, 0, "elnofen.dialog.opt.quest_abandon", Mood.NO, true, null));
			} else {
				for (int i = 0; i < s.offers.size() && i < 4; i++) {
					QuestState q = s.offers.get(i);
					// The argument is the offer's position in s.offers, which QUEST_ACCEPT reads
					// back.
					o.add(new Network.DialogOption(Act.QUEST_ACCEPT.ordinal() * 16 + i,
							Component.translatable("elnofen.dialog.opt.quest_accept", Component.translatable(q.nameKey())),
							Quests.description(q), Mood.STAR.ordinal(), true));
				}
			}
			o.add(option(Act.BACK, 0, "elnofen.dialog.opt.back", Mood.ARROW, true, null));
			return o;
		}
		o.add(option(Act.TALK, 0, "elnofen.dialog.opt.talk", Mood.WAVE, true, null));
		o.add(option(Act.RUMOUR, 0, "elnofen.dialog.opt.rumour", Mood.THINK, true, null));
		o.add(option(Act.HINT, 0, "elnofen.dialog.opt.hint", Mood.QUESTION, true, null));
		// The town map is only offered to players allowed to view the colony.
		boolean town = ColonyView.mayView(player, colony);
		o.add(option(Act.ASK_TOWN, 0, "elnofen.dialog.opt.town", Mood.EYE, town,
				town ? null : Component.translatable("elnofen.dialog.hint.no_town")));
		// The quest row is enabled even when refused; a refusal only adds its explanation as the
		// hint, and openQuests repeats the check on click.
		if (villager.getJob() == Job.QUESTMASTER || Quests.elderGiver(colony, villager)) {
			String refusal = Quests.refusal(level, colony, player, now);
			o.add(option(Act.QUESTS, 0, "elnofen.dialog.opt.quests", Mood.QUESTION, true,
					refusal == null ? null : refusalText(player, refusal, now)));
		}
		if (villager.getJob() == Job.TRADER) {
			boolean able = Trading.available(level, colony, player);
			o.add(option(Act.TRADE, 0, "elnofen.dialog.opt.trade", Mood.COIN, able,
					able ? null : Component.translatable("elnofen.dialog.hint.no_trade")));
		}
		// Only the hero can call a council, and only with the leader.
		if (villager.isLeader() && Council.hero(level, colony, player)) {
			long wait = Council.waitTicks(colony, now);
			// The wait is shown in whole minutes rounded up: 1201 ticks gives (1201 + 1199) / 1200
			// = 2. The row stays enabled during the wait.
			o.add(option(Act.COUNCIL, COUNCIL_MENU, "elnofen.dialog.opt.council", Mood.STAR, true,
					wait <= 0 ? null : Component.translatable("elnofen.council.wait", (wait + 1199) / 1200)));
		}
		// Keep the last slot free for Leave.
		if (o.size() < MAX_OPTIONS - 1 && Sides.maySide(level, colony, player)) {
			ColonyState foe = Sides.enemyOf(level, colony);
			o.add(option(Act.SIDE, 0, "elnofen.dialog.opt.side", Mood.SWORD, true,
					foe == null ? null : Component.translatable("elnofen.dialog.hint.side", foe.displayName())));
		}
		// Join is listed but disabled until the membership quests are done.
		if (o.size() < MAX_OPTIONS - 1 && Membership.mayAsk(level, colony, player)) {
			boolean ready = Membership.questsDone(player);
			o.add(option(Act.JOIN, 0, "elnofen.dialog.opt.join", Mood.HOUSE, ready,
					ready ? null : Component.translatable("elnofen.dialog.hint.join_quest")));
		}
		// They buy books, and only settlement books.
		if (bookBuyer(colony, villager)) {
			// Book rows fill whatever room is left before Leave; with no room left none are added.
			sellBookOptions(player, o, MAX_OPTIONS - 1 - o.size());
		}
		o.add(option(Act.LEAVE, 0, "elnofen.dialog.opt.leave", Mood.RUN, true, null));
		return o;
	}

	/** The council pages: four kinds first, then the kind's actual targets. */
	private static void councilOptions(ServerLevel level, ColonyState colony, ServerPlayer player,
			Session s, List<Network.DialogOption> o) {
		// The kind page lists all four kinds with their index as the argument, which act reads
		// back as the kind.
		if (s.topic == TOPIC_COUNCIL) {
			for (int kind = 0; kind < COUNCIL_KIND_KEYS.length; kind++) {
				o.add(option(Act.COUNCIL, kind, "elnofen.dialog.opt.council." + COUNCIL_KIND_KEYS[kind],
						Mood.STAR, true, null));
			}
			return;
		}
		// The loop index, not the row count, becomes the argument, so a target whose label is null
		// is skipped without shifting later ids out of line with s.advice.
		for (int i = 0; i < s.advice.size() && o.size() < MAX_OPTIONS - 1; i++) {
			int[] pair = s.advice.get(i);
			Component line = councilLabel(level, colony, pair[0], pair[1]);
			if (line == null) {
				continue;
			}
			o.add(new Network.DialogOption(Act.COUNCIL_PICK.ordinal() * 16 + i, line,
					Component.empty(), Mood.STAR.ordinal(), true));
		}
	}

	/**
	 * Turns a stored kind and target back into text. War and dungeon targets are looked up by id
	 * again and yield null once they are gone, so the page drops them; kinds 2 and 3 index enum
	 * values by the ordinal stored in councilChoices.
	 */
	private static @Nullable Component councilLabel(ServerLevel level, ColonyState colony, int kind, int arg) {
		return switch (kind) {
			case 0 -> {
				ColonyState foe = ColonyManager.colony(level, arg);
				yield foe == null ? null
						: Component.translatable("elnofen.dialog.council.war", foe.displayName());
			}
			case 1 -> {
				DungeonState d = DungeonManager.byId(level, arg);
				yield d == null ? null
						: Component.translatable("elnofen.dialog.council.dungeon", d.displayName(), d.tier);
			}
			case 2 -> Component.translatable("elnofen.dialog.council.research",
					Component.translatable(Focus.Branch.values()[arg].translationKey()));
			default -> Component.translatable("elnofen.dialog.council.build",
					Component.translatable(BuildingType.values()[arg].translationKey()));
		};
	}

	/** The choosable targets for one kind, freshly computed for this page. */
	private static List<int[]> councilChoices(ServerLevel level, ColonyState colony, int kind) {
		// Each entry is {kind, target}. Build targets are cut at seven here, while the other kinds
		// are trimmed later by councilOptions.
		List<int[]> out = new ArrayList<>();
		switch (kind) {
			case 0 -> {
				for (ColonyState foe : Council.neighboursFor(level, colony)) {
					out.add(new int[] {kind, foe.id});
				}
			}
			case 1 -> {
				for (DungeonState d : Council.dungeonsFor(level, colony)) {
					out.add(new int[] {kind, d.id});
				}
			}
			case 2 -> {
				for (Focus.Branch b : Focus.Branch.values()) {
					out.add(new int[] {kind, b.ordinal()});
				}
			}
			default -> {
				for (BuildingType t : Council.BUILD_CHOICES) {
					if (out.size() < MAX_OPTIONS - 1) {
						out.add(new int[] {kind, t.ordinal()});
					}
				}
			}
		}
		return out;
	}

	/** Who buys settlement books: a questmaster once the guild is unlocked, or the leader. */
	private static boolean bookBuyer(ColonyState colony, WarVillager villager) {
		return (villager.getJob() == Job.QUESTMASTER && Guild.unlocked(colony))
				|| villager.isLeader();
	}

	/**
	 * Scans slots in order and adds one row per distinct book kind found, up to room rows. The
	 * argument is the book's index in SettlementBooks.ALL, which sellBook uses to find it again.
	 */
	private static void sellBookOptions(ServerPlayer player, List<Network.DialogOption> o, int room) {
		List<SettlementBooks.Boon> seen = new ArrayList<>();
		for (int i = 0; i < player.getInventory().getContainerSize() && seen.size() < room; i++) {
			SettlementBooks.Boon b = SettlementBooks.of(player.getInventory().getItem(i));
			if (b == null || seen.contains(b)) {
				continue;
			}
			seen.add(b);
			o.add(new Network.DialogOption(Act.SELL_BOOK.ordinal() * 16 + SettlementBooks.ALL.indexOf(b),
					Component.translatable("elnofen.dialog.opt.sell_book",
							Component.translatable(b.nameKey()), b.tier.price),
					Component.translatable(b.effectKey()), Mood.COIN.ordinal(), true));
		}
	}

	/** Pay a book out and write its lesson into the settlement. */
	private static Component sellBook(ServerLevel level, ColonyState colony, WarVillager speaker,
			ServerPlayer player, int which) {
		// The argument is bounds-checked against ALL, and the first slot holding that book is the
		// one paid for.
		SettlementBooks.Boon boon = which >= 0 && which < SettlementBooks.ALL.size()
				? SettlementBooks.ALL.get(which) : null;
		int slot = -1;
		for (int i = 0; boon != null && i < player.getInventory().getContainerSize(); i++) {
			if (SettlementBooks.of(player.getInventory().getItem(i)) == boon) {
				slot = i;
				break;
			}
		}
		if (boon == null || slot < 0) {
			speaker.setMood(Mood.QUESTION, 60);
			return Component.translatable("elnofen.dialog.sell_book.missing");
		}
		// A book the settlement cannot use is refused and kept by the player.
		if (!SettlementBooks.apply(level, colony, boon, player)) {
			speaker.setMood(Mood.NO, 60);
			return Component.translatable("elnofen.dialog.sell_book.useless",
					Component.translatable(boon.nameKey()));
		}
		// The book is removed only after apply succeeded.
		player.getInventory().getItem(slot).shrink(1);
		player.getInventory().setChanged();
		int price = boon.tier.price;
		// Paid in emeralds while the colony's stock plus its credit covers the price, otherwise in renown.
		boolean paidInBase = colony.stat("emeralds") + GUILD_BOOK_CREDIT >= price;
		if (paidInBase) {
			// Paid in stacks: a price of 300 gives 64, 64, 64, 64 and 44.
			for (int left = price; left > 0; left -= EMERALD_STACK) {
				player.getInventory().placeItemBackInInventory(
						new net.minecraft.world.item.ItemStack(Items.EMERALD, Math.min(EMERALD_STACK, left)));
			}
			colony.stat("emeralds", -price);
		} else {
			PlayerProgress.addRenown(player, price / 2, "elnofen.renown.book_sold");
		}
		// Emerald payment adds a flat 5 reputation; renown payment adds price / 8 alongside price
		// / 2 renown, e.g. 12 and 50 for a price of 100.
		ColonyManager.get().changeReputation(level, colony, player.getUUID(), paidInBase ? 5 : price / 8);
		colony.stat("books_bought", 1);
		PlayerProgress.get(player).stat("books_sold", 1);
		PlayerProgress.markDirty(level.getServer());
		ColonyManager.markDirty(level);

		speaker.setMood(Mood.YES, 60);
		level.playSound(null, speaker.blockPosition(), SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 0.8f, 1.0f);
		return Component.translatable(paidInBase ? "elnofen.dialog.sell_book.done"
				: "elnofen.dialog.sell_book.rep", Component.translatable(boon.nameKey()), price);
	}

	/**
	 * Only the cooldown refusal gets an argument: the ticks until quest_next divided by 20, so 600
	 * ticks left reads as 30.
	 */
	private static Component refusalText(ServerPlayer player, String key, long now) {
		if ("elnofen.quest.cooldown".equals(key)) {
			long next = PlayerProgress.get(player).stat("quest_next");
			return Component.translatable(key, (next - now) / 20);
		}
		return Component.translatable(key);
	}

	// --- Lines ---

	private static Component line(ServerLevel level, ColonyState colony, WarVillager villager,
			ServerPlayer player, long now) {
		// The first match sets the tone: leader (hero or not), questmaster, trader, war-party job,
		// and only for other villagers the player's standing. The key ends in a random variant 1,
		// 2 or 3.
		Job job = villager.getJob();
		String tone;
		if (villager.isLeader()) {
			tone = Relations.isHero(level, colony, player) ? "hero" : "leader";
		} else if (job == Job.QUESTMASTER) {
			tone = "questmaster";
		} else if (job == Job.TRADER) {
			tone = "trader";
		} else if (job.isWarParty()) {
			tone = "guard";
		} else {
			tone = switch (Relations.standing(colony, player.getUUID(), now)) {
				case SUSPECT -> "suspect";
				case ENEMY -> "enemy";
				case OUTLAW -> "outlaw";
				default -> "guest";
			};
		}
		// Three variants per tone.
		return Component.translatable("elnofen.dialog.line." + tone + "."
				+ (level.getRandom().nextInt(3) + 1));
	}

	/**
	 * Where the player should go. Points at the building nearest to the
	 * villager rather than the settlement's centre.
	 */
	private static Component hint(ServerLevel level, ColonyState colony, WarVillager villager,
			ServerPlayer player, int salt) {
		// Builds three candidates, one each for relations, the market and the quest giver, and
		// picks one by salt modulo 3; floorMod keeps the index in range even if the counter turns
		// negative.
		List<Component> options = new ArrayList<>(3);
		options.add(Relations.stage(colony, player) == Relations.Stage.FRIEND
				? Component.translatable("elnofen.dialog.hint.friend", colony.displayName())
				: Component.translatable("elnofen.dialog.hint.gifts", colony.displayName()));

		// Nearest market to the villager; the trader hint also needs TRADE research to be active.
		Building market = colony.nearestBuilding(BuildingType.MARKET, villager.blockPosition(), true);
		if (market == null) {
			options.add(Component.translatable("elnofen.dialog.hint.trader_none"));
		} else if (!colony.active(Research.TRADE)) {
			options.add(Component.translatable("elnofen.dialog.hint.trader_research"));
		} else {
			options.add(Component.translatable("elnofen.dialog.hint.trader",
					whereIs(villager, market.center())));
		}

		// Quests are pointed to at the guild hall, else the adventurers' guild, else the tavern.
		Building guild = colony.nearestBuilding(BuildingType.GUILD_HALL, villager.blockPosition(), true);
		if (guild == null) {
			guild = colony.nearestBuilding(BuildingType.ADVENTURERS_GUILD, villager.blockPosition(), true);
		}
		if (guild == null) {
			guild = colony.nearestBuilding(BuildingType.TAVERN, villager.blockPosition(), true);
		}
		// A building alone is not enough: some living colony member must hold the questmaster job.
		if (guild == null || !hasQuestmaster(level, colony)) {
			options.add(Component.translatable("elnofen.dialog.hint.questmaster_none"));
		} else {
			options.add(Component.translatable("elnofen.dialog.hint.questmaster",
					Component.translatable(guild.type.translationKey()), whereIs(villager, guild.center())));
		}
		return options.get(Math.floorMod(salt, options.size()));
	}

	private static boolean hasQuestmaster(ServerLevel level, ColonyState colony) {
		for (WarVillager w : ColonyManager.get().aliveMembers(level, colony)) {
			if (w.getJob() == Job.QUESTMASTER) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: dx = 10, dz = -4 gives east, since |10| >= |4|, and a distance of round(sqrt(116))
	 * = 11.
	 */
	private static Component whereIs(WarVillager from, BlockPos to) {
		int dx = to.getX() - from.blockPosition().getX();
		int dz = to.getZ() - from.blockPosition().getZ();
		String dir;
		// Ties go to east or west; positive Z is south, as in Minecraft's world coordinates.
		if (Math.abs(dx) >= Math.abs(dz)) {
			dir = dx >= 0 ? "east" : "west";
		} else {
			dir = dz >= 0 ? "south" : "north";
		}
		int dist = (int) Math.round(Math.sqrt(dx * (double) dx + dz * (double) dz));
		return Component.translatable("elnofen.dialog.where", dist, Component.translatable("elnofen.dialog.dir." + dir));
	}

	/**
	 * The first condition that holds wins: war, alarm, hunger, building work, then the epoch.
	 */
	private static Component rumour(ServerLevel level, ColonyState colony, long now) {
		Component n = Component.literal(colony.displayName());
		if (colony.warActive()) {
			return Component.translatable("elnofen.dialog.rumour.war", n);
		}
		if (colony.alarmActive(now)) {
			return Component.translatable("elnofen.dialog.rumour.alarm", n);
		}
		// Hunger means food below a quarter of capacity: 24 of 100 gives 96 < 100.
		if (colony.get(Resource.FOOD) * 4 < colony.cap(Resource.FOOD)) {
			return Component.translatable("elnofen.dialog.rumour.hunger", n);
		}
		if (colony.hasBuildWork()) {
			return Component.translatable("elnofen.dialog.rumour.build", n);
		}
		Epoch epoch = ColonyManager.get().epoch(level, colony);
		// A camp has no epoch to speak of, so it is just quiet.
		if (epoch == Epoch.CAMP) {
			return Component.translatable("elnofen.dialog.rumour.calm", n);
		}
		return Component.translatable("elnofen.dialog.rumour.epoch", n, Component.translatable(epoch.translationKey()));
	}

	private static Component questLine(QuestState q, long now) {
		// Remaining time in whole minutes, never below 1: 3000 ticks gives 2.
		return Component.translatable("elnofen.quest.active", Component.translatable(q.nameKey()),
				q.count(), q.target(), (int) Math.max(1L, q.remaining(now) / 1200L));
	}

	// --- Answering ---

	/** One packet from the client: the option it clicked. */
	public static void choose(ServerPlayer player, int villagerId, int nonce, int option) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		Integer id = BY_PLAYER.get(player.getUUID());
		Session s = BY_VILLAGER.get(villagerId);
		// The player's index must point at this villager, and that villager's session must name
		// this player with the current nonce; any mismatch closes whatever session the player has.
		if (id == null || id != villagerId || s == null || !player.getUUID().equals(s.player) || s.nonce != nonce) {
			// Stale, forged or old: there is nothing left to answer.
			closeAndTell(player, 5);
			return;
		}
		// The id must still resolve to a living, awake villager whose UUID matches the one stored
		// at open.
		if (!(level.getEntity(villagerId) instanceof WarVillager villager) || !villager.isAlive()
				|| !villager.getUUID().equals(s.villagerUuid) || villager.isSleeping()) {
			closeAndTell(player, 3);
			return;
		}
		double r = range(player);
		if (player.distanceToSqr(villager) > r * r) {
			closeAndTell(player, 4);
			return;
		}
		ColonyState colony = ColonyManager.colony(level, s.colonyId);
		if (colony == null || colony.destroyed || colony.asleep) {
			closeAndTell(player, 3);
			return;
		}
		// The player only ever gets options the server offered this menu.
		Network.DialogOption chosen = null;
		for (Network.DialogOption o : s.options) {
			if (o.id() == option) {
				chosen = o;
				break;
			}
		}
		// Unknown or disabled rows are ignored without reply; the session stays open and keeps its
		// nonce.
		if (chosen == null || !chosen.enabled()) {
			return;
		}
		// Decoding mirrors option(): the act from the high part, the argument from the low four
		// bits.
		int act = option / 16;
		if (act < 0 || act >= Act.values().length) {
			return;
		}
		act(level, colony, villager, player, s, Act.values()[act], option % 16, level.getGameTime());
	}

	/**
	 * LEAVE, ASK_TOWN and TRADE close the talk and return before the common tail. Every other case
	 * updates the session and falls through to the tail, which renews the nonce and re-sends the
	 * menu.
	 */
	private static void act(ServerLevel level, ColonyState colony, WarVillager villager,
			ServerPlayer player, Session s, Act act, int arg, long now) {
		switch (act) {
			case LEAVE -> {
				closeAndTell(player, 0);
				return;
			}
			case TALK -> {
				Mood[] pool = {Mood.HAPPY, Mood.WAVE, Mood.THINK};
				villager.setMood(pool[level.getRandom().nextInt(pool.length)], 60);
				s.line = line(level, colony, villager, player, now);
			}
			case RUMOUR -> {
				villager.setMood(Mood.THINK, 60);
				s.line = rumour(level, colony, now);
			}
			case ASK_TOWN -> {
				// The dialog closes and the town map opens instead.
				closeAndTell(player, 0);
				Network.openMap(player, colony.id, true);
				return;
			}
			case QUESTS -> {
				s.topic = 1;
				openQuests(level, colony, villager, player, s, now);
			}
			case QUEST_ACCEPT -> {
				QuestState chosen = arg >= 0 && arg < s.offers.size() ? s.offers.get(arg) : null;
				// Quests.accept is given the position plus one; the line names the offer only when
				// acceptance succeeded and the position was valid.
				boolean ok = Quests.accept(player, arg + 1);
				// Back to the main menu whatever the outcome, and the offers are dropped so a
				// repeated click cannot reuse them.
				s.topic = 0;
				s.offers = List.of();
				s.line = ok && chosen != null
						? Component.translatable("elnofen.quest.accepted", Component.translatable(chosen.nameKey()))
						: line(level, colony, villager, player, now);
				villager.setMood(ok ? Mood.YES : Mood.QUESTION, 60);
			}
			case QUEST_STATUS -> {
				QuestState q = PlayerProgress.get(player).quest;
				s.line = q == null ? line(level, colony, villager, player, now) : questLine(q, now);
			}
			case QUEST_ABANDON -> {
				Quests.abandon(player);
				s.topic = 0;
				villager.setMood(Mood.NO, 60);
				s.line = line(level, colony, villager, player, now);
			}
			case TRADE -> {
				closeAndTell(player, 0);
				Trading.open(level, colony, villager, player);
				return;
			}
			case BACK -> {
				s.topic = 0;
				s.line = line(level, colony, villager, player, now);
			}
			case TRUCE -> {
				int cost = truceCost(colony, player);
				// Parley is checked again at click time because alarm or offensive may have
				// changed since the menu was built; emeralds are taken only when it holds.
				if (!parley(level, colony, villager, player) || !takeEmeralds(player, cost)) {
					s.line = Component.translatable("elnofen.dialog.truce.refused");
					villager.setMood(Mood.NO, 60);
				} else {
					truce(level, colony, villager, player, cost, now);
					s.line = Component.translatable("elnofen.dialog.truce.accepted", colony.displayName());
					villager.setMood(Mood.YES, 60);
				}
			}
			case HINT -> {
				villager.setMood(Mood.THINK, 60);
				// Post-increment, so successive hints walk through the three candidates in turn.
				s.line = hint(level, colony, villager, player, s.hint++);
			}
			case SELL_BOOK -> s.line = sellBook(level, colony, villager, player, arg);
			case COUNCIL -> {
				villager.setMood(Mood.THINK, 60);
				// The council row opens the kind page; a kind row (0 to 3) computes that kind's
				// targets and stores them for COUNCIL_PICK.
				if (arg == COUNCIL_MENU) {
					s.topic = TOPIC_COUNCIL;
					s.line = Component.translatable("elnofen.dialog.council.menu");
				} else {
					s.topic = TOPIC_COUNCIL_PICK;
					s.advice = councilChoices(level, colony, arg);
					s.line = Component.translatable(s.advice.isEmpty()
							? "elnofen.dialog.council.empty" : "elnofen.dialog.council.pick");
				}
			}
			case COUNCIL_PICK -> {
				// A position outside the stored targets yields a failed result without calling
				// Council.apply.
				int[] pick = arg >= 0 && arg < s.advice.size() ? s.advice.get(arg) : null;
				Council.Result out = pick == null
						? new Council.Result(false, Component.translatable("elnofen.council.unknown"))
						: Council.apply(level, colony, player, pick[0], pick[1]);
				s.topic = 0;
				s.advice = List.of();
				s.line = out.line();
				villager.setMood(out.ok() ? Mood.YES : Mood.NO, 60);
			}
			case SIDE -> {
				Sides.Result out = Sides.declare(level, colony, player, null);
				s.line = out.line();
				villager.setMood(out.ok() ? Mood.YES : Mood.NO, 60);
			}
			case JOIN -> {
				Membership.Result out = Membership.join(level, colony, player);
				s.line = out.line();
				villager.setMood(out.ok() ? Mood.HAPPY : Mood.NO, 60);
			}
		}
		// A fresh nonce and timeout for the next answer.
		s.nonce = bumpNonce();
		// With the nonce renewed just above, any later packet built from the previous menu fails
		// the check in choose; the expiry restarts the window that tick enforces.
		s.expires = now + TIMEOUT;
		villager.getLookControl().setLookAt(player, 30.0f, 30.0f);
		// send rebuilds the rows for the new topic, so s.options matches what the client now
		// shows.
		send(level, colony, villager, player, s, false);
	}

	/**
	 * An active quest wins over a refusal, and a refusal over new offers; only the last case fills
	 * s.offers.
	 */
	private static void openQuests(ServerLevel level, ColonyState colony, WarVillager villager,
			ServerPlayer player, Session s, long now) {
		PlayerProgress pp = PlayerProgress.get(player);
		if (pp.quest != null) {
			s.offers = List.of();
			s.line = questLine(pp.quest, now);
			return;
		}
		String refusal = Quests.refusal(level, colony, player, now);
		if (refusal != null) {
			s.offers = List.of();
			s.line = refusalText(player, refusal, now);
			return;
		}
		s.offers = Quests.offer(level, colony, villager, player);
		s.line = s.offers.isEmpty()
				? Component.translatable("elnofen.quest.no_offer")
				: Component.translatable(Quests.elderGiver(colony, villager)
						? "elnofen.quest.header.elder" : "elnofen.quest.header", colony.displayName());
	}

	// --- Breaking ---

	/** The client closed the dialog. Only the current nonce counts. */
	public static void close(ServerPlayer player, int villagerId, int nonce) {
		// Nothing is sent back here; a stale nonce leaves the current session untouched.
		if (player == null) {
			return;
		}
		Session s = BY_VILLAGER.get(villagerId);
		if (s == null || !player.getUUID().equals(s.player) || s.nonce != nonce) {
			return;
		}
		BY_VILLAGER.remove(villagerId);
		BY_PLAYER.remove(s.player);
	}

	private static void closeAndTell(ServerPlayer player, int reason) {
		closeAndTell(player, reason, 0f);
	}

	/**
	 * Removes the player's session, touching the villager's entry only if it still belongs to this
	 * player, then sends a break packet, with villager id 0 when no session was found.
	 */
	private static void closeAndTell(ServerPlayer player, int reason, float hurt) {
		if (player == null) {
			return;
		}
		Integer id = BY_PLAYER.remove(player.getUUID());
		if (id != null) {
			Session s = BY_VILLAGER.get(id);
			if (s != null && player.getUUID().equals(s.player)) {
				BY_VILLAGER.remove(id);
			}
		}
		Network.send(player, new Network.S2CDialogBreak(id == null ? 0 : id, reason, hurt));
	}

	private static void closeByVillager(int villagerId, int reason, float hurt) {
		// Works from the villager side; the break packet goes to the player only if they are
		// online.
		Session s = BY_VILLAGER.remove(villagerId);
		if (s == null) {
			return;
		}
		BY_PLAYER.remove(s.player);
		// Tell the client only if the player is online.
		ServerPlayer p = online(s.player);
		if (p != null) {
			Network.send(p, new Network.S2CDialogBreak(villagerId, reason, hurt));
		}
	}

	public static void onVillagerHurt(WarVillager villager) {
		if (villager != null) {
			closeByVillager(villager.getId(), 2, 0f);
		}
	}

	public static void onVillagerGone(int villagerId, int reason) {
		closeByVillager(villagerId, reason, 0f);
	}

	/** Any real hit on a talking player closes the dialog. */
	public static void onPlayerHurt(ServerPlayer player, float amount) {
		// Damage of 0.01 or less is ignored; the amount travels to the client in the break packet.
		if (player == null || amount <= 0.01f) {
			return;
		}
		if (BY_PLAYER.containsKey(player.getUUID())) {
			closeAndTell(player, 1, amount);
		}
	}

	/**
	 * Silent removal used by open before a new talk; no packet is sent.
	 */
	public static void forget(UUID player) {
		if (player == null) {
			return;
		}
		Integer id = BY_PLAYER.remove(player);
		if (id != null) {
			Session s = BY_VILLAGER.get(id);
			if (s != null && player.equals(s.player)) {
				BY_VILLAGER.remove(id);
			}
		}
	}

	private static ServerPlayer online(UUID player) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Null when no server is running or the player is not online.
		return server == null || player == null ? null : server.getPlayerList().getPlayer(player);
	}

	/** Called from the player tick: timeouts and leaving the villager's reach. */
	public static void tick(ServerPlayer player) {
		// Checks in order: stale index, level, expiry, villager present and awake, distance,
		// colony state. The first failure closes the talk with its own reason code.
		if (player == null) {
			return;
		}
		Integer id = BY_PLAYER.get(player.getUUID());
		if (id == null) {
			return;
		}
		Session s = BY_VILLAGER.get(id);
		// A player entry whose session belongs to someone else is dropped without a packet.
		if (s == null || !player.getUUID().equals(s.player)) {
			BY_PLAYER.remove(player.getUUID());
			return;
		}
		if (!(player.level() instanceof ServerLevel level)) {
			closeAndTell(player, 3);
			return;
		}
		long now = level.getGameTime();
		// expires is renewed on every answer, so only more than TIMEOUT ticks without one ends the
		// talk here.
		if (now > s.expires) {
			closeAndTell(player, 5);
			return;
		}
		if (!(level.getEntity(id) instanceof WarVillager villager) || !villager.isAlive()
				|| !villager.getUUID().equals(s.villagerUuid) || villager.isSleeping()) {
			closeAndTell(player, 3);
			return;
		}
		double r = range(player);
		if (player.distanceToSqr(villager) > r * r) {
			closeAndTell(player, 4);
			return;
		}
		ColonyState colony = ColonyManager.colony(level, s.colonyId);
		if (colony == null || colony.destroyed || colony.asleep) {
			closeAndTell(player, 3);
		}
	}

	/**
	 * Called from the villager brain tick: keeps a talking villager still and
	 * looking at the player.
	 */
	public static void holdStill(ServerLevel level, WarVillager villager) {
		if (level == null || villager == null) {
			return;
		}
		// Walk target and navigation are cleared on every call, whether or not a session exists;
		// only the look-at needs one.
		villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		villager.getNavigation().stop();
		Session s = BY_VILLAGER.get(villager.getId());
		// The player is looked up by UUID in this level, so one in another dimension is not looked
		// at.
		if (s != null && s.player != null && level.getEntity(s.player) instanceof ServerPlayer p) {
			villager.getLookControl().setLookAt(p, 30.0f, 30.0f);
		}
	}
}
