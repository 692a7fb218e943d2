// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border round a centre; size is the side length. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;
    private double damagePerBlock = 0.2;
    private double safeZone = 5.0;
    private int warningBlocks = 5;
    private int warningTime = 15;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public double getMinX() { return Math.max(centerX - size / 2.0, -2.9999984E7); }
    public double getMaxX() { return Math.min(centerX + size / 2.0, 2.9999984E7); }
    public double getMinZ() { return Math.max(centerZ - size / 2.0, -2.9999984E7); }
    public double getMaxZ() { return Math.min(centerZ + size / 2.0, 2.9999984E7); }
    public double getDamagePerBlock() { return damagePerBlock; }
    public double getSafeZone() { return safeZone; }
    public int getWarningBlocks() { return warningBlocks; }
    public int getWarningTime() { return warningTime; }

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    /**
     * Sets the size at once and tells no one, where Minecraft's world border also notifies its
     * registered listeners of the new size.
     */
    public void setSize(double size) { this.size = size; }
    public void setDamagePerBlock(double damage) { damagePerBlock = damage; }
    public void setSafeZone(double safeZone) { this.safeZone = safeZone; }
    public void setWarningBlocks(int blocks) { warningBlocks = blocks; }
    public void setWarningTime(int time) { warningTime = time; }

    public boolean isWithinBounds(double x, double z) { return isWithinBounds(x, z, 0.0); }

    /** Inside the border widened by margin (a negative margin shrinks it). */
    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
    }
}
