package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.SkillNode;
import ru.elnofen.core.player.Skills;
import ru.elnofen.forge.Network;

/** Last server-pushed skill tree: renown, level, spendable points, unlocked node ids, synced stats,
 ledger rows. Client-only, apply-only. */
public final class ClientSkillsState {
	public static int renown, level, points;
	public static final Set<Integer> UNLOCKED = new HashSet<>();
	public static final Map<String, Integer> STATS = new HashMap<>();
	public static final List<Network.LedgerRow> LEDGER = new ArrayList<>();

	public static boolean received;
	public static int version;

	/** How long a fresh unlock stays in RECENT. */
	public static final long RECENT_MS = 500L;

	/** Node id → Util.getMillis() stamp of its arrival; entries age out after RECENT_MS. */
	public static final Map<Integer, Long> RECENT = new HashMap<>();

	private ClientSkillsState() {}

	/** Refresh from a server push; node ids new to the local set are stamped in RECENT, except on
	 the first apply. */
	public static void apply(Network.S2CSkills msg) {
		renown = msg.renown();
		level = msg.level();
		points = msg.points();
		long now = Util.getMillis();
		// The first apply after start or clear fills UNLOCKED from empty. Skipping the stamps
		// there keeps every owned node from showing as fresh.
		if (received) {
			// This must run before UNLOCKED is replaced, because it compares against the previous
			// set.
			for (int id : msg.unlocked()) if (!UNLOCKED.contains(id)) RECENT.put(id, now);
		}
		// Pruning happens only here, so an entry older than RECENT_MS can remain until the next
		// push.
		RECENT.values().removeIf(t -> now - t > RECENT_MS);
		UNLOCKED.clear();
		UNLOCKED.addAll(msg.unlocked());
		STATS.clear();
		STATS.putAll(msg.stats());
		LEDGER.clear();
		LEDGER.addAll(msg.ledger());
		received = true;
		version++;
	}

	/** Reset to a cold cache. */
	public static void clear() {
		renown = 0;
		level = 0;
		points = 0;
		UNLOCKED.clear();
		STATS.clear();
		LEDGER.clear();
		RECENT.clear();
		received = false;
		version++;
	}

	/** Synced stat value, 0 if absent. */
	public static int stat(String key) { return STATS.getOrDefault(key, 0); }

	/** Not owned, available, and enough points for its cost. */
	public static boolean affordable(SkillNode node) {
		// The ownership test comes first, so an owned node is never affordable even with enough
		// points.
		return !has(node.id()) && available(node) && points >= node.cost();
	}

	/** Node is unlocked. */
	public static boolean has(int nodeId) { return UNLOCKED.contains(nodeId); }

	/** Class allows the node, its grant is held, no rival is owned and all prereqs are unlocked.
	 Ignores points. */
	public static boolean available(SkillNode node) {
		// A null node is never available. Points play no part here.
		return node != null && ClientClassState.allows(node)
				&& ClientClassState.hasGrant(node.grant())
				&& blockedByRival(node) == null
				&& node.prereqs().stream().allMatch(UNLOCKED::contains);
	}

	/** The owned node excluding this one, or null. */
	public static @Nullable SkillNode blockedByRival(SkillNode node) {
		return Skills.rivalOwned(UNLOCKED, node);
	}

	/** Combined modifier of the unlocked nodes for the given effect. */
	public static float modifier(Effect e) {
		return Skills.modifier(UNLOCKED, e);
	}
}
