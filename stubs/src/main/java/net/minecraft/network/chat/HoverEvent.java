// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.chat;

/** What hovering over a piece of chat shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
