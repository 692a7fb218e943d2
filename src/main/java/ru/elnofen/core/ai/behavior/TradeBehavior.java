/*
 * Runs the trader's work loop, built on WorkAtPointBehavior at a market stall point. While a trade
 * with a player is open, tick skips super.tick. The villager then stays put, faces the trading
 * player and only advances the shared timer. Otherwise the base loop runs. working turns the head
 * every 40 timer ticks, either toward a nearby player or toward a random point near the stall.
 * work sometimes calls out a trade offer and hands out slow XP.
 */
package ru.elnofen.core.ai.behavior;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;

import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Trading;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** "Торговец": стоит у лавки и высматривает игроков. */
public final class TradeBehavior extends WorkAtPointBehavior {

    public TradeBehavior() {
        super(Job.TRADER, BuildingType.MARKET, "stall", 200, 400, 4000);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager villager, long gameTime) {
        if (Trading.isTrading(villager)) {
            // Stand still while trading; the trade GUI is open.
            villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            villager.getNavigation().stop();
            UUID tradePartner = Trading.tradingPlayer(villager);
            if (tradePartner != null
                    && level.getEntity(tradePartner) instanceof ServerPlayer trader) {
                villager.getLookControl().setLookAt(trader, 30.0F, 30.0F);
            }
            // The timer keeps advancing during a trade even though super.tick is skipped.
            timer++;
        } else {
            super.tick(level, villager, gameTime);
        }
    }

    @Override
    protected void working(ServerLevel level, WarVillager villager, ColonyState colony) {
        if (timer % 40 == 0) {
            Player nearby = level.getNearestPlayer(villager.getX(), villager.getY(),
                    villager.getZ(), 12.0D, true);
            if (nearby != null) {
                villager.getLookControl().setLookAt(nearby, 30.0F, 30.0F);
            } else {
                // With no player within 12 blocks, looks at a random point at eye height up to 2
                // blocks off the stall on each axis; nextInt(5) - 2 gives -2 to 2.
                villager.getLookControl().setLookAt(
                        spot.getX() + 0.5 + villager.getRandom().nextInt(5) - 2,
                        villager.getEyeY(),
                        spot.getZ() + 0.5 + villager.getRandom().nextInt(5) - 2);
            }
        }
        villager.workMood(Mood.COIN);
    }

    @Override
    protected void work(ServerLevel level, WarVillager villager, ColonyState colony) {
        ServerPlayer buyer = level.getNearestPlayer(villager.getX(), villager.getY(),
                villager.getZ(), 12.0D, true) instanceof ServerPlayer sp ? sp : null;
        // A call-out needs a non-spectator player within 12 blocks whom Trading reports as
        // available, plus a one-in-three roll.
        if (buyer != null && !buyer.isSpectator() && Trading.available(level, colony, buyer)
                && villager.getRandom().nextInt(3) == 0) {
            ColonyManager.get().taunt(level, colony, "trade", villager, 600);
            villager.setMood(Mood.WAVE, 30);
        }
        // Fires when timer is a multiple of four intervals: with an interval of 50, that is at
        // timer 200, 400 and so on.
        if (timer % (interval * 4) == 0) { // slow XP trickle
            villager.addXp(1);
        }
    }
}
