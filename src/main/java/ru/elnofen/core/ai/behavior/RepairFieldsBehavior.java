/*
 * Lets a farmer drive mobs off the plots of the nearest usable farm. The start check runs its
 * colony and farm search at most once per 100 game ticks. It picks a living, non-riding mob that
 * is not a WarVillager inside the plot box, within 40 blocks of the farm centre. tick walks to the
 * mob and shoves it horizontally away from the farm centre. The run ends when the mob leaves the
 * box or dies, after three shoves, after the stall count reaches 200, or when the farmer's state
 * rules out work. plotsBox is shared through a per-colony cache keyed by building id.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

public final class RepairFieldsBehavior extends Behavior<WarVillager> {
    /**
     * Set by the start check and reused by tick for the plot box and the shove direction; stop
     * does not clear it.
     */
    private Building farm;
    /**
     * The first mob in the entity query's result, not necessarily the nearest.
     */
    private Mob intruder;
    private int shoves;
    private int stuck;
    private final Vec3[] lastPos = new Vec3[1];
    private boolean done;
    /**
     * Advanced only after the job and state checks pass, so those cheap checks still run on every
     * tick.
     */
    private long nextCheck;

    public RepairFieldsBehavior() {
        super(Map.of(), 60, 400);
    }

    /**
     * Коробка грядок фермы по точкам {@link BehaviorHelper#points}; кэшируется в рантайме колонии,
     * пока уровень и начало постройки не изменились.
     */
    static AABB plotsBox(ServerLevel level, ColonyState colony, Building farm) {
        Map<Integer, ColonyRuntime.CachedBox> cache =
                ColonyManager.get().runtime(colony).plotBoxes;
        ColonyRuntime.CachedBox cached = cache.get(farm.id);
        // A cached box is reused only while the farm's level and origin still match what was
        // cached; otherwise it is rebuilt.
        if (cached != null && cached.level() == farm.level
                && cached.origin().equals(farm.origin)) {
            return cached.box();
        }
        List<BlockPos> plots = BehaviorHelper.points(level, colony, farm, "plot");
        if (plots.isEmpty()) {
            // Without plot points the stale entry is dropped, and callers treat null as "nothing
            // to guard".
            cache.remove(farm.id);
            return null;
        }
        AABB box = BehaviorHelper.boxOf(plots);
        cache.put(farm.id, new ColonyRuntime.CachedBox(farm.level, farm.origin, box));
        return box;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long now = level.getGameTime();
        if (now < nextCheck) return false;
        if (body.getJob() != Job.FARMER || body.needsDeposit() || body.isRetreating() || body.isPanicking()
                || BehaviorHelper.busy(body)) return false;
        // Set before the colony lookups, so a failure in any later check still waits 100 ticks.
        nextCheck = now + 100L;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.destroyed || WorkReserve.stopsWork(level, colony, body)) return false;
        farm = colony.nearestUsable(BuildingType.FARM, body.blockPosition());
        if (farm == null || !ColonyManager.isLoaded(level, farm.center())
                || !ColonyManager.isLoaded(level, farm.origin)) {
            return false;
        }
        // слишком далеко от фермы
        if (!farm.center().closerThan(body.blockPosition(), 40)) return false;

        AABB area = plotsBox(level, colony, farm);
        if (area == null) return false;
        List<Mob> found = level.getEntitiesOfClass(Mob.class, area,
                e -> e.isAlive() && !(e instanceof WarVillager) && !e.isPassenger());
        if (found.isEmpty()) return false;
        intruder = found.get(0);
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        done = false;
        shoves = 0;
        stuck = 0;
        lastPos[0] = body.position();
        body.setMood(Mood.ANGRY, 40);
        BehaviorHelper.walkToNow(body, intruder.blockPosition(), 0.6F, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        return !done && body.getJob() == Job.FARMER && !body.needsDeposit() && !body.isRetreating()
                && !body.isPanicking() && !BehaviorHelper.busy(body)
                && colony != null && !WorkReserve.stopsWork(level, colony, body)
                && intruder != null && intruder.isAlive()
                && stuck < 200 && shoves < 3;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || intruder == null) {
            done = true;
            return;
        }
        // чужак ушёл с грядок — задача выполнена
        AABB area = plotsBox(level, colony, farm);
        if (area == null || !area.contains(intruder.position())) {
            done = true;
            return;
        }
        // Outside 2.5 blocks the farmer chases. stuck only grows during this chase, and
        // canStillUse ends the run at 200.
        if (body.distanceToSqr(intruder) > 2.5 * 2.5) {
            stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
            BehaviorHelper.walkToNow(body, intruder.blockPosition(), 0.6F, 1);
            return;
        }
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getLookControl().setLookAt(intruder, 30, 30);
        // The first shove lands on arrival; later ones happen only on game ticks divisible by 20.
        if (shoves == 0 || gameTime % 20 == 0) {
            Vec3 out = intruder.position().subtract(Vec3.atCenterOf(farm.center()));
            // Only the horizontal part is used. Example: an offset of (3, 4) gives len 5 and a
            // push of (0.48, 0.35, 0.64). The 0.01 floor avoids dividing by zero when the mob
            // stands at the centre.
            double len = Math.max(0.01, Math.sqrt(out.x * out.x + out.z * out.z));
            intruder.push(out.x / len * 0.8, 0.35, out.z / len * 0.8);
            // Flags the velocity change so the server sends it to clients.
            intruder.hurtMarked = true;
            body.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_NO,
                    SoundSource.NEUTRAL, 0.9F, 1.2F);
            shoves++;
            // The stat and experience are granted once per run, on the first shove.
            if (shoves == 1) {
                colony.stat("scared_off", 1);
                body.addXp(1);
            }
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        intruder = null;
    }
}
