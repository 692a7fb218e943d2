package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server -> client sync of class data.
 */
public final class ClassSync {

	private ClassSync() {
	}

	/**
	 * Sends the current class state to the client, dropping expired cooldowns.
	 * {@code openSelect} - ask the client to open the selection screen.
	 */
	public static void send(ServerPlayer player, boolean openSelect) {
		ServerLevel level = player.level();
		if (!(level instanceof ServerLevel)) {
			return;
		}
		PlayerProgress c = PlayerProgress.get(player);
		long now = level.getGameTime();

		List<ClassNet.Cooldown> cds = new ArrayList<>();
		// Cooldown values are end game times; one at or before now has expired and is removed. The
		// state is saved only when something was dropped.
		boolean pruned = c.cooldowns.entrySet().removeIf(e -> e.getValue() <= now);
		if (pruned) {
			PlayerProgress.markDirty(level.getServer());
		}
		for (var e : c.cooldowns.entrySet()) {
			Ability a = Abilities.byId(e.getKey());
			// An unknown ability id is still sent, with a total of 0.
			int total = a == null ? 0 : Abilities.cooldownFor(c, a);
			cds.add(new ClassNet.Cooldown(e.getKey(), e.getValue(), total));
		}

		PlayerPath path = c.path();
		PlayerSpec spec = c.spec();
		// -1 stands for no path or no spec.
		ClassNet.send(player, new ClassNet.S2CClassState(
				path == null ? -1 : path.ordinal(),
				spec == null ? -1 : spec.ordinal(),
				c.classFlags, c.classEpoch, now, cds, c.changeWaitDays(PlayerProgress.day(level)),
				List.copyOf(c.grants), openSelect));
	}
}
