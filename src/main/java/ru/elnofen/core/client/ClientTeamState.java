package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Util;

import ru.elnofen.core.player.TeamNet;

/** This player's team view: roster and pending invites. Server-pushed whole-truth; apply-only. */
public final class ClientTeamState {
	public static final List<TeamNet.Member> MEMBERS = new ArrayList<>();
	public static final List<TeamNet.InviteView> INVITES = new ArrayList<>();

	/** Roster lookups by id and by name. */
	private static final Set<UUID> MEMBER_IDS = new HashSet<>();
	private static final Set<String> MEMBER_NAMES = new HashSet<>();

	/** Local time of the last apply; invite countdowns are measured from it. */
	private static long receivedMs;

	public static int version;

	private ClientTeamState() {}

	public static void apply(TeamNet.S2CTeamState msg) {
		MEMBERS.clear();
		MEMBERS.addAll(msg.members());
		INVITES.clear();
		INVITES.addAll(msg.invites());
		// The lookup sets are rebuilt from MEMBERS on every apply, so they always match the
		// roster.
		MEMBER_IDS.clear();
		MEMBER_NAMES.clear();
		for (TeamNet.Member m : MEMBERS) { MEMBER_IDS.add(m.id()); MEMBER_NAMES.add(m.name()); }
		receivedMs = Util.getMillis();
		version++;
	}

	/** Reset to a cold cache. */
	public static void clear() {
		MEMBERS.clear();
		INVITES.clear();
		MEMBER_IDS.clear();
		MEMBER_NAMES.clear();
		receivedMs = 0L;
		version++;
	}

	/** Roster membership by id. */
	public static boolean isMember(UUID uuid) { return MEMBER_IDS.contains(uuid); }

	/** Roster membership by name. */
	public static boolean isMember(String name) { return MEMBER_NAMES.contains(name); }

	/** Whole seconds left on an invite, counted down from the last apply; never negative. */
	public static int secondsLeft(TeamNet.InviteView invite) {
		// Elapsed time is truncated to whole seconds. For example, 60 seconds with 12.5 seconds
		// since the apply gives 48, and the result is clamped at 0.
		return (int) Math.max(0L, invite.secondsLeft() - (Util.getMillis() - receivedMs) / 1000L);
	}
}
