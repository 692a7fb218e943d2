// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla banner motifs, registered as minecraft:<name> in the banner pattern registry. */
public class BannerPatterns {
    private static final String[] NAMES = {"base", "square_bottom_left", "square_bottom_right", "square_top_left", "square_top_right",
            "stripe_bottom", "stripe_top", "stripe_left", "stripe_right", "stripe_center", "stripe_middle", "stripe_downright",
            "stripe_downleft", "small_stripes", "cross", "straight_cross", "triangle_bottom", "triangle_top", "triangles_bottom",
            "triangles_top", "diagonal_left", "diagonal_up_right", "diagonal_up_left", "diagonal_right", "circle", "rhombus",
            "half_vertical", "half_horizontal", "half_vertical_right", "half_horizontal_bottom", "border", "curly_border", "gradient",
            "gradient_up", "bricks", "globe", "creeper", "skull", "flower", "mojang", "piglin", "flow", "guster"};

    /**
     * Registers straight into a Registry, unlike Minecraft, whose bootstrap takes a
     * BootstrapContext and which also exposes a ResourceKey constant per pattern.
     */
    public static void bootstrap(Registry<BannerPattern> registry) {
        for (String name : NAMES) {
            Identifier id = Identifier.withDefaultNamespace(name);
            Registry.register(registry, ResourceKey.create(Registries.BANNER_PATTERN, id),
                    new BannerPattern(id, "block.minecraft.banner." + name));
        }
    }
}
