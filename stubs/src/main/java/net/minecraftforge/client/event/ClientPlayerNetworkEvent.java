// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class Clone {
    }
    public static class LoggingOut {
    }
}
