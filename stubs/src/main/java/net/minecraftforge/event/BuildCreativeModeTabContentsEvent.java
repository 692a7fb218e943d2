// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.event;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Fired once per creative tab so that mods add their items to it. */
public class BuildCreativeModeTabContentsEvent {
    public static EventBus<BuildCreativeModeTabContentsEvent> getBus(BusGroup group) { return EventBus.create(group, BuildCreativeModeTabContentsEvent.class); }
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab tab;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey, CreativeModeTab tab) {
        this.tabKey = tabKey;
        this.tab = tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    public CreativeModeTab getTab() { return tab; }

    public void accept(ItemStack stack) { tab.getDisplayItems().add(stack); }

    public void accept(Item item) { accept(new ItemStack(item)); }

    public void accept(Supplier<? extends Item> item) { accept(item.get()); }
}
