/*
 * Lists the jobs a colony villager can hold. Each constant pairs a vanilla profession name with a
 * war-party flag, a worker flag and a movement speed bonus. Several jobs share a profession; for
 * example, SCOUT, LOOKOUT and QUESTMASTER all use cartographer. No job is both war party and
 * worker, and NONE, SCOUT and LOOKOUT are neither. byName turns stored text back into a constant
 * through a lookup table that also holds old aliases.
 */
package ru.elnofen.core.colony;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Занятия жителей: ванильная профессия, участие в войске, признак рабочего и поправка к скорости.
 * Имена констант ищутся по name() — переименовывать их нельзя (старые имена — алиасы ниже).
 */
public enum Job {
    NONE("nitwit", false, false, 0.00),
    LUMBERJACK("shepherd", false, true, -0.02),
    MINER("mason", false, true, -0.06),
    FARMER("farmer", false, true, 0.00),
    BUILDER("toolsmith", false, true, -0.04),
    SCOUT("cartographer", false, false, 0.18),
    LOOKOUT("cartographer", false, false, 0.06),

    GUARD("weaponsmith", true, false, -0.02),
    ARCHER("fletcher", true, false, 0.12),
    KNIGHT("armorer", true, false, -0.12),
    CAPTAIN("weaponsmith", true, false, 0.00),
    SAPPER("mason", true, false, -0.05),

    SCHOLAR("librarian", false, true, -0.04),
    HEALER("cleric", false, true, 0.04),
    SMITH("armorer", false, true, -0.06),
    HUNTER("butcher", true, false, 0.12),
    TRADER("leatherworker", false, true, 0.02),
    QUESTMASTER("cartographer", false, true, 0.02),
    ARCHIVIST("librarian", false, true, -0.02),
    ADVISOR("librarian", false, true, 0.00),
    FISHERMAN("fisherman", false, true, 0.00),
    ADVENTURER("weaponsmith", true, false, 0.06),
    GOLEM_SMITH("armorer", false, true, -0.06),
    BREWER("cleric", false, true, 0.02);

    /** Имя ванильной профессии жителя. */
    public final String profession;
    /**
     * True for GUARD, ARCHER, KNIGHT, CAPTAIN, SAPPER, HUNTER and ADVENTURER.
     */
    public final boolean warParty;
    public final boolean worker;
    /** Поправка к скорости передвижения. */
    public final double speedBonus;

    Job(String profession, boolean warParty, boolean worker, double speedBonus) {
        this.profession = profession;
        this.warParty = warParty;
        this.worker = worker;
        this.speedBonus = speedBonus;
    }

    public boolean isWarParty() {
        return warParty;
    }

    public boolean isRanged() {
        return this == ARCHER;
    }

    /** Ближний бой: всё войско, кроме лучника. */
    public boolean isMelee() {
        return this == GUARD || this == KNIGHT || this == CAPTAIN || this == SAPPER || this == HUNTER || this == ADVENTURER;
    }

    public String translationKey() {
        // GOLEM_SMITH gives "elnofen.job.golem_smith".
        return "elnofen.job." + name().toLowerCase(Locale.ROOT);
    }

    /** Имена констант плюс старые имена CHOP/BUILD/HUNT/SOLDIER. */
    private static final Map<String, Job> BY_NAME = new HashMap<>();
    static {
        for (Job job : values()) {
            BY_NAME.put(job.name(), job);
        }
        // The aliases map old stored names onto current constants; none of them clashes with a
        // constant name.
        BY_NAME.put("CHOP", LUMBERJACK);
        BY_NAME.put("BUILD", BUILDER);
        BY_NAME.put("HUNT", HUNTER);
        BY_NAME.put("SOLDIER", GUARD);
    }

    public static Job byName(String name) {
        if (name == null) {
            return NONE;
        }
        Job job = BY_NAME.get(name);
        // Tries an exact match first, then the upper-cased name, so "chop" resolves to LUMBERJACK
        // through the alias; null or unknown text gives NONE.
        return job != null ? job : BY_NAME.getOrDefault(name.toUpperCase(Locale.ROOT), NONE);
    }
}
