// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

/** Makes the renderer of one entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built from: the baked layer definitions and shared helpers. */
    public static class Context {
        private final EntityRenderDispatcher dispatcher;
        private final EntityModelSet modelSet;
        private final ResourceManager resourceManager;
        /**
         * This renderer is made with no equipment assets or texture atlas, unlike the game's
         * Context, which builds it from both.
         */
        private final EquipmentLayerRenderer equipmentRenderer = new EquipmentLayerRenderer();

        public Context(EntityRenderDispatcher dispatcher, EntityModelSet modelSet, ResourceManager resourceManager) {
            this.dispatcher = dispatcher;
            this.modelSet = modelSet;
            this.resourceManager = resourceManager;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return dispatcher; }
        public EntityModelSet getModelSet() { return modelSet; }
        public ModelPart bakeLayer(ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }
        public ResourceManager getResourceManager() { return resourceManager; }
        public EquipmentLayerRenderer getEquipmentRenderer() { return equipmentRenderer; }
    }
}
