// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The vanilla potions the mod names, with their effects (durations in ticks), in BuiltInRegistries.POTION. */
public class Potions {
    /**
     * Only some of the game's potions are defined here. The game's Potions class also has water,
     * awkward, mundane, thick, night vision, fire resistance and others, which this stub never
     * registers.
     */
    public static final Holder<Potion> WATER_BREATHING = register("water_breathing", e(MobEffects.WATER_BREATHING, 3600, 0));
    public static final Holder<Potion> LONG_WATER_BREATHING = register("long_water_breathing", e(MobEffects.WATER_BREATHING, 9600, 0));
    public static final Holder<Potion> HEALING = register("healing", e(MobEffects.INSTANT_HEALTH, 1, 0));
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing", e(MobEffects.INSTANT_HEALTH, 1, 1));
    public static final Holder<Potion> HARMING = register("harming", e(MobEffects.INSTANT_DAMAGE, 1, 0));
    public static final Holder<Potion> STRONG_HARMING = register("strong_harming", e(MobEffects.INSTANT_DAMAGE, 1, 1));
    public static final Holder<Potion> POISON = register("poison", e(MobEffects.POISON, 900, 0));
    public static final Holder<Potion> LONG_POISON = register("long_poison", e(MobEffects.POISON, 1800, 0));
    public static final Holder<Potion> STRONG_POISON = register("strong_poison", e(MobEffects.POISON, 432, 1));
    public static final Holder<Potion> REGENERATION = register("regeneration", e(MobEffects.REGENERATION, 900, 0));
    public static final Holder<Potion> STRONG_REGENERATION = register("strong_regeneration", e(MobEffects.REGENERATION, 450, 1));
    public static final Holder<Potion> STRENGTH = register("strength", e(MobEffects.STRENGTH, 3600, 0));
    public static final Holder<Potion> LONG_STRENGTH = register("long_strength", e(MobEffects.STRENGTH, 9600, 0));
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength", e(MobEffects.STRENGTH, 1800, 1));
    public static final Holder<Potion> SWIFTNESS = register("swiftness", e(MobEffects.SPEED, 3600, 0));
    public static final Holder<Potion> LONG_SWIFTNESS = register("long_swiftness", e(MobEffects.SPEED, 9600, 0));
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness", e(MobEffects.SPEED, 1800, 1));
    public static final Holder<Potion> SLOWNESS = register("slowness", e(MobEffects.SLOWNESS, 1800, 0));
    public static final Holder<Potion> LONG_SLOWNESS = register("long_slowness", e(MobEffects.SLOWNESS, 4800, 0));
    public static final Holder<Potion> LEAPING = register("leaping", e(MobEffects.JUMP_BOOST, 3600, 0));
    public static final Holder<Potion> STRONG_LEAPING = register("strong_leaping", e(MobEffects.JUMP_BOOST, 1800, 1));
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance", e(MobEffects.FIRE_RESISTANCE, 9600, 0));
    public static final Holder<Potion> LONG_INVISIBILITY = register("long_invisibility", e(MobEffects.INVISIBILITY, 9600, 0));
    public static final Holder<Potion> LONG_NIGHT_VISION = register("long_night_vision", e(MobEffects.NIGHT_VISION, 9600, 0));
    public static final Holder<Potion> LONG_SLOW_FALLING = register("long_slow_falling", e(MobEffects.SLOW_FALLING, 4800, 0));
    public static final Holder<Potion> TURTLE_MASTER = register("turtle_master", e(MobEffects.SLOWNESS, 400, 3), e(MobEffects.RESISTANCE, 400, 2));
    public static final Holder<Potion> WEAKNESS = register("weakness", e(MobEffects.WEAKNESS, 1800, 0));

    private static Holder<Potion> register(String name, MobEffectInstance... effects) {
        return BuiltInRegistries.POTION.register(ResourceKey.create(Registries.POTION, Identifier.withDefaultNamespace(name)),
                new Potion(name, effects));
    }

    private static MobEffectInstance e(Holder<MobEffect> effect, int duration, int amplifier) {
        return new MobEffectInstance(effect, duration, amplifier);
    }
}
