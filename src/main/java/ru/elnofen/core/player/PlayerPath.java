package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The five player paths. Each path has a display colour and icon, a rarity and roll weight,
 * and a set of home skill-tree branches.
 */
public enum PlayerPath {
    /**
     * Centre angles sit 72° apart (360 / 5), one slot per path. The roll weights sum to 110, so
     * each common path has 40/110, about 36% of that sum, and RULER adds nothing to it.
     */
    WARRIOR("warrior", 0xFFFF6A4D, Items.IRON_SWORD, Rarity.COMMON, 40, 0f, false,
            EnumSet.of(Skills.Branch.WARLORD, Skills.Branch.DEFENDER)),
    RANGER ("ranger", 0xFF7FD36A, Items.BOW, Rarity.COMMON, 40, 288f, false,
            EnumSet.of(Skills.Branch.HUNTER, Skills.Branch.WAYFARER)),
    SHADOW ("shadow", 0xFF9B7CFF, Items.ENDER_PEARL, Rarity.UNCOMMON, 15, 216f, false,
            EnumSet.of(Skills.Branch.SHADOW)),
    MAGE   ("mage", 0xFF4FB8FF, Items.AMETHYST_SHARD, Rarity.UNCOMMON, 15, 144f, false,
            EnumSet.of(Skills.Branch.LORE, Skills.Branch.ENGINEER)),
    RULER  ("ruler", 0xFFFFC83C, Items.GOLD_INGOT, Rarity.RARE, 0, 72f, true,
            EnumSet.of(Skills.Branch.DIPLOMAT, Skills.Branch.LORE));

    /** Short lowercase key, used in translation keys. */
    public final String key;
    /** ARGB colour of the path. */
    public final int color;
    public final Item icon;
    public final Rarity rarity;
    /** Roll weight; 0 for RULER. */
    public final int weight;
    /** Centre angle of the path, in degrees. */
    public final float centreDeg;
    /** True when the path can only be picked if allowed by config. */
    public final boolean locked;
    /** Home skill-tree branches of the path. */
    public final EnumSet<Skills.Branch> home;

    PlayerPath(String key, int color, Item icon, Rarity rarity, int weight, float centreDeg,
               boolean locked, EnumSet<Skills.Branch> home) {
        this.key = key;
        this.color = color;
        this.icon = icon;
        this.rarity = rarity;
        this.weight = weight;
        this.centreDeg = centreDeg;
        this.locked = locked;
        this.home = home;
    }

    /**
     * For example "elnofen.path.warrior"; descKey and flavourKey append ".desc" and ".flavour"
     * to it.
     */
    public String nameKey() { return "elnofen.path." + key; }
    public String descKey() { return nameKey() + ".desc"; }
    public String flavourKey() { return nameKey() + ".flavour"; }

    /** @return the path matching the key or enum name (case-insensitive), or null. */
    public static @Nullable PlayerPath byName(String name) {
        // Null or empty input yields null. Both the enum name and the lowercase key are accepted.
        if (name == null || name.isEmpty()) return null;
        for (PlayerPath p : values()) {
            if (p.name().equalsIgnoreCase(name) || p.key.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** @return the path with the given ordinal, or null when out of range. */
    public static @Nullable PlayerPath byOrdinal(int ordinal) {
        PlayerPath[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }

    /** Whether the path may be rolled right now (honours allowRulerPath). */
    public boolean pickable() {
        // Unlocked paths are always pickable; a locked one is pickable only while allowRulerPath
        // is set.
        return !locked || ClassConfig.allowRulerPath;
    }

    /** Effective roll weight (0 when not pickable). */
    public int rollWeight() {
        return pickable() ? weight : 0;
    }

    /** The path's classes, in declaration order. */
    public List<PlayerSpec> specs() {
        // A new list is built on every call, in PlayerSpec declaration order; it is empty when no
        // spec points at this path.
        List<PlayerSpec> out = new ArrayList<>();
        for (PlayerSpec s : PlayerSpec.values()) if (s.path == this) out.add(s);
        return out;
    }

    /** The first home branch in declaration order, or the first branch if none. */
    public Skills.Branch primaryBranch() {
        // Walks Branch declaration order, so the result doesn't depend on how home was built;
        // falls back to the first branch when home is empty.
        for (Skills.Branch b : Skills.Branch.values()) {
            if (home.contains(b)) return b;
        }
        return Skills.Branch.values()[0];
    }
}
