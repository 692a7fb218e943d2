// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

/** An animal a player can tame; its owner is kept by UUID and looked up in the level. */
public abstract class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
    private @Nullable UUID ownerId;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    /**
     * In this stub, being tame just means having an owner id. In Minecraft tameness is a separate
     * synced flag, so an animal can be tame without an owner.
     */
    public boolean isTame() { return ownerId != null; }
    public void tame(Player player) { ownerId = player.getUUID(); }
    public void setOwner(@Nullable LivingEntity owner) { ownerId = owner == null ? null : owner.getUUID(); }
    public @Nullable UUID getOwnerReference() { return ownerId; }
    public @Nullable LivingEntity getOwner() {
        if (ownerId == null) return null;
        Player p = level().getPlayerByUUID(ownerId);
        if (p != null) return p;
        return level() instanceof net.minecraft.server.level.ServerLevel sl && sl.getEntity(ownerId) instanceof LivingEntity le ? le : null;
    }
    public boolean isOwnedBy(LivingEntity e) { return ownerId != null && ownerId.equals(e.getUUID()); }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean b) { orderedToSit = b; }
    @Override public boolean isAlliedTo(Entity e) { return e instanceof LivingEntity le && isOwnedBy(le) || super.isAlliedTo(e); }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (ownerId != null) output.putString("Owner", ownerId.toString());
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        String o = input.getStringOr("Owner", "");
        ownerId = o.isEmpty() ? null : UUID.fromString(o);
    }
}
