// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own registry entries. */
public class ForgeMod {
    /** Multiplies swimming speed; living entities have it with base 1. */
    public static final RegistryObject<Attribute> SWIM_SPEED = RegistryObject.of(
            ResourceKey.create(Registries.ATTRIBUTE, Identifier.fromNamespaceAndPath("forge", "swim_speed")),
            new RangedAttribute("forge.swim_speed", 1.0D, 0.0D, 1024.0D));
}
