// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Names of players seen by this server, by UUID and by name (case-insensitive). */
public class UserNameToIdResolver {
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();
    private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();

    public void add(NameAndId entry) {
        byId.put(entry.id(), entry);
        byName.put(entry.name().toLowerCase(java.util.Locale.ROOT), entry);
    }

    public Optional<NameAndId> get(UUID id) { return Optional.ofNullable(byId.get(id)); }

    public Optional<NameAndId> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(java.util.Locale.ROOT))); }
}
