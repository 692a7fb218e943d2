package ru.elnofen.core.colony;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Доступ игрока к постройкам колонии по стадии отношений.
 */
public final class Access {

    private Access() {}

    /**
     * 0 - свободно, 1 - гость, 2 - только улицы, 3 - под надзором, 4 - запрещено.
     * Действующий пропуск за взятку смягчает доступ на ступень, но не выше гостя.
     */
    public static int of(ServerLevel level, ColonyState colony, UUID player, long now) {
        if (colony == null || player == null) return 0;
        // Checked before relations, so a banished player gets 4 even while holding a bribe pass.
        if (Justice.isBanished(colony, player)) return 4;
        int base = switch (Relations.stage(colony, player)) {
            case FRIEND -> 0;
            case NEUTRAL -> 1;
            case WARY -> 2;
            case HOSTILE -> 3;
            default -> 4;
        };
        // Friends and neutrals return here, so their passes are never read or cleaned up.
        if (base <= 1) return base;
        // пропуск за взятку
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        Long until = rt.bribePass.get(player);
        if (until != null) {
            // A live pass lowers access one step but never below guest: hostile 3 becomes 2, wary
            // 2 becomes 1. When until equals now the pass counts as expired.
            if (until > now) return Math.max(1, base - 1);
            // Expired passes are removed only when they are read here.
            rt.bribePass.remove(player); // протух - убираем из мапы
        }
        return base;
    }

    /** Можно ли войти в постройку при данном доступе. */
    public static boolean mayEnter(int access, BuildingType t) {
        if (access <= 0) return true;
        // Only access 1 is limited to public buildings; 2 and above never enter any building.
        if (access == 1) return t != null && PUBLIC.contains(t);
        return false;
    }

    /** Постройка закрытая: не кольцевая и не из открытых. */
    public static boolean enclosed(BuildingType t) {
        return t != null && !t.isRing() && !OPEN.contains(t);
    }

    /** К алтарю можно подходить гостю и выше. */
    public static boolean mayApproachAltar(int access) {
        return access <= 1;
    }

    /** Ключ локали причины. */
    public static String key(int access) {
        // Out-of-range values are clamped: -1 gives "free", 7 gives "denied".
        return "elnofen.crime.access." + NAMES[Math.max(0, Math.min(4, access))];
    }

    private static final String[] NAMES = {"free", "guest", "streets", "watched", "denied"};

    /** Общественные постройки, куда пускают гостя. */
    private static final Set<BuildingType> PUBLIC = Set.of(
            BuildingType.MARKET, BuildingType.TAVERN, BuildingType.LIBRARY,
            BuildingType.INFIRMARY, BuildingType.ADVENTURERS_GUILD,
            BuildingType.GUILD_HALL);

    /** Открытые постройки без стен и дверей. */
    private static final Set<BuildingType> OPEN = Set.of(
            BuildingType.ALTAR, BuildingType.CAMP, BuildingType.WELL,
            BuildingType.TOTEM, BuildingType.GRAVEYARD, BuildingType.FARM,
            BuildingType.TREE_FARM, BuildingType.ANIMAL_PEN, BuildingType.ARCHERY_RANGE,
            BuildingType.LUMBER_CAMP, BuildingType.QUARRY, BuildingType.MINE,
            BuildingType.MARKET);
}
