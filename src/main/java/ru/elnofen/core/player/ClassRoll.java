package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.forge.Network;

/**
 * Server logic for choosing and rolling the class - handling of the
 * {@code ClassNet.C2SChoosePath}/{@code C2SChooseSpec} packets.
 *
 * <p>Changing an existing path must be confirmed, costs a level and starts a
 * cooldown ({@code ClassConfig}).
 */
public final class ClassRoll {

	/**
	 * Point bonus on spec roll.
	 */
	public static final int SPEC_BONUS_POINTS = 2;

	private static final Logger LOGGER = LogUtils.getLogger();

	private ClassRoll() {
	}

	/**
	 * Path selection or roll; {@code path == -1} rolls.
	 */
	public static void choosePath(ServerPlayer player, ClassNet.C2SChoosePath msg) {
		PlayerProgress c = PlayerProgress.get(player);
		boolean change = c.path() != null;
		// Kind 0 refusals concern the path and kind 1 the spec. Confirmation is checked before the
		// cooldown, so an unconfirmed request never reports a wait.
		if (change && !msg.confirmReset()) {
			// Changing an existing path requires an explicit confirmation.
			refuse(player, 0, 0);
			return;
		}

		int path = msg.path();
		int day = PlayerProgress.day(player.level());
		// A first choice never waits. Only a change is limited by the cooldown.
		int wait = change ? c.changeWaitDays(day) : 0;
		if (wait > 0) {
			Network.toast(player, Network.TOAST_WARN, "elnofen.class.toast.change_wait",
					"elnofen.class.toast.change_wait.text", wait);
			refuse(player, 0, 1);
			return;
		}

		// -1 is handled before byOrdinal because it is not an ordinal.
		if (path == -1) {
			rollPath(player, change);
			return;
		}

		PlayerPath chosen = PlayerPath.byOrdinal(path);
		if (chosen == null || !chosen.pickable()) {
			refuse(player, 0, 4);
			return;
		}
		setPath(player, chosen, change);
	}

	/**
	 * Spec selection within the current path. Every refusal resends the class state.
	 *
	 * <p>{@code spec == -2} - "choose later": only sets the postponed flag;
	 * {@code spec == -1} - roll.
	 */
	public static void chooseSpec(ServerPlayer player, ClassNet.C2SChooseSpec msg) {
		PlayerProgress c = PlayerProgress.get(player);
		PlayerPath path = c.path();
		if (path == null) {
			refuse(player, 1, 2);
			return;
		}
		if (c.spec() != null) {
			refuse(player, 1, 3);
			return;
		}

		int spec = msg.spec();

		// "Choose later" skips afterChange. No passives, abilities or spec modules are touched;
		// only flag 16 is saved and synced.
		if (spec == -2) {
			c.setFlag(16, true);
			PlayerProgress.markDirty(player.level().getServer());
			ClassSync.send(player, false);
			Network.toast(player, Network.TOAST_INFO, "elnofen.class.toast.spec_later",
					"elnofen.class.toast.spec_later.text");
			return;
		}
		if (spec == -1) {
			rollSpec(player);
			return;
		}

		PlayerSpec chosen = PlayerSpec.byOrdinal(spec);
		// The spec must belong to the current path. A pickable spec from another path is still
		// refused.
		if (chosen == null || chosen.path != path || !chosen.pickable()) {
			refuse(player, 1, 4);
			return;
		}
		setSpec(player, chosen);
	}

	/**
	 * Direct path selection without a roll and without penalty.
	 */
	public static void setPath(ServerPlayer player, PlayerPath path) {
		setPath(player, path, false);
	}

	private static void setPath(ServerPlayer player, PlayerPath path, boolean penalised) {
		PlayerProgress c = PlayerProgress.get(player);
		// This is read before any setPath call, so afterChange compares against the spec held on
		// entry.
		PlayerSpec before = c.spec();
		if (c.path() != null) {
			// Clear the old path first.
			c.setPath(null, false);
		}
		c.setPath(path, false);
		// The penalty comes before afterChange, so the lowered level is what passives, save and
		// sync see.
		penalise(player, c, penalised);
		afterChange(player, c, before);

		Fx.pathChosen(player, path);
		Network.toast(player, Network.TOAST_FRIEND, "elnofen.class.toast.path",
				"elnofen.class.toast.path.text", Component.translatable(path.nameKey()));
		if (Debug.ENABLED) {
			LOGGER.info("elnofen[class] {}: path={} rolled=false penalised={}",
					player.getName().getString(), path, penalised);
		}
	}

	/**
	 * Random path roll: bonus points, the path's first skill node for free and
	 * the aura flag for rare or rarer paths.
	 */
	public static @Nullable PlayerPath rollPath(ServerPlayer player) {
		return rollPath(player, false);
	}

