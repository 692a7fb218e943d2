/*
 * Defines the network messages of the player class system and the server-side entry points for
 * client requests. register binds each record to a fixed ID and direction on a SimpleChannel.
 * Server-bound path, spec and cast requests pass a per-player throttle keyed by UUID and game
 * tick, then go to ClassRoll or Abilities. Client-bound messages are forwarded to the replaceable
 * client sink. Three concurrent maps hold the last accepted request tick per player for each
 * request kind, and forget clears them for one player or for all. Each record's encode and decode
 * must write and read fields in the same order.
 */
package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.SimpleChannel;

import org.slf4j.Logger;

import ru.elnofen.forge.Network;

/**
 * Сетевые сообщения системы классов игрока в диапазоне ID [12, 19].
 *
 * <p>Client→Server — только намерения: выбор пути, выбор специализации, каст по слоту.
 * Сервер сам проводит выбор и применяет способности; клиент лишь отображает результат.</p>
 *
 * <p>Все сообщения — record со static encode/decode.</p>
 */
public final class ClassNet {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Диапазон ID сообщений этого модуля. */
    public static final int FIRST_ID = 12;
    /**
     * IDs 12 to 19 are all taken by the constants below, and register passes each one to
     * messageBuilder once.
     */
    public static final int LAST_ID = 19;

    public static final int ID_CLASS_STATE = 12;
    public static final int ID_CHOOSE_PATH = 13;
    public static final int ID_CHOOSE_SPEC = 14;
    public static final int ID_ROLL_RESULT = 15;
    public static final int ID_CAST = 16;
    public static final int ID_FX = 17;
    public static final int ID_ABILITY_RESULT = 18;
    public static final int ID_CHOICE_DENIED = 19;

    /**
     * Used as the kind field of S2CChoiceDenied by the handlers below, telling the client which
     * choice was refused.
     */
    public static final int ROLL_PATH = 0;
    public static final int ROLL_SPEC = 1;

    /** Особое значение выбора — случайный вариант. */
    public static final int CHOICE_RANDOM = -1;
    /** Особое значение выбора — отложить выбор. */
    public static final int CHOICE_LATER = -2;

    // Причины отказа для S2CChoiceDenied.
    public static final int DENY_HAS_PATH = 0;
    public static final int DENY_WAIT = 1;
    public static final int DENY_NO_PATH = 2;
    public static final int DENY_HAS_SPEC = 3;
    public static final int DENY_LOCKED = 4;
    public static final int DENY_NOTHING = 5;
    /**
     * Sent by the handlers below when a choice request arrives before the cooldown has passed.
     */
    public static final int DENY_BUSY = 6;
    /**
     * Sent by the handlers below when ClassRoll throws while processing a choice.
     */
    public static final int DENY_ERROR = 7;

    /** Время последнего запроса каста по игроку, в игровых тиках. */
    private static final Map<UUID, Long> CAST_REQUESTS =
            new ConcurrentHashMap<>();
    /**
     * With a 2-tick cooldown and a last accepted cast at tick 100, a cast at tick 101 is dropped
     * and one at tick 102 is accepted.
     */
    private static final long CAST_COOLDOWN = 2L;

    /** Время последнего запроса выбора пути по игроку. */
    private static final Map<UUID, Long> CHOICE_REQUESTS =
            new ConcurrentHashMap<>();

    /** Время последнего запроса выбора специализации по игроку. */
    private static final Map<UUID, Long> SPEC_REQUESTS =
            new ConcurrentHashMap<>();
    /**
     * Shared by path and spec requests, but they keep separate maps, so a path request does not
     * delay a spec request.
     */
    private static final long CHOICE_COOLDOWN = 10L;

    /** Приёмник клиентских сообщений; по умолчанию ничего не делает. */
    public interface ClientSink {
        /**
         * Every method has an empty default, so an implementation overrides only the messages it
         * handles.
         */
        default void classState(S2CClassState msg) {
        }

        default void rollResult(S2CRollResult msg) {
        }

