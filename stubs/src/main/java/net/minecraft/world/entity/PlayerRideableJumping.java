// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

/** A mount whose rider can make it jump. */
public interface PlayerRideableJumping {
    void onPlayerJump(int power);
    boolean canJump();
    void handleStartJump(int power);
    void handleStopJump();
}
