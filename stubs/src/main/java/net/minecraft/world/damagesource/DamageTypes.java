// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the damage types, and the types themselves with their tag membership. */
public class DamageTypes {
    /**
     * The real class holds only the keys, and the types and their tags come from the damage type
     * registry and data packs. Here each key is paired with a fixed death-message id and a short
     * hard-coded tag list, so tag checks only see the tags written here.
     */
    static final Map<ResourceKey<DamageType>, DamageType> TYPES = new HashMap<>();

    public static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic", "magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack", "player");
    public static final ResourceKey<DamageType> THORNS = key("thorns", "thorns");
    public static final ResourceKey<DamageType> THROWN = key("thrown", "thrown", "is_projectile");
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow", "is_projectile");
    public static final ResourceKey<DamageType> TRIDENT = key("trident", "trident", "is_projectile");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile", "mob", "is_projectile");
    public static final ResourceKey<DamageType> FIREBALL = key("fireball", "fireball", "is_projectile", "is_fire");
    public static final ResourceKey<DamageType> FALL = key("fall", "fall", "is_fall");
    public static final ResourceKey<DamageType> FREEZE = key("freeze", "freeze", "is_freezing");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt", "lightningBolt", "is_lightning");
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire", "inFire", "is_fire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire", "onFire", "is_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava", "lava", "is_fire");
    public static final ResourceKey<DamageType> DROWN = key("drown", "drown", "is_drowning");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall", "inWall");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion", "explosion", "is_explosion");
    public static final ResourceKey<DamageType> WITHER = key("wither", "wither");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world", "outOfWorld", "bypasses_invulnerability");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill", "bypasses_invulnerability");

    private static ResourceKey<DamageType> key(String path, String msgId, String... tags) {
        ResourceKey<DamageType> k = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(path));
        TYPES.put(k, new DamageType(k, msgId, Set.of(tags)));
        return k;
    }

    /**
     * An unknown key throws IllegalArgumentException here rather than failing a registry lookup.
     */
    static DamageType get(ResourceKey<DamageType> key) {
        DamageType t = TYPES.get(key);
        if (t == null) throw new IllegalArgumentException("Unknown damage type " + key);
        return t;
    }
}
