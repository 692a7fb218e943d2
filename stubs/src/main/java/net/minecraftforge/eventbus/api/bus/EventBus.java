// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

/**
 * Listeners of one event class. They run by priority (higher first, default 0) and, within a
 * priority, in the order they were added.
 */
public class EventBus<T> {
    final Class<T> type;
    private final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();

    EventBus(Class<T> type) { this.type = type; }

    public static <T> EventBus<T> create(Class<T> type) { return create(BusGroup.DEFAULT, type); }

    public static <T> EventBus<T> create(BusGroup group, Class<T> type) {
        return group.bus(type, Cancellable.class.isAssignableFrom(type));
    }

    public Consumer<T> addListener(Consumer<T> listener) { return addListener((byte) 0, listener); }

    public Consumer<T> addListener(byte priority, Consumer<T> listener) {
        add(priority, e -> {
            listener.accept(e);
            return false;
        });
        return listener;
    }

    synchronized void add(byte priority, Predicate<T> listener) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority >= priority) i++;
        listeners.add(i, new Listener<>(priority, listener));
    }

    /** Runs the listeners; true when a (cancellable) listener cancelled the event, which stops the rest. */
    public boolean post(T event) {
        for (Listener<T> l : listeners) if (l.listener.test(event)) return true;
        return false;
    }

    /** Posts and hands the event back, for reading what listeners changed. */
    public T fire(T event) {
        post(event);
        return event;
    }

    private record Listener<T>(byte priority, Predicate<T> listener) {
    }
}
