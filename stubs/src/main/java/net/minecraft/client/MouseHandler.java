// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client;

/** The mouse position in window pixels, as a start sets it. */
public class MouseHandler {
    private double x;
    private double y;

    public double xpos() { return x; }
    public double ypos() { return y; }
    public void setPosition(double x, double y) { this.x = x; this.y = y; }
}
