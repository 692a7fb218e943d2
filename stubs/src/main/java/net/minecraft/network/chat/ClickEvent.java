// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.chat;

public interface ClickEvent {
    public record RunCommand() implements ClickEvent {
    }
}
