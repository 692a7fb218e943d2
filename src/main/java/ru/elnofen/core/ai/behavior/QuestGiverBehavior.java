/*
 * Specialises WorkAtPointBehavior for the QUESTMASTER job. It prefers a GUILD_HALL workplace over
 * the base choice, and while working it keeps the villager looking at a player within 12 blocks or
 * idly around its spot. On each work call it invites a nearby non-hostile, non-spectator player
 * with a "quest" taunt.
 */
package ru.elnofen.core.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

public final class QuestGiverBehavior extends WorkAtPointBehavior {
    public QuestGiverBehavior() {
        super(Job.QUESTMASTER, BuildingType.ADVENTURERS_GUILD, "desk", 600, 400, 4000);
    }

    @Override
    protected Building pickWorkplace(ColonyState colony, WarVillager body) {
        // сначала — зал гильдии, иначе — обычное рабочее место
        Building hall = pickWorkplace(colony, BuildingType.GUILD_HALL, body);
        return hall != null ? hall : super.pickWorkplace(colony, body);
    }

    @Override
    protected void working(ServerLevel level, WarVillager body, ColonyState colony) {
        // Gaze is refreshed every 40 ticks of the inherited timer.
        if (timer % 40 == 0) {
            Player nearest = level.getNearestPlayer(body.getX(), body.getY(), body.getZ(), 12.0, true);
            if (nearest != null) {
                body.getLookControl().setLookAt(nearest, 30.0F, 30.0F);
            } else {
                // nextInt(5) - 2 gives an offset of -2 to 2 blocks around the spot's centre, at
                // eye height, so the gaze wanders horizontally.
                body.getLookControl().setLookAt(spot.getX() + 0.5 + body.getRandom().nextInt(5) - 2.0,
                        body.getEyeY(), spot.getZ() + 0.5 + body.getRandom().nextInt(5) - 2.0);
            }
        }
        body.workMood(Mood.QUESTION);
    }

    @Override
    protected void work(ServerLevel level, WarVillager body, ColonyState colony) {
        Player nearest = level.getNearestPlayer(body.getX(), body.getY(), body.getZ(), 12.0, true);
        Relations.Stage stage = Relations.stage(colony, nearest);
        // Players at HOSTILE or ENEMY stage are ignored, as are spectators, so no taunt or wave
        // happens for them.
        if (nearest instanceof ServerPlayer player && !player.isSpectator()
                && stage != Relations.Stage.HOSTILE && stage != Relations.Stage.ENEMY) {
            // зазывает не враждебного игрока за заданием
            ColonyManager.get().taunt(level, colony, "quest", body, 600L);
            body.setMood(Mood.WAVE, 30);
        }
    }
}
