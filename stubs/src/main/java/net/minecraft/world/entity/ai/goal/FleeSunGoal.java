// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.goal;

/** A vanilla mob goal; the code only tests goals against this type. */
public abstract class FleeSunGoal extends Goal {
}
