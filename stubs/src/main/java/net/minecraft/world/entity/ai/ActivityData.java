// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.schedule.Activity;

/** An activity's behaviours (priority = first priority + index) and the memories it requires. */
public class ActivityData<E extends LivingEntity> {
    final Activity activity;
    final int firstPriority;
    final List<? extends BehaviorControl<? super E>> behaviours;
    final Map<MemoryModuleType<?>, MemoryStatus> requirements;

    private ActivityData(Activity activity, int firstPriority, List<? extends BehaviorControl<? super E>> behaviours,
            Map<MemoryModuleType<?>, MemoryStatus> requirements) {
        this.activity = activity;
        this.firstPriority = firstPriority;
        this.behaviours = behaviours;
        this.requirements = requirements;
    }

    public static <E extends LivingEntity> ActivityData<E> create(Activity activity, int firstPriority,
            List<? extends BehaviorControl<? super E>> behaviours) {
        return new ActivityData<>(activity, firstPriority, behaviours, Map.of());
    }

    public static <E extends LivingEntity> ActivityData<E> create(Activity activity, int firstPriority,
            List<? extends BehaviorControl<? super E>> behaviours, MemoryModuleType<?> requiredMemory) {
        return new ActivityData<>(activity, firstPriority, behaviours, Map.of(requiredMemory, MemoryStatus.VALUE_PRESENT));
    }
}
