package ru.elnofen.core.player;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Специализации игроков по путям: ключ локализации, цвет ARGB, иконка, редкость и вес
 * в случайном розыгрыше.
 */
public enum PlayerSpec {
    /**
     * byOrdinal relies on declaration order, so reordering or inserting constants changes which
     * spec a stored ordinal decodes to. Weights are relative: they sum to 500, so ELEMENTALIST at
     * 15 gets 3% when every path is pickable.
     */
    BERSERK(PlayerPath.WARRIOR, "berserk", 0xFFFF4D4D, Items.NETHERITE_AXE, Rarity.COMMON, 50),
    PALADIN(PlayerPath.WARRIOR, "paladin", 0xFFFFE08A, Items.SHIELD, Rarity.UNCOMMON, 50),
    BEASTMASTER(PlayerPath.RANGER, "beastmaster", 0xFFB8865A, Items.BONE, Rarity.COMMON, 50),
    PATHFINDER(PlayerPath.RANGER, "pathfinder", 0xFF8FD8C8, Items.COMPASS, Rarity.UNCOMMON, 50),
    ASSASSIN(PlayerPath.SHADOW, "assassin", 0xFF8A5CFF, Items.NETHERITE_SWORD, Rarity.RARE, 40),
    SPY(PlayerPath.SHADOW, "spy", 0xFFC8A0FF, Items.SPYGLASS, Rarity.UNCOMMON, 60),
    SUMMONER(PlayerPath.MAGE, "summoner", 0xFF5AC8FF, Items.TOTEM_OF_UNDYING, Rarity.UNCOMMON, 50),
    NECROMANCER(PlayerPath.MAGE, "necromancer", 0xFF7A5CFF, Items.WITHER_SKELETON_SKULL, Rarity.RARE, 35),
    ELEMENTALIST(PlayerPath.MAGE, "elementalist", 0xFFFF9A3C, Items.BLAZE_ROD, Rarity.EPIC, 15),
    KING(PlayerPath.RULER, "king", 0xFFFFD75A, Items.GOLDEN_HELMET, Rarity.RARE, 50),
    TSAR(PlayerPath.RULER, "tsar", 0xFFFFB13C, Items.GOLDEN_APPLE, Rarity.EPIC, 25),
    CULT_LEADER(PlayerPath.RULER, "cult_leader", 0xFFB03CFF, Items.SOUL_LANTERN, Rarity.EPIC, 25);

    public final PlayerPath path;
    public final String key;
    /** ARGB. */
    public final int color;
    public final Item icon;
    public final Rarity rarity;
    public final int weight;

    PlayerSpec(PlayerPath path, String key, int color, Item icon, Rarity rarity, int weight) {
        this.path = path;
        this.key = key;
        this.color = color;
        this.icon = icon;
        this.rarity = rarity;
        this.weight = weight;
    }

    public String nameKey() {
        // For example, BERSERK gives elnofen.spec.berserk; the desc and abilities keys add a
        // suffix to it.
        return "elnofen.spec." + key;
    }

    public String descKey() {
        return nameKey() + ".desc";
    }

    /** Ключ технического абзаца (что умеет специализация). */
    public String abilitiesKey() {
        return nameKey() + ".abilities";
    }

    public boolean locked() {
        return path.locked;
    }

    public boolean pickable() {
        return path.pickable();
    }

    /**
     * Вес в случайном розыгрыше: {@link #weight}, если путь можно выбрать, иначе 0.
     */
    public int rollWeight() {
        // A spec on a non-pickable path gets weight 0 and drops out of the draw.
        return pickable() ? weight : 0;
    }

    /** Находит специализацию по имени-константе ({@code BERSERK}) или по {@code key} ({@code berserk}). */
    public static @Nullable PlayerSpec byName(String name) {
        // Null or empty input returns null without scanning.
        if (name == null || name.isEmpty()) return null;
        for (PlayerSpec s : values()) {
            // Case-insensitive match on either form; the first match in declaration order wins.
            if (s.name().equalsIgnoreCase(name) || s.key.equalsIgnoreCase(name)) return s;
        }
        return null;
    }

    /** Безопасно по {@code ordinal()}; вне диапазона — {@code null}. */
    public static @Nullable PlayerSpec byOrdinal(int ordinal) {
        PlayerSpec[] all = values();
        return ordinal < 0 || ordinal >= all.length ? null : all[ordinal];
    }
}
