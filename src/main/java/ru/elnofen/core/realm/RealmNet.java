/*
 * Defines the realm's network messages and registers them on a Forge SimpleChannel. Each record
 * owns an encode/decode pair, and register binds the pair to a fixed id and direction.
 * Server-to-client messages are handed, on the main thread, to the replaceable ClientSink held in
 * client. Client-to-server messages go to Advisor or CommandMode together with the sending player.
 * Each decode must read its fields in exactly the order and with the same types its encode writes
 * them.
 */
package ru.elnofen.core.realm;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

import ru.elnofen.forge.Network;

/** Пакеты царства: вопросы советника, ответы, состояние царства, режим командования, приказы
 *  и одержимость. */
public final class RealmNet {

    private RealmNet() {}

    /**
     * Message ids on one SimpleChannel must be distinct; these take 60 to 67.
     */
    public static final int ID_QUESTION = 60;
    public static final int ID_ANSWER = 61;
    public static final int ID_REALM_STATE = 62;
    public static final int ID_COMMAND_STATE = 63;
    public static final int ID_COMMAND_MODE = 64;
    public static final int ID_ORDER = 65;
    public static final int ID_ORDER_ACK = 66;
    public static final int ID_POSSESSION = 67;

    /** Обработчик клиентских пакетов; по умолчанию — пустая заглушка. */
    public static ClientSink client = new ClientSink() {};

    /**
     * Every method has an empty default, so an implementation overrides only the messages it
     * handles; the default instance drops them all.
     */
    public interface ClientSink {
        default void question(S2CQuestion q) {}
        default void realmState(S2CRealmState s) {}
        default void commandState(S2CCommandState s) {}
        default void orderAck(S2COrderAck a) {}
        default void possession(S2CPossession p) {}
    }

    /**
     * consumerMainThread runs each handler on the game thread rather than the network thread, so
     * handlers may touch world state.
     */
    public static void register(SimpleChannel ch) {
        ch.messageBuilder(S2CQuestion.class, ID_QUESTION, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CQuestion::encode).decoder(S2CQuestion::decode)
                .consumerMainThread((m, ctx) -> client.question(m)).add();
        // Answers are routed through handleAnswer with the sending player.
        ch.messageBuilder(C2SAnswer.class, ID_ANSWER, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SAnswer::encode).decoder(C2SAnswer::decode)
                .consumerMainThread(RealmNet::handleAnswer).add();
        ch.messageBuilder(S2CRealmState.class, ID_REALM_STATE, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CRealmState::encode).decoder(S2CRealmState::decode)
                .consumerMainThread((m, ctx) -> client.realmState(m)).add();
        ch.messageBuilder(S2CCommandState.class, ID_COMMAND_STATE, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CCommandState::encode).decoder(S2CCommandState::decode)
                .consumerMainThread((m, ctx) -> client.commandState(m)).add();
        ch.messageBuilder(C2SCommandMode.class, ID_COMMAND_MODE, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCommandMode::encode).decoder(C2SCommandMode::decode)
                .consumerMainThread((m, ctx) -> {
                    ServerPlayer sender = ctx.getSender();
                    // сервер обрабатывает только выход из режима
                    if (sender != null && !m.enter()) {
                        CommandMode.exit(sender, sender.level().getGameTime());
                    }
                }).add();
        ch.messageBuilder(C2SOrder.class, ID_ORDER, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SOrder::encode).decoder(C2SOrder::decode)
                .consumerMainThread((m, ctx) -> {
                    ServerPlayer sender = ctx.getSender();
                    // The decoded order goes to CommandMode.order as received; only its unit count
                    // is bounded, in decode.
                    if (sender != null) CommandMode.order(sender, m);
                }).add();
        ch.messageBuilder(S2COrderAck.class, ID_ORDER_ACK, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2COrderAck::encode).decoder(S2COrderAck::decode)
                .consumerMainThread((m, ctx) -> client.orderAck(m)).add();
        ch.messageBuilder(S2CPossession.class, ID_POSSESSION, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CPossession::encode).decoder(S2CPossession::decode)
                .consumerMainThread((m, ctx) -> client.possession(m)).add();
    }

    /**
     * Does nothing for a null player or one without a connection, for example after a disconnect.
     */
    public static void send(ServerPlayer player, Object message) {
        if (player != null && player.connection != null) {
            Network.CHANNEL.send(message, PacketDistributor.PLAYER.with(player));
        }
    }

    private static void handleAnswer(C2SAnswer msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer sender = ctx.getSender();
        // Passes only the question id and the chosen index; matching them to an open question is
        // left to Advisor.answer.
        if (sender != null) Advisor.answer(sender, msg.questionId(), msg.choice());
    }

    /* ---- пакеты ---- */

