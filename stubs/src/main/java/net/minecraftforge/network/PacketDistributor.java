// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/** Where a message is sent: one player, or the server. */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);
    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) { this.direction = direction; }

    public PacketTarget with(T arg) { return new PacketTarget(direction, arg instanceof ServerPlayer p ? p : null); }

    public PacketTarget noArg() { return new PacketTarget(direction, null); }

    /** A direction and, for a player target, the player. */
    public record PacketTarget(NetworkDirection direction, ServerPlayer player) {
    }
}
