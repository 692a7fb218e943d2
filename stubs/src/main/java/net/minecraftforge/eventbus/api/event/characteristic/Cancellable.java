// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.eventbus.api.event.characteristic;

/** Marks an event whose bus lets listeners cancel it. */
public interface Cancellable {
}