        default void fx(S2CFx msg) {
        }

        default void abilityResult(S2CAbilityResult msg) {
        }

        default void choiceDenied(S2CChoiceDenied msg) {
        }
    }

    /**
     * The lambdas in register read this field each time a message arrives, so assigning a new sink
     * later still takes effect for every client-bound message.
     */
    public static ClientSink client = new ClientSink() {};

    private ClassNet() {
    }

    /** Регистрирует сообщения модуля в переданном канале. */
    public static void register(SimpleChannel net) {
        // Both sides must register the same ID for each class; consumerMainThread runs the
        // handlers on the main thread, where touching game state is allowed.
        net.messageBuilder(S2CClassState.class, ID_CLASS_STATE, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CClassState::encode)
                .decoder(S2CClassState::decode)
                .consumerMainThread((msg, ctx) -> client.classState(msg))
                .add();
        net.messageBuilder(C2SChoosePath.class, ID_CHOOSE_PATH, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SChoosePath::encode)
                .decoder(C2SChoosePath::decode)
                .consumerMainThread(ClassNet::handleChoosePath)
                .add();
        net.messageBuilder(C2SChooseSpec.class, ID_CHOOSE_SPEC, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SChooseSpec::encode)
                .decoder(C2SChooseSpec::decode)
                .consumerMainThread(ClassNet::handleChooseSpec)
                .add();
        net.messageBuilder(S2CRollResult.class, ID_ROLL_RESULT, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CRollResult::encode)
                .decoder(S2CRollResult::decode)
                .consumerMainThread((msg, ctx) -> client.rollResult(msg))
                .add();
        net.messageBuilder(C2SCast.class, ID_CAST, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SCast::encode)
                .decoder(C2SCast::decode)
                .consumerMainThread(ClassNet::handleCast)
                .add();
        net.messageBuilder(S2CFx.class, ID_FX, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CFx::encode)
                .decoder(S2CFx::decode)
                .consumerMainThread((msg, ctx) -> client.fx(msg))
                .add();
        net.messageBuilder(S2CChoiceDenied.class, ID_CHOICE_DENIED, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CChoiceDenied::encode)
                .decoder(S2CChoiceDenied::decode)
                .consumerMainThread((msg, ctx) -> client.choiceDenied(msg))
                .add();
        net.messageBuilder(S2CAbilityResult.class, ID_ABILITY_RESULT, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CAbilityResult::encode)
                .decoder(S2CAbilityResult::decode)
                .consumerMainThread((msg, ctx) -> client.abilityResult(msg))
                .add();
    }

    /** Отправить пакет конкретному игроку через общий канал. */
    public static void send(ServerPlayer player, Object msg) {
        Network.send(player, msg);
    }

    /** Забыть ограничения частоты запросов игрока; при {@code null} — всех игроков. */
    public static void forget(UUID player) {
        // A null argument clears all three maps; otherwise only this player's entries are removed.
        if (player == null) {
            CAST_REQUESTS.clear();
            CHOICE_REQUESTS.clear();
            SPEC_REQUESTS.clear();
        } else {
            CAST_REQUESTS.remove(player);
            CHOICE_REQUESTS.remove(player);
            SPEC_REQUESTS.remove(player);
        }
    }

    /**
     * Ограничение частоты запросов по игровому времени. Если время мира ушло назад,
     * запрос пропускается.
     */
    private static boolean throttle(
            Map<UUID, Long> requests, ServerPlayer player, long cooldown) {
        // Example with cooldown 10 and a last accepted tick of 100: a request at 105 gives 5 < 10
        // and is refused, and a request at 110 is accepted and stores 110.
        long now = player.level().getGameTime();
        Long last = requests.get(player.getUUID());
        // If now < last, the world time has moved back; the request then passes and overwrites the
        // entry, so the player is not locked out until the old tick comes round again.
        if (last != null && now - last < cooldown && now >= last) {
            return false;
        }
        // Only accepted requests update the stored tick, so refused requests do not extend the
        // wait.
        requests.put(player.getUUID(), now);
        return true;
    }

