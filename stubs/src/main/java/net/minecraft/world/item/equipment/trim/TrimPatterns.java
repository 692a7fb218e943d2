// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.equipment.trim;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla trim patterns the mod uses; bootstrap() gives the values for the registry. */
public class TrimPatterns {
    private static final List<ResourceKey<TrimPattern>> ALL = new ArrayList<>();
    public static final ResourceKey<TrimPattern> EYE = key("eye");
    public static final ResourceKey<TrimPattern> RIB = key("rib");
    public static final ResourceKey<TrimPattern> SENTRY = key("sentry");
    public static final ResourceKey<TrimPattern> SILENCE = key("silence");
    public static final ResourceKey<TrimPattern> SPIRE = key("spire");
    public static final ResourceKey<TrimPattern> VEX = key("vex");
    public static final ResourceKey<TrimPattern> WARD = key("ward");
    public static final ResourceKey<TrimPattern> WAYFINDER = key("wayfinder");

    private static ResourceKey<TrimPattern> key(String name) {
        ResourceKey<TrimPattern> key = ResourceKey.create(Registries.TRIM_PATTERN, Identifier.withDefaultNamespace(name));
        ALL.add(key);
        return key;
    }

    /** Puts every trim pattern into the registry being built. */
    public static void bootstrap(Registry<TrimPattern> registry) {
        for (ResourceKey<TrimPattern> key : ALL) {
            String name = key.identifier().getPath();
            registry.register(key, new TrimPattern(name, Component.translatable("trim_pattern.minecraft." + name)));
        }
    }
}