	private static @Nullable PlayerPath rollPath(ServerPlayer player, boolean penalised) {
		// Only paths with a positive rollWeight can come up. If every weight is zero or below, the
		// roll refuses with reason 5 and changes nothing.
		PlayerPath path = weightedPick(PlayerPath.values(), player.getRandom(), PlayerPath::rollWeight);
		if (path == null) {
			refuse(player, 0, 5);
			return null;
		}

		PlayerProgress c = PlayerProgress.get(player);
		PlayerSpec before = c.spec();
		// The seed is drawn after the pick and sent to the client with the result.
		long seed = player.getRandom().nextLong();
		if (c.path() != null) {
			c.setPath(null, false);
		}
		c.setPath(path, true);
		// These points are added on top of existing points on every roll, including paid changes.
		int refund = ClassConfig.rollBonusPoints;
		c.skillPoints += refund;
		c.stat("class_bonus", refund);

		// The path's first skill node is unlocked for free.
		var nodes = Skills.pathNodes(path);
		SkillNode core = nodes.isEmpty() ? null : nodes.get(0);
		// add returns false when the node is already unlocked, so its cost is not counted twice.
		// Invalidation makes the passive recalculation in afterChange include the node.
		if (core != null && c.unlocked.add(core.id())) {
			c.stat("class_bonus", core.cost());
			c.invalidateModifiers();
		}
		// This compares enum ordinals, so Rarity must stay declared from common to rarest. A roll
		// sets flag 4 but does not clear it.
		if (path.rarity.ordinal() >= Rarity.RARE.ordinal()) {
			c.setFlag(4, true);
		}

		penalise(player, c, penalised);
		afterChange(player, c, before);
		ClassNet.send(player, new ClassNet.S2CRollResult(0,
				path.ordinal(), path.rarity.ordinal(), refund, seed));
		rarityRenown(player, c, "path_roll_paid", path.rarity.renown);
		Fx.pathChosen(player, path);
		Network.toast(player, Network.TOAST_FRIEND, "elnofen.class.toast.path",
				"elnofen.class.toast.path.text", Component.translatable(path.nameKey()));
		if (Debug.ENABLED) {
			LOGGER.info("elnofen[class] {}: path={} rolled=true bonus={} seed={} penalised={}",
					player.getName().getString(), path, refund, seed, penalised);
		}
		return path;
	}

	private static void refuse(ServerPlayer player, int kind, int reason) {
		ClassSync.send(player, false);
		ClassNet.deny(player, kind, reason);
	}

	private static void penalise(ServerPlayer player, PlayerProgress c, boolean penalised) {
		if (penalised) {
			// This is the level before the loss, used only for the log line.
			int shown = c.level();
			c.loseLevel();
			c.setStat("class_change_day", PlayerProgress.day(player.level()));
			Network.toast(player, Network.TOAST_WARN, "elnofen.class.toast.penalty",
					"elnofen.class.toast.penalty.text", c.level(), ClassConfig.classChangeCooldownDays);
			if (Debug.ENABLED) {
				LOGGER.info("elnofen[class] {}: penalty level {} -> {}",
						player.getName().getString(), shown, c.level());
			}
		}
	}

	/**
	 * Awards the rarity renown once per paid stat, never in creative or spectator mode.
	 */
	private static void rarityRenown(ServerPlayer player, PlayerProgress c, String paidStat, int renown) {
		// The paid stat is marked before awarding. Once it is set, a later roll awards no renown.
		if (c.stat(paidStat) <= 0 && !player.isCreative() && !player.isSpectator()) {
			c.setStat(paidStat, 1);
			PlayerProgress.award(player, RenownSource.CLASS_ROLL, renown, null, true);
		}
	}

	/**
	 * Direct spec selection within the current path.
	 */
	public static void setSpec(ServerPlayer player, PlayerSpec spec) {
		PlayerProgress c = PlayerProgress.get(player);
		PlayerSpec before = c.spec();
		if (before != null) {
			c.setSpec(null, false);
		}
		c.setSpec(spec, false);
		auraFor(c, spec);
		afterChange(player, c, before);

		Fx.specChosen(player, spec);
		Network.toast(player, Network.TOAST_FRIEND, "elnofen.class.toast.spec",
				"elnofen.class.toast.spec.text", Component.translatable(spec.nameKey()));
		if (Debug.ENABLED) {
			LOGGER.info("elnofen[class] {}: spec={} rolled=false", player.getName().getString(), spec);
		}
	}

	private static void auraFor(PlayerProgress c, PlayerSpec spec) {
		if (spec.rarity.ordinal() >= Rarity.RARE.ordinal()) {
			c.setFlag(4, true);
		}
	}

