// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.event.MutableEvent;

/** The client's connection to a server changes. */
public abstract class ClientPlayerNetworkEvent extends MutableEvent {
    /** The player respawned or changed dimension: a new player object. */
    public static class Clone extends ClientPlayerNetworkEvent {
        public static final EventBus<Clone> BUS = EventBus.create(Clone.class);
    }

    /** The client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);
    }
}
