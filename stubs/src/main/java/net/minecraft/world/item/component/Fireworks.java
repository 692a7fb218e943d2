// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.component;

import java.util.List;

/** A rocket's flight duration and its bursts. */
public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
}
