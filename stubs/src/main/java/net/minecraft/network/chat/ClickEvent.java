// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.chat;

/** What clicking a piece of chat does. */
public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }
}
