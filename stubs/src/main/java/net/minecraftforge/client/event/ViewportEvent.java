// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.event.MutableEvent;

/** Events about the camera's view. */
public abstract class ViewportEvent extends MutableEvent {
    /** The field of view is computed; listeners may change it (degrees). */
    public static class ComputeFov extends ViewportEvent {
        public static final EventBus<ComputeFov> BUS = EventBus.create(ComputeFov.class);
        private float fov;

        public ComputeFov(float fov) { this.fov = fov; }

        public float getFOV() { return fov; }
        public void setFOV(float fov) { this.fov = fov; }
    }
}
