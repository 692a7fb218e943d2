// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A mob with an inventory that it saves, and that picks items up into it. */
public interface InventoryCarrier {
    String TAG_INVENTORY = "Inventory";

    SimpleContainer getInventory();

    /** Moves what fits of the item entity's stack into the carrier's inventory. */
    static void pickUpItem(ServerLevel level, Mob mob, InventoryCarrier carrier, ItemEntity item) {
        ItemStack stack = item.getItem();
        if (!carrier.getInventory().canAddItem(stack)) return;
        mob.take(item, stack.getCount());
        ItemStack left = carrier.getInventory().addItem(stack);
        if (left.isEmpty()) item.discard();
        else stack.setCount(left.getCount());
    }

    default void readInventoryFromTag(ValueInput input) {
        input.list(TAG_INVENTORY, ItemStack.CODEC).ifPresent(list -> getInventory().fromItemList(list));
    }

    default void writeInventoryToTag(ValueOutput output) {
        getInventory().storeAsItemList(output.list(TAG_INVENTORY, ItemStack.CODEC));
    }
}
