// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Values an entity shares with clients. Here they are plain per-entity values: get, set (which
 * tells the holder when the value changes), and a builder that defines each id with its default.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final SyncedDataHolder holder;
    private final Map<Integer, Object> values;

    private SynchedEntityData(SyncedDataHolder holder, Map<Integer, Object> values) {
        this.holder = holder;
        this.values = values;
    }

    /** Ids continue from the superclass's, so a subclass never reuses its parent's ids. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> cls, EntityDataSerializer<T> serializer) {
        int id = nextId(cls);
        NEXT_ID.put(cls, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }
    private static int nextId(Class<?> cls) {
        Integer n = NEXT_ID.get(cls);
        if (n != null) return n;
        Class<?> sup = cls.getSuperclass();
        return sup == null ? 0 : nextId(sup);
    }

    public boolean hasItem(EntityDataAccessor<?> key) { return values.containsKey(key.id()); }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Data value id not found: " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        Object old = get(key);
        if (force || !Objects.equals(old, value)) {
            values.put(key.id(), key.serializer().copy(value));
            holder.onSyncedDataUpdated(key);
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            values.put(key.id(), value);
            return this;
        }
        public SynchedEntityData build() { return new SynchedEntityData(holder, values); }
    }
}
