// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.eventbus.api.event;

/** Base of events whose fields listeners may change. */
public abstract class MutableEvent {
}
