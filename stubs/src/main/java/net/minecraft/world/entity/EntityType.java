// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.ValueInput;
import org.jspecify.annotations.Nullable;

/** A kind of entity: how to make one, its size, category and the tags it belongs to. */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final ResourceKey<EntityType<?>> key;
    private final Set<String> tags;
    private final boolean serialize;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
               ResourceKey<EntityType<?>> key, Set<String> tags, boolean serialize) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.key = key;
        this.tags = tags;
        this.serialize = serialize;
    }

    /**
     * The spawn reason is ignored and no feature-flag check runs, whereas vanilla returns null for
     * a type that is not enabled in the level's features.
     */
    public @Nullable T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }

    /** Makes the entity of the saved type "id" and loads it from the rest of the input. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnReason reason) {
        EntityType<?> type = input.getString("id").map(Identifier::tryParse).map(BuiltInRegistries.ENTITY_TYPE::getValue).orElse(null);
        Entity entity = type == null ? null : type.create(level, reason);
        if (entity != null) entity.load(input);
        return Optional.ofNullable(entity);
    }

    /** Makes one standing at the bottom centre of pos, prepares a mob's spawn, and adds it to the level. */
    public @Nullable T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T e = create(level, reason);
        if (e == null) return null;
        e.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        if (e instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
        }
        return level.addFreshEntity(e) ? e : null;
    }

    /** The entity as T when it is of exactly this type. */
    @SuppressWarnings("unchecked")
    @Override public @Nullable T tryCast(Entity e) { return e != null && e.getType() == this ? (T) e : null; }
    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    /** Whether entities of this type are written with the level (players and lightning are not). */
    public boolean canSerialize() { return serialize; }
    /**
     * Matches the tag by its path alone and ignores the namespace, whereas vanilla checks the full
     * tag key on the type's registry holder.
     */
    public boolean is(TagKey<EntityType<?>> tag) { return tags.contains(tag.location().getPath()); }
    public ResourceKey<EntityType<?>> key() { return key; }
    public String getDescriptionId() { return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { return key.identifier().getPath(); }
    @Override public String toString() { return toShortString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f;
        private @Nullable Float eyeHeight;
        private boolean fireImmune;
        private boolean serialize = true;
        private Set<String> tags = Set.of();

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> eyeHeight(float eye) { this.eyeHeight = eye; return this; }
        public Builder<T> fireImmune() { this.fireImmune = true; return this; }
        public Builder<T> noSave() { this.serialize = false; return this; }
        /**
         * Both settings are dropped here, whereas vanilla stores the tracking range and update
         * interval on the type for the entity tracker.
         */
        public Builder<T> clientTrackingRange(int chunks) { return this; }
        public Builder<T> updateInterval(int ticks) { return this; }
        Builder<T> tags(String... names) { this.tags = Set.of(names); return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            EntityDimensions dims = EntityDimensions.scalable(width, height);
            if (eyeHeight != null) dims = dims.withEyeHeight(eyeHeight);
            return new EntityType<>(factory, category, dims, fireImmune, key, tags, serialize);
        }
    }
}
