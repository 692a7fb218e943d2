// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.event.MutableEvent;

/** A name tag is about to be drawn; listeners may change its text. */
public class RenderNameTagEvent extends MutableEvent {
    public static final EventBus<RenderNameTagEvent> BUS = EventBus.create(RenderNameTagEvent.class);
    private final EntityRenderState state;
    private Component content;

    public RenderNameTagEvent(EntityRenderState state, Component content) {
        this.state = state;
        this.content = content;
    }

    public EntityRenderState getState() { return state; }
    public Component getContent() { return content; }
    public void setContent(Component content) { this.content = content; }
}
