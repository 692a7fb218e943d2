// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * A channel of id-tagged messages. Sending encodes the message with its own encoder into a
 * buffer (id first), then decodes it from that buffer; the decoded copy reaches the handler of the
 * receiving side when that side is in this process: the server for messages to the server, the
 * client for messages to the player that {@link #localPlayer} names.
 */
public class SimpleChannel {
    /** The player whose client runs in this process; null on a dedicated server. */
    public static Supplier<ServerPlayer> localPlayer = () -> null;
    /**
     * Where the handlers of each side run: at once by default; a start running both sides in this
     * process queues them to that side's next tick, as the real network would.
     */
    public static Consumer<Runnable> toServer = Runnable::run, toClient = Runnable::run;
    private final Identifier name;
    private final int version;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final ArrayDeque<Object> sent = new ArrayDeque<>();
    private boolean built;

    SimpleChannel(Identifier name, int version) {
        this.name = name;
        this.version = version;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        if (built) throw new IllegalStateException("Channel " + name + " is already built");
        return new MessageBuilder<>(type, id, direction);
    }

    public SimpleChannel build() {
        built = true;
        return this;
    }

    /** The last 256 messages sent, as decoded on arrival. */
    public List<Object> sent() { return new ArrayList<>(sent); }

    public void send(Object msg, PacketDistributor.PacketTarget target) {
        Message<?> m = byType.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on " + name);
        if (m.direction != target.direction()) throw new IllegalStateException("Message " + msg.getClass().getSimpleName() + " is " + m.direction + ", sent " + target.direction());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(m.id);
        m.encodeRaw(msg, buf);
        Message<?> in = byId.get(buf.readVarInt());
        Object copy = in.decoder.apply(buf);
        if (buf.isReadable()) throw new IllegalStateException("Message " + in.type.getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
        buf.release();
        sent.add(copy);
        if (sent.size() > 256) sent.removeFirst();
        ServerPlayer local = localPlayer.get();
        if (target.direction() == NetworkDirection.PLAY_TO_SERVER) {
            toServer.accept(() -> in.handle(copy, new CustomPayloadEvent.Context(NetworkDirection.PLAY_TO_SERVER, local)));
        } else if (local != null && target.player() == local) {
            toClient.accept(() -> in.handle(copy, new CustomPayloadEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
        }
    }

    private static final class Message<M> {
        final Class<M> type;
        final int id;
        final NetworkDirection direction;
        BiConsumer<M, RegistryFriendlyByteBuf> encoder;
        Function<RegistryFriendlyByteBuf, M> decoder;
        BiConsumer<M, CustomPayloadEvent.Context> handler;

        Message(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        void encodeRaw(Object msg, RegistryFriendlyByteBuf buf) { encoder.accept(type.cast(msg), buf); }

        void handle(Object msg, CustomPayloadEvent.Context ctx) {
            handler.accept(type.cast(msg), ctx);
            ctx.setPacketHandled(true);
        }
    }

    public final class MessageBuilder<M> {
        private final Message<M> message;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) { this.message = new Message<>(type, id, direction); }

        public MessageBuilder<M> encoder(BiConsumer<M, RegistryFriendlyByteBuf> encoder) {
            message.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<RegistryFriendlyByteBuf, M> decoder) {
            message.decoder = decoder;
            return this;
        }

        /** The handler runs on the game thread: see {@link #toServer} and {@link #toClient}. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> handler) {
            message.handler = handler;
            return this;
        }

        public void add() {
            if (byId.containsKey(message.id)) throw new IllegalStateException("Duplicate message id " + message.id + " on " + name);
            if (byType.containsKey(message.type)) throw new IllegalStateException("Duplicate message type " + message.type.getName() + " on " + name);
            byId.put(message.id, message);
            byType.put(message.type, message);
        }
    }
}
