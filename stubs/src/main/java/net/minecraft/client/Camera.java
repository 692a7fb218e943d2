// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The camera, at the eyes of the camera entity and looking where it looks (70 degree field of view). */
public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) { this.minecraft = minecraft; }

    public boolean isDetached() { return !minecraft.options.getCameraType().isFirstPerson(); }

    public Vec3 position() {
        Entity e = minecraft.getCameraEntity();
        return e == null ? new Vec3(0, 0, 0) : new Vec3(e.getX(), e.getEyeY(), e.getZ());
    }

    public Vector3f forwardVector() {
        float yaw = (float) Math.toRadians(yRot()), pitch = (float) Math.toRadians(xRot());
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    /** Projection times view rotation (no translation): world offsets from the camera to clip space. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        var w = minecraft.getWindow();
        return dest.setPerspective((float) Math.toRadians(70), (float) w.getWidth() / w.getHeight(), 0.05F, 1024F)
                .rotateX((float) Math.toRadians(xRot())).rotateY((float) Math.toRadians(yRot()) + (float) Math.PI);
    }

    private float yRot() {
        Entity e = minecraft.getCameraEntity();
        return e == null ? 0 : e.getYRot();
    }

    private float xRot() {
        Entity e = minecraft.getCameraEntity();
        return e == null ? 0 : e.getXRot();
    }
}
