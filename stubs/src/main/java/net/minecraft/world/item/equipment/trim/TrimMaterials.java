// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.equipment.trim;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla trim materials the mod uses; bootstrap() gives the values for the registry. */
public class TrimMaterials {
    private static final List<ResourceKey<TrimMaterial>> ALL = new ArrayList<>();
    public static final ResourceKey<TrimMaterial> AMETHYST = key("amethyst");
    public static final ResourceKey<TrimMaterial> EMERALD = key("emerald");
    public static final ResourceKey<TrimMaterial> GOLD = key("gold");
    public static final ResourceKey<TrimMaterial> IRON = key("iron");
    public static final ResourceKey<TrimMaterial> LAPIS = key("lapis");
    public static final ResourceKey<TrimMaterial> QUARTZ = key("quartz");
    public static final ResourceKey<TrimMaterial> REDSTONE = key("redstone");

    private static ResourceKey<TrimMaterial> key(String name) {
        ResourceKey<TrimMaterial> key = ResourceKey.create(Registries.TRIM_MATERIAL, Identifier.withDefaultNamespace(name));
        ALL.add(key);
        return key;
    }

    /** Puts every trim material into the registry being built. */
    public static void bootstrap(Registry<TrimMaterial> registry) {
        for (ResourceKey<TrimMaterial> key : ALL) {
            String name = key.identifier().getPath();
            registry.register(key, new TrimMaterial(name, Component.translatable("trim_material.minecraft." + name)));
        }
    }
}
