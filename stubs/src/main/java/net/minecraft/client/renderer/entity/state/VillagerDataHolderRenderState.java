// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.npc.villager.VillagerData;
import org.jspecify.annotations.Nullable;

/** A render state that carries a villager's profession and biome. */
public interface VillagerDataHolderRenderState {
    @Nullable VillagerData getVillagerData();
}
