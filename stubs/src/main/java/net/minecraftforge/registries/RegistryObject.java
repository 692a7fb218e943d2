// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry entry of a DeferredRegister; it has a value once its registry event has fired. */
public class RegistryObject<T> implements Supplier<T> {
    private final ResourceKey<T> key;
    private T value;
    private Holder<T> holder;

    RegistryObject(ResourceKey<T> key) { this.key = key; }

    /** An entry whose value exists from the start (Forge's own entries). */
    public static <T> RegistryObject<T> of(ResourceKey<T> key, T value) {
        RegistryObject<T> o = new RegistryObject<>(key);
        o.bind(value);
        return o;
    }

    void bind(T value) {
        this.value = value;
        this.holder = Holder.direct(value);
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + key);
        return value;
    }

    public boolean isPresent() { return value != null; }

    public Identifier getId() { return key.identifier(); }

    public ResourceKey<T> getKey() { return key; }

    public Optional<Holder<T>> getHolder() { return Optional.ofNullable(holder); }
}
