/*
 * Runs the client-only registration. It registers model layers for the war villager (the body, a
 * hatless variant and four armor slots) and the villager renderer, installs a ClientNetHandler as
 * Network.clientSink, and adds the awareness HUD layer above the crosshair. It also hooks
 * BubbleLayout.endFrame to the end of each render tick and hands the mod bus to the client key,
 * class and dungeon modules.
 */
package ru.elnofen.forge;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;

import ru.elnofen.core.client.AwarenessHud;
import ru.elnofen.core.client.BubbleLayout;
import ru.elnofen.core.client.ClassClient;
import ru.elnofen.core.client.ClientHooks;
import ru.elnofen.core.client.ClientKeys;
import ru.elnofen.core.client.ClientNetHandler;
import ru.elnofen.core.client.DungeonClient;
import ru.elnofen.core.client.WarVillagerModel;
import ru.elnofen.core.client.WarVillagerRenderer;

/** elnofen — клиентская инициализация (рендер, модели, оверлеи, клавиши).
 * Вызывается только на физическом клиенте. */
public final class ElnoFenForgeClient {
    /**
     * Has no instances; the class only holds the static init.
     */
    private ElnoFenForgeClient() {}

    /**
     * Called only from the ElnoFenForge constructor on a physical client.
     */
    static void init(BusGroup modBus) {
        // Слои модели жителя
        EntityRenderersEvent.RegisterLayerDefinitions.getBus(modBus).addListener(e -> {
            // The layer keys come from WarVillagerRenderer and the geometry from WarVillagerModel,
            // so the renderer and this registration must use the same LAYER constants.
            e.registerLayerDefinition(WarVillagerRenderer.LAYER, WarVillagerModel::createBodyLayer);
            // Отдельный слой без шляпы
            e.registerLayerDefinition(WarVillagerRenderer.LAYER_NO_HAT, WarVillagerModel::createNoHatLayer);
            // Слои брони
            ArmorModelSet<LayerDefinition> armorSet =
                    WarVillagerModel.createArmorLayerSet();
            // The armor set is built once per event, and each slot's layer key is bound to the
            // matching piece of that set through a method reference.
            e.registerLayerDefinition(WarVillagerRenderer.ARMOR.head(), armorSet::head);
            e.registerLayerDefinition(WarVillagerRenderer.ARMOR.chest(), armorSet::chest);
            e.registerLayerDefinition(WarVillagerRenderer.ARMOR.legs(), armorSet::legs);
            e.registerLayerDefinition(WarVillagerRenderer.ARMOR.feet(), armorSet::feet);
        });
        // WAR_VILLAGER.get() is resolved only when the renderer event fires, after the entity type
        // has been registered.
        EntityRenderersEvent.RegisterRenderers.getBus(modBus).addListener(e ->
                e.registerEntityRenderer(ElnoFenForge.WAR_VILLAGER.get(), WarVillagerRenderer::new));
        // Клиентский обработчик входящих пакетов
        Network.clientSink = new ClientNetHandler();

        // HUD осведомлённости — слой над прицелом
        AddGuiOverlayLayersEvent.getBus(modBus).addListener(e ->
                e.getLayeredDraw().addAbove(ForgeLayeredDraw.PRE_SLEEP_STACK, AwarenessHud.LAYER_ID,
                        ForgeLayeredDraw.CROSSHAIR, AwarenessHud.INSTANCE));
        // Завершение кадра раскладки баблов после отрисовки
        TickEvent.RenderTickEvent.Post.BUS.addListener(p -> BubbleLayout.endFrame());
        // ClientKeys and ClassClient take the mod bus for their own registration listeners, and
        // ClientHooks subscribes without it.
        ClientKeys.register(modBus);
        ClientHooks.register();
        ClassClient.init(modBus);
        DungeonClient.init(modBus);
    }
}
