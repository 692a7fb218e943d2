package ru.elnofen.core.client;

import net.minecraft.util.Util;

import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.forge.Network;

/** Klientsidan av kolonistaten: senaste {@code ColonyView} och när den anlände. */
public final class ClientColonyView {

    private ClientColonyView() {}

    private static ColonyView view;
    private static long receivedAt;

    public static void apply(Network.S2CColony msg) {
        // A null message drops the view but still stamps the time, so received() turns false and
        // stale() true.
        view = msg == null ? null : msg.view();
        receivedAt = Util.getMillis();
    }

    public static void clear() {
        view = null;
        receivedAt = 0;
    }

    public static ColonyView view() {
        return view;
    }

    public static boolean received() {
        return view != null;
    }

    /** Gammal när ingen vy finns eller den är äldre än fem sekunder. */
    public static boolean stale() {
        return view == null || Util.getMillis() - receivedAt > 5000;
    }

}
