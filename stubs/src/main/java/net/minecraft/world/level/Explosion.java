// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** An explosion as blocks and listeners see it. */
public interface Explosion {
    Vec3 center();

    float radius();

    Entity getDirectSourceEntity();

    LivingEntity getIndirectSourceEntity();
}
