// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** Base values per attribute for an entity type. */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> base;

    AttributeSupplier(Map<Holder<Attribute>, Double> base) { this.base = Map.copyOf(base); }

    public static Builder builder() { return new Builder(); }
    public boolean hasAttribute(Holder<Attribute> a) { return base.containsKey(a); }
    public double getBaseValue(Holder<Attribute> a) {
        Double v = base.get(a);
        // An attribute missing from the supplier falls back to its default here, whereas
        // Minecraft's AttributeSupplier throws IllegalArgumentException.
        return v != null ? v : a.value().getDefaultValue();
    }
    Map<Holder<Attribute>, Double> values() { return base; }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> base = new HashMap<>();

        public Builder add(Holder<Attribute> a) { return add(a, a.value().getDefaultValue()); }
        public Builder add(Holder<Attribute> a, double value) { base.put(a, value); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(base); }
    }
}
