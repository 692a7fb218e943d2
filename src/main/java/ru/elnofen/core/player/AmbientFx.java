/*
 * Plays a player's ambient path effects at random intervals. The next due time for each player is
 * kept by UUID in a static map, which forget and clearAll empty. The first tick after effects
 * become possible only schedules the next time, and a player with no path has their entry removed.
 */
package ru.elnofen.core.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Периодические фоновые эффекты пути игрока со случайным интервалом.
 */
public final class AmbientFx {

	private static final Map<UUID, Long> NEXT = new HashMap<>();

	private AmbientFx() {
	}

	public static void tick(ServerPlayer player) {
		if (!ClassConfig.ambientFx || !ClassConfig.castFx || player.isSpectator() || player.isInvisible()) {
			return;
		}
		PlayerProgress progress = PlayerProgress.get(player);
		PlayerPath path = progress.path();
		if (path == null) {
			NEXT.remove(player.getUUID());
			return;
		}

		long now = player.level().getGameTime();
		Long next = NEXT.get(player.getUUID());
		if (next == null) {
			NEXT.put(player.getUUID(), now + interval(player, progress));
		} else if (now >= next) {
			Fx.ambient(player, path, progress.spec(), progress.flag(4));
			NEXT.put(player.getUUID(), now + interval(player, progress));
		}
	}

	private static long interval(ServerPlayer player, PlayerProgress progress) {
		long base = ClassConfig.ambientFxIntervalSec * 20L;
		if (progress.flag(4)) {
			base /= 2;
		}
		// The interval falls between base/2 and 1.5×base, with a floor of 40 ticks. For example,
		// 10 seconds gives a base of 200 and 100 to 299 ticks, or 50 to 149 when flag 4 halves the
		// base.
		return Math.max(40L, base / 2 + (long) (player.getRandom().nextDouble() * base));
	}

	public static void forget(UUID id) {
		NEXT.remove(id);
	}

	public static void clearAll() {
		NEXT.clear();
	}
}
