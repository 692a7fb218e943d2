package ru.elnofen.core.ai;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.WarVillager;

/**
 * Exclusive duty claims: at most one {@link Kind} per villager, keyed by entity id.
 */
public final class Duty {
    private Duty() {}

    public enum Kind { FIREFIGHT, DOORWATCH, ESCORT, MOBHUNT, WAKE, ERRAND, ADVISE, EXPEDITION, CALL, ORDER, SPAR }

    /**
     * Keyed by entity id, so the same villager can hold only one duty at a time.
     */
    private static final Map<Integer, Kind> CLAIMS = new HashMap<>();
    // claims of entities no longer in the level are purged once the map grows past purgeAt
    private static final int PURGE_FLOOR = 256;
    /**
     * After a purge the threshold is at least twice the survivors: 300 claims with 200 surviving
     * gives 400.
     */
    private static int purgeAt = PURGE_FLOOR;

    /** Claims the duty unless another one is held; true if the villager now holds {@code k}. */
    public static boolean claim(WarVillager v, Kind k) {
        Kind cur = CLAIMS.get(v.getId());
        // Holding the same kind returns true; holding another kind returns false and changes
        // nothing.
        if (cur != null) return cur == k;
        purge(v);
        CLAIMS.put(v.getId(), k);
        return true;
    }

    /** Replaces whatever duty the villager holds. */
    public static void override(WarVillager v, Kind k) {
        purge(v);
        CLAIMS.put(v.getId(), k);
    }

    private static void purge(WarVillager v) {
        if (CLAIMS.size() > purgeAt) {
            // Checks every level of the server, so claims of entities in other levels are kept.
            CLAIMS.keySet().removeIf(id -> !inAnyLevel(v, id));
            purgeAt = Math.max(PURGE_FLOOR, CLAIMS.size() * 2);
        }
    }

    private static boolean inAnyLevel(WarVillager v, int id) {
        MinecraftServer server = v.level().getServer();
        if (server == null) return v.level().getEntity(id) != null;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) != null) return true;
        }
        return false;
    }

    public static void release(WarVillager v, Kind k) {
        // Removes only if the held duty is k; releasing another kind does nothing.
        CLAIMS.remove(v.getId(), k);
    }

    /** The duty the villager currently holds, or null. */
    public static @Nullable Kind of(WarVillager v) {
        return CLAIMS.isEmpty() ? null : CLAIMS.get(v.getId());
    }

    public static boolean is(WarVillager v, Kind k) {
        return of(v) == k;
    }

    /** True if the villager holds any duty. */
    public static boolean any(WarVillager v) {
        return !CLAIMS.isEmpty() && CLAIMS.containsKey(v.getId());
    }

    public static void resetStatics() {
        CLAIMS.clear();
        purgeAt = PURGE_FLOOR;
    }
}
