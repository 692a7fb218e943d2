/*
 * Decides which log positions must not be cut: discs around each colony altar and around each
 * colony's enemy base. The geometry of all colonies in a level is packed into parallel arrays of
 * centres and squared radii, built by of at most once per game tick and level and reused by every
 * protectedLog call in that tick. protectedLog tests horizontal distance only: inside the inner
 * radius everything is protected, and between inner and outer radius only positions on a colony's
 * buildings or ring are.
 */
package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Определяет, какие брёвна нельзя рубить: вокруг колоний (ядро и дома) и у базы
 * врага. Снимок строится заново раз в игровой тик.
 */
public final class LogGuard {
    private static final LogGuard EMPTY = new LogGuard(List.of());

    /**
     * The snapshot is shared across callers and only valid for cachedLevel at game time
     * cachedTick.
     */
    private static LogGuard cached = EMPTY;
    private static ServerLevel cachedLevel;
    private static long cachedTick = Long.MIN_VALUE;

    public static void resetStatics() {
        cached = EMPTY;
        cachedLevel = null;
        cachedTick = Long.MIN_VALUE;
    }

    /**
     * Parallel arrays indexed by spot: centre x and z, squared outer and inner radius, and owning
     * colony.
     */
    private final int[] cx;
    private final int[] cz;
    private final long[] far2;
    private final long[] core2;

    /** Колония точки; null для базы врага. */
    private final ColonyState[] owner;

    public static LogGuard of(ServerLevel level) {
        long day = level.getGameTime();
        // Any change of level or game time rebuilds the snapshot from the current colony list.
        if (cachedLevel != level || cachedTick != day) {
            List<ColonyState> all = ColonyManager.colonies(level);
            cached = all.isEmpty() ? EMPTY : new LogGuard(all);
            cachedLevel = level;
            cachedTick = day;
        }
        return cached;
    }

    /// Точки в виде {cx, cz, радиус ядра, дальний радиус}.
    private LogGuard(List<ColonyState> all) {
        List<int[]> spots = new ArrayList<>();
        List<ColonyState> own = new ArrayList<>();
        for (ColonyState c : all) {
            if (c.altarPos != null) {
                // Although core is at least the wall radius, the inner radius stored for the spot
                // is always 8; core only sets the floor of the outer radius at core plus 5.
                int core = Math.max(8, TownPlanner.wallRadius(c));
                int hard = core;
                // Дальний радиус покрывает самый далёкий угол каждого дома.
                for (Building b : c.buildings) {
                    if (b.type.isRing()) {
                        continue;
                    }
                    // For a house 10 east and 4 north of the altar with a 6 by 5 footprint, the
                    // far corners are 16 and 4 away, sqrt(272) rounds up to 17, and 2 more gives
                    // 19.
                    int corner = Math.max(
                            Math.abs(b.origin.getX() - c.altarPos.getX()),
                            Math.abs(b.origin.getX() + b.footprintX() - c.altarPos.getX()));
                    int cornerZ = Math.max(
                            Math.abs(b.origin.getZ() - c.altarPos.getZ()),
                            Math.abs(b.origin.getZ() + b.footprintZ() - c.altarPos.getZ()));
                    int r = (int) Math.ceil(Math.sqrt((double) corner * corner
                            + (double) cornerZ * cornerZ)) + 1 + 1;
                    hard = Math.max(hard, r);
                }
                spots.add(new int[]{c.altarPos.getX(), c.altarPos.getZ(),
                        8, Math.max(hard, core + 5)});
                own.add(c);
            }
            BlockPos base = c.enemyBase(null);
            if (base != null) {
                int soft = playerSpot(c, base);
                // Inner and outer radius are equal here, so the whole disc around an enemy base is
                // protected.
                spots.add(new int[]{base.getX(), base.getZ(), soft, soft});
                own.add(null);
            }
        }
        int n = spots.size();
        cx = new int[n];
        cz = new int[n];
        core2 = new long[n];
        far2 = new long[n];
        owner = new ColonyState[n];
        for (int i = 0; i < n; i++) {
            int[] s = spots.get(i);
            cx[i] = s[0];
            cz[i] = s[1];
            core2[i] = (long) s[2] * s[2];
            far2[i] = (long) s[3] * s[3];
            owner[i] = own.get(i);
        }
    }

    /// Радиус защиты у базы врага: от 6 до 24, по блокам игрока в пределах 24 от базы
    /// и не ближе 42 к алтарю.
    private static int playerSpot(ColonyState c, BlockPos base) {
        // Without qualifying player blocks the radius stays at 6.
        int soft = 6;
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        for (BlockPos pc : rt.playerBlocks) {
            // Player blocks within 42 of the altar belong to the town itself and do not widen the
            // enemy base disc.
            if (c.altarPos != null && pc.closerThan(c.altarPos, 42)) {
                continue;
            }
            long d2 = (long) (pc.getX() - base.getX()) * (pc.getX() - base.getX())
                    + (long) (pc.getZ() - base.getZ()) * (pc.getZ() - base.getZ());
            if (d2 <= 24L * 24L) {
                // A player block 10 blocks from the base gives 10 plus 2, so 12; the result is
                // capped at 24.
                soft = Math.max(soft, (int) Math.ceil(Math.sqrt(d2)) + 1 + 1);
            }
        }
        return Math.min(24, soft);
    }

    public boolean protectedLog(BlockPos pos) {
        for (int i = 0; i < cx.length; i++) {
            long d2 = (long) (pos.getX() - cx[i]) * (pos.getX() - cx[i])
                    + (long) (pos.getZ() - cz[i]) * (pos.getZ() - cz[i]);
            // Spots are checked in order and the first one that protects the position ends the
            // search.
            if (d2 > far2[i]) {
                continue;
            }
            if (d2 <= core2[i]) {
                return true;
            }
            ColonyState c = owner[i];
            if (c != null) {
                // Между ядром и дальним радиусом защищены только дома и кольца.
                for (Building b : c.buildings) {
                    // Building volumes are padded by one block and checked 12 blocks high.
                    if (b.contains(pos, 1, 12) || TownPlanner.onRing(c, b, pos, 2.5)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
