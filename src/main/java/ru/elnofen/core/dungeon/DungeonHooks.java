package ru.elnofen.core.dungeon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Mob-death hooks for dungeons: kill tiers and crediting player kills.
 */
public final class DungeonHooks {

    /** Regular mob of a dungeon. */
    public static final int TIER_MOB = 1;
    /** Elite-tier dungeon mob. */
    public static final int TIER_ELITE = 2;
    /** The dungeon boss. */
    public static final int TIER_BOSS = 3;
    /** Not a dungeon mob. */
    public static final int TIER_NONE = 0;

    private DungeonHooks() {}

    public static int killTier(LivingEntity entity) {
        // Any entity that is not a dungeon mob is TIER_NONE, whatever role it may carry.
        if (!DungeonMobs.isDungeonMob(entity)) return TIER_NONE;
        // role codes from DungeonMobs.roleOf: 1 and 3 are elite tier, 2 is the boss
        return switch (DungeonMobs.roleOf(entity)) {
            case 1, 3 -> TIER_ELITE;
            case 2 -> TIER_BOSS;
            default -> TIER_MOB;
        };
    }

    public static void onMobKilled(ServerLevel level, ServerPlayer killer, LivingEntity entity) {
        // killer is null for deaths without a player killer, and those give no credit.
        if (killer == null || !DungeonMobs.isDungeonMob(entity)) return;
        DungeonManager.get().onPlayerKill(level, killer, entity);
    }
}
