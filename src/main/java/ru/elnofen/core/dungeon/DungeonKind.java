package ru.elnofen.core.dungeon;

/**
 * Типы подземелий. Каркас комнат (этажи, шаг сетки, полуразмеры комнаты) задаётся размером типа (см. {@link Size}).
 */
public enum DungeonKind {
    /**
     * Arguments in order: key, theme, size, minRooms, maxRooms, mobsMin, mobsMax. The key feeds
     * translationKey() and byKey(), so renaming it breaks both the localized name and lookups by
     * key.
     */
    SMALL_CRYPT("small_crypt", DungeonTheme.CRYPT, Size.SMALL, 5, 7, 3, 5),
    MEDIUM_NEST("medium_nest", DungeonTheme.NEST, Size.MEDIUM, 10, 14, 4, 6),
    MEDIUM_LAIR("medium_lair", DungeonTheme.LAIR, Size.MEDIUM, 10, 14, 4, 6),
    LARGE_FORTRESS("large_fortress", DungeonTheme.FORGE, Size.LARGE, 20, 28, 4, 7);

    public final String key;
    public final DungeonTheme theme;
    public final Size size;
    public final int minRooms;    // границы числа комнат
    public final int maxRooms;
    public final int mobsMin;     // границы числа мобов
    public final int mobsMax;

    DungeonKind(String key, DungeonTheme theme, Size size, int minRooms, int maxRooms, int mobsMin, int mobsMax) {
        this.key = key;
        this.theme = theme;
        this.size = size;
        this.minRooms = minRooms;
        this.maxRooms = maxRooms;
        this.mobsMin = mobsMin;
        this.mobsMax = mobsMax;
    }

    /** Ключ локализованного названия. */
    public String translationKey() {
        return "elnofen.dungeon.kind." + key;
    }

    /** У каждого подземелья есть зал босса и босс — не зависит от типа. */
    public boolean hasBossHall() {
        // Both flags are true for every kind, so callers need no per-kind check.
        return true;
    }

    public boolean hasBoss() {
        return true;
    }

    /** Число этажей по размеру. */
    public int floors() {
        return size.floors;
    }

    /**
     * Кап комнат на этаж: общий кап (maxRooms плюс доп. комнаты тира), распределённый по этажам с округлением вверх.
     */
    public int maxRoomsPerFloor(int tier) {
        int floors = DungeonLayout.floors(this, tier);
        // Ceiling division of the total cap by the floor count, which must be non-zero. Example:
        // 28 rooms, no extra rooms and 5 floors give (28 + 4) / 5 = 6 rooms per floor.
        return (maxRooms + DungeonLayout.extraRooms(tier) + floors - 1) / floors;
    }

    /** Шаг ячейки сетки по размеру. */
    public int cellPitch() {
        return size.cellPitch;
    }

    /** Полуразмеры комнаты по размеру. */
    public int roomHx() {
        return size.roomHx;
    }

    public int roomHz() {
        return size.roomHz;
    }

    /** Минимальный тир размера. */
    public int defaultTier() {
        return size.tierMin;
    }

    /**
     * Размер подземелья: награда за зачистку, сундуки сокровищницы, этажи, полуразмеры комнаты, шаг сетки и диапазон тиров.
     */
    public enum Size {
        /**
         * Arguments in order: clearRenown, vaultChests, floors, hx, hz, pitch, tierMin, tierMax.
         */
        SMALL(20, 1, 2, 4, 3, 17, 1, 3),
        MEDIUM(45, 2, 3, 5, 4, 19, 2, 6),
        LARGE(90, 3, 5, 6, 5, 24, 3, 10);

        public final int clearRenown;  // награда за зачистку
        public final int vaultChests;  // сундуков в сокровищнице
        public final int floors;       // этажей
        public final int roomHx, roomHz; // полуразмеры комнаты
        public final int cellPitch;    // шаг ячейки сетки
        public final int tierMin, tierMax; // диапазон тиров

        Size(int clearRenown, int vaultChests, int floors, int hx, int hz, int pitch, int tierMin, int tierMax) {
            this.clearRenown = clearRenown;
            this.vaultChests = vaultChests;
            this.floors = floors;
            this.roomHx = hx;
            this.roomHz = hz;
            this.cellPitch = pitch;
            this.tierMin = tierMin;
            this.tierMax = tierMax;
        }
    }

    public static DungeonKind byKey(String key) {
        for (DungeonKind k : values()) {
            // Matches either the key or the constant name, ignoring case. A null or unknown key
            // yields null.
            if (k.key.equalsIgnoreCase(key) || k.name().equalsIgnoreCase(key)) {
                return k;
            }
        }
        return null;
    }
}
