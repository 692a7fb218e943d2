// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.event.RecordEvent;

/** The per-tick events; each Post fires after the tick's own work. */
public class TickEvent {
    /**
     * Only Post events are defined in this stub; Forge also has Pre events fired before each
     * tick's work.
     */
    public static class ClientTickEvent {
        public record Post() implements RecordEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
    public static class PlayerTickEvent {
        public record Post(Player player) implements RecordEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
    public static class RenderTickEvent {
        public record Post(float partialTick) implements RecordEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
    public static class ServerTickEvent {
        public record Post(BooleanSupplier haveTime, MinecraftServer server) implements RecordEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
