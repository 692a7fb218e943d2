// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.eventbus.api.event;

/** Marks an event that is a record. */
public interface RecordEvent {
}
