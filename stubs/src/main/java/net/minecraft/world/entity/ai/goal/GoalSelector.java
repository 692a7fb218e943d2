// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Runs goals by priority (lower first). A goal starts when canUse holds and each of its flags is
 * free or held by an interruptable goal of a strictly higher priority number, which is stopped;
 * a running goal stops when canContinueToUse fails.
 */
public class GoalSelector {
    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (Entry e : List.copyOf(entries)) {
            if (!filter.test(e.goal)) continue;
            if (e.running) stop(e);
            entries.remove(e);
        }
    }

    /** Stops goals that cannot go on, starts those that can, then ticks every running goal. */
    public void tick() {
        for (Entry e : List.copyOf(entries)) if (e.running && !e.goal.canContinueToUse()) stop(e);
        List<Entry> byPriority = new ArrayList<>(entries);
        byPriority.sort(Comparator.comparingInt(e -> e.priority));
        for (Entry e : byPriority) {
            if (e.running || !entries.contains(e) || !flagsFree(e) || !e.goal.canUse()) continue;
            for (Goal.Flag f : e.goal.getFlags()) {
                Entry holder = locks.get(f);
                if (holder != null) stop(holder);
                locks.put(f, e);
            }
            e.running = true;
            e.goal.start();
        }
        tickRunningGoals(true);
    }

    /** Ticks running goals: all of them, or only those that need an update every tick. */
    public void tickRunningGoals(boolean all) {
        for (Entry e : List.copyOf(entries))
            if (e.running && (all || e.goal.requiresUpdateEveryTick())) e.goal.tick();
    }

    private boolean flagsFree(Entry e) {
        for (Goal.Flag f : e.goal.getFlags()) {
            Entry holder = locks.get(f);
            if (holder != null && (holder.priority <= e.priority || !holder.goal.isInterruptable())) return false;
        }
        return true;
    }

    private void stop(Entry e) {
        e.running = false;
        locks.values().removeIf(h -> h == e);
        e.goal.stop();
    }
}
