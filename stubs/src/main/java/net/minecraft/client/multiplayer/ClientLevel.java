// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.List;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

/** The client's copy of a level: the entities the client knows, by id. */
public class ClientLevel extends net.minecraft.world.level.Level {
    private final Int2ObjectMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();

    public synchronized void addEntity(Entity entity) { entities.put(entity.getId(), entity); }

    public synchronized void removeEntity(int id, Entity.RemovalReason reason) { entities.remove(id); }

    public synchronized @Nullable Entity getEntity(int id) { return entities.get(id); }

    public synchronized Iterable<Entity> entitiesForRendering() { return List.copyOf(entities.values()); }
}
