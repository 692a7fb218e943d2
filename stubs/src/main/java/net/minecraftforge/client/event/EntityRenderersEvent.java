// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.event.MutableEvent;

/** Mod-bus events that gather model layers and entity renderers. */
public abstract class EntityRenderersEvent extends MutableEvent {
    /** Collects layer definitions; the registered suppliers run at once. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        public static EventBus<RegisterLayerDefinitions> getBus(BusGroup group) { return EventBus.create(group, RegisterLayerDefinitions.class); }
        private final Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
            // Forge instead keeps the supplier and calls it later, when the layer definitions are
            // built, so here a throwing supplier fails during registration itself.
            layers.put(layer, definition.get());
        }

        public Map<ModelLayerLocation, LayerDefinition> layers() { return layers; }
    }

    /** Collects a renderer provider per entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public static EventBus<RegisterRenderers> getBus(BusGroup group) { return EventBus.create(group, RegisterRenderers.class); }
        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            renderers.put(type, provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> renderers() { return renderers; }
    }
}
