// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

/**
 * A dropped stack: falls to the floor, ages (gone after 6000 ticks), and once its pickup delay is
 * over goes into the inventory of a player touching it.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    private @Nullable UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360f);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setNeverPickUp() { pickupDelay = Short.MAX_VALUE; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { age = Short.MIN_VALUE; }
    public void setThrower(@Nullable Entity e) { thrower = e == null ? null : e.getUUID(); }
    /** The entity that dropped it, if it is still in the level. */
    public @Nullable Entity getOwner() {
        return thrower != null && level() instanceof ServerLevel sl ? sl.getEntity(thrower) : null;
    }

    @Override public void tick() {
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        moveByDelta();
        if (level().isClientSide()) return;
        if (age != Short.MIN_VALUE) age++;
        if (age >= LIFETIME) { discard(); return; }
        if (pickupDelay == 0 && level() instanceof ServerLevel sl) {
            // Nearby item entities never merge into one stack here, unlike Minecraft.
            for (Player p : sl.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> e.isAlive() && !e.isSpectator())) {
                playerTouch(p);
                if (isRemoved()) break;
            }
        }
    }

    /**
     * The thrower is not saved, unlike Minecraft, which stores it.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
    }

    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0) return;
        int count = item.getCount();
        // Counts only when the whole stack fits, because this stub's Inventory.add reports only
        // full success. A partial fit shrinks the stack without calling take, whereas Minecraft
        // calls take once any of it is picked up.
        if (player.getInventory().add(item)) {
            player.take(this, count);
            discard();
        }
    }
}
