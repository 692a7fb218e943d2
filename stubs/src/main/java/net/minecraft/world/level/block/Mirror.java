// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** LEFT_RIGHT swaps north and south, FRONT_BACK swaps east and west. */
    public Direction mirror(Direction dir) {
        if (this == FRONT_BACK && dir.getAxis() == Direction.Axis.X) return dir.getOpposite();
        if (this == LEFT_RIGHT && dir.getAxis() == Direction.Axis.Z) return dir.getOpposite();
        return dir;
    }

    public int mirror(int value, int parts) {
        int half = parts / 2;
        return switch (this) {
            case LEFT_RIGHT -> Math.floorMod(half - value, parts);
            case FRONT_BACK -> Math.floorMod(parts - value, parts);
            default -> value;
        };
    }
}
