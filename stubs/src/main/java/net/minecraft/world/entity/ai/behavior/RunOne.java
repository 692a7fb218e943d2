// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.mojang.datafixers.util.Pair;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/**
 * On start tries its children in a weighted random order until one starts; runs while any child
 * runs, ticking the running ones.
 */
public class RunOne<E extends LivingEntity> implements BehaviorControl<E> {
    private final List<Pair<? extends BehaviorControl<? super E>, Integer>> children;
    private Behavior.Status status = Behavior.Status.STOPPED;

    public RunOne(List<Pair<? extends BehaviorControl<? super E>, Integer>> children) {
        this.children = children;
    }

    @Override public Behavior.Status getStatus() { return status; }
    @Override public Set<MemoryModuleType<?>> getRequiredMemories() { return Set.of(); }

    @Override
    public boolean tryStart(ServerLevel level, E entity, long gameTime) {
        status = Behavior.Status.RUNNING;
        for (BehaviorControl<? super E> b : weightedOrder(level.getRandom()))
            if (b.getStatus() == Behavior.Status.STOPPED && b.tryStart(level, entity, gameTime)) break;
        return true;
    }

    private List<BehaviorControl<? super E>> weightedOrder(RandomSource random) {
        List<Pair<? extends BehaviorControl<? super E>, Integer>> left = new ArrayList<>(children);
        List<BehaviorControl<? super E>> order = new ArrayList<>();
        while (!left.isEmpty()) {
            int total = 0;
            for (Pair<? extends BehaviorControl<? super E>, Integer> p : left) total += p.getSecond();
            int pick = total > 0 ? random.nextInt(total) : 0, i = 0;
            while (i < left.size() - 1 && (pick -= left.get(i).getSecond()) >= 0) i++;
            order.add(left.remove(i).getFirst());
        }
        return order;
    }

    @Override
    public void tickOrStop(ServerLevel level, E entity, long gameTime) {
        boolean running = false;
        for (Pair<? extends BehaviorControl<? super E>, Integer> p : children) {
            BehaviorControl<? super E> b = p.getFirst();
            if (b.getStatus() == Behavior.Status.RUNNING) {
                b.tickOrStop(level, entity, gameTime);
                running |= b.getStatus() == Behavior.Status.RUNNING;
            }
        }
        if (!running) doStop(level, entity, gameTime);
    }

    @Override
    public void doStop(ServerLevel level, E entity, long gameTime) {
        status = Behavior.Status.STOPPED;
        for (Pair<? extends BehaviorControl<? super E>, Integer> p : children)
            if (p.getFirst().getStatus() == Behavior.Status.RUNNING) p.getFirst().doStop(level, entity, gameTime);
    }

    @Override
    public String debugString() {
        return getClass().getSimpleName();
    }
}
