// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player selector: a kind ('s', 'p', 'r') or a player name. */
public class EntitySelector {
    private final char kind;
    private final String playerName;

    public EntitySelector(char kind, String playerName) {
        this.kind = kind;
        this.playerName = playerName;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (kind == 's') {
            if (source.getPlayer() != null) return source.getPlayer();
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        if (playerName != null) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (p == null) throw EntityArgument.NO_PLAYERS_FOUND.create();
            return p;
        }
        // Without a name, any kind but 's' or 'r' picks the player nearest the source position;
        // the game's selector also filters and sorts by arguments such as distance and limit.
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        if (players.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create();
        if (kind == 'r') return players.get(source.getLevel().getRandom().nextInt(players.size()));
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            double d = p.distanceToSqr(source.getPosition());
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }
}
