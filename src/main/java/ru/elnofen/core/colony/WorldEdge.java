package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;

import org.slf4j.Logger;

import ru.elnofen.forge.Config;

/**
 * КРАЙ СВЕТА вокруг столицы колонии: граница мира стягивается вокруг алтаря
 * на радиус из настроек и снимается обратно до ванильной.
 */
public final class WorldEdge {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Размер ванильной границы мира в блоках. */
    public static final double VANILLA_SIZE = 59_999_968.0D;
    /** Наименьший радиус границы и отступ дальности расширения от неё. */
    public static final int MARGIN = 96;
    /** Отступ от границы для дальности деревень-сателлитов. */
    public static final int TOWN_MARGIN = 160;

    private WorldEdge() {}

    public static boolean enabled() {
        return Config.worldBorderEnabled;
    }

    public static int radius() {
        return Math.max(MARGIN, Config.worldBorderRadius);
    }

    private static final double EPSILON = 0.5D;

    /**
     * Кладёт границу мира на заданном радиусе вокруг заданной точки и обновляет
     * предупреждение, урон и зону безопасности.
     */
    public static void apply(MinecraftServer server, BlockPos altar) {
        if (server == null || altar == null || !enabled()) return;
        WorldBorder border = server.overworld().getWorldBorder();
        // The border size is a full width, so a radius of 500 gives 1000. Because radius() never
        // drops below MARGIN, the width is at least 192.
        double size = radius() * 2.0D;
        // Adding 0.5 centres the square on the middle of the altar block, so x = 10 becomes 10.5.
        double cx = altar.getX() + 0.5D;
        double cz = altar.getZ() + 0.5D;
        // Центр и размер переставляются только при заметном изменении.
        boolean moved = Math.abs(border.getCenterX() - cx) > EPSILON
                || Math.abs(border.getCenterZ() - cz) > EPSILON
                || Math.abs(border.getSize() - size) > EPSILON;
        if (moved) {
            border.setCenter(cx, cz);
            border.setSize(size);
            LOGGER.info("elnofen: край мира стянут вокруг {} — радиус {} блоков",
                    altar.toShortString(), radius());
        }
        // Config values are floored here: the warning is at least 4 blocks and the damage is never
        // negative.
        border.setWarningBlocks(Math.max(4, Config.worldBorderWarning));
        border.setDamagePerBlock(Math.max(0.0D, Config.worldBorderDamage));
        border.setSafeZone(3.0D);
    }

    /**
     * Приводит границу в соответствие с сохранёнными данными: снимает её, если
     * край мира выключен, иначе ставит вокруг алтаря живой столицы.
     */
    public static void sync(MinecraftServer server, ColonySavedData sd) {
        if (server == null || sd == null) return;
        ColonyState capital = sd.founded ? sd.capital() : null;
        // When disabled, the border is cleared even without a capital. When enabled without a live
        // capital with an altar, the current border is left as it is.
        if (!enabled()) {
            clear(server);
        } else if (capital != null && capital.altarPos != null && !capital.destroyed) {
            apply(server, capital.altarPos);
        }
        if (capital != null) {
            LOGGER.info("elnofen: деревни-сателлиты — {}",
                    Expansion.describeReach(server.overworld()));
        }
    }

    /** Вернуть ванильную границу мира, если она была сужена. */
    public static void clear(MinecraftServer server) {
        if (server == null) return;
        WorldBorder border = server.overworld().getWorldBorder();
        // The 1-block slack absorbs double rounding. A border already at vanilla size is not
        // touched.
        if (border.getSize() < VANILLA_SIZE - 1.0D) {
            border.setCenter(0.0D, 0.0D);
            border.setSize(VANILLA_SIZE);
            border.setDamagePerBlock(0.2D);
            border.setWarningBlocks(5);
            LOGGER.info("elnofen: край мира снят");
        }
    }

    // ------------------------------------------------------------------ статус

    /** Сужена ли граница мира относительно ванильной. */
    public static boolean active(ServerLevel level) {
        return level != null && level.getWorldBorder().getSize() < VANILLA_SIZE - 1.0D;
    }

