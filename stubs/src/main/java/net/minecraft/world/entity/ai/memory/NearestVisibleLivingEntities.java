// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.memory;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;

/** The sensed entities, nearest first, that the owner can see. */
public class NearestVisibleLivingEntities {
    private final List<LivingEntity> visible;

    public NearestVisibleLivingEntities(LivingEntity owner, List<LivingEntity> nearest) {
        this.visible = nearest.stream().filter(e -> owner.hasLineOfSight(e)).toList();
    }

    public Optional<LivingEntity> findClosest(Predicate<LivingEntity> predicate) {
        for (LivingEntity e : visible) if (predicate.test(e)) return Optional.of(e);
        return Optional.empty();
    }

    public List<LivingEntity> nearbyEntities() {
        return visible;
    }
}
