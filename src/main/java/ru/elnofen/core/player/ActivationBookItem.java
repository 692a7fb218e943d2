/*
 * An item bound to one Books.Book: using it on the server grants that book to the player and uses
 * up one copy, and if the player already knows the book a warning toast is sent and the stack is
 * kept. Its tooltip shows the book's lore, its sector and one line for each skill node that
 * Books.nodes returns for the book's key.
 */
package ru.elnofen.core.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import ru.elnofen.forge.Network;

public final class ActivationBookItem extends Item {

	private final Books.Book book;

	public ActivationBookItem(Item.Properties properties, Books.Book book) {
		super(properties);
		this.book = book;
	}

	public Books.Book book() {
		return book;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (player instanceof ServerPlayer serverPlayer) {
			// A false result from Books.grant is treated as "already known", and only a successful
			// grant shrinks the held stack by one.
			if (Books.grant(serverPlayer, book.key)) {
				player.getItemInHand(hand).shrink(1);
				return InteractionResult.SUCCESS_SERVER;
			}
			Network.toast(serverPlayer, Network.TOAST_WARN, "elnofen.class.toast.book_known",
					"elnofen.class.toast.book_known.text", Component.translatable(book.nameKey()));
			return InteractionResult.CONSUME;
		}
		// On the client nothing changes here, because granting and consuming happen only in the
		// server branch.
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
			Consumer<Component> lines, TooltipFlag flag) {
		lines.accept(Component.translatable(book.loreKey()).withColor(0xB0B0B0));
		lines.accept(Component.translatable("elnofen.item.book.opens",
				Component.translatable(book.sectorKey())).withColor(book.color & 0xFFFFFF));
		for (SkillNode node : Books.nodes(book.key)) {
			lines.accept(Component.literal("  ").append(Component.translatable(node.nameKey()))
					.withColor(book.color & 0xFFFFFF));
		}
		lines.accept(Component.translatable("elnofen.item.book.use").withColor(0x9A9A9A));
	}
}
