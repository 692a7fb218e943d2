// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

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
        minecraft.crosshairPickEntity = null;
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) return;
        Vec3 from = camera.getEyePosition(), dir = camera.getViewVector(1.0F);
        HitResult block = camera.pick(ENTITY_REACH, 1.0F, false);
        double reach = block.getType() == HitResult.Type.MISS ? ENTITY_REACH : block.getLocation().distanceTo(from);
        Vec3 to = from.add(dir.scale(reach));
        double best = Double.MAX_VALUE;
        for (Entity e : level.getEntities(camera, camera.getBoundingBox().expandTowards(dir.scale(reach)).inflate(1.0),
                e -> e.getId() != camera.getId() && !e.isSpectator() && e.isPickable())) {
            AABB box = e.getBoundingBox();
            double d = box.contains(from) ? 0.0 : box.clip(from, to).map(from::distanceToSqr).orElse(Double.MAX_VALUE);
            if (d < best) {
                best = d;
                minecraft.crosshairPickEntity = e;
            }
        }
    }
}
