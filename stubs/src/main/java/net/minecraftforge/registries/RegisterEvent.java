// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Fired on the mod bus once per registry, in registry order (blocks before items), so that
 * DeferredRegisters create their entries and put them in that registry.
 */
public class RegisterEvent {
    private final ResourceKey<? extends Registry<?>> key;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key, Registry<?> registry) {
        this.key = key;
        this.registry = registry;
    }

    public static EventBus<RegisterEvent> getBus(BusGroup group) { return EventBus.create(group, RegisterEvent.class); }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

    /** Creates the value and registers it under the id, when this event is for that registry. */
    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> registryKey, Identifier id, Supplier<T> value) {
        if (!registryKey.equals(key)) return null;
        return Registry.register((Registry<T>) registry, id, value.get());
    }
}
