// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Predicate;

/** A bus whose listeners may return true to cancel the event: later listeners then do not run. */
public class CancellableEventBus<T> extends EventBus<T> {
    CancellableEventBus(Class<T> type) { super(type); }

    public static <T> CancellableEventBus<T> create(Class<T> type) { return create(BusGroup.DEFAULT, type); }

    public static <T> CancellableEventBus<T> create(BusGroup group, Class<T> type) {
        return (CancellableEventBus<T>) group.bus(type, true);
    }

    public Predicate<T> addListener(Predicate<T> listener) { return addListener((byte) 0, listener); }

    public Predicate<T> addListener(byte priority, Predicate<T> listener) {
        add(priority, listener);
        return listener;
    }
}
