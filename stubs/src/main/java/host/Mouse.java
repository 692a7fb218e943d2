// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
// Console words for the player's mouse, through the block, item and entity methods and Forge events the game uses,
// and for his clicks on the death screen and in an open menu.
package host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

final class Mouse {
    private static final String USAGE = "use | click|hit|break <x y z> | place <x y z> <block> | interact|attack [<entityId>] | respawn | shift <slot> | trade <offer> | close";

    private Mouse() {
    }

    /** Runs the line when it is a mouse word; false when it is not one (then it is a command). */
    static boolean run(ServerPlayer player, String line) {
        String[] w = line.split("\\s+");
        if (screen(player, w)) return true;
        int args = switch (w[0]) {
            case "use" -> 0;
            case "click", "hit", "break" -> 3;
            case "place" -> 4;
            case "interact", "attack" -> 1;
            default -> -1;
        };
        if (args < 0) return false;
        if (args == 1 && w.length == 1) {
            // No id given: what the player sees around it, with the ids to use.
            for (Entity e : player.level().getEntities(player, player.getBoundingBox().inflate(16.0), Entity::isAlive))
                say(String.format(java.util.Locale.ROOT, "#%d %s '%s' %.1f blocks", e.getId(), e.getType(), e.getName().getString(), e.distanceTo(player)));
            return true;
        }
        if (w.length != args + 1) {
            say("usage: " + USAGE);
            return true;
        }
        ServerLevel level = player.level();
        try {
            if (args == 1) entity(player, w[0], level.getEntity(Integer.parseInt(w[1])));
            else if (args >= 3) block(player, level, w, new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            else say("use: " + player.getMainHandItem().getItem().use(level, player, InteractionHand.MAIN_HAND));
        } catch (NumberFormatException e) {
            say("usage: " + USAGE);
        }
        return true;
    }

    /** The death screen's respawn button, and a shift-click, a trade or Esc in an open menu; false when the line is none of them. */
    private static boolean screen(ServerPlayer player, String[] w) {
        AbstractContainerMenu menu = player.containerMenu;
        switch (w[0]) {
            case "respawn" -> {
                // As the server takes the button: only a dead player respawns.
                if (player.getHealth() > 0.0F) say("respawn: " + player.getScoreboardName() + " is alive");
                else {
                    ServerPlayer p = player.server.getPlayerList().respawn(player);
                    say("respawn: " + p.getScoreboardName() + " at " + p.blockPosition().toShortString());
                }
            }
            case "close" -> {
                if (menu == null) say("close: no menu open");
                else {
                    player.closeContainer();
                    say("close: menu closed");
                }
            }
            case "shift" -> {
                int slot = w.length == 2 && w[1].matches("\\d{1,4}") ? Integer.parseInt(w[1]) : -1;
                if (menu == null) say("shift: no menu open");
                else if (slot < 0 || slot >= menu.slots.size()) say("usage: shift <slot 0-" + (menu.slots.size() - 1) + ">");
                else {
                    // As the game's shift-click: moved again while the slot keeps the same item.
                    say("shift #" + slot + " " + menu.slots.get(slot).getItem());
                    for (ItemStack moved = menu.quickMoveStack(player, slot); !moved.isEmpty()
                            && ItemStack.isSameItem(menu.slots.get(slot).getItem(), moved); moved = menu.quickMoveStack(player, slot)) {
                    }
                    player.showMenu();
                }
            }
            case "trade" -> {
                int offer = w.length == 2 && w[1].matches("\\d{1,4}") ? Integer.parseInt(w[1]) : -1;
                if (!(menu instanceof MerchantMenu trading)) say("trade: no trading menu open");
                else if (offer < 0 || offer >= trading.getMerchant().getOffers().size())
                    say("usage: trade <offer 0-" + (trading.getMerchant().getOffers().size() - 1) + ">");
                else {
                    say("trade " + offer + ": " + trading.trade(player, offer));
                    player.showMenu();
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void block(ServerPlayer player, ServerLevel level, String[] w, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        switch (w[0]) {
            case "click" -> {
                // Right click: the block event, then (nothing on the block taking it) the held item is used.
                if (PlayerInteractEvent.RightClickBlock.BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, Direction.UP)))
                    say("click " + state + ": cancelled");
                else if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest) {
                    // A chest or barrel opens its menu, as the block's own use does in the game.
                    player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ChestMenu(id, inventory, chest, chest.getContainerSize() / 9), state.getBlock().getName()));
                    say("click " + state + ": opened");
                } else say("click " + state + ": use " + player.getMainHandItem().getItem().use(level, player, InteractionHand.MAIN_HAND));
            }
            case "hit" -> {
                if (PlayerInteractEvent.LeftClickBlock.BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP))) {
                    say("hit " + state + ": cancelled");
                    return;
                }
                state.attack(level, pos, player);
                say("hit " + state);
            }
            case "break" -> {
                if (!player.isCreative()) {
                    // Mining: the block's progress per tick, changed by BreakSpeed; nothing breaks at 0.
                    PlayerEvent.BreakSpeed speed = new PlayerEvent.BreakSpeed(player, state, state.getDestroyProgress(player, level, pos), pos);
                    float progress = PlayerEvent.BreakSpeed.BUS.post(speed) ? 0.0F : speed.getNewSpeed();
                    if (state.isAir() || progress <= 0.0F) {
                        say("break " + state + ": it does not give way");
                        return;
                    }
                    say("break " + state + ": mined in " + (int) Math.ceil(1.0F / progress) + " ticks");
                }
                if (BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) say("break " + state + ": cancelled");
                else say("break " + state + ": " + (level.destroyBlock(pos, !player.isCreative(), player, 512) ? "broken" : "nothing broken"));
            }
            default -> {
                Identifier id = Identifier.tryParse(w[4]);
                Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
                if (block == null) {
                    say("place: unknown block " + w[4]);
                    return;
                }
                BlockState placed = block.defaultBlockState();
                if (!level.setBlock(pos, placed, Block.UPDATE_ALL)) {
                    say("place " + placed + ": nothing placed");
                    return;
                }
                // As a block item does: set, setPlacedBy, then the event; a cancelled placement is undone.
                block.setPlacedBy(level, pos, placed, player, new ItemStack(block));
                if (BlockEvent.EntityPlaceEvent.BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, level.getBlockState(pos.below()), player))) {
                    level.setBlock(pos, state, Block.UPDATE_ALL);
                    say("place " + placed + ": cancelled");
                } else say("place " + placed + ": placed");
            }
        }
    }

    private static void entity(ServerPlayer player, String word, Entity target) {
        if (target == null) {
            say(word + ": no such entity");
            return;
        }
        // Player.interactOn and Player.attack fire Forge's EntityInteractSpecific and AttackEntityEvent themselves.
        if (word.equals("interact")) {
            say("interact " + target + ": " + player.interactOn(target, InteractionHand.MAIN_HAND));
        } else {
            player.attack(target);
            say("attack " + target + (target instanceof LivingEntity living ? ": health " + living.getHealth() : ""));
        }
    }

    private static void say(String text) { System.out.println("* " + text); }
}
