// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A wooden boat. */
public class Boat extends AbstractBoat {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }
}
