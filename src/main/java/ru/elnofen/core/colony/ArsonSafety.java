/*
 * Decides whether a colony may set fire to a block at a given position. allowed combines four
 * checks in the order timing, weather, material and geography, and stops at the first that fails.
 * The geography check is the only one that walks every colony in the level and its buildings, so
 * it runs last.
 */
package ru.elnofen.core.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.ai.Hazards;

public final class ArsonSafety {
    private ArsonSafety() {}

    public static boolean geographyOk(ServerLevel level, ColonyState colony, BlockPos pos) {
        if (colony == null || pos == null) return false;
        // The colony's own altar gets a margin of its wall radius plus 24 blocks, so it never
        // burns near its own walls.
        if (colony.altarPos != null && pos.closerThan(colony.altarPos, TownPlanner.wallRadius(colony) + 24.0)) return false;
        // The colony's own entry is not skipped, because other == colony falls through, so its own
        // altar and buildings get the 16-block margin as well.
        for (ColonyState other : ColonyManager.colonies(level)) {
            // enemies at war are fair targets; own and non-hostile colonies stay protected
            if (other != colony && Hazards.enemyAtWar(colony, other)) continue;
            if (other.altarPos != null && pos.closerThan(other.altarPos, 16.0)) return false;
            for (Building b : other.buildings) {
                // Destroyed buildings no longer protect the area around them; standing ones are
                // checked with a 16-block margin.
                if (b.state != Building.State.DESTROYED && b.contains(pos, 16, b.height() + 16)) return false;
            }
        }
        return true;
    }

    public static boolean weatherOk(ServerLevel level) {
        return !level.isRaining() && !level.isThundering();
    }

    public static boolean materialOk(BlockState state) {
        return SiegePlan.burnable(state);
    }

    public static boolean timingOk(ColonyState colony, long now) {
        return colony != null && colony.warState.isOffensive() && !colony.alarmActive(now) && Balance.mobGriefing();
    }

    public static boolean allowed(ServerLevel level, ColonyState colony, BlockPos pos, BlockState state, long now) {
        return timingOk(colony, now) && weatherOk(level) && materialOk(state) && geographyOk(level, colony, pos);
    }
}
