// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.eventbus.api.bus;

import java.util.HashMap;
import java.util.Map;

/** A named group of buses, one bus per event class. */
public class BusGroup {
    public static final BusGroup DEFAULT = new BusGroup("default");
    private final String name;
    final Map<Class<?>, EventBus<?>> buses = new HashMap<>();

    public BusGroup(String name) { this.name = name; }

    public static BusGroup create(String name) { return new BusGroup(name); }

    @SuppressWarnings("unchecked")
    synchronized <T> EventBus<T> bus(Class<T> type, boolean cancellable) {
        return (EventBus<T>) buses.computeIfAbsent(type, k -> cancellable ? new CancellableEventBus<>(type) : new EventBus<>(type));
    }
}
