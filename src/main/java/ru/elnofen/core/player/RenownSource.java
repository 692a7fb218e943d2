package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every way a player can earn renown, with its daily and per-colony limits.
 */
public enum RenownSource {
    /** Mob kills. The daily cap comes from {@code ClassConfig.mobRenownCap}. */
    MOB("mob", "elnofen.renown.mob", 150, 0, false, false),
    GUARDIAN("guardian", "elnofen.renown.guardian", 30, 0, false, false),
    KILL("kill", "elnofen.renown.kill", 30, 0, false, false),
    RAZED("razed", "elnofen.renown.building_razed", 4, 0, true, false),
    COLONY_FELL("colony_fell", "elnofen.renown.colony_fell", 0, 0, false, true),
    /** A strike or siege broken into retreat. */
    REPEL("repel", "elnofen.renown.repel", 0, 2, true, false),
    /** A siege that ended in peace. */
    REPEL_SIEGE("repel_siege", "elnofen.renown.repel_siege", 0, 1, true, false),
    /** A raid that ended in peace. */
    REPEL_RAID("repel_raid", "elnofen.renown.repel_raid", 0, 1, true, false),
    TRADE("trade", "elnofen.renown.trade", 10, 0, true, false),
    GIFT("gift", "elnofen.renown.gift", 10, 0, true, false),
    QUEST("quest", "elnofen.renown.quest", 6, 0, true, false),
    ALTAR_FOUND("altar_found", "elnofen.renown.altar_found", 0, 0, true, false),
    BUILDING_SEEN("building_seen", "elnofen.renown.building_seen", 5, 0, true, false),
    INFILTRATE("infiltrate", "elnofen.renown.infiltrate", 3, 1, true, false),
    LIBRARY("library", "elnofen.renown.read", 2, 1, true, false),
    SPY("spy", "elnofen.renown.spy", 3, 1, true, false),
    FIRE_OUT("fire_out", "elnofen.renown.fire_out", 0, 3, true, false),
    /** Witnessing a new building finished; repairs pay nothing. */
    BUILT_WITNESS("built_witness", "elnofen.renown.built_witness", 0, 3, true, false),
    /** Killing raiders while defending a colony in a feud raid. */
    FEUD_DEFENCE("feud_defence", "elnofen.renown.feud_defence", 10, 0, true, false),
    /** Witnessing a colony ceremony outside of war. */
    CEREMONY("ceremony", "elnofen.renown.ceremony", 1, 0, true, false),
    // Milestone lines: no daily cap.
    HORDE("horde", "elnofen.renown.horde", 0, 0, false, true),
    /** Paid once per player. */
    CASTLE_PASS("castle_pass", "elnofen.renown.castle_pass", 0, 0, false, true),
    /** First time a colony's reputation with the player reaches 40; once per colony. */
    FIRST_FRIEND("first_friend", "elnofen.renown.first_friend", 0, 0, false, true),
    /** Witnessing a colony reach a new epoch; once per colony and epoch. */
    EPOCH("epoch", "elnofen.renown.epoch", 0, 0, false, true),
    /** Reconciling two colonies; once per pair. */
    RECONCILED("reconciled", "elnofen.renown.reconciled", 0, 0, false, true),
    /** First escort hired; once per player. */
    ESCORT("escort", "elnofen.renown.escort", 0, 0, false, true),
    ADMIN("admin", "elnofen.renown.admin", 0, 0, false, true),
    CLASS_ROLL("class_roll", "elnofen.renown.class_roll", 0, 0, false, true),
    DUNGEON_MOB("dungeon_mob", "elnofen.renown.dungeon_mob", 0, 0, false, true),
    DUNGEON_ELITE("dungeon_elite", "elnofen.renown.dungeon_elite", 0, 0, false, true),
    DUNGEON_BOSS("dungeon_boss", "elnofen.renown.dungeon_boss", 0, 0, false, true),
    DUNGEON_CLEAR("dungeon_clear", "elnofen.renown.dungeon_clear", 0, 0, false, true),
    DUNGEON_CHALLENGE("dungeon_challenge", "elnofen.renown.dungeon_challenge", 0, 0, false, true),
    DUNGEON_FOUND("dungeon_found", "elnofen.renown.dungeon_found", 0, 0, false, true),
    HERO("hero", "elnofen.renown.hero", 0, 0, false, true),
    REALM_FOUNDED("realm_founded", "elnofen.renown.realm_founded", 0, 0, false, true),
    THRONE("throne", "elnofen.renown.throne", 0, 0, false, true),

    COMMAND("command", "elnofen.renown.command", 0, 0, false, true),
    USURPER("usurper", "elnofen.renown.usurper", 0, 0, false, true),

    CULT_FOUNDED("cult_founded", "elnofen.renown.cult_founded", 0, 0, false, true),

    CULT_REVOLT("cult_revolt", "elnofen.renown.cult_revolt", 0, 0, false, true),

    CULT_RAZED("cult_razed", "elnofen.renown.cult_razed", 0, 0, false, true);

    public final String tag;
    public final String reasonKey;
    /** Daily cap before modifiers; 0 means uncapped. */
    public final int perDay;
    public final int perColony;
    public final boolean byCount;
    public final boolean milestone;

    RenownSource(String tag, String reasonKey, int perDay, int perColony, boolean byCount, boolean milestone) {
        this.tag = tag;
        this.reasonKey = reasonKey;
        this.perDay = perDay;
        this.perColony = perColony;
        this.byCount = byCount;
        this.milestone = milestone;
    }

    /** The translation key of this source's line in the ledger. */
    public String ledgerKey() {
        // Built from the tag, so renaming a tag changes the ledger translation key.
        return "elnofen.ledger." + tag;
    }

    /** The player's day cap for this source. */
    public int capFor(PlayerProgress p) {
        // The MOB constant's own perDay of 150 only passes this check; its cap comes from the
        // class config.
        if (perDay <= 0) {
            return 0;
        }
        int base = switch (this) {
            case MOB -> ClassConfig.mobRenownCap;
            default -> perDay;
        };
        // Multipliers can only lift the cap, never lower it.
        float mul = switch (this) {
            case MOB -> p.modifier(Effect.MOB_RENOWN);
            case TRADE -> p.modifier(Effect.TRADE_FAVOUR);
            default -> 1f;
        };
        // e.g. TRADE with base 10 and modifier 1.5 gives 15; modifier 0.5 would give 5, so 10 is
        // kept.
        return Math.max(base, Math.round(base * mul));
    }

    /** Every source with a daily cap, one per tag. */
    public static List<RenownSource> capped() {
        // Order follows declaration order; if two sources shared a tag only the first declared
        // would be listed.
        List<RenownSource> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (RenownSource source : values()) {
            if (source.perDay > 0 && seen.add(source.tag)) {
                out.add(source);
            }
        }
        return out;
    }
}
