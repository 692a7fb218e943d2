// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

/** Shared by the renderers: the entity under the crosshair. */
public class EntityRenderDispatcher {
    public @Nullable Entity crosshairPickEntity;
}
