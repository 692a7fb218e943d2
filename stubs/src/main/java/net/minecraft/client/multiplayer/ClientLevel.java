// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;

/** The client's copy of a level, with no server behind it; holds the entities the client knows. */
public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel() { super(); }

    public void addEntity(Entity entity) { addFreshEntity(entity); }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) entity.setRemoved(reason);
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
}
