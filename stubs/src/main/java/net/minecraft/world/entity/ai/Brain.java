// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai;

public class Brain<E extends net.minecraft.world.entity.LivingEntity> {
    public static class Packed {
    }
    public static class Provider<E extends net.minecraft.world.entity.LivingEntity> {
    }
}
