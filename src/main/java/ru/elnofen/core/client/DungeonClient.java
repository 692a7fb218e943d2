package ru.elnofen.core.client;

import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.bus.BusGroup;

import ru.elnofen.core.dungeon.DungeonNet;

/** Client-side setup for the dungeon HUD. */
public final class DungeonClient {
    private static boolean registered;

    private DungeonClient() {
    }

    /** Hooks {@link DungeonHud} up as {@link ru.elnofen.core.dungeon.DungeonNet}'s client and as an
     *  overlay layer, and clears its state on logout or player clone. Runs once. */
    public static void init(BusGroup modBus) {
        // Repeat calls do nothing, so listeners are never added twice.
        if (registered) return;
        registered = true;
        DungeonNet.client = DungeonHud.INSTANCE;
        AddGuiOverlayLayersEvent.getBus(modBus).addListener(e ->
                e.getLayeredDraw().addAbove(ForgeLayeredDraw.PRE_SLEEP_STACK,
                        DungeonHud.LAYER_ID, ForgeLayeredDraw.CROSSHAIR, DungeonHud.INSTANCE));
        // Logging out or a player clone drops HUD state, so none of it carries into the next
        // session or player.
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(e -> DungeonHud.clear());
        ClientPlayerNetworkEvent.Clone.BUS.addListener(e -> DungeonHud.clear());
    }
}
