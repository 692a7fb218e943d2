/*
 * Item that spends one copy to apply its boon to the nearest colony that is not destroyed, and
 * shows the boon's lore, tier, effect, sell price and usage in its tooltip. On the client, use
 * only reports success; on the server it finds the colony, asks SettlementBooks.apply, and shrinks
 * the stack only when that returns true.
 */
package ru.elnofen.core.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.forge.Network;

/**
 * A book that applies its boon to the nearest colony within {@value #RANGE} blocks. The book is consumed
 * only when the boon is applied; with no colony in range the player is told so and nothing is spent.
 */
public final class SettlementBookItem extends Item {

    /** Search radius for the colony the book applies to. */
    public static final double RANGE = 64.0;

    /**
     * Fixed at construction; decides both what using the book does and what the tooltip shows.
     */
    private final SettlementBooks.Boon boon;

    public SettlementBookItem(Properties properties, SettlementBooks.Boon boon) {
        super(properties);
        this.boon = boon;
    }

    public SettlementBooks.Boon boon() {
        return boon;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client, or for a non-server player, the item returns SUCCESS and does nothing;
        // the work happens on the server.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) {
            return InteractionResult.SUCCESS;
        }
        ColonyState colony = ColonyManager.nearestColony(sl, player.blockPosition(), RANGE);
        // A destroyed colony counts the same as none in range; CONSUME ends the use while the book
        // stays in the stack.
        if (colony == null || colony.destroyed) {
            Network.toast(sp, Network.TOAST_WARN, "elnofen.class.toast.settlement_book.none",
                    "elnofen.class.toast.settlement_book.none.text");
            return InteractionResult.CONSUME;
        }
        // When apply refuses, the stack is left whole.
        if (!SettlementBooks.apply(sl, colony, boon, sp)) {
            return InteractionResult.CONSUME;
        }
        player.getItemInHand(hand).shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> sink, TooltipFlag flag) {
        sink.accept(Component.translatable(boon.loreKey()).withColor(0xB0B0B0));
        // RARE tiers get the blue tint, every other rarity the purple one.
        sink.accept(Component.translatable(boon.tier.nameKey())
                .withColor(boon.tier.rarity == Rarity.RARE ? 0x4FB8FF : 0xC86AFF));
        // The 0xFFFFFF mask keeps only the low three bytes of the boon's color, dropping any top
        // byte.
        sink.accept(Component.translatable(boon.effectKey()).withColor(boon.color & 0xFFFFFF));
        sink.accept(Component.translatable("elnofen.item.settlement_book.sell", boon.tier.price)
                .withColor(0x9A9A9A));
        sink.accept(Component.translatable("elnofen.item.settlement_book.use").withColor(0x9A9A9A));
    }
}
