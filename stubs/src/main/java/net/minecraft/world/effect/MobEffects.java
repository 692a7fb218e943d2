// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** The effects the mod uses. Attribute effects work through modifiers; LivingEntity ticks the rest; instant ones act when added. */
public class MobEffects {
    /**
     * Each effect here is wrapped directly in a holder with no registry entry, so holders compare
     * by instance rather than by registry key.
     */
    public static final Holder<MobEffect> SPEED = register(new MobEffect("speed", true)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.speed"), 0.2, Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> SLOWNESS = register(new MobEffect("slowness", false)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15, Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * The real haste and mining fatigue effects also change block break speed; these stubs only
     * change attack speed.
     */
    public static final Holder<MobEffect> HASTE = register(new MobEffect("haste", true)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.haste"), 0.1, Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MINING_FATIGUE = register(new MobEffect("mining_fatigue", false)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.mining_fatigue"), -0.1, Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> STRENGTH = register(new MobEffect("strength", true)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> WEAKNESS = register(new MobEffect("weakness", false)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> JUMP_BOOST = register(new MobEffect("jump_boost", true)
            .addAttributeModifier(Attributes.SAFE_FALL_DISTANCE, id("effect.jump_boost"), 1.0, Operation.ADD_VALUE));
    public static final Holder<MobEffect> INSTANT_HEALTH = register(new MobEffect("instant_health", true));
    public static final Holder<MobEffect> INSTANT_DAMAGE = register(new MobEffect("instant_damage", false));
    public static final Holder<MobEffect> REGENERATION = register(new MobEffect("regeneration", true));
    public static final Holder<MobEffect> RESISTANCE = register(new MobEffect("resistance", true));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register(new MobEffect("fire_resistance", true));
    public static final Holder<MobEffect> WATER_BREATHING = register(new MobEffect("water_breathing", true));
    public static final Holder<MobEffect> INVISIBILITY = register(new MobEffect("invisibility", true));
    public static final Holder<MobEffect> BLINDNESS = register(new MobEffect("blindness", false));
    public static final Holder<MobEffect> NIGHT_VISION = register(new MobEffect("night_vision", true));
    public static final Holder<MobEffect> POISON = register(new MobEffect("poison", false));
    public static final Holder<MobEffect> WITHER = register(new MobEffect("wither", false));
    public static final Holder<MobEffect> ABSORPTION = register(new MobEffect("absorption", true));
    public static final Holder<MobEffect> GLOWING = register(new MobEffect("glowing", false));
    public static final Holder<MobEffect> SLOW_FALLING = register(new MobEffect("slow_falling", true));

    private static Identifier id(String path) { return Identifier.withDefaultNamespace(path); }
    private static Holder<MobEffect> register(MobEffect e) { return Holder.direct(e); }
}
