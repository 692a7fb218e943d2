// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

/** Listeners of one event class, called in the order they were added. */
public class EventBus<T> {
    final Class<T> type;
    final List<Predicate<T>> listeners = new CopyOnWriteArrayList<>();

    EventBus(Class<T> type) { this.type = type; }

    public static <T> EventBus<T> create(Class<T> type) { return create(BusGroup.DEFAULT, type); }

    public static <T> EventBus<T> create(BusGroup group, Class<T> type) {
        return group.bus(type, Cancellable.class.isAssignableFrom(type));
    }

    public Consumer<T> addListener(Consumer<T> listener) {
        listeners.add(e -> { listener.accept(e); return false; });
        return listener;
    }

    /** Runs every listener; true when a (cancellable) listener cancelled the event. */
    public boolean post(T event) {
        for (Predicate<T> l : listeners) if (l.test(event)) return true;
        return false;
    }

    /** Posts and hands the event back, for reading what listeners changed. */
    public T fire(T event) { post(event); return event; }

    public boolean hasListeners() { return !listeners.isEmpty(); }
}
