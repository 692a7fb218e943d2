// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;

/** The attribute instances of one entity; any attribute asked for is created from the supplier's base. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new HashMap<>();
    private final AttributeSupplier supplier;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeMap(AttributeSupplier supplier, Consumer<AttributeInstance> onDirty) {
        this.supplier = supplier;
        this.onDirty = onDirty;
    }

    public AttributeInstance getInstance(Holder<Attribute> a) {
        return instances.computeIfAbsent(a, k -> {
            AttributeInstance i = new AttributeInstance(k, onDirty);
            i.baseValue = supplier.getBaseValue(k);
            return i;
        });
    }
    public boolean hasAttribute(Holder<Attribute> a) { return true; }
    public double getValue(Holder<Attribute> a) { return getInstance(a).getValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getInstance(a).getBaseValue(); }
    public boolean hasModifier(Holder<Attribute> a, net.minecraft.resources.Identifier id) { return getInstance(a).hasModifier(id); }
}