	/**
	 * Random specialisation roll within the chosen path.
	 */
	public static @Nullable PlayerSpec rollSpec(ServerPlayer player) {
		PlayerProgress c = PlayerProgress.get(player);
		PlayerPath path = c.path();
		if (path == null) {
			refuse(player, 1, 2);
			return null;
		}

		List<PlayerSpec> specs = path.specs();
		PlayerSpec spec = weightedPick(specs.toArray(new PlayerSpec[0]),
				player.getRandom(), PlayerSpec::rollWeight);
		if (spec == null) {
			// No weighted candidate: uniform pick among the pickable specs.
			List<PlayerSpec> open = new ArrayList<>();
			for (PlayerSpec s : specs) {
				if (s.pickable()) {
					open.add(s);
				}
			}
			// This fallback applies only when every spec weight is zero or below.
			spec = open.isEmpty() ? null : open.get(player.getRandom().nextInt(open.size()));
		}
		if (spec == null) {
			refuse(player, 1, 5);
			return null;
		}

		PlayerSpec before = c.spec();
		long seed = player.getRandom().nextLong();
		if (before != null) {
			c.setSpec(null, false);
		}
		c.setSpec(spec, true);
		c.skillPoints += SPEC_BONUS_POINTS;
		c.stat("spec_bonus", SPEC_BONUS_POINTS);
		auraFor(c, spec);
		afterChange(player, c, before);
		ClassNet.send(player, new ClassNet.S2CRollResult(1,
				spec.ordinal(), spec.rarity.ordinal(), SPEC_BONUS_POINTS, seed));
		// The spec award is half the spec rarity renown, with a minimum of 1. Renown 5 gives 2,
		// and renown 1 gives 1.
		rarityRenown(player, c, "spec_roll_paid", Math.max(1, spec.rarity.renown / 2));
		Fx.specChosen(player, spec);
		Network.toast(player, Network.TOAST_FRIEND, "elnofen.class.toast.spec",
				"elnofen.class.toast.spec.text", Component.translatable(spec.nameKey()));
		if (Debug.ENABLED) {
			LOGGER.info("elnofen[class] {}: spec={} rolled=true bonus={} seed={}",
					player.getName().getString(), spec, SPEC_BONUS_POINTS, seed);
		}
		return spec;
	}

	/**
	 * Full class reset.
	 */
	public static void reset(ServerPlayer player) {
		PlayerProgress c = PlayerProgress.get(player);
		PlayerSpec before = c.spec();
		c.setPath(null, false);
		afterChange(player, c, before);
		// Skill points remain.
		Network.toast(player, Network.TOAST_INFO, "elnofen.class.toast.reset",
				"elnofen.class.toast.reset.text", c.skillPoints);
	}

	/**
	 * Single tail after every change: clears active abilities and allies,
	 * reapplies passives, saves and syncs the state to the client.
	 *
	 * <p>When the spec changed, the {@link SpecModule} of the old spec is told it was
	 * left and the one of the new spec that it was chosen.
	 */
	public static void afterChange(ServerPlayer player, PlayerProgress c,
			@Nullable PlayerSpec before) {
		// Passives are reapplied after abilities and allies are cleared and before saving and
		// syncing. Spec module hooks run last.
		Abilities.clearActive(player);
		Allies.dismiss(player);
		ClassPassives.apply(player);
		PlayerProgress.markDirty(player.level().getServer());
		PlayerProgress.sync(player);
		ClassSync.send(player, false);
		PlayerSpec after = c.spec();
		// The old spec's module is notified before the new one.
		if (before != after) {
			SpecModule was = SpecModules.of(before);
			if (was != null) {
				was.onSpecLeft(player);
			}
			SpecModule now = SpecModules.of(after);
			if (now != null) {
				now.onSpecChosen(player);
			}
		}
	}

	/**
	 * Weighted draw over the given values. Weight {@code <=0} = never picked.
	 * Returns {@code null} if no value has a positive weight.
	 */
	static <T> @Nullable T weightedPick(T[] values, RandomSource random,
			ToIntFunction<T> weight) {
		// Weights below 0 count as 0. Example: weights 3, 0, 2 give a total of 5; rolls 0-2 pick
		// the first value, 3-4 pick the third, and the zero-weight value is never chosen. The
		// weight function is called twice per value, so it must return the same number both times.
		int total = 0;
		for (T v : values) {
			total += Math.max(0, weight.applyAsInt(v));
		}
		if (total <= 0) {
			return null;
		}
		int roll = random.nextInt(total);
		for (T v : values) {
			roll -= Math.max(0, weight.applyAsInt(v));
			if (roll < 0) {
				return v;
			}
		}
		// This is only reached if weights change between the two loops.
		return values[values.length - 1];
	}
}