    /** Сообщить игроку об отказе в выборе. */
    public static void deny(ServerPlayer player, int kind, int reason) {
        send(player, new S2CChoiceDenied(kind, reason));
    }

    private static void handleChoosePath(C2SChoosePath msg, CustomPayloadEvent.Context ctx) {
        // getSender returns null when there is no server player behind the packet, and such
        // messages are ignored.
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            // A throttled choice is reported back to the client as DENY_BUSY, unlike a throttled
            // cast, which gets no reply.
            if (!throttle(CHOICE_REQUESTS, player, CHOICE_COOLDOWN)) {
                deny(player, ROLL_PATH, DENY_BUSY);
                return;
            }
            // Any exception from ClassRoll is logged with the player's name and turned into a
            // DENY_ERROR reply, so it does not propagate out of the network handler.
            try {
                ClassRoll.choosePath(player, msg);
            } catch (Exception e) {
                LOGGER.error("elnofen[class] выбор пути сорвался у {}", player.getName().getString(), e);
                deny(player, ROLL_PATH, DENY_ERROR);
            }
        }
    }

    private static void handleChooseSpec(C2SChooseSpec msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            // Same flow as path choice, but using the spec map and the ROLL_SPEC kind.
            if (!throttle(SPEC_REQUESTS, player, CHOICE_COOLDOWN)) {
                deny(player, ROLL_SPEC, DENY_BUSY);
                return;
            }
            try {
                ClassRoll.chooseSpec(player, msg);
            } catch (Exception e) {
                LOGGER.error("elnofen[class] выбор специализации сорвался у {}", player.getName().getString(), e);
                deny(player, ROLL_SPEC, DENY_ERROR);
            }
        }
    }

    /** Каст по слоту; все проверки — в {@code Abilities.cast}. */
    private static void handleCast(C2SCast msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        // A throttled cast is dropped without reply; the slot number is passed on as received.
        if (player != null && throttle(CAST_REQUESTS, player, CAST_COOLDOWN)) {
            Abilities.cast(player, msg.slot());
        }
    }

    /** Кулдаун способности: идентификатор, момент готовности и полная длительность. */
    public record Cooldown(String id, int readyAt, int total) { }

    /** Состояние класса игрока для клиента. */
    public record S2CClassState(int path, int spec, int flags, int epoch, long gameTime,
                                List<Cooldown> cooldowns, int changeWaitDays,
                                List<String> grants, boolean open) {
        /**
         * Write order is path, spec, flags, epoch, gameTime, the cooldown count followed by id,
         * readyAt and total for each entry, changeWaitDays, the grant count followed by each
         * grant, and finally open.
         */
        static void encode(S2CClassState m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.path);
            buf.writeVarInt(m.spec);
            buf.writeVarInt(m.flags);
            buf.writeVarInt(m.epoch);
            buf.writeLong(m.gameTime);
            buf.writeVarInt(m.cooldowns.size());
            for (Cooldown cooldown : m.cooldowns) {
                buf.writeUtf(cooldown.id());
                buf.writeVarInt(cooldown.readyAt());
                buf.writeVarInt(cooldown.total());
            }
            buf.writeVarInt(m.changeWaitDays);
            buf.writeVarInt(m.grants.size());
            for (String grant : m.grants) {
                buf.writeUtf(grant);
            }
            buf.writeBoolean(m.open);
        }

        static S2CClassState decode(RegistryFriendlyByteBuf buf) {
            int path = buf.readVarInt();
            int spec = buf.readVarInt();
            int flags = buf.readVarInt();
            int epoch = buf.readVarInt();
            long gameTime = buf.readLong();
            int count = buf.readVarInt();
            List<Cooldown> cooldowns = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String id = buf.readUtf();
                // The id is read into a local first; the two VarInts inside the constructor call
                // are evaluated left to right, so readyAt is read before total, matching encode.
                cooldowns.add(new Cooldown(id, buf.readVarInt(), buf.readVarInt()));
            }
            int changeWaitDays = buf.readVarInt();
            int grantCount = buf.readVarInt();
            List<String> grants = new ArrayList<>(grantCount);
            for (int i = 0; i < grantCount; i++) {
                grants.add(buf.readUtf());
            }
            // open is read last, as an argument after the grants loop, mirroring the final
            // writeBoolean.
            return new S2CClassState(path, spec, flags, epoch, gameTime, cooldowns,
                    changeWaitDays, grants, buf.readBoolean());
        }
    }

    /** Результат броска выбора пути или специализации. */
    public record S2CRollResult(int kind, int result, int rarity, int bonusPoints, long seed) {
        static void encode(S2CRollResult m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.kind);
            buf.writeVarInt(m.result);
            buf.writeVarInt(m.rarity);
            buf.writeVarInt(m.bonusPoints);
            buf.writeLong(m.seed);
        }

        static S2CRollResult decode(RegistryFriendlyByteBuf buf) {
            // Arguments are evaluated left to right, so the reads follow the encode order kind,
            // result, rarity, bonusPoints, seed.
            return new S2CRollResult(buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readLong());
        }
    }

    /** Исход каста: слот, код результата и число секунд. */
    public record S2CAbilityResult(int slot, int code, int seconds) {
        static void encode(S2CAbilityResult m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.slot);
            buf.writeVarInt(m.code);
            buf.writeVarInt(m.seconds);
        }

        static S2CAbilityResult decode(RegistryFriendlyByteBuf buf) {
            return new S2CAbilityResult(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }
    }

    /** Отказ в выборе: вид выбора и причина. */
    public record S2CChoiceDenied(int kind, int reason) {
        static void encode(S2CChoiceDenied m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.kind);
            buf.writeVarInt(m.reason);
        }

        static S2CChoiceDenied decode(RegistryFriendlyByteBuf buf) {
            return new S2CChoiceDenied(buf.readVarInt(), buf.readVarInt());
        }
    }

    /** Серверный визуальный эффект в точке мира. */
    public record S2CFx(int kind, double x, double y, double z, int color, int param, int ticks) {
        static void encode(S2CFx m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.kind);
            buf.writeDouble(m.x);
            buf.writeDouble(m.y);
            buf.writeDouble(m.z);
            // Colour uses a fixed four-byte int, since a packed colour with the high bit set would
            // take five bytes as a VarInt.
            buf.writeInt(m.color);
            buf.writeVarInt(m.param);
            buf.writeVarInt(m.ticks);
        }

        static S2CFx decode(RegistryFriendlyByteBuf buf) {
            // Reads mirror encode: kind, three doubles x y z, colour as a plain int, then param
            // and ticks.
            return new S2CFx(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readInt(), buf.readVarInt(), buf.readVarInt());
        }
    }

    /** Игрок применяет способность из слота. */
    public record C2SCast(int slot) {
        static void encode(C2SCast m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.slot);
        }

        static C2SCast decode(RegistryFriendlyByteBuf buf) {
            return new C2SCast(buf.readVarInt());
        }
    }

    /**
     * Игрок выбрал путь.
     *
     * @param confirmReset подтверждение сброса текущего пути
     */
    public record C2SChoosePath(int path, boolean confirmReset) {
        static void encode(C2SChoosePath m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.path);
            // The path number is written before confirmReset, and decode reads them in the same
            // order.
            buf.writeBoolean(m.confirmReset);
        }

        static C2SChoosePath decode(RegistryFriendlyByteBuf buf) {
            return new C2SChoosePath(buf.readVarInt(), buf.readBoolean());
        }
    }

    /** Игрок выбрал специализацию. */
    public record C2SChooseSpec(int spec) {
        static void encode(C2SChooseSpec m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.spec);
        }

        static C2SChooseSpec decode(RegistryFriendlyByteBuf buf) {
            return new C2SChooseSpec(buf.readVarInt());
        }
    }
}
