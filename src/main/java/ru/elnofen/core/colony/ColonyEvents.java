package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.entity.WarVillager;

/**
 * Простая шина событий цивилизации. Слушатель вызывается только для событий
 * ровно того класса, на который он подписан.
 */
public final class ColonyEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Listeners are keyed by the exact event class. The copy-on-write lists let post iterate while
     * another thread subscribes.
     */
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();

    private ColonyEvents() {}

    /**
     * Subscribing to a supertype or to Event itself never fires, because post looks up only
     * event.getClass(). The same listener subscribed twice is called twice, and there is no way to
     * unsubscribe.
     */
    public static <T extends Event> void subscribe(Class<T> type, Consumer<T> listener) {
        // The cast cannot fail, since post hands each list only events of its own key class.
        LISTENERS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>())
                .add((Consumer<Object>) e -> listener.accept(type.cast(e)));
    }

    /**
     * A null event throws from getClass(). An event class with no subscribers is ignored.
     */
    public static void post(Event event) {
        List<Consumer<Object>> list = LISTENERS.get(event.getClass());
        if (list == null) return;
        // The loop walks a snapshot, so a listener added during this post is first called on the
        // next post.
        for (Consumer<Object> consumer : list) {
            try {
                // Only Exception is caught, so an Error from a listener still stops delivery to
                // the rest.
                consumer.accept(event);
            } catch (Exception ex) {
                // Упавший слушатель не должен мешать остальным
                LOGGER.error("elnofen: слушатель события {} упал", event.getClass().getSimpleName(), ex);
            }
        }
    }

    // --- типы событий --------------------------------------------------------------

    public interface Event {
        /**
         * This may be null; ServerStopped returns null here, so a listener that handles every
         * event type must check it.
         */
        ColonyState colony();
    }

    public record ColonyFounded(ColonyState colony) implements Event {}

    /** Колония перешла в новую эпоху. */
    public record EpochReached(ColonyState colony, Epoch epoch) implements Event {}

    public record BuildingFinished(ColonyState colony, Building building, boolean repair, boolean upgrade) implements Event {}

    public record BuildingDestroyed(ColonyState colony, Building building) implements Event {}

    public record BuildingDamaged(ColonyState colony, Building building) implements Event {}

    public record ResearchDone(ColonyState colony, Research research) implements Event {}

    public record WarStateChanged(ColonyState colony, ColonyState.WarState from, ColonyState.WarState to) implements Event {}

    /** Вид каравана: переселенцы или обоз. */
    public enum CaravanKind { SETTLERS, CONVOY }

    /** Караван вышел в путь. */
    public record CaravanDeparted(ColonyState colony, CaravanKind kind, @Nullable ColonyState target,
                           BlockPos where, int distance, long etaTicks,
                           Map<Resource, Integer> cargo, int people) implements Event {
        /** Словесное направление от алтаря колонии к точке {@code where}. */
        public Component direction() {
            // The direction is measured from the altar of the departing colony, not from the
            // target.
            return ColonyManager.directionName(colony.altarPos, where);
        }
    }

    /** Караван дошёл до цели. */
    public record CaravanArrived(ColonyState colony, CaravanKind kind, @Nullable ColonyState target,
                           BlockPos where, Map<Resource, Integer> cargo, int people, boolean virtual) implements Event {}

    /** Караван потерян в пути. */
    public record CaravanLost(ColonyState colony, CaravanKind kind, @Nullable ColonyState target,
                           BlockPos where, String reason, Map<Resource, Integer> cargo) implements Event {}

    /** Новость колонии: ключ перевода и его аргументы. */
    public record ColonyNews(ColonyState colony, String key, Object[] args) implements Event {
        /**
         * A null varargs array becomes an empty one, so args from this factory is never null. The
         * canonical constructor has no such guard, and the array is stored as given, so record
         * equality compares it by reference.
         */
        public static ColonyNews of(ColonyState colony, String key, Object... args) {
            return new ColonyNews(colony, key, args == null ? new Object[0] : args);
        }
    }

    /** Родился новый житель. */
    public record MemberBorn(ColonyState colony, WarVillager villager) implements Event {}

    /** Житель погиб; {@code killer} — игрок-убийца, если есть. */
    public record MemberDied(ColonyState colony, WarVillager villager,
                             DamageSource source, @Nullable Player killer) implements Event {}

    /** Поселение уснуло. */
    public record ColonySlept(ColonyState colony) implements Event {}

    /** Поселение проснулось. */
    public record ColonyWoke(ColonyState colony) implements Event {}

    /** Изменилось напряжение колонии. */
    public record TensionChanged(ColonyState colony, int from, int to) implements Event {}

    /** Изменился личный статус игрока в колонии. */
    public record StandingChanged(ColonyState colony, UUID player, int oldStatus, int newStatus, int defiance) implements Event {}

    /** Изменилась репутация игрока. */
    public record ReputationChanged(ColonyState colony, UUID player, int oldValue, int newValue) implements Event {}

    /** Началась орда. */
    public record HordeStarted(ColonyState colony, int tier, int waves) implements Event {}

    /** Очередная волна орды; {@code spawned} — сколько мобов появилось в этой волне. */
    public record HordeWave(ColonyState colony, int wave, int waves, int spawned) implements Event {}

    /** Орда закончилась. */
    public record HordeEnded(ColonyState colony, int tier, boolean won, String reason) implements Event {}

    /** Колония собрала армию под началом {@code leader}. */
    public record ArmyFormed(ColonyState colony, WarVillager leader, int size) implements Event {}

    /** Игрок ударил алтарь; {@code hitsLeft} — сколько ударов осталось. */
    public record AltarHit(ColonyState colony, Player player, int hitsLeft) implements Event {}

    /** Алтарь ударила другая колония; {@link #hitsLeft} — сколько ударов осталось до падения. */
    public record AltarStruck(ColonyState colony, int attackerColonyId, int hitsLeft) implements Event {}

    /** Колония пала. */
    public record ColonyFell(ColonyState colony) implements Event {}

    /** Колония завоёвана колонией {@code victor}. */
    public record ColonyConquered(ColonyState colony, ColonyState victor) implements Event {}

    /** Колония заметила игрока; {@code byVillager} — кто заметил, если известно. */
    public record PlayerSpotted(ColonyState colony, Player player, @Nullable WarVillager byVillager, BlockPos pos) implements Event {}

    /** Игрок побеждён колонией. */
    public record PlayerDefeated(ColonyState colony, Player player) implements Event {}

    /** Игрок недосягаем для жителей. */
    public record PlayerUnreachable(ColonyState colony, Player player, Reason reason) implements Event {
        public enum Reason { HEIGHT, DEPTH, WATER }
    }

    /** Погоня за игроком закончилась. */
    public record PursuitEnded(ColonyState colony, String reason) implements Event {}

    /** Игрок выполнил квест колонии. */
    public record QuestCompleted(ColonyState colony, Player player, String questType) implements Event {}

    /** Колония нашла базу игрока. */
    public record PlayerBaseFound(ColonyState colony, BlockPos pos, @Nullable UUID player, boolean moved) implements Event {
        /**
         * A found base with no known player, reported as not moved.
         */
        public PlayerBaseFound(ColonyState colony, BlockPos pos) { this(colony, pos, null, false); }
    }
    /** Колония потеряла базу игрока. */
    public record PlayerBaseLost(ColonyState colony, UUID player, BlockPos pos) implements Event {}

    public record StanceChanged(ColonyState colony, int from, int to, int reason) implements Event {}

    /** Сервер остановлен; колонии у события нет. */
    public record ServerStopped() implements Event { public ColonyState colony() { return null; } }

    public record VillagerHurtByPlayer(ColonyState colony, WarVillager villager, Player player) implements Event {}

    /** Колония подняла тревогу. */
    public record AlarmRaised(ColonyState colony, AlarmSource source) implements Event {}

    /** Источник тревоги. */
    public enum AlarmSource {
        ALTAR_PROXIMITY,
        BUILDING_WATCH,
        BELL,
        SHOUT,
        ALTAR_HIT,
        COMMAND,
        HORDE,
        MOBS,
        FEUD
    }

    /** В колонии начался пожар. */
    public record FireStarted(ColonyState colony, BlockPos where, int blocks) implements Event {}

    /** Пожар потушен. */
    public record FireOut(ColonyState colony, long ticks) implements Event {}
}
