// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** A chest's menu over a container of rows of nine slots. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(int id, Inventory inventory, Container container, int rows) {
        super(id);
        this.container = container;
        this.rows = rows;
        container.startOpen(inventory.player);
    }

    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(id, inventory, container, 3); }

    public static ChestMenu sixRows(int id, Inventory inventory, Container container) { return new ChestMenu(id, inventory, container, 6); }

    public Container getContainer() { return container; }

    public int getRowCount() { return rows; }

    @Override
    public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
