// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.vehicle.boat;

public abstract class AbstractBoat extends net.minecraft.world.entity.Entity {
}
