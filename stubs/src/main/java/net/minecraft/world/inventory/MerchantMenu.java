// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/** The trading window over a merchant's offers. */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant merchant;

    public MerchantMenu(int id, Inventory inventory, Merchant merchant) {
        super(id);
        this.merchant = merchant;
    }

    public Merchant getMerchant() { return merchant; }

    @Override
    public boolean stillValid(Player player) { return merchant.stillValid(player); }

    /** The trading window has no slots in the stand-in: nothing moves. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * Trade {@code index} as when the player takes the result: the cost is taken from his inventory, the result
     * given, the use counted and the merchant told. What happened, or why the trade was refused.
     */
    public String trade(Player player, int index) {
        MerchantOffer offer = merchant.getOffers().get(index);
        ItemCost cost = offer.getItemCostA();
        Inventory inventory = player.getInventory();
        if (offer.isOutOfStock()) return "refused: out of stock";
        int have = 0;
        for (ItemStack stack : inventory.getNonEquipmentItems()) if (stack.is(cost.item())) have += stack.getCount();
        if (have < cost.count()) return "refused: needs " + cost.count() + " " + cost.item() + ", has " + have;
        for (int slot = 0, left = cost.count(); left > 0; slot++)
            if (inventory.getItem(slot).is(cost.item())) left -= inventory.removeItem(slot, left).getCount();
        inventory.placeItemBackInInventory(offer.getResult().copy());
        offer.increaseUses();
        merchant.notifyTrade(offer);
        return "gave " + cost.count() + " " + cost.item() + ", got " + offer.getResult();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        merchant.setTradingPlayer(null);
    }
}
