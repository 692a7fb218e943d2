// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
        public static class Post {
        }
    }
    public static class PlayerTickEvent {
        public static class Post {
        }
    }
    public static class RenderTickEvent {
        public static class Post {
        }
    }
    public static class ServerTickEvent {
        public static class Post {
        }
    }
}