    /** Ответ игрока на вопрос. */
    public record C2SAnswer(int questionId, int choice) {
        /**
         * Both fields are written as VarInts, in the order decode reads them.
         */
        static void encode(C2SAnswer m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.questionId);
            buf.writeVarInt(m.choice);
        }
        static C2SAnswer decode(RegistryFriendlyByteBuf buf) {
            return new C2SAnswer(buf.readVarInt(), buf.readVarInt());
        }
    }

    /** Вопрос правителю. open == false — закрыть вопрос, остальные поля пустые. */
    public record S2CQuestion(int id, Component title, Component text,
                              List<Component> options, int timeoutTicks, boolean open) {

        /**
         * Id and open flag come first; a closing message ends there, and decode stops at the same
         * point.
         */
        static void encode(S2CQuestion m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.id);
            buf.writeBoolean(m.open);
            if (!m.open) return;
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.title);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.text);
            buf.writeVarInt(m.options.size());
            for (Component o : m.options) ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, o);
            // The timeout is written last, so decode reads it only after all options.
            buf.writeVarInt(m.timeoutTicks);
        }

        static S2CQuestion decode(RegistryFriendlyByteBuf buf) {
            int id = buf.readVarInt();
            boolean open = buf.readBoolean();
            // Mirrors closed(): empty title and text, no options, timeout 0.
            if (!open) return new S2CQuestion(id, Component.empty(), Component.empty(), List.of(), 0, false);

            Component title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            Component text = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            int n = buf.readVarInt();
            List<Component> options = new ArrayList<>(n);
            for (int i = 0; i < n; i++) options.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
            return new S2CQuestion(id, title, text, options, buf.readVarInt(), true);
        }

        /**
         * Builds the message that tells the client to close question id.
         */
        public static S2CQuestion closed(int id) {
            return new S2CQuestion(id, Component.empty(), Component.empty(), List.of(), 0, false);
        }
    }

    /** Состояние царства для клиента. colonyId == 0 — царства нет. */
    public record S2CRealmState(int colonyId, String name, int alive, int popCap, int flags, int renownTimer) {

        /**
         * Field order: colonyId, name, alive, popCap, flags, renownTimer; decode reads them back
         * in this order.
         */
        static void encode(S2CRealmState m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.colonyId);
            buf.writeUtf(m.name);
            buf.writeVarInt(m.alive);
            buf.writeVarInt(m.popCap);
            buf.writeVarInt(m.flags);
            buf.writeVarInt(m.renownTimer);
        }

        static S2CRealmState decode(RegistryFriendlyByteBuf buf) {
            return new S2CRealmState(buf.readVarInt(), buf.readUtf(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }
    }

    /** Состояние режима командования: колония и её постройки. */
    public record S2CCommandState(boolean active, int colonyId, List<BlockPos> buildings) {

        /**
         * The building count precedes the positions so decode knows how many to read.
         */
        static void encode(S2CCommandState m, RegistryFriendlyByteBuf buf) {
            buf.writeBoolean(m.active);
            buf.writeVarInt(m.colonyId);
            buf.writeVarInt(m.buildings.size());
            for (BlockPos pos : m.buildings) buf.writeBlockPos(pos);
        }

        static S2CCommandState decode(RegistryFriendlyByteBuf buf) {
            boolean active = buf.readBoolean();
            int colonyId = buf.readVarInt();
            int n = buf.readVarInt();
            List<BlockPos> buildings = new ArrayList<>(n);
            for (int i = 0; i < n; i++) buildings.add(buf.readBlockPos());
            return new S2CCommandState(active, colonyId, buildings);
        }
    }

    /** Вход в режим командования или выход из него. */
    public record C2SCommandMode(boolean enter) {

        static void encode(C2SCommandMode m, RegistryFriendlyByteBuf buf) {
            // A single boolean: true to enter command mode, false to leave it.
            buf.writeBoolean(m.enter);
        }

        static C2SCommandMode decode(RegistryFriendlyByteBuf buf) {
            return new C2SCommandMode(buf.readBoolean());
        }
    }

    /** Приказ отряду. entityId — указанная сущность, units — id юнитов. */
    public record C2SOrder(int kind, BlockPos pos, int entityId, List<Integer> units, String extra) {

        /** Предел числа юнитов в одном приказе. */
        public static final int MAX_UNITS = 256;

        /**
         * The unit count is written before the ids; decode checks it against MAX_UNITS.
         */
        static void encode(C2SOrder m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.kind);
            buf.writeBlockPos(m.pos);
            buf.writeVarInt(m.entityId);
            buf.writeVarInt(m.units.size());
            for (int uid : m.units) buf.writeVarInt(uid);
            buf.writeUtf(m.extra);
        }

        static C2SOrder decode(RegistryFriendlyByteBuf buf) {
            int kind = buf.readVarInt();
            BlockPos pos = buf.readBlockPos();
            int entityId = buf.readVarInt();
            int n = buf.readVarInt();
            // число приходит от клиента — не выделяем список под произвольный размер
            if (n < 0 || n > MAX_UNITS) {
                // Throwing here rejects the packet before any list is allocated; a count of 0 is
                // accepted.
                throw new DecoderException("elnofen: в приказе слишком много юнитов: " + n);
            }
            // The capacity is at most MAX_UNITS after the check above.
            List<Integer> units = new ArrayList<>(n);
            for (int i = 0; i < n; i++) units.add(buf.readVarInt());
            // The extra string is read last, matching encode.
            return new C2SOrder(kind, pos, entityId, units, buf.readUtf());
        }
    }

    /** Подтверждение приказа для HUD: сколько юнитов идут, атакуют и спят. */
    public record S2COrderAck(int kind, int count, BlockPos pos, int moving, int attacking, int sleeping) {

        /**
         * Six fields in fixed order; the block position sits between count and moving.
         */
        static void encode(S2COrderAck m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.kind);
            buf.writeVarInt(m.count);
            buf.writeBlockPos(m.pos);
            buf.writeVarInt(m.moving);
            buf.writeVarInt(m.attacking);
            buf.writeVarInt(m.sleeping);
        }

        static S2COrderAck decode(RegistryFriendlyByteBuf buf) {
            return new S2COrderAck(buf.readVarInt(), buf.readVarInt(), buf.readBlockPos(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }
    }

    /** Режим одержимости жителем. */
    public record S2CPossession(boolean active, int villagerId) {

        /**
         * The villager id is sent even when active is false.
         */
        static void encode(S2CPossession m, RegistryFriendlyByteBuf buf) {
            buf.writeBoolean(m.active);
            buf.writeVarInt(m.villagerId);
        }

        static S2CPossession decode(RegistryFriendlyByteBuf buf) {
            return new S2CPossession(buf.readBoolean(), buf.readVarInt());
        }
    }
}
