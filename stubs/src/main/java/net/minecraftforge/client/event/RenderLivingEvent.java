// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;
import net.minecraftforge.eventbus.api.event.MutableEvent;
import net.minecraftforge.eventbus.api.event.characteristic.Cancellable;

/** A living entity is about to be drawn. */
public abstract class RenderLivingEvent extends MutableEvent {
    private final LivingEntityRenderState state;

    protected RenderLivingEvent(LivingEntityRenderState state) { this.state = state; }

    public LivingEntityRenderState getState() { return state; }

    /** Before drawing; cancelling skips the entity. */
    public static class Pre extends RenderLivingEvent implements Cancellable {
        public static final CancellableEventBus<Pre> BUS = CancellableEventBus.create(Pre.class);

        public Pre(LivingEntityRenderState state) { super(state); }
    }
}
