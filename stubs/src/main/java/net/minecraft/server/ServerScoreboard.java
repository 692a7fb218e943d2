// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server;

/** The server's scoreboard (nothing is sent to clients here). */
public class ServerScoreboard extends net.minecraft.world.scores.Scoreboard {
}
