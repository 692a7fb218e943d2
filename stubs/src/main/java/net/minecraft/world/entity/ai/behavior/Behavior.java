// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

public abstract class Behavior<E extends net.minecraft.world.entity.LivingEntity> implements BehaviorControl<E> {
    public enum Status {
        ;
    }
}
