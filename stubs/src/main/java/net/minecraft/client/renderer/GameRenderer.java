// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/** Holds the main camera and picks what the crosshair is on; renders nothing. */
public class GameRenderer {
    /** The player's entity interaction range. */
    private static final double ENTITY_REACH = 3.0;
    private final Minecraft minecraft;
    private final Camera mainCamera;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        mainCamera = new Camera(minecraft);
    }

    public Camera mainCamera() { return mainCamera; }

    /**
     * The frame's pick: the nearest pickable entity of the level that the camera entity's view ray
     * meets within reach, unless a block is nearer, becomes {@link Minecraft#crosshairPickEntity}.
     * The level is the one whose entities the frame draws; a copy of the camera entity there
     * shares its id and is passed over.
     */
    public void pick(Level level) {
        Entity camera = minecraft.getCameraEntity();
        minecraft.crosshairPickEntity = camera != null && ProjectileUtil.getHitResultOnViewVector(level, camera,
                e -> e.getId() != camera.getId() && !e.isSpectator() && e.isPickable(), ENTITY_REACH, 0.0) instanceof EntityHitResult hit
                ? hit.getEntity() : null;
    }
}
