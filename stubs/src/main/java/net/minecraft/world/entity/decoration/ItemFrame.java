// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.decoration;

public class ItemFrame extends net.minecraft.world.entity.Entity {
}
