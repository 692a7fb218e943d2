// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.entity;

/** Picks entities of a kind out of a base type (used to look entities up by class or type). */
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);

    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) { return cls.isInstance(entity) ? cls.cast(entity) : null; }

            @Override
            public Class<? extends B> getBaseClass() { return cls; }
        };
    }

    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) { return entity != null && entity.getClass() == cls ? cls.cast(entity) : null; }

            @Override
            public Class<? extends B> getBaseClass() { return cls; }
        };
    }
}
