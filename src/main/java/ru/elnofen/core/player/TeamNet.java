/*
 * Carries team traffic between client and server. Clients send a numbered action with a target
 * UUID; the server throttles each player and hands the action to Teams. The server sends clients
 * the member list and pending invites. register must run on the channel before either message is
 * used. Per-player throttle times live in a shared concurrent map that forget clears.
 */
package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.SimpleChannel;

import ru.elnofen.forge.Network;

/** Сетевые сообщения команды: действия игрока и состав группы. */
public final class TeamNet {

    private TeamNet() {}

    /* ───── Протокол ───── */

    /** Приглашение в команду, как его видит клиент. */
    public record InviteView(UUID from, String name, int secondsLeft) {}

    public static final int ID_TEAM_ACTION = 30;
    public static final int ID_TEAM_STATE  = 31;

    public static final int ACTION_INVITE = 0;
    public static final int ACTION_ACCEPT = 1;
    public static final int ACTION_DECLINE = 2;
    public static final int ACTION_LEAVE = 3;
    public static final int ACTION_KICK = 4;

    /** Минимальный интервал между действиями одного игрока, в тиках. */
    private static final long ACTION_COOLDOWN = 10;

    /** Время последнего действия каждого игрока. */
    private static final Map<UUID, Long> REQUESTS = new ConcurrentHashMap<>();

    public interface ClientSink { default void teamState(S2CTeamState msg) {} }
    public static ClientSink client = new ClientSink() {};

    /**
     * Binds action messages to id 30 for the server and state messages to id 31 for the client.
     * Incoming state goes to whatever ClientSink is installed in client, and the default sink
     * ignores it.
     */
    public static void register(SimpleChannel channel) {
        channel.messageBuilder(C2STeamAction.class, ID_TEAM_ACTION, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2STeamAction::encode).decoder(C2STeamAction::decode)
                .consumerMainThread(TeamNet::handleAction).add();

        channel.messageBuilder(S2CTeamState.class, ID_TEAM_STATE, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CTeamState::encode).decoder(S2CTeamState::decode)
                .consumerMainThread((msg, ctx) -> client.teamState(msg)).add();
    }

    public static void send(ServerPlayer player, Object msg) {
        Network.send(player, msg);
    }

    /** Забыть игрока; {@code null} очищает всех. */
    public static void forget(UUID player) {
        // A null id wipes every stored throttle time, so all players may act again at once.
        if (player == null) REQUESTS.clear();
        else REQUESTS.remove(player);
    }

    /* ───── Действия ───── */

    private static void handleAction(C2STeamAction msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer sender = ctx.getSender();
        if (sender == null) return;

        long now = sender.level().getGameTime();
        Long last = REQUESTS.get(sender.getUUID());
        // Drops the action if fewer than 10 ticks passed since the last accepted one: with last
        // 100, now 105 is dropped and now 110 passes. If game time went backwards (now < last),
        // the action passes and the stored time resets.
        if (last != null && now - last < ACTION_COOLDOWN && now >= last) return;
        // Only accepted actions refresh the time, so dropped repeats do not lengthen the wait.
        REQUESTS.put(sender.getUUID(), now);

        switch (msg.action()) {
            case ACTION_INVITE -> {
                // Looks up the target among online players only. An offline or unknown UUID gets a
                // chat notice instead of an invite.
                ServerPlayer target = sender.level().getServer().getPlayerList().getPlayer(msg.target());
                if (target == null) {
                    sender.sendSystemMessage(Component.translatable("elnofen.team.offline"));
                    return;
                }
                Teams.invite(sender, target);
            }
            case ACTION_ACCEPT -> Teams.accept(sender);
            case ACTION_DECLINE -> Teams.decline(sender);
            case ACTION_LEAVE -> Teams.leave(sender);
            case ACTION_KICK -> Teams.kick(sender, msg.target());
            // Unknown action codes do nothing, though they still count toward the throttle.
            default -> {}
        }
    }

    public record C2STeamAction(int action, UUID target) {
        /**
         * Builds a message for actions that need no target. encode always writes a UUID, so one
         * must be present.
         */
        public static C2STeamAction of(int action) { return new C2STeamAction(action, new UUID(0, 0)); }
        static void encode(C2STeamAction m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.action);
            buf.writeUUID(m.target);
        }
        static C2STeamAction decode(RegistryFriendlyByteBuf buf) {
            return new C2STeamAction(buf.readVarInt(), buf.readUUID());
        }
    }

    public record Member(UUID id, String name, boolean online) {}
    public record S2CTeamState(List<Member> members, List<InviteView> invites) {
        /**
         * Writes each list as a VarInt count followed by its entries, and decode must read the
         * fields in exactly this order.
         */
        static void encode(S2CTeamState m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.members.size());
            for (Member member : m.members) {
                buf.writeUUID(member.id());
                buf.writeUtf(member.name());
                buf.writeBoolean(member.online());
            }
            buf.writeVarInt(m.invites.size());
            for (InviteView invite : m.invites) {
                buf.writeUUID(invite.from());
                buf.writeUtf(invite.name());
                buf.writeVarInt(invite.secondsLeft());
            }
        }
        /**
         * Reads each count first and uses it to presize the matching list before reading that many
         * entries.
         */
        static S2CTeamState decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            List<Member> members = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                members.add(new Member(buf.readUUID(), buf.readUtf(), buf.readBoolean()));
            }
            n = buf.readVarInt();
            List<InviteView> invites = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                invites.add(new InviteView(buf.readUUID(), buf.readUtf(), buf.readVarInt()));
            }
            return new S2CTeamState(members, invites);
        }
    }
}
