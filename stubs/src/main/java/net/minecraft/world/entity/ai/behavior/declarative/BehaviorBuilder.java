// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior.declarative;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.behavior.OneShot;

/** Building blocks for behaviours. */
public class BehaviorBuilder {
    private BehaviorBuilder() {}

    /** Tries to start the behaviour only when the predicate holds. */
    public static <E extends LivingEntity> OneShot<E> triggerIf(Predicate<E> predicate, BehaviorControl<? super E> behavior) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, E entity, long gameTime) {
                return predicate.test(entity) && behavior.tryStart(level, entity, gameTime);
            }
        };
    }
}
