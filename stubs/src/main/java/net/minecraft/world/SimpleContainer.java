// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A plain container of a fixed number of slots (a villager's inventory, a shared chest). */
public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return size; }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int count) {
        if (slot < 0 || slot >= size || items.get(slot).isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = items.get(slot).split(count);
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize(stack)) stack.setCount(getMaxStackSize(stack));
        setChanged();
    }

    /** Merges into matching stacks, then fills empty slots; gives back what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(slot) - slot.getCount());
                if (move > 0) {
                    slot.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, rest.split(getMaxStackSize(rest)));
            }
        }
        if (rest.getCount() != stack.getCount()) setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /** Whether the whole stack would fit. */
    public boolean canAddItem(ItemStack stack) {
        // This stub adds up the room in all slots and answers whether the whole stack fits, unlike
        // Minecraft, which returns true as soon as one slot could take any of it.
        int room = 0;
        for (ItemStack slot : items) {
            if (slot.isEmpty()) room += getMaxStackSize(stack);
            else if (ItemStack.isSameItemSameComponents(slot, stack)) room += Math.max(0, getMaxStackSize(slot) - slot.getCount());
            if (room >= stack.getCount()) return true;
        }
        return room >= stack.getCount();
    }

    /** Replaces the contents with the saved stacks. */
    public void fromItemList(ValueInput.TypedInputList<ItemStack> list) {
        clearContent();
        for (ItemStack stack : list) addItem(stack);
    }

    /** Saves every non-empty stack. */
    public void storeAsItemList(ValueOutput.TypedOutputList<ItemStack> list) {
        for (ItemStack stack : items) if (!stack.isEmpty()) list.add(stack);
    }

    /**
     * Empty in this stub, unlike Minecraft, where SimpleContainer tells each added listener here,
     * so no change made through this class is reported.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public String toString() { return items.stream().filter(s -> !s.isEmpty()).toList().toString(); }
}
