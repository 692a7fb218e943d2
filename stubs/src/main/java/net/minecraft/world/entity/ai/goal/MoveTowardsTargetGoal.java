// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.goal;

public class MoveTowardsTargetGoal extends Goal {
}
