/*
 * Defines the server-to-client dungeon packets and their wire format: a HUD summary and a one-off
 * event, registered on a SimpleChannel under ids from this module's block. On the client, each
 * decoded packet is handed on the main thread to the replaceable client sink. That sink's default
 * methods ignore packets, so shared code runs without client classes. The remaining helpers push a
 * packet through Network.send or send vanilla title packets straight over the player's connection.
 */
package ru.elnofen.core.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.SimpleChannel;

import ru.elnofen.forge.Network;

/**
 * Пакеты модуля подземелий (id 20–29), сервер → клиент: {@link S2CDungeonHud} и {@link S2CDungeonEvent}. Только данные
 * HUD и события; логика — на сервере ({@link DungeonManager}).
 */
public final class DungeonNet {
    /**
     * Ids 20 to 29 are set aside for this module; register below uses only the first two.
     */
    public static final int FIRST_ID = 20;
    public static final int LAST_ID = 29;

    private DungeonNet() {
    }

    /**
     * Event kinds travel as plain ints, so the client side must map the same numbers to the same
     * events.
     */
    public static final int ID_HUD = 20, ID_EVENT = 21;
    // виды событий S2CDungeonEvent
    public static final int EVENT_FOUND = 0, EVENT_CLEARED = 1, EVENT_BOSS_DOWN = 2, EVENT_ENTERED = 3,
        EVENT_RESPAWNED = 4, EVENT_BOSS_PHASE = 5, EVENT_CHALLENGE_START = 6, EVENT_CHALLENGE_WON = 7,
        EVENT_CHALLENGE_FAILED = 8, EVENT_RAID_START = 9, EVENT_RAID_REPELLED = 10, EVENT_BOSS_TELEGRAPH = 11,
        EVENT_CHEST_SEALED = 12, EVENT_COLLAPSE = 13, EVENT_COLLAPSED = 14;

    /**
     * Регистрирует пакеты в канале; на клиенте они передаются в {@link #client}.
     */
    public static void register(SimpleChannel c) {
        // Each packet type is bound to its id, codec pair and handler. Both handlers only forward
        // to whatever client sink is current when the packet arrives, so assigning client later
        // affects all subsequent packets.
        c.messageBuilder(S2CDungeonHud.class, ID_HUD, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CDungeonHud::encode).decoder(S2CDungeonHud::decode)
            .consumerMainThread((msg, ctx) -> client.hud(msg)).add();
        c.messageBuilder(S2CDungeonEvent.class, ID_EVENT, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CDungeonEvent::encode).decoder(S2CDungeonEvent::decode)
            .consumerMainThread((msg, ctx) -> client.event(msg)).add();
    }

    // Приёмник на клиенте: общий код не ссылается на клиентский, поэтому клиент подставляет свою реализацию.
    public static ClientSink client = new ClientSink() {};

    /**
     * Both methods default to doing nothing, so received packets are dropped until the client
     * assigns its own sink.
     */
    public interface ClientSink {
        default void hud(S2CDungeonHud msg) {
        }

        default void event(S2CDungeonEvent msg) {
        }
    }

    /**
     * Клиенту — сводка активного подземелья. {@code id == 0} — активного подземелья нет.
     */
    public record S2CDungeonHud(int id, Component name, int tier,
                                int mobsLeft, int mobsTotal, int chestsOpened, int chestsTotal, int phase,
                                boolean bossAlive, float bossHealth,
                                int challengeType, int challengeState, int secondsLeft,
                                int wave, int wavesTotal, int waveAlive,
                                int closeSeconds) {
        /** Пустая сводка: подземелья нет. */
        public static final S2CDungeonHud NONE = new S2CDungeonHud(0, Component.empty(), 0, 0, 0, 0, 0, 0,
            false, 0f, 0, 0, 0, 0, 0, 0, 0);

        /**
         * Field order here is the wire format. decode reads the same fields in the same order, and
         * adding, removing or reordering a field on only one side misreads every field after it.
         */
        static void encode(S2CDungeonHud m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.id);
            // The name is sent as a full text component, so translatable names such as those built
            // by DungeonNames reach the client as keys and are translated there.
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.name);
            buf.writeVarInt(m.tier);
            buf.writeVarInt(m.mobsLeft);
            buf.writeVarInt(m.mobsTotal);
            buf.writeVarInt(m.chestsOpened);
            buf.writeVarInt(m.chestsTotal);
            buf.writeVarInt(m.phase);
            buf.writeBoolean(m.bossAlive);
            // Boss health is the only field written as a raw float instead of a varint, matching
            // readFloat in decode.
            buf.writeFloat(m.bossHealth);
            buf.writeVarInt(m.challengeType);
            buf.writeVarInt(m.challengeState);
            buf.writeVarInt(m.secondsLeft);
            buf.writeVarInt(m.wave);
            buf.writeVarInt(m.wavesTotal);
            buf.writeVarInt(m.waveAlive);
            buf.writeVarInt(m.closeSeconds);
        }

        static S2CDungeonHud decode(RegistryFriendlyByteBuf buf) {
            int id = buf.readVarInt();
            Component name = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            // Several fields are read in one statement; Java evaluates declarators left to right,
            // so the read order still follows encode.
            int tier = buf.readVarInt(), ml = buf.readVarInt(), mt = buf.readVarInt();
            int co = buf.readVarInt(), ct = buf.readVarInt(), phase = buf.readVarInt();
            boolean bossAlive = buf.readBoolean();
            float bossHealth = buf.readFloat();
            int chType = buf.readVarInt(), chState = buf.readVarInt(), chSec = buf.readVarInt();
            int wave = buf.readVarInt(), waves = buf.readVarInt(), waveAlive = buf.readVarInt();
            int closeSec = buf.readVarInt();
            return new S2CDungeonHud(id, name, tier, ml, mt, co, ct, phase, bossAlive, bossHealth,
                chType, chState, chSec, wave, waves, waveAlive, closeSec);
        }
    }

    /**
     * Событие подземелья для клиента: {@code kind} — один из EVENT_*, {@code pos} — точка события.
     */
    public record S2CDungeonEvent(int id, int kind, Component name, BlockPos pos) {
        static void encode(S2CDungeonEvent m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.id);
            buf.writeVarInt(m.kind);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.name);
            // The position is packed into a long, so pos must not be null.
            buf.writeBlockPos(m.pos);
        }

        static S2CDungeonEvent decode(RegistryFriendlyByteBuf buf) {
            int id = buf.readVarInt();
            int kind = buf.readVarInt();
            Component name = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            // readBlockPos comes last, matching the encode order.
            return new S2CDungeonEvent(id, kind, name, buf.readBlockPos());
        }
    }

    public static void send(ServerPlayer player, Object pkt) { Network.send(player, pkt); }

    /** Ванильные заголовок и подзаголовок игроку. */
    public static void titles(ServerPlayer p, Component title, Component sub, int in, int stay, int out) {
        // Timing goes first, with fade-in, stay and fade-out in ticks, followed by the title and
        // the subtitle; these three packets bypass the mod channel.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(in, stay, out));
        p.connection.send(new ClientboundSetTitleTextPacket(title));
        p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
    }
}
