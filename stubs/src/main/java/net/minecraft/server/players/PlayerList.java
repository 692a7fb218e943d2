// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelData;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players logged in to the server, in login order. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Logs a player in: into its level, the name cache and the list; then Forge's PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        server.services().nameToIdCache().add(new NameAndId(player.getUUID(), player.getGameProfile().name()));
        players.add(player);
        player.level().addNewPlayer(player);
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: Forge's PlayerLoggedOutEvent, then off the list and out of its level. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.disconnect();
        player.discard();
    }

    /**
     * The respawn button: the dead player leaves its level, and a new player of the same profile and
     * entity id, keeping what restoreFrom keeps, takes its place at its respawn point (else the world
     * spawn); then Forge's PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player) {
        ServerLevel level = player.level();
        player.remove(Entity.RemovalReason.KILLED);
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.setId(player.getId());
        fresh.restoreFrom(player);
        LevelData.RespawnData spawn = player.getRespawnConfig() != null ? player.getRespawnConfig().respawnData() : server.getRespawnData();
        fresh.snapTo(spawn.pos(), spawn.yaw(), spawn.pitch());
        level.addNewPlayer(fresh);
        players.set(players.indexOf(player), fresh);
        PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    /** Makes a player an operator (level 4). */
    public void op(NameAndId profile) { server.op(profile.id(), 4); }

    public void deop(NameAndId profile) { server.op(profile.id(), 0); }

    /** Told to everyone: printed once on the console. */
    public void broadcastSystemMessage(Component message, boolean overlay) { System.out.println(message.getString()); }

    public boolean isOp(NameAndId profile) { return server.getProfilePermissions(profile.id()) >= 2; }
}
