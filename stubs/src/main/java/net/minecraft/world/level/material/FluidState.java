// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.material;

import java.util.Objects;
import net.minecraft.tags.TagKey;

/** A fluid and its amount (8 for a source, less as it flows). */
public final class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return type.isSource(this); }

    public int getAmount() { return amount; }

    public float getOwnHeight() { return amount / 9.0F; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    public boolean is(Fluid fluid) { return type == fluid; }

    @Override
    public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() { return type + "[" + amount + "]"; }
}
