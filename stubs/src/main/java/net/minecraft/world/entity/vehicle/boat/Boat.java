// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.vehicle.boat;

public class Boat extends AbstractBoat {
}
