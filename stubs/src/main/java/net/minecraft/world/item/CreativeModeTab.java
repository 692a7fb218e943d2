// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** A creative inventory tab: a title and the stacks shown in it. */
public class CreativeModeTab {
    private final Component title;
    private final List<ItemStack> items = new ArrayList<>();

    public CreativeModeTab(Component title) { this.title = title; }

    public Component getDisplayName() { return title; }

    public List<ItemStack> getDisplayItems() { return items; }
}
