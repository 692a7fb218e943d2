// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.event.MutableEvent;

/** Mods register their key mappings. */
public class RegisterKeyMappingsEvent extends MutableEvent {
    public static EventBus<RegisterKeyMappingsEvent> getBus(BusGroup group) { return EventBus.create(group, RegisterKeyMappingsEvent.class); }
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) { mappings.add(mapping); }

    public List<KeyMapping> mappings() { return mappings; }
}
