/*
 * Lists colony fortifications, each with a display label and an optional research gate, and
 * decides which ones a colony has unlocked. open checks the gate research first and then the
 * required building. summary joins every entry, in declaration order, into one comma-separated
 * line.
 */
package ru.elnofen.core.colony;

public enum Fortification {
    PALISADE("частокол", null),
    STONE_WALL("каменная стена с настилом", Research.FORTIFICATION),
    ARROW_SLITS("бойницы и вышки", Research.ARCHERY),
    MACHICOLATIONS("машикули", Research.MARKSMANSHIP),
    PORTCULLIS("опускная решётка", Research.FORTIFICATION),
    BEACONS("сигнальные огни", Research.BEACON_FIRES),
    MOAT("ров с гатями", Research.EARTHWORKS);

    public final String label;
    public final Research gate;

    Fortification(String label, Research gate) {
        this.label = label;
        this.gate = gate;
    }

    /**
     * Returns false for a null colony or an inactive gate. PALISADE has no gate, so only its wall
     * counts. Example: a level-1 wall with ARCHERY active opens ARROW_SLITS but not STONE_WALL,
     * which needs wall level 2.
     */
    public boolean open(ColonyState colony) {
        if (colony == null) {
            return false;
        }
        if (gate != null && !colony.active(gate)) {
            return false;
        }

        return switch (this) {
            case PALISADE -> colony.has(BuildingType.WALL);
            case STONE_WALL, PORTCULLIS -> colony.has(BuildingType.WALL) && colony.level(BuildingType.WALL) >= 2;
            case ARROW_SLITS, MACHICOLATIONS -> colony.has(BuildingType.WALL);
            case BEACONS -> colony.has(BuildingType.WATCHTOWER);
            case MOAT -> colony.has(BuildingType.MOAT);
        };
    }

    public static String summary(ColonyState colony) {
        StringBuilder sb = new StringBuilder();
        for (Fortification f : values()) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            // Each label gets a plus or minus mark. The separator goes in only once the builder is
            // non-empty, so there is no leading comma.
            sb.append(f.label).append(f.open(colony) ? " +" : " −");
        }
        return sb.toString();
    }
}
