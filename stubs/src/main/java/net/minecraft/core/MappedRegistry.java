// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry kept in maps; each element registers once. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    private Consumer<Registry<T>> bootstrap;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }
    /** bootstrap fills the registry on its first read. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Consumer<Registry<T>> bootstrap) { this.key = key; this.bootstrap = bootstrap; }
    /**
     * On the first read, loads bootstrapClass (whose static init may register the elements) and
     * calls its static bootstrap(Registry) if it has one. A missing class leaves the registry as it is.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, String bootstrapClass) { this(key, r -> load(bootstrapClass, r)); }

    private static void load(String name, Registry<?> registry) {
        Class<?> c;
        try {
            c = Class.forName(name, true, MappedRegistry.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            c.getMethod("bootstrap", Registry.class).invoke(null, registry);
        } catch (NoSuchMethodException e) {
            // the static init registered the elements, or there are none
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot fill " + registry + " from " + name, e);
        }
    }
    /**
     * Minecraft fills its built-in registries up front, while this stub fills each one lazily. The
     * field is cleared before the fill runs, so reads made by the fill itself do not start it
     * again.
     */
    private void bootstrap() {
        Consumer<Registry<T>> b = bootstrap;
        if (b == null) return;
        bootstrap = null;
        b.accept(this);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * Registering does not trigger the lazy fill, and nothing freezes the registry. Minecraft
     * rejects registration into a frozen registry and also rejects a value registered twice. Here
     * a repeated value just replaces its byValue entry, so getKey then returns the later id.
     */
    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (byId.containsKey(k.identifier())) throw new IllegalStateException("Duplicate registration of " + k);
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(k.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }
    @Override public Identifier getKey(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return get(k.identifier()); }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) { bootstrap(); return Optional.ofNullable(byId.get(id)); }
    @Override public T getValue(Identifier id) { bootstrap(); Holder.Reference<T> ref = byId.get(id); return ref == null ? null : ref.value(); }
    @Override public boolean containsKey(Identifier id) { bootstrap(); return byId.containsKey(id); }
    @Override public Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }
    @Override public Stream<Holder.Reference<T>> listElements() { bootstrap(); return byId.values().stream(); }
    @Override public Iterator<T> iterator() { bootstrap(); return byId.values().stream().map(Holder.Reference::value).iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
