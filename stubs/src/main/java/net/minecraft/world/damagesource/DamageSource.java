// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jspecify.annotations.Nullable;

/** What dealt damage: its type, the entity that hit (direct) and the one responsible (causing). */
public class DamageSource {
    private final Holder<DamageType> type;
    private final @Nullable Entity directEntity, causingEntity;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    public @Nullable Entity getEntity() { return causingEntity; }
    public @Nullable Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }
    public boolean is(ResourceKey<DamageType> key) { return type.value().key().equals(key); }
    public boolean is(TagKey<DamageType> tag) { return type.value().tags().contains(tag.location().getPath()); }

    /** "death.attack.<msgId>" with the entity that did it; without one, the ".player" form names who gets the kill, if anyone. */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + getMsgId();
        Entity by = causingEntity != null ? causingEntity : directEntity;
        if (by != null) return Component.translatable(key, victim.getDisplayName(), by.getDisplayName());
        LivingEntity killer = victim.getKillCredit();
        return killer == null ? Component.translatable(key, victim.getDisplayName())
                : Component.translatable(key + ".player", victim.getDisplayName(), killer.getDisplayName());
    }
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
