// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * The villager's biome, profession and profession level overlays, on its own hatless model (the
 * hats the textures' metadata asks for are not read here).
 */
public class VillagerProfessionLayer<S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState & net.minecraft.client.renderer.entity.state.VillagerDataHolderRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    private static final List<String> LEVELS = List.of("stone", "iron", "gold", "emerald", "diamond");
    private final String path;
    private final M model;
    private final M babyModel;

    public VillagerProfessionLayer(RenderLayerParent<S, M> renderer, ResourceManager resourceManager, String path,
                                   M model, M babyModel) {
        super(renderer);
        this.path = path;
        this.model = model;
        this.babyModel = babyModel;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot) {
        VillagerData data = state.getVillagerData();
        if (state.isInvisible || data == null) return;
        Holder<VillagerProfession> profession = data.profession();
        // Every villager, baby or not, is drawn here with model and gets the profession overlays.
        // The game's layer draws babies with the baby model and gives them only the biome overlay.
        collector.submitModel(model, state, poseStack, texture("type", data.type().unwrapKey().orElseThrow().identifier()), lightCoords);
        if (profession.is(VillagerProfession.NONE)) return;
        collector.submitModel(model, state, poseStack, texture("profession", profession.unwrapKey().orElseThrow().identifier()), lightCoords);
        if (!profession.is(VillagerProfession.NITWIT))
            collector.submitModel(model, state, poseStack, texture("profession_level",
                    Identifier.withDefaultNamespace(LEVELS.get(Math.clamp(data.level(), 1, LEVELS.size()) - 1))), lightCoords);
    }

    private Identifier texture(String folder, Identifier id) {
        return Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + path + "/" + folder + "/" + id.getPath() + ".png");
    }
}
