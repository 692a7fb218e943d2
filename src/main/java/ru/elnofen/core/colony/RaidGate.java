/*
 * Decides whether a colony can take a raid right now. ready wraps reason, which returns the first
 * failing check as a message or null when all pass. The checks run in order: the colony exists,
 * the grace period after founding is over, the epoch is at least village, there are enough
 * villagers, there is some defence, the colony was not attacked recently, losses are bounded and
 * the strategy stance is not recovery or starvation. markAttacked writes the attack tick into the
 * colony stats, and recentlyAttacked compares it against the cooldown.
 */
package ru.elnofen.core.colony;

import net.minecraft.server.level.ServerLevel;

import ru.elnofen.core.dungeon.DungeonConfig;
import ru.elnofen.forge.Config;

public final class RaidGate {

    private RaidGate() {}

    public static final String KEY_LAST_ATTACK = "last_attack";

    public static long attackCooldown() {
        // Days are 24000 ticks, and intervals below four days are raised to four, so 2 gives 96000
        // ticks.
        return Math.max(4, DungeonConfig.raidIntervalDays) * 24000L;
    }

    /** Недавно напали на эту колонию. */
    public static boolean recentlyAttacked(ColonyState col, long now) {
        int last = col.stat(KEY_LAST_ATTACK);
        return last > 0 && now - last < attackCooldown();
    }

    public static void markAttacked(ServerLevel level, ColonyState col, long now) {
        // The tick is clamped to 1..Integer.MAX_VALUE so it fits the int stat and is never 0,
        // which recentlyAttacked reads as never attacked.
        col.stats.put(KEY_LAST_ATTACK, (int) Math.min(Integer.MAX_VALUE, Math.max(1, now)));
        ColonyManager.markDirty(level);
    }

    /** Может ли колония СЕЙЧАС принять рейд (иначе — «зализывает раны» / еще не окрепла). */
    public static boolean ready(ServerLevel level, ColonyState col, long now) {
        return reason(level, col, now) == null;
    }

    /** Почему НЕ может (null = может). */
    public static String reason(ServerLevel level, ColonyState col, long now) {
        if (col == null || col.destroyed) return "колонии нет";
        if (now - col.foundedTick < Config.raidGraceDays * 24000L) return "льготный срок после основания";
        Epoch ep = ColonyManager.get().epoch(level, col);
        if (!ep.atLeast(Epoch.VILLAGE)) return "ещё лагерь, не деревня";
        if (col.alive() < Config.raidMinVillagers) return "мало жителей";
        // Passes with two or more soldiers plus garrison, or with a barracks or watchtower.
        if ((col.soldiers() + Garrison.count(col)) < 2 && !col.has(BuildingType.BARRACKS) && !col.has(BuildingType.WATCHTOWER))
            return "нет обороны";
        if (recentlyAttacked(col, now)) return "недавно уже нападали";
        // The allowed dead count is a third of the living, at least 2: with 9 alive up to 3 dead
        // pass.
        if (col.deadCount > Math.max(2, col.alive() / 3)) return "оправляется от потерь";
        Strategy.Stance stance = Strategy.of(col);
        if (stance == Strategy.Stance.RECOVERY || stance == Strategy.Stance.STARVATION)
            return "восстановление или голод";
        return null;
    }

    /** Сила защиты: солдаты и гарнизон. */
    public static int defenders(ColonyState col) {
        return col.soldiers() + Garrison.count(col);
    }
}
