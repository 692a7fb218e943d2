/*
 * Holds one ability as an immutable record and builds its translation keys by adding suffixes to
 * one shared prefix; its display color comes from its spec, or from a fixed ARGB constant when
 * there is none.
 */
package ru.elnofen.core.player;

import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.Mood;

/**
 * Localization keys derive from id, e.g. id "dash" gives "elnofen.ability.dash",
 * "elnofen.ability.dash.desc" and "elnofen.ability.dash.fail".
 */
public record Ability(String id, @Nullable PlayerSpec spec, int slot, int cooldownTicks, int castTicks,
		double range, Kind kind, Item icon, Mood glyph) {

	public enum Kind {
		INSTANT,
		TARGETED,
		CHANNEL,
		BUFF
	}

	public static final int GENERIC_COLOR = 0xFFBFE9DD;

	public String nameKey() {
		return "elnofen.ability." + id;
	}

	public String descKey() {
		return nameKey() + ".desc";
	}

	public String failKey() {
		return nameKey() + ".fail";
	}

	/**
	 * A null spec marks an ability that belongs to no spec, and those all share GENERIC_COLOR.
	 */
	public int color() {
		return spec != null ? spec.color : GENERIC_COLOR;
	}
}
