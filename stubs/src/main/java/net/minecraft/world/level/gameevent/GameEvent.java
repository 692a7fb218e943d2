// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** A vibration-style event; the stand-in records it with the level's effects. */
public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent("block_open", 16));
    public static final Holder<GameEvent> BLOCK_CLOSE = Holder.direct(new GameEvent("block_close", 16));
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent("block_change", 16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent("block_destroy", 16));
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent("entity_place", 16));
}
