// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/** A fluid kind: empty, water or lava, still or flowing; tagged water or lava. */
public class Fluid {
    private final String family;
    private final boolean source;

    Fluid(String family, boolean source) {
        this.family = family;
        this.source = source;
    }

    public boolean is(TagKey<Fluid> tag) {
        return family.equals("water") ? tag.equals(FluidTags.WATER) : family.equals("lava") && tag.equals(FluidTags.LAVA);
    }

    public boolean isSame(Fluid other) { return family.equals(other.family); }

    public boolean isSource(FluidState state) { return source; }

    public FluidState defaultFluidState() { return new FluidState(this, family.isEmpty() ? 0 : source ? 8 : 7); }

    String family() { return family; }

    @Override
    public String toString() { return family.isEmpty() ? "empty" : (source ? "" : "flowing_") + family; }
}
