// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla enchantments; bootstrap() gives the values for the enchantment registry. */
public class Enchantments {
    private static final Map<ResourceKey<Enchantment>, Integer> MAX = new LinkedHashMap<>();
    private static final Map<ResourceKey<Enchantment>, Holder<Enchantment>> HOLDERS = new HashMap<>();
    /**
     * Only some of the game's enchantment keys exist here. The game also defines silk_touch,
     * smite, bane_of_arthropods, knockback, depth_strider, frost_walker, riptide, the curses and
     * others.
     */
    public static final ResourceKey<Enchantment> PROTECTION = key("protection", 4);
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection", 4);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling", 4);
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection", 4);
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = key("projectile_protection", 4);
    public static final ResourceKey<Enchantment> RESPIRATION = key("respiration", 3);
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = key("aqua_affinity", 1);
    public static final ResourceKey<Enchantment> THORNS = key("thorns", 3);
    public static final ResourceKey<Enchantment> SOUL_SPEED = key("soul_speed", 3);
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = key("swift_sneak", 3);
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness", 5);
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = key("sweeping_edge", 3);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect", 2);
    public static final ResourceKey<Enchantment> LOOTING = key("looting", 3);
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency", 5);
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking", 3);
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune", 3);
    public static final ResourceKey<Enchantment> POWER = key("power", 5);
    public static final ResourceKey<Enchantment> PUNCH = key("punch", 2);
    public static final ResourceKey<Enchantment> FLAME = key("flame", 1);
    public static final ResourceKey<Enchantment> INFINITY = key("infinity", 1);
    public static final ResourceKey<Enchantment> LOYALTY = key("loyalty", 3);
    public static final ResourceKey<Enchantment> IMPALING = key("impaling", 5);
    public static final ResourceKey<Enchantment> CHANNELING = key("channeling", 1);
    public static final ResourceKey<Enchantment> MULTISHOT = key("multishot", 1);
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge", 3);
    public static final ResourceKey<Enchantment> PIERCING = key("piercing", 4);
    public static final ResourceKey<Enchantment> DENSITY = key("density", 5);
    public static final ResourceKey<Enchantment> BREACH = key("breach", 4);
    public static final ResourceKey<Enchantment> WIND_BURST = key("wind_burst", 3);
    public static final ResourceKey<Enchantment> LUNGE = key("lunge", 3);
    public static final ResourceKey<Enchantment> MENDING = key("mending", 1);

    private static ResourceKey<Enchantment> key(String name, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
        MAX.put(key, maxLevel);
        return key;
    }

    /** Puts every enchantment into the registry being built, keeping its holder for the item codec. */
    public static void bootstrap(Registry<Enchantment> registry) {
        // Each enchantment gets only a description and a maximum level. The game's bootstrap also
        // sets costs, weight, supported items, slots and effects, none of which exist in this
        // stub.
        MAX.forEach((key, max) -> HOLDERS.put(key, registry.register(key, new Enchantment(
                Component.translatable("enchantment.minecraft." + key.identifier().getPath()), max))));
    }

    /** The registered holder of an enchantment; a detached one before bootstrap. */
    public static Holder<Enchantment> holder(ResourceKey<Enchantment> key) {
        Holder<Enchantment> h = HOLDERS.get(key);
        return h != null ? h : new Holder.Reference<>(key, new Enchantment(
                Component.translatable("enchantment.minecraft." + key.identifier().getPath()), MAX.getOrDefault(key, 1)));
    }
}
