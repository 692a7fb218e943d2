package ru.elnofen.core.realm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;

/**
 * The realm's shared chest, stored in {@link ColonyState#vault}. While at least one player has it
 * open, all viewers share one {@link Shared} container, and every change is mirrored back into the
 * colony's list.
 */
public final class Vault {
    /**
     * Six rows of nine slots, matching ChestMenu.sixRows.
     */
    public static final int SIZE = 54;

    /** Shared containers of currently opened vaults by colony id. */
    private static final Map<Integer, Shared> OPEN = new HashMap<>();

    private Vault() {
    }

    public static void resetStatics() {
        OPEN.clear();
    }

    /** Drops the shared container of a colony. */
    public static void forget(int colonyId) {
        OPEN.remove(colonyId);
    }

    /** Removes a logging-out player from the viewers of the vault he has open. */
    public static void onLogout(ServerPlayer player) {
        // Only a player whose open menu is backed by a Shared vault is removed.
        if (OPEN.isEmpty() || !(player.containerMenu instanceof ChestMenu menu)
                || !(menu.getContainer() instanceof Shared shared)) {
            return;
        }
        shared.dropViewer(player.getUUID());
    }

    /** Opens the realm vault as a six-row chest. */
    public static void open(ServerPlayer player, ServerLevel level, ColonyState colony) {
        var title = Component.translatable("elnofen.realm.vault.title", colony.displayName());
        // The container is looked up when the menu is built, so all viewers of one colony get the
        // same Shared instance.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.sixRows(id, inventory, shared(level, colony)), title));
    }

    private static Shared shared(ServerLevel level, ColonyState colony) {
        var opened = OPEN.get(colony.id);
        if (opened == null) {
            opened = new Shared(level, colony);
            OPEN.put(colony.id, opened);
        }
        return opened;
    }

    /** Removes trailing empty stacks from the stored list. */
    private static void trim(ColonyState colony) {
        var stored = colony.vault;
        // Only trailing empties are removed; inner empty slots stay so slot positions are kept.
        while (!stored.isEmpty() && stored.get(stored.size() - 1).isEmpty()) {
            stored.remove(stored.size() - 1);
        }
    }

    /** Total count of the item in the vault. */
    public static int count(ColonyState colony, Item item) {
        int total = 0;
        for (var stack : colony.vault) {
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Removes one item of the kind from the vault; returns whether one was found. */
    public static boolean take(ServerLevel level, ColonyState colony, Item item) {
        // While the vault is open, changes go through the container, so viewers see them and
        // setChanged copies them back.
        var opened = OPEN.get(colony.id);
        if (opened != null) {
            for (int i = 0; i < SIZE; i++) {
                var stack = opened.getItem(i);
                if (stack.is(item) && !stack.isEmpty()) {
                    stack.shrink(1);
                    opened.setChanged();
                    return true;
                }
            }
            // The container is authoritative while open; the stored list is not searched.
            return false;
        }
        for (var stack : colony.vault) {
            if (stack.is(item) && !stack.isEmpty()) {
                stack.shrink(1);
                trim(colony);
                ColonyManager.get();
                ColonyManager.markDirty(level);
                return true;
            }
        }
        return false;
    }

    /** Puts a copy of the stack into the vault: merged into a matching stack, else an empty slot, else a new slot up to {@link #SIZE}. */
    public static boolean put(ServerLevel level, ColonyState colony, ItemStack incoming) {
        var opened = OPEN.get(colony.id);
        if (opened != null) {
            // SimpleContainer.addItem keeps the part that fits, so false can still mean a partial
            // insert.
            var leftover = opened.addItem(incoming.copy());
            opened.setChanged();
            return leftover.isEmpty();
        }
        var stack = colony.vault;
        for (var slot : stack) {
            // A stack is merged only when the whole incoming count fits; there is no partial
            // merge.
            if (ItemStack.isSameItemSameComponents(slot, incoming)
                    && slot.getCount() + incoming.getCount() <= slot.getMaxStackSize()) {
                slot.grow(incoming.getCount());
                ColonyManager.get();
                ColonyManager.markDirty(level);
                return true;
            }
        }
        // Empty inner slots, e.g. emptied by take, are reused before appending.
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).isEmpty()) {
                stack.set(i, incoming.copy());
                ColonyManager.get();
                ColonyManager.markDirty(level);
                return true;
            }
        }
        // The list is capped at SIZE so it fits the chest when opened.
        if (stack.size() < Vault.SIZE) {
            stack.add(incoming.copy());
            ColonyManager.get();
            ColonyManager.markDirty(level);
            return true;
        }
        return false;
    }

    /** Container shared by all viewers of an open vault; every change is copied back into {@link ColonyState#vault}. */
    private static final class Shared extends SimpleContainer {
        private final ServerLevel level;
        private final ColonyState colony;
        /** Players currently viewing; the container is dropped from {@link #OPEN} when the last leaves. */
        private final Set<UUID> viewers = new HashSet<>();

        Shared(ServerLevel level, ColonyState colony) {
            super(SIZE);
            this.level = level;
            this.colony = colony;
            // Stacks are copied, so the container and the stored list never share stack objects.
            var wares = List.copyOf(colony.vault);
            // Only the first SIZE stored entries are loaded into the container.
            for (int i = 0; i < Math.min(SIZE, wares.size()); i++) {
                setItem(i, wares.get(i).copy());
            }
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // The whole stored list is rebuilt from the container on every change, then trimmed.
            colony.vault.clear();
            for (int i = 0; i < SIZE; i++) {
                colony.vault.add(getItem(i).copy());
            }
            trim(colony);
            ColonyManager.get();
            ColonyManager.markDirty(level);
        }

        /**
         * ChestMenu calls these when a player opens or closes the chest.
         */
        public void startOpen(ContainerUser user) {
            viewers.add(user.getLivingEntity().getUUID());
        }

        public void stopOpen(ContainerUser user) {
            dropViewer(user.getLivingEntity().getUUID());
        }

        void dropViewer(UUID who) {
            viewers.remove(who);
            // The identity check keeps a Shared that is no longer registered from removing a newer
            // one.
            if (viewers.isEmpty() && OPEN.get(colony.id) == this) {
                OPEN.remove(colony.id);
            }
        }
    }
}
