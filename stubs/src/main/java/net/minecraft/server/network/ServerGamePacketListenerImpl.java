// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection: packets sent to the player are kept (the last 256), there is no wire;
 * titles and subtitles are printed as the client shows them, "[name|title] text".
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) {
        synchronized (sent) {
            if (sent.size() >= 256) sent.removeFirst();
            sent.add(packet);
        }
        if (packet instanceof ClientboundSetTitleTextPacket title) System.out.println("[" + player.getScoreboardName() + "|title] " + title.text().getString());
        if (packet instanceof ClientboundSetSubtitleTextPacket sub) System.out.println("[" + player.getScoreboardName() + "|subtitle] " + sub.text().getString());
    }

    public List<Packet<?>> sentPackets() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }

    public void disconnect(net.minecraft.network.chat.Component reason) { player.server.getPlayerList().remove(player); }
}
