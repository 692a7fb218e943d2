// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** What a renderer took from an entity for one frame. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public double distanceToCameraSq;
    public float boundingBoxHeight;
    public boolean isInvisible;
    public @Nullable Component nameTag;
    /** Where the name tag sits, relative to the entity's feet. */
    public @Nullable Vec3 nameTagAttachment;
}
