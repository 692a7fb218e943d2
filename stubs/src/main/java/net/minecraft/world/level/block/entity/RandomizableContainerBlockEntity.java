// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A block that holds a fixed number of item slots (chests, barrels). */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements net.minecraft.world.Container {
    private final ItemStack[] items;

    /**
     * No loot table is kept, so nothing fills the slots on first access, unlike Minecraft, which
     * rolls the container's loot table then.
     */
    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return items.length; }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (slot >= 0 && slot < items.length) items[slot] = ItemStack.EMPTY;
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    /** The filled slots, each under its slot number. */
    @Override
    protected void saveAdditional(ValueOutput output) {
        // Writes Items as a map from slot number to stack; Minecraft writes a list of stacks that
        // each carry a Slot byte.
        ValueOutput slots = output.child("Items");
        for (int i = 0; i < items.length; i++) if (!items[i].isEmpty()) slots.store(String.valueOf(i), ItemStack.CODEC, items[i]);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        clearContent();
        ValueInput slots = input.childOrEmpty("Items");
        for (String slot : slots.keySet()) slots.read(slot, ItemStack.CODEC).ifPresent(s -> setItem(Integer.parseInt(slot), s));
    }
}
