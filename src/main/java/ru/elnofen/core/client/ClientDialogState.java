package ru.elnofen.core.client;

import net.minecraft.util.Util;

import ru.elnofen.forge.Network;

/** Klientsidan av dialogen: senaste meddelandet och när det anlände. */
public final class ClientDialogState {

    private static Network.S2CDialog view;
    private static long receivedAt;

    private ClientDialogState() {}

    public static void apply(Network.S2CDialog msg) {
        // Keeps the whole message; each apply restarts the twenty-second window that stale()
        // measures.
        view = msg;
        receivedAt = Util.getMillis();
    }

    public static void clear() {
        view = null;
        receivedAt = 0;
    }

    public static Network.S2CDialog view() {
        return view;
    }

    /** Gammal när inget meddelande finns eller det är äldre än tjugo sekunder. */
    public static boolean stale() {
        return view == null || Util.getMillis() - receivedAt > 20_000;
    }

}
