// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something a player can open a menu of: a title and a way to build the menu. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
