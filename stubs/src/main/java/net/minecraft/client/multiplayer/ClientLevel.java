// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's copy of a level. No packets fill it: it sees the entities of the integrated
 * server's level, except where it holds one of its own by that id (the local player, who has his
 * server player's id, and client-only entities).
 */
public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(Level server) {
        super();
        this.server = server;
    }

    public void addEntity(Entity entity) { addFreshEntity(entity); }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = super.getEntity(id);
        if (entity != null) entity.setRemoved(reason);
    }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        return own != null ? own : server.getEntity(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        List<Entity> out = new ArrayList<>();
        Set<Integer> own = new HashSet<>();
        for (Entity e : getAllEntities()) {
            out.add(e);
            own.add(e.getId());
        }
        for (Entity e : server.getAllEntities()) if (!own.contains(e.getId())) out.add(e);
        return out;
    }
}
