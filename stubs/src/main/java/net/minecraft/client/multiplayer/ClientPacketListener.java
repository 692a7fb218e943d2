// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import com.mojang.authlib.GameProfile;

/** The client's side of the connection: here, the tab list of online players. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    public void addPlayer(GameProfile profile) { players.put(profile.id(), new PlayerInfo(profile)); }
    public void removePlayer(UUID id) { players.remove(id); }

    public Collection<PlayerInfo> getOnlinePlayers() { return List.copyOf(players.values()); }
}
