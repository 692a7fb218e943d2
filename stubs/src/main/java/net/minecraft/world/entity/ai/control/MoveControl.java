// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.control;

public class MoveControl<T extends net.minecraft.world.entity.Mob> {
}
