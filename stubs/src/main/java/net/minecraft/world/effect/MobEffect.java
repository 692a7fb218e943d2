// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A status effect: its name, whether it helps, and the attribute modifiers it applies per level. */
public class MobEffect {
    record Mod(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation op) {
        AttributeModifier at(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), op); }
    }

    private final String name;
    private final boolean beneficial;
    final List<Mod> mods = new ArrayList<>();

    public MobEffect(String name, boolean beneficial) {
        this.name = name;
        this.beneficial = beneficial;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation op) {
        mods.add(new Mod(attribute, id, amount, op));
        return this;
    }

    public boolean isBeneficial() { return beneficial; }
    public String getDescriptionId() { return "effect.minecraft." + name; }
    @Override public String toString() { return name; }
}
