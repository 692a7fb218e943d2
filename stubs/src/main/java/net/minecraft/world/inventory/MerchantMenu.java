// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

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

    @Override
    public void removed(Player player) {
        super.removed(player);
        merchant.setTradingPlayer(null);
    }
}
