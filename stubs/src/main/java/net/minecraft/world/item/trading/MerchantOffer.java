// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: the cost, the result, how often it can be used (and has been), and the xp it gives. */
public class MerchantOffer {
    private final ItemCost baseCostA;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int uses;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemCost getItemCostA() { return baseCostA; }

    public ItemStack getResult() { return result; }

    public int getMaxUses() { return maxUses; }

    public int getUses() { return uses; }

    public void increaseUses() { uses++; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    @Override
    public String toString() { return baseCostA.count() + " " + baseCostA.item() + " -> " + result + " (max " + maxUses + ", xp " + xp + ", x" + priceMultiplier + ")"; }
}
