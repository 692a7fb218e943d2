// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.sensing.Sensor;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Memories (with a time to live counted in brain ticks), sensors, and behaviours grouped by
 * activity. Each tick: expired memories go, sensors run, every stopped behaviour of the core and
 * the active activity tries to start in priority order, then every running behaviour of any
 * activity ticks or stops. Any memory type may be used; one never set reads as absent.
 */
public class Brain<E extends LivingEntity> {
    private static final class Memory {
        final Object value;
        long timeToLive;

        Memory(Object value, long timeToLive) {
            this.value = value;
            this.timeToLive = timeToLive;
        }
    }

    private final Map<MemoryModuleType<?>, Memory> memories = new HashMap<>();
    private final List<Sensor<? super E>> sensors = new ArrayList<>();
    private final TreeMap<Integer, Map<Activity, List<BehaviorControl<? super E>>>> byPriority = new TreeMap<>();
    private final Map<Activity, Map<MemoryModuleType<?>, MemoryStatus>> requirements = new HashMap<>();
    private final Set<Activity> coreActivities = Set.of(Activity.CORE);
    private final Set<Activity> activeActivities = new LinkedHashSet<>(coreActivities);

    public Brain() {
    }

    /** A saved brain state; memories are not kept across saves here. */
    public static class Packed {
        public Packed() {
        }
    }

    public static class Provider<E extends LivingEntity> {
        private final Collection<? extends SensorType<? extends Sensor<? super E>>> sensorTypes;
        private final Function<E, List<ActivityData<E>>> activities;

        Provider(Collection<? extends SensorType<? extends Sensor<? super E>>> sensorTypes,
                Function<E, List<ActivityData<E>>> activities) {
            this.sensorTypes = sensorTypes;
            this.activities = activities;
        }

        /** A fresh brain with new sensor and behaviour instances for this entity, idle at first. */
        public Brain<E> makeBrain(E entity, Packed packed) {
            Brain<E> brain = new Brain<>();
            for (SensorType<? extends Sensor<? super E>> type : sensorTypes) brain.sensors.add(type.create());
            for (ActivityData<E> data : activities.apply(entity)) brain.addActivity(data);
            brain.setActiveActivity(Activity.IDLE);
            return brain;
        }
    }

    public static <E extends LivingEntity> Provider<E> provider(
            Collection<? extends SensorType<? extends Sensor<? super E>>> sensorTypes,
            Function<E, List<ActivityData<E>>> activities) {
        return new Provider<>(sensorTypes, activities);
    }

    private void addActivity(ActivityData<E> data) {
        int priority = data.firstPriority;
        for (BehaviorControl<? super E> b : data.behaviours)
            byPriority.computeIfAbsent(priority++, p -> new LinkedHashMap<>())
                    .computeIfAbsent(data.activity, a -> new ArrayList<>()).add(b);
        requirements.put(data.activity, data.requirements);
    }

    // ---- memories ----

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        // A memory type that was never set reads as empty here. Minecraft's Brain throws
        // IllegalStateException when it fetches a memory type not registered for that brain.
        Memory m = memories.get(type);
        return m == null ? Optional.empty() : Optional.of((U) m.value);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        return switch (status) {
            case VALUE_PRESENT -> hasMemoryValue(type);
            case VALUE_ABSENT -> !hasMemoryValue(type);
            // In this stub, REGISTERED always holds, and VALUE_ABSENT holds for any type never
            // set. Minecraft's Brain answers false for every status when the type is not
            // registered with the brain.
            case REGISTERED -> true;
        };
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        memories.remove(type);
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        setMemoryWithExpiry(type, value, Long.MAX_VALUE);
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        setMemory(type, value.orElse(null));
    }

    /** Null values and empty collections erase the memory. */
    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long timeToLive) {
        if (value == null || value instanceof Collection<?> c && c.isEmpty()) memories.remove(type);
        else memories.put(type, new Memory(value, timeToLive));
    }

    // ---- activities ----

    public void setActiveActivityToFirstValid(List<Activity> activities) {
        for (Activity a : activities) {
            if (activityRequirementsAreMet(a)) {
                setActiveActivity(a);
                return;
            }
        }
    }

    private boolean activityRequirementsAreMet(Activity activity) {
        Map<MemoryModuleType<?>, MemoryStatus> req = requirements.get(activity);
        if (req == null) return false;
        for (Map.Entry<MemoryModuleType<?>, MemoryStatus> e : req.entrySet())
            if (!checkMemory(e.getKey(), e.getValue())) return false;
        return true;
    }

    private void setActiveActivity(Activity activity) {
        // An activity that was never added is ignored here. Switching activities keeps every
        // memory, whereas Minecraft also erases the memories tied to the activity being left.
        if (activeActivities.contains(activity) || !requirements.containsKey(activity)) return;
        activeActivities.clear();
        activeActivities.addAll(coreActivities);
        activeActivities.add(activity);
    }

    public Optional<Activity> getActiveNonCoreActivity() {
        for (Activity a : activeActivities) if (!coreActivities.contains(a)) return Optional.of(a);
        return Optional.empty();
    }

    // ---- ticking ----

    public void tick(ServerLevel level, E entity) {
        forgetOutdatedMemories();
        for (Sensor<? super E> sensor : sensors) sensor.tick(level, entity);
        long now = level.getGameTime();
        for (Map<Activity, List<BehaviorControl<? super E>>> byActivity : byPriority.values())
            for (Map.Entry<Activity, List<BehaviorControl<? super E>>> e : byActivity.entrySet())
                if (activeActivities.contains(e.getKey()))
                    for (BehaviorControl<? super E> b : e.getValue())
                        if (b.getStatus() == Behavior.Status.STOPPED) b.tryStart(level, entity, now);
        for (Map<Activity, List<BehaviorControl<? super E>>> byActivity : byPriority.values())
            for (List<BehaviorControl<? super E>> list : byActivity.values())
                for (BehaviorControl<? super E> b : list)
                    if (b.getStatus() == Behavior.Status.RUNNING) b.tickOrStop(level, entity, now);
    }

    private void forgetOutdatedMemories() {
        Iterator<Memory> it = memories.values().iterator();
        while (it.hasNext()) {
            Memory m = it.next();
            if (m.timeToLive != Long.MAX_VALUE && --m.timeToLive <= 0) it.remove();
        }
    }

    public List<BehaviorControl<? super E>> getRunningBehaviors() {
        List<BehaviorControl<? super E>> running = new ArrayList<>();
        for (Map<Activity, List<BehaviorControl<? super E>>> byActivity : byPriority.values())
            for (List<BehaviorControl<? super E>> list : byActivity.values())
                for (BehaviorControl<? super E> b : list)
                    if (b.getStatus() == Behavior.Status.RUNNING) running.add(b);
        return running;
    }

    public void stopAll(ServerLevel level, E entity) {
        long now = level.getGameTime();
        for (BehaviorControl<? super E> b : getRunningBehaviors()) b.doStop(level, entity, now);
    }
}
