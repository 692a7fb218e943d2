package ru.elnofen.core.client;

import net.minecraft.util.Util;

import ru.elnofen.core.realm.RealmNet;

/** Last server-pushed realm status line. Client apply-only. */
public final class ClientRealmState {
	public static int colonyId;
	public static String name = "";
	public static int alive, popCap, flags, renownTimer, version;
	private static long receivedMs;

	private ClientRealmState() {}

	public static void apply(RealmNet.S2CRealmState msg) {
		colonyId = msg.colonyId();
		name = msg.name();
		alive = msg.alive();
		popCap = msg.popCap();
		flags = msg.flags();
		renownTimer = msg.renownTimer();
		receivedMs = Util.getMillis();
		// version moves on every apply and clear, so watchers can compare it instead of the
		// fields.
		version++;
	}

	/** Reset to a cold cache. */
	public static void clear() {
		colonyId = 0;
		name = "";
		alive = 0;
		popCap = 0;
		flags = 0;
		renownTimer = 0;
		receivedMs = 0L;
		version++;
	}

	/** True while a line with a colony arrived within the last 30 seconds. */
	public static boolean present() {
		// A colonyId of 0 or below counts as no colony, however recent the line is.
		return colonyId > 0 && Util.getMillis() - receivedMs < 30_000L;
	}

	/**
	 * This is true if any bit of the mask is set.
	 */
	public static boolean flag(int bit) { return (flags & bit) != 0; }

	/** True while the on-throne flag (bit 1) is set. */
	public static boolean onThrone() { return flag(1); }
}
