// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest's menu: the container's rows of nine slots, then the player's inventory (its three rows, then the hotbar). */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(int id, Inventory inventory, Container container, int rows) {
        super(id);
        this.container = container;
        this.rows = rows;
        container.startOpen(inventory.player);
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(id, inventory, container, 3); }

    public static ChestMenu sixRows(int id, Inventory inventory, Container container) { return new ChestMenu(id, inventory, container, 6); }

    public Container getContainer() { return container; }

    public int getRowCount() { return rows; }

    @Override
    public boolean stillValid(Player player) { return container.stillValid(player); }

    /** From the chest to the inventory (hotbar end first), or from the inventory into the chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), before = stack.copy();
        boolean moved = index < rows * 9 ? moveItemStackTo(stack, rows * 9, slots.size(), true) : moveItemStackTo(stack, 0, rows * 9, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
