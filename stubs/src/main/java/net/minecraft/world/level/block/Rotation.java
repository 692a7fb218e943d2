// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) & 3]; }

    /** Turns a horizontal direction clockwise by this rotation; up and down stay. */
    public Direction rotate(Direction dir) {
        if (dir.getAxis() == Direction.Axis.Y) return dir;
        for (int i = 0; i < ordinal(); i++) dir = dir.getClockWise();
        return dir;
    }

    /** Rotates a value in 0..parts-1 (e.g. a 16-step sign rotation). */
    public int rotate(int value, int parts) { return Math.floorMod(value + ordinal() * parts / 4, parts); }
}