    /**
     * Лежит ли точка внутри границы хотя бы на данный (квадратный!) запас.
     * <p>
     * Если границы нет или мира нет, отвечает {@code true}.
     */
    public static boolean inside(ServerLevel level, int x, int z, int pad) {
        if (!active(level)) return true;
        // A negative margin shrinks the square by pad on every side. The distance is per axis, so
        // corners get no rounding.
        return level.getWorldBorder().isWithinBounds(x + 0.5D, z + 0.5D, -pad);
    }

    public static boolean inside(ServerLevel level, BlockPos pos, int pad) {
        return pos == null || inside(level, pos.getX(), pos.getZ(), pad);
    }

    /** Лежат ли все четыре угла прямоугольника (x0,z0)–(x1,z1) внутри границы с запасом. */
    public static boolean insideBox(ServerLevel level, int x0, int z0,
                                    int x1, int z1, int pad) {
        if (!active(level)) return true;
        // The border is an axis-aligned square, so if all four corners are inside, the whole
        // rectangle is inside.
        return inside(level, x0, z0, pad) && inside(level, x1, z0, pad)
                && inside(level, x0, z1, pad) && inside(level, x1, z1, pad);
    }

    /**
     * На сколько блоков от {@code center} можно расти до ближайшей стороны
     * границы за вычетом запаса; без границы — {@link Integer#MAX_VALUE}.
     */
    public static int ringCap(ServerLevel level, BlockPos center, int pad) {
        if (center == null || !active(level)) return Integer.MAX_VALUE;
        WorldBorder b = level.getWorldBorder();
        double dx = Math.min(center.getX() - b.getMinX(), b.getMaxX() - center.getX());
        double dz = Math.min(center.getZ() - b.getMinZ(), b.getMaxZ() - center.getZ());
        // Example: with a centre 100 blocks from the nearest side and pad 20, the result is 80. It
        // goes negative when the centre lies within pad of the edge.
        return (int) Math.floor(Math.min(dx, dz)) - pad;
    }

    /** Придвинуть точку внутрь границы с запасом, сохранив высоту. */
    public static BlockPos clamp(ServerLevel level, BlockPos pos, int pad) {
        if (pos == null || !active(level)) return pos;
        WorldBorder b = level.getWorldBorder();
        // If pad exceeds half the width, min and max cross, and the point lands on min + pad.
        double x = Math.max(b.getMinX() + pad, Math.min(b.getMaxX() - pad, pos.getX()));
        double z = Math.max(b.getMinZ() + pad, Math.min(b.getMaxZ() - pad, pos.getZ()));
        return new BlockPos((int) Math.floor(x), pos.getY(), (int) Math.floor(z));
    }

    /** Дальность расширения, урезанная радиусом границы за вычетом MARGIN. */
    public static int reach(ServerLevel level, int wantedReach) {
        if (!active(level)) return wantedReach;
        // This uses the configured radius, not the live border size. A radius of 500 gives at most
        // 404.
        return Math.min(wantedReach, radius() - MARGIN);
    }

    /**
     * Дальность деревень-сателлитов: радиус границы за вычетом TOWN_MARGIN,
     * но не меньше MARGIN.
     */
    public static int townReach(ServerLevel level, int wantedReach) {
        if (!active(level)) return wantedReach;
        // A radius of 500 caps town reach at 340. A radius of 200 gives 40, which is raised to 96.
        return Math.max(MARGIN, Math.min(wantedReach, radius() - TOWN_MARGIN));
    }

    /** Описание текущей границы мира. */
    public static String describe(ServerLevel level) {
        // The border is read before active(), so level must be non-null here.
        WorldBorder b = level.getWorldBorder();
        if (!active(level)) return "не установлен (ванильная бесконечная граница)";
        return String.format("центр %.0f, %.0f, радиус %.0f, урон %.2f/блок",
                b.getCenterX(), b.getCenterZ(), b.getSize() / 2.0, b.getDamagePerBlock());
    }
}
