/*
 * Registers the mod's packets on one Forge SimpleChannel and routes them. Each nested record has a
 * hand-written encode/decode pair, and its field order is the wire layout. init binds each record
 * to a fixed id and direction, then lets other modules add their packets, then builds the channel.
 * Client-bound packets go on the main thread to the replaceable clientSink. Server-bound packets
 * go to handlers that check the sender, apply a per-player cooldown counted in level game ticks,
 * and pass the request to progress, dialog, overseer or colony code; forget clears those
 * cooldowns.
 */
package ru.elnofen.forge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Overseer;
import ru.elnofen.core.dungeon.DungeonNet;
import ru.elnofen.core.player.ClassNet;
import ru.elnofen.core.player.Council;
import ru.elnofen.core.player.Dialog;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.SkillNode;
import ru.elnofen.core.player.Skills;
import ru.elnofen.core.player.TeamNet;
import ru.elnofen.core.realm.RealmNet;

/**
 * Сетевой хаб мода.
 *
 * <p>Пакеты собраны из вложенных {@code record}-ов: байт-кодек пишется вручную, минимально и без
 * рефлексии. Текст уходит через {@link ComponentSerialization#TRUSTED_STREAM_CODEC} — полные
 * компоненты, а не строки.
 */
public final class Network {

    /**
     * Every packet layout below must match on both sides, and this protocol number is what the
     * channel compares between them. A change to any encode/decode order, here or in the modules
     * that register on this channel, goes together with a new number.
     */
    public static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath("elnofen", "main"))
            .networkProtocolVersion(16)
            .simpleChannel();

    /**
     * Lets init run its body only once. A second call returns before it tries to register the same
     * ids again on a channel that is already built.
     */
    private static boolean initialized;

    /**
     * Holds the game tick of each player's last accepted colony map request, keyed by UUID.
     * throttle only writes an entry when it lets a request through.
     */
    private static final Map<UUID, Long> MAP_REQUESTS = new ConcurrentHashMap<>();
    /**
     * Holds the last accepted dialog choice tick per player. Closing a dialog does not use this
     * map.
     */
    private static final Map<UUID, Long> DIALOG_REQUESTS = new ConcurrentHashMap<>();
    /**
     * Three handlers share this map: open skills, vanish and buy skill. Opening the skill screen
     * at tick 100 therefore makes a vanish or a purchase at tick 103 get dropped, because all
     * three share one 5-tick window.
     */
    private static final Map<UUID, Long> SKILL_REQUESTS = new ConcurrentHashMap<>();

    /** Приёмник клиентских пакетов; по умолчанию все методы пустые. */
    public interface ClientSink {
        /** Состояние скрытности игрока. */
        default void awareness(S2CAwareness msg) {}

        /**
         * Shows a short message with a title, a body and one of the TOAST_* kinds.
         */
        default void toast(S2CToast msg) {}

        /** Состояние прокачки игрока. */
        default void skills(S2CSkills msg) {}

        /** Картина колонии, запрошенная C2SOpenMap. */
        default void colony(S2CColony msg) {}

        /** Снимок окна надзирателя. */
        default void overseer(S2COverseer msg) {}

        /** Растр карты надзирателя. */
        default void overseerMap(S2COverseerMap msg) {}

        /** Реплика диалога. */
        default void dialog(S2CDialog msg) {}

        /** Обрыв диалога. */
        default void dialogBreak(S2CDialogBreak msg) {}
    }

    /** Пустая заглушка; клиент подставляет свою реализацию. */
    public static ClientSink clientSink = new ClientSink() {};

    /** Виды всплывающих сообщений. */
    public static final int TOAST_INFO = 0;
    public static final int TOAST_WARN = 1;
    public static final int TOAST_DANGER = 2;
    /**
     * These kinds travel as the plain kind varint of S2CToast, and nothing here checks their
     * range. A successful skill purchase uses TOAST_FRIEND, and the "no colony" map message uses
     * TOAST_INFO.
     */
    public static final int TOAST_FRIEND = 3;


    /**
     * The class has only static members, so no instance is ever made.
     */
    private Network() {}

    /**
     * The order of steps matters here. The own packets come first, then the other modules, and
     * build runs last. Ids used directly here are 0 to 11 and 40 to 42, so a new packet needs an
     * id not taken here or by the modules registered below.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Client-bound consumers read the static clientSink each time a packet arrives, not when
        // it is registered. A client that swaps in its own sink after init still gets every later
        // packet.
        CHANNEL.messageBuilder(S2CAwareness.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CAwareness::encode).decoder(S2CAwareness::decode)
            .consumerMainThread((msg, ctx) -> clientSink.awareness(msg)).add();
        CHANNEL.messageBuilder(S2CToast.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CToast::encode).decoder(S2CToast::decode)
            .consumerMainThread((msg, ctx) -> clientSink.toast(msg)).add();
        CHANNEL.messageBuilder(S2CSkills.class, 2, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CSkills::encode).decoder(S2CSkills::decode)
            .consumerMainThread((msg, ctx) -> clientSink.skills(msg)).add();
        // Server-bound consumers are method references to the private handlers below. Each handler
        // gets the sender from the context and must cope with it being null.
        CHANNEL.messageBuilder(C2SOpenSkills.class, 3, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SOpenSkills::encode).decoder(C2SOpenSkills::decode)
            .consumerMainThread(Network::handleOpenSkills).add();
        CHANNEL.messageBuilder(C2SBuySkill.class, 4, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SBuySkill::encode).decoder(C2SBuySkill::decode)
            .consumerMainThread(Network::handleBuySkill).add();
        CHANNEL.messageBuilder(S2CColony.class, 5, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CColony::encode).decoder(S2CColony::decode)
            .consumerMainThread((msg, ctx) -> clientSink.colony(msg)).add();
        CHANNEL.messageBuilder(C2SOpenMap.class, 6, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SOpenMap::encode).decoder(C2SOpenMap::decode)
            .consumerMainThread(Network::handleOpenMap).add();
        CHANNEL.messageBuilder(S2CDialog.class, 7, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CDialog::encode).decoder(S2CDialog::decode)
            .consumerMainThread((msg, ctx) -> clientSink.dialog(msg)).add();
        CHANNEL.messageBuilder(C2SDialogChoice.class, 8, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SDialogChoice::encode).decoder(C2SDialogChoice::decode)
            .consumerMainThread(Network::handleDialogChoice).add();
        CHANNEL.messageBuilder(C2SDialogClose.class, 9, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SDialogClose::encode).decoder(C2SDialogClose::decode)
            .consumerMainThread(Network::handleDialogClose).add();
        CHANNEL.messageBuilder(S2CDialogBreak.class, 10, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2CDialogBreak::encode).decoder(S2CDialogBreak::decode)
            .consumerMainThread((msg, ctx) -> clientSink.dialogBreak(msg)).add();
        CHANNEL.messageBuilder(C2SVanish.class, 11, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SVanish::encode).decoder(C2SVanish::decode)
            .consumerMainThread(Network::handleVanish).add();
        // The overseer packets use ids 40 to 42 rather than carrying on from 11. Their payloads
        // are written by Overseer's own codec methods.
        CHANNEL.messageBuilder(C2SOverseer.class, 40, NetworkDirection.PLAY_TO_SERVER)
            .encoder(C2SOverseer::encode).decoder(C2SOverseer::decode)
            .consumerMainThread(Network::handleOverseer).add();
        CHANNEL.messageBuilder(S2COverseer.class, 41, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2COverseer::encode).decoder(S2COverseer::decode)
            .consumerMainThread((msg, ctx) -> clientSink.overseer(msg)).add();
        CHANNEL.messageBuilder(S2COverseerMap.class, 42, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(S2COverseerMap::encode).decoder(S2COverseerMap::decode)
            .consumerMainThread((msg, ctx) -> clientSink.overseerMap(msg)).add();
        // These modules add their packets to the same channel, so each call has to run before
        // CHANNEL.build().
        ClassNet.register(CHANNEL);
        DungeonNet.register(CHANNEL);
        TeamNet.register(CHANNEL);
        Council.register(CHANNEL);
        RealmNet.register(CHANNEL);
        // Builds the channel once every message type, both the local ones and the other modules',
        // has been added.
        CHANNEL.build();
    }

    /** Игрок вышел — отпускаем антиспам; {@code null} очищает записи всех игроков. */
    public static void forget(UUID player) {
        // A null UUID works as a full reset and empties all four cooldown maps. With a real UUID,
        // only that player's entries are removed.
        if (player == null) {
            MAP_REQUESTS.clear();
            DIALOG_REQUESTS.clear();
            SKILL_REQUESTS.clear();
            // OVERSEER_MAP_REQUESTS is declared further down the class. forget only runs after
            // class initialization has finished, so the field is already set when this line runs.
            OVERSEER_MAP_REQUESTS.clear();
            return;
        }
        MAP_REQUESTS.remove(player);
        DIALOG_REQUESTS.remove(player);
        SKILL_REQUESTS.remove(player);
        OVERSEER_MAP_REQUESTS.remove(player);
    }

    /**
     * Packets for a null player, or for a player whose connection is null, are silently dropped.
     * Callers therefore need no null checks of their own.
     */
    public static void send(ServerPlayer player, Object msg) {
        // Игроков без соединения пропускаем
        if (player != null && player.connection != null) {
            CHANNEL.send(msg, PacketDistributor.PLAYER.with(player));
        }
    }

    /**
     * Sends from the client to the server. The PLAY_TO_SERVER packets above are the ones meant to
     * go this way.
     */
    public static void sendToServer(Object msg) {
        CHANNEL.send(msg, PacketDistributor.SERVER.noArg());
    }

    /** Мгновенное Component-сообщение игроку. {@code textKey == null} — одно заглавие. */
    public static void toast(ServerPlayer player, int kind, String titleKey, String textKey, Object... args) {
        // The same args fill both translations. With textKey null the body becomes an empty
        // component, so only the title has text.
        send(player, new S2CToast(Component.translatable(titleKey, args),
            textKey == null ? Component.empty() : Component.translatable(textKey, args), kind));
    }

    /** То же, но с уже готовыми Component. */
    public static void toast(ServerPlayer player, int kind, Component title, Component text) {
        send(player, new S2CToast(title, text, kind));
    }

    /**
     * The skill screen may open at most once per 5 game ticks, and this count is shared with
     * vanish and buy skill.
     */
    private static void handleOpenSkills(C2SOpenSkills msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        if (player != null && throttle(SKILL_REQUESTS, player, 5)) {
            PlayerProgress.open(player);
        }
    }

    /**
     * Vanish uses SKILL_REQUESTS, not a map of its own, so it competes for the same 5-tick window
     * as opening and buying skills.
     */
    private static void handleVanish(C2SVanish msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        if (player != null && throttle(SKILL_REQUESTS, player, 5)) {
            PlayerProgress.vanish(player);
        }
    }

    /**
     * Антиспам по игровому времени мира: {@code false}, если с прошлого запроса прошло меньше
     * {@code cooldown} тиков. Если часы мира откатились назад, запрос пропускается.
     */
    private static boolean throttle(Map<UUID, Long> requests, ServerPlayer player, long cooldown) {
        // The tick comes from the player's current level. After a change of level, the stored tick
        // is compared against the new level's clock.
        long now = player.level().getGameTime();
        Long last = requests.get(player.getUUID());
        // Example with cooldown 5 and last 100: at now 103 the gap 3 is under 5, so the request is
        // refused and the entry stays 100. At now 105 it passes and 105 is stored. At now 90 the
        // check now >= last fails, so it passes and 90 is stored.
        if (last != null && now - last < cooldown && now >= last) {
            return false;
        }
        // Only accepted requests move the timestamp. Spamming during the cooldown therefore never
        // pushes the next allowed tick further out.
        requests.put(player.getUUID(), now);
        return true;
    }

    /** Отдельный кулдаун для запросов растра карты надзирателя. */
    private static final Map<UUID, Long> OVERSEER_MAP_REQUESTS = new ConcurrentHashMap<>();

    /**
     * Only the two raster actions are throttled. Every other overseer action reaches Overseer.act
     * however often it arrives.
     */
    private static void handleOverseer(C2SOverseer msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            // Действия 14 и 16 строят растр карты — их ограничиваем отдельно
            boolean raster = msg.action() == 14 || msg.action() == 16;
            if (raster && !throttle(OVERSEER_MAP_REQUESTS, player, 1)) {
                return;
            }
            // All five ints go through unchanged, and Overseer.act decides what colonyId and the
            // args mean for each action.
            Overseer.act(player, msg.colonyId(), msg.action(), msg.arg(), msg.arg2(), msg.arg3());
        }
    }

    /**
     * The sender may be null here. openMap returns at once in that case.
     */
    private static void handleOpenMap(C2SOpenMap msg, CustomPayloadEvent.Context ctx) {
        openMap(ctx.getSender(), msg.colonyId(), msg.open());
    }

    /** Общее тело {@link #handleOpenMap}: шлёт игроку картину колонии или пустую картину. */
    public static void openMap(ServerPlayer player, int colonyId, boolean open) {
        if (player == null) {
            return;
        }
        ServerLevel level = player.level();
        if (!throttle(MAP_REQUESTS, player, 5)) {
            return;
        }

        ColonyState target = null;
        // An id of 0 or less skips the named lookup. A named colony the player may not view also
        // leaves target null, so both cases fall back to the nearest colony.
        if (colonyId > 0) {
            // Явно указанную колонию берём, только если игрок вправе её видеть
            ColonyState named = ColonyManager.colony(level, colonyId);
            if (named != null && ColonyView.mayView(player, named)) {
                target = named;
            }
        }
        if (target == null) {
            // The search range is 256 times the player's rumour modifier. A modifier of 1.0 gives
            // 256, and 1.5 gives 384.
            double rumour = 256.0 * PlayerProgress.modifier(player, Effect.RUMOUR_RANGE);
            target = ColonyManager.nearestColony(level, player.blockPosition(), rumour);
        }
        // Колония без алтаря считается ненайденной
        if (target != null && target.altarPos != null) {
            send(player, new S2CColony(ColonyView.build(level, player, target, open)));
            return;
        }
        // Без колонии шлём пустую картину; сообщение — только при явном открытии окна
        if (open) {
            send(player, new S2CColony(ColonyView.empty(true)));
            toast(player, TOAST_INFO, "elnofen.screen.town", "elnofen.cmd.map.none");
        } else {
            send(player, new S2CColony(ColonyView.empty(false)));
        }
    }

    /**
     * Dialog choices are limited to one per 2 game ticks. entityId and nonce go to Dialog.choose
     * together with the option id.
     */
    private static void handleDialogChoice(C2SDialogChoice msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        if (player != null && throttle(DIALOG_REQUESTS, player, 2)) {
            Dialog.choose(player, msg.entityId(), msg.nonce(), msg.optionId());
        }
    }

    /**
     * Closing is never throttled, so a close request always reaches Dialog.close.
     */
    private static void handleDialogClose(C2SDialogClose msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            Dialog.close(player, msg.entityId(), msg.nonce());
        }
    }

    private static void handleBuySkill(C2SBuySkill msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        // A refused or senderless request returns before the final sync, so the client gets no
        // refresh for it.
        if (player == null || !throttle(SKILL_REQUESTS, player, 5)) {
            return;
        }
        SkillNode node = Skills.byId(msg.nodeId());
        PlayerProgress progress = PlayerProgress.get(player);
        // An unknown node id gives null and skips the purchase. The buy result decides whether the
        // save is marked dirty and whether a toast is shown.
        if (node != null && progress.buy(node)) {
            PlayerProgress.markDirty(player.level().getServer());
            // node.nameKey() is used as the toast's textKey and is translated with no args, under
            // the fixed title key.
            toast(player, TOAST_FRIEND, "elnofen.toast.skill_bought", node.nameKey());
        }
        // Sync runs after every accepted request, whether the purchase worked or not. The client's
        // skill view is resent even when nothing changed.
        PlayerProgress.sync(player);
    }

    //
    // Пакеты
    //

    public record S2CToast(net.minecraft.network.chat.Component title, net.minecraft.network.chat.Component text, int kind) {

        /** Колонны собраны вручную и минимально: порядок важен, и менять его без версии протокола нельзя. */
        static void encode(S2CToast m, RegistryFriendlyByteBuf buf) {
            // The wire order is title, text, kind. decode reads the same three in the same order.
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.title);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.text);
            buf.writeVarInt(m.kind);
        }

        static S2CToast decode(RegistryFriendlyByteBuf buf) {
            var title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            var text = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            return new S2CToast(title, text, buf.readVarInt());
        }
    }

    //
    // Прогрессия
    //

    public record C2SOpenSkills() {
        /**
         * There is no payload; the packet type alone is the request.
         */
        static void encode(C2SOpenSkills m, RegistryFriendlyByteBuf buf) {}

        static C2SOpenSkills decode(RegistryFriendlyByteBuf buf) {
            return new C2SOpenSkills();
        }
    }

    public record C2SVanish() {
        /**
         * This packet is empty as well, and receiving it is the whole request.
         */
        static void encode(C2SVanish m, RegistryFriendlyByteBuf buf) {}

        static C2SVanish decode(RegistryFriendlyByteBuf buf) {
            return new C2SVanish();
        }
    }

    /** Действие в окне надзирателя над колонией {@code colonyId}. */
    public record C2SOverseer(int colonyId, int action, int arg, int arg2, int arg3) {

        /**
         * Sets arg3 to 0 for actions that need only two arguments.
         */
        public C2SOverseer(int colonyId, int action, int arg, int arg2) {
            this(colonyId, action, arg, arg2, 0);
        }

        static void encode(C2SOverseer m, RegistryFriendlyByteBuf buf) {
            // colonyId goes as a varint, while action and the three args are fixed 4-byte ints.
            // decode has to read this same mix in this same order.
            buf.writeVarInt(m.colonyId);
            buf.writeInt(m.action);
            buf.writeInt(m.arg);
            buf.writeInt(m.arg2);
            buf.writeInt(m.arg3);
        }

        static C2SOverseer decode(RegistryFriendlyByteBuf buf) {
            return new C2SOverseer(
                buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
        }
    }

    /**
     * Запрос карты колонии: {@code colonyId > 0} — конкретная колония, иначе ближайшая;
     * {@code open} — окно открывается явно.
     */
    public record C2SOpenMap(int colonyId, boolean open) {
        static void encode(C2SOpenMap m, RegistryFriendlyByteBuf buf) {
            // Written as colonyId then open. openMap treats any id of 0 or less as "nearest
            // colony".
            buf.writeVarInt(m.colonyId);
            buf.writeBoolean(m.open);
        }

        static C2SOpenMap decode(RegistryFriendlyByteBuf buf) {
            return new C2SOpenMap(buf.readVarInt(), buf.readBoolean());
        }
    }

    /** Одна опция реплики: id (отдаётся при выборе обратно) и пара «текст / подсказка». */
    public record DialogOption(int id, Component label, Component hint, int glyph, boolean enabled) {}

    /**
     * Sends a single varint node id, which Skills.byId resolves on the server.
     */
    public record C2SBuySkill(int nodeId) {
        static void encode(C2SBuySkill m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.nodeId);
        }

        static C2SBuySkill decode(RegistryFriendlyByteBuf buf) {
            return new C2SBuySkill(buf.readVarInt());
        }
    }

    /**
     * All three fields travel as varints. handleDialogChoice passes them to Dialog.choose
     * unchanged.
     */
    public record C2SDialogChoice(int entityId, int nonce, int optionId) {
        static void encode(C2SDialogChoice m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.entityId);
            buf.writeVarInt(m.nonce);
            buf.writeVarInt(m.optionId);
        }

        static C2SDialogChoice decode(RegistryFriendlyByteBuf buf) {
            return new C2SDialogChoice(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }
    }

    /**
     * Same layout as a choice, but without an option id.
     */
    public record C2SDialogClose(int entityId, int nonce) {
        static void encode(C2SDialogClose m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.entityId);
            buf.writeVarInt(m.nonce);
        }

        static C2SDialogClose decode(RegistryFriendlyByteBuf buf) {
            return new C2SDialogClose(buf.readVarInt(), buf.readVarInt());
        }
    }

    /**
     * One ledger entry in S2CSkills: a tag, today's value and its cap. The tag is written as UTF
     * and the two numbers as varints.
     */
    public record LedgerRow(String tag, int today, int cap) {}

    public record S2CAwareness(float maxSuspicion, int stage, float yawToWatcher, boolean detected, int watchers,
            boolean inColony, boolean alarm, int access, int tension, boolean lost, float lostYaw, int warnTicks,
            int warnKind) {
        /**
         * Every field is zero or false except tension, which is -1.
         */
        public static final S2CAwareness NONE = new S2CAwareness(0.0F, 0, 0.0F, false, 0, false, false, 0, -1, false,
                0.0F, 0, 0);

        /**
         * There are 13 fields in declaration order. Floats go as 4 bytes and ints as varints, and
         * decode must follow the exact same sequence.
         */
        static void encode(S2CAwareness m, RegistryFriendlyByteBuf buf) {
            buf.writeFloat(m.maxSuspicion);
            buf.writeVarInt(m.stage);
            buf.writeFloat(m.yawToWatcher);
            buf.writeBoolean(m.detected);
            buf.writeVarInt(m.watchers);
            buf.writeBoolean(m.inColony);
            buf.writeBoolean(m.alarm);
            buf.writeVarInt(m.access);
            buf.writeVarInt(m.tension);
            buf.writeBoolean(m.lost);
            buf.writeFloat(m.lostYaw);
            buf.writeVarInt(m.warnTicks);
            buf.writeVarInt(m.warnKind);
        }

        static S2CAwareness decode(RegistryFriendlyByteBuf buf) {
            return new S2CAwareness(buf.readFloat(), buf.readVarInt(), buf.readFloat(), buf.readBoolean(),
                    buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                    buf.readBoolean(), buf.readFloat(), buf.readVarInt(), buf.readVarInt());
        }
    }

    public record S2CColony(ColonyView view) {
        static void encode(S2CColony m, RegistryFriendlyByteBuf buf) {
            // The whole layout belongs to ColonyView's own encode and decode.
            ColonyView.encode(m.view, buf);
        }

        static S2CColony decode(RegistryFriendlyByteBuf buf) {
            return new S2CColony(ColonyView.decode(buf));
        }
    }

    /** Реплика диалога; опций передаётся не больше восьми. */
    public record S2CDialog(int entityId, int nonce, Component title, Component line, int mood, int rank,
            List<DialogOption> options, boolean open) {
        static void encode(S2CDialog m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.entityId);
            buf.writeVarInt(m.nonce);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.title);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.line);
            buf.writeVarInt(m.mood);
            buf.writeVarInt(m.rank);
            // Options past the eighth are dropped without notice. A list of 10 options sends 8 and
            // a count of 8.
            int count = Math.min(m.options.size(), 8);
            buf.writeVarInt(count);
            for (int index = 0; index < count; index++) {
                DialogOption option = m.options.get(index);
                buf.writeVarInt(option.id());
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, option.label());
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, option.hint());
                buf.writeVarInt(option.glyph());
                buf.writeBoolean(option.enabled());
            }
            buf.writeBoolean(m.open);
        }

        static S2CDialog decode(RegistryFriendlyByteBuf buf) {
            int entityId = buf.readVarInt();
            int nonce = buf.readVarInt();
            var title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            var line = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
            int mood = buf.readVarInt();
            int rank = buf.readVarInt();
            // The count read back is clamped to the range 0 to 8 before it sizes the list.
            int count = Math.min(Math.max(0, buf.readVarInt()), 8);
            List<DialogOption> options = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                int id = buf.readVarInt();
                var label = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                var hint = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                options.add(new DialogOption(id, label, hint, buf.readVarInt(), buf.readBoolean()));
            }
            // The open flag comes after the options, so it can only be read once every option has
            // been decoded.
            return new S2CDialog(entityId, nonce, title, line, mood, rank, options, buf.readBoolean());
        }
    }

    /**
     * Wire order is entityId, reason, then hpLost as a float.
     */
    public record S2CDialogBreak(int entityId, int reason, float hpLost) {
        static void encode(S2CDialogBreak m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.entityId);
            buf.writeVarInt(m.reason);
            buf.writeFloat(m.hpLost);
        }

        static S2CDialogBreak decode(RegistryFriendlyByteBuf buf) {
            return new S2CDialogBreak(buf.readVarInt(), buf.readVarInt(), buf.readFloat());
        }
    }

    public record S2COverseer(Overseer.Snapshot snapshot) {
        static void encode(S2COverseer m, RegistryFriendlyByteBuf buf) {
            // The snapshot layout belongs to Overseer.encode and Overseer.decode.
            Overseer.encode(m.snapshot, buf);
        }

        static S2COverseer decode(RegistryFriendlyByteBuf buf) {
            return new S2COverseer(Overseer.decode(buf));
        }
    }

    public record S2COverseerMap(Overseer.MapRaster map) {
        static void encode(S2COverseerMap m, RegistryFriendlyByteBuf buf) {
            // The raster layout belongs to Overseer.encodeMap and Overseer.decodeMap.
            Overseer.encodeMap(m.map, buf);
        }

        static S2COverseerMap decode(RegistryFriendlyByteBuf buf) {
            return new S2COverseerMap(Overseer.decodeMap(buf));
        }
    }

    public record S2CSkills(int renown, int level, int points, List<Integer> unlocked, Map<String, Integer> stats,
            List<LedgerRow> ledger, boolean open) {
        /**
         * Each of the three collections is written as a varint size followed by that many entries,
         * and the open flag comes last.
         */
        static void encode(S2CSkills m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.renown);
            buf.writeVarInt(m.level);
            buf.writeVarInt(m.points);
            buf.writeVarInt(m.unlocked.size());
            for (Integer nodeId : m.unlocked) {
                buf.writeVarInt(nodeId);
            }
            buf.writeVarInt(m.stats.size());
            // Stats go in the map's iteration order. decode puts them into a HashMap, so their
            // order is not kept on the other side.
            for (Map.Entry<String, Integer> entry : m.stats.entrySet()) {
                buf.writeUtf(entry.getKey());
                buf.writeVarInt(entry.getValue().intValue());
            }
            buf.writeVarInt(m.ledger.size());
            for (LedgerRow row : m.ledger) {
                buf.writeUtf(row.tag());
                buf.writeVarInt(row.today());
                buf.writeVarInt(row.cap());
            }
            buf.writeBoolean(m.open);
        }

        static S2CSkills decode(RegistryFriendlyByteBuf buf) {
            int renown = buf.readVarInt();
            int level = buf.readVarInt();
            int points = buf.readVarInt();
            int unlockedCount = buf.readVarInt();
            List<Integer> unlocked = new ArrayList<>(unlockedCount);
            for (int index = 0; index < unlockedCount; index++) {
                unlocked.add(Integer.valueOf(buf.readVarInt()));
            }
            int statCount = buf.readVarInt();
            // Each stat key is read first, then its varint value.
            Map<String, Integer> stats = new HashMap<>();
            for (int index = 0; index < statCount; index++) {
                String key = buf.readUtf();
                stats.put(key, buf.readVarInt());
            }
            int ledgerCount = buf.readVarInt();
            List<LedgerRow> ledger = new ArrayList<>(ledgerCount);
            for (int index = 0; index < ledgerCount; index++) {
                String tag = buf.readUtf();
                ledger.add(new LedgerRow(tag, buf.readVarInt(), buf.readVarInt()));
            }
            // The final boolean is read last, matching its place at the end of encode.
            return new S2CSkills(renown, level, points, unlocked, stats, ledger, buf.readBoolean());
        }
    }
}
