/*
 * Sends sappers, guards, knights and captains to break siege blocks listed in the colony runtime
 * within 16 blocks of the altar, during an alarm or within 600 ticks after it ends. The start
 * check chooses a block with pick, which also prunes the shared siegeBlocks set, and records a
 * demolishUntil deadline keyed by entity id; demolishing reads that deadline and stop removes it.
 * tick walks until the block is in reach, then adds dig progress up to Hazards.digTicks. At that
 * point it breaks the block without drops, or only drops it from the list when Vertical reports it
 * unbreakable.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.WarVillager;

/**
 * Сносит осадные блоки возле алтаря колонии.
 */
public final class DemolishBehavior
        extends Behavior<WarVillager> {

    /**
     * Target chosen by the start check; stop sets it to null.
     */
    private BlockPos block;
    private int progress;
    /**
     * Walking ticks without progress as counted by BehaviorHelper.stuckTicks; canStillUse gives up
     * at 200.
     */
    private int stuck;
    /**
     * One-element holder for the last position, passed to stuckTicks together with stuck.
     */
    private final net.minecraft.world.phys.Vec3[] lastPos =
            new net.minecraft.world.phys.Vec3[1];
    /**
     * Set once the target is broken or dropped as unbreakable, which ends the run through
     * canStillUse.
     */
    private boolean done;

    public DemolishBehavior() {
        // Runs only while there is no attack target, for 100 to 1200 ticks.
        super(Map.of(
                MemoryModuleType.ATTACK_TARGET,
                MemoryStatus.VALUE_ABSENT),
                100, 1200);
    }

    /**
     * Shared by the start and continue checks, so a job change, panic, retreat, sleep or other
     * work ends a run that is under way.
     */
    private static boolean applies(WarVillager v) {
        Job job = v.getJob();
        return (job == Job.SAPPER || job == Job.GUARD
                || job == Job.KNIGHT || job == Job.CAPTAIN)
                && !v.isPanicking() && !v.isRetreating()
                && !v.isSleeping()
                && !BehaviorHelper.busy(v);
    }

    @Override
    protected boolean checkExtraStartConditions(
            ServerLevel level, WarVillager v) {
        // Проверка раз в 20 тиков мозга.
        if ((v.brainTicks() % 20) != 7 || !applies(v)
                || !ru.elnofen.core.colony
                .Balance.mobGriefing()) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null || colony.destroyed
                || colony.altarPos == null) {
            return false;
        }
        // Без тревоги не сносим, если после неё прошло больше 30 с
        // или житель стоит на посту.
        long now = level.getGameTime();
        // Example: the alarm ended at tick 1000 and now is 1500, so 500 ≤ 600 and the villager may
        // start unless it stands on a guard post.
        if (!colony.alarmActive(now)
                && (now - colony.alarmEndedTick > 600
                || ru.elnofen.core.colony
                .GuardPosts.onPost(colony, v))) {
            return false;
        }
        ColonyRuntime runtime =
                ColonyManager.get().runtime(colony);
        // Also needs a non-empty siege list and the Forge mob griefing event to allow this entity.
        if (runtime.siegeBlocks.isEmpty()
                || !net.minecraftforge.event.ForgeEventFactory
                .getMobGriefingEvent(level, v)) {
            return false;
        }
        this.block = pick(level, colony, runtime, v);
        if (this.block != null) {
            // The villager counts as demolishing for 600 ticks, or until stop removes the entry.
            runtime.demolishUntil.put(v.getId(),
                    level.getGameTime() + 600L);
        }
        return this.block != null;
    }

    private static BlockPos pick(ServerLevel level,
            ColonyState colony, ColonyRuntime runtime,
            WarVillager v) {
        // At most three candidates are tried, one per pass.
        for (int i = 0; i < 3; i++) {
            BlockPos best = null;
            double bestScore = Double.MAX_VALUE;
            // An explicit iterator lets air entries be removed from the shared set during the
            // scan.
            var it = runtime.siegeBlocks.iterator();
            while (it.hasNext()) {
                BlockPos p = it.next();
                if (!ColonyManager.isLoaded(level, p)) {
                    continue;
                }
                // Воздух — блок уже снесён, убираем из списка.
                if (level.getBlockState(p).isAir()) {
                    it.remove();
                    continue;
                }
                if (!p.closerThan(colony.altarPos, 16)) {
                    continue;
                }
                // Ближние и стоящие выше алтаря блоки в приоритете.
                double score = p.distSqr(v.blockPosition())
                        - (p.getY() - colony.altarPos.getY()) * 16.0;
                if (score < bestScore) {
                    bestScore = score;
                    best = p;
                }
            }
            if (best == null) {
                return null;
            }
            // Не сносимый — убираем из списка и ищем следующий.
            if (demolishable(level, colony, best)) {
                return best;
            }
            // Removing the rejected block makes the next pass pick a different one; after three
            // rejections pick returns null even if entries remain.
            runtime.siegeBlocks.remove(best);
        }
        return null;
    }

    /** Блок можно снести: твёрдый, не особо прочный, не алтарь,
     * все соседи загружены и без жидкости. */
    private static boolean demolishable(ServerLevel level,
            ColonyState colony, BlockPos p) {
        var s = level.getBlockState(p);
        if (!s.isSolid()
                || s.is(net.minecraft.world.level.block.Blocks.BEDROCK)
                || s.is(net.minecraft.world.level.block.Blocks.OBSIDIAN)
                || s.is(net.minecraft.world.level.block.Blocks.CRYING_OBSIDIAN)
                || s.is(net.minecraft.tags.BlockTags.WITHER_IMMUNE)
                || s.is(ru.elnofen.core.WarPlatform.ALTAR_BLOCK.get())) {
            return false;
        }
        float hardness = s.getDestroySpeed(level, p);
        // A negative hardness marks a block that cannot be broken; anything harder than 30 is also
        // left alone.
        if (hardness < 0 || hardness > 30.0f) {
            return false;
        }
        // Рядом жидкость или незагруженный чанк — не трогаем.
        net.minecraft.core.BlockPos.MutableBlockPos adj =
                new net.minecraft.core.BlockPos.MutableBlockPos();
        // Checks all six neighbours.
        for (net.minecraft.core.Direction d
                : net.minecraft.core.Direction.values()) {
            adj.setWithOffset(p, d);
            if (!ColonyManager.isLoaded(level, adj)
                    || !level.getFluidState(adj).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Занят ли житель сносом: срок ещё не истёк.
     */
    public static boolean demolishing(ColonyState colony,
            WarVillager v, long gameTime) {
        if (colony == null) {
            return false;
        }
        ColonyRuntime r = ColonyManager.get().runtime(colony);
        Long until = r.demolishUntil.get(v.getId());
        if (until == null) {
            return false;
        }
        // Expired entries are removed lazily when queried.
        if (until <= gameTime) {
            r.demolishUntil.remove(v.getId());
            return false;
        }
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v,
            long gameTime) {
        progress = 0;
        stuck = 0;
        done = false;
        // Seeds the stuck detection with the starting position.
        this.lastPos[0] = v.position();
        BehaviorHelper.walkToNow(v, block, 0.65f, 2);
        v.setMood(ru.elnofen.core.entity.Mood.ANGRY,
                40);
    }

    @Override
    protected boolean canStillUse(ServerLevel level,
            WarVillager v, long gameTime) {
        // Also ends once the target becomes air, for example when something else broke it.
        return !done && block != null && applies(v)
                && stuck < 200
                && ColonyManager.isLoaded(level, block)
                && !level.getBlockState(block).isAir();
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v,
            long gameTime) {
        net.minecraft.world.phys.Vec3 center =
                net.minecraft.world.phys.Vec3
                        .atCenterOf(block);
        // Далеко — идём к блоку.
        if (v.getEyePosition().distanceToSqr(center)
                > 12.25) {
            stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
            BehaviorHelper.walkTo(v, block, 0.65f, 2);
            return;
        }
        v.getBrain().eraseMemory(
                MemoryModuleType.WALK_TARGET);
        v.getLookControl().setLookAt(center);
        var state = level.getBlockState(block);
        progress++;
        // The total is recomputed every tick, so changes to the block or villager take effect
        // mid-dig.
        int total = ru.elnofen.core.ai.Hazards
                .digTicks(level, v, block, state);
        if (progress % 6 == 0) {
            v.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, block,
                    state.getSoundType().getHitSound(),
                    SoundSource.HOSTILE, 0.8f, 1.0f);
            ru.elnofen.core.ai.behavior.util.WorkFx
                    .hit(level, v, block, state);
            ru.elnofen.core.ai.behavior.util.WorkFx
                    .puff(level, v,
                            net.minecraft.core.particles
                                    .ParticleTypes.CLOUD,
                            block.getX() + 0.5D,
                            block.getY() + 0.7D,
                            block.getZ() + 0.5D,
                            1, 0.3D, 0.2D, 0.3D, 0.01D);
        }
        ru.elnofen.core.ai.behavior.util.WorkFx
                .crack(level, v, block, progress, total);
        // Breakability is checked only once progress reaches the total, so an unbreakable block
        // still shows a full dig before it is dropped from the list.
        if (progress >= total
                && ru.elnofen.core.ai.Vertical
                .unbreakable(level, block, state)) {
            // Неразрушаемый блок — снимаем его с осадного списка.
            level.destroyBlockProgress(v.getId(), block, -1);
            ColonyState owner =
                    ColonyManager.colonyOf(v);
            if (owner != null) {
                ColonyManager.get().runtime(owner)
                        .siegeBlocks.remove(block);
            }
            done = true;
        } else if (progress >= total) {
            level.destroyBlockProgress(v.getId(), block, -1);
            // Breaks the block with no drops, naming the villager as the breaker.
            level.destroyBlock(block, false, v, 512);
            ColonyState colony =
                    ColonyManager.colonyOf(v);
            if (colony != null) {
                ColonyManager.get().runtime(colony)
                        .siegeBlocks.remove(block);
                colony.stat(
                        "siege_blocks_cleared", 1);
            }
            v.addXp(1);
            done = true;
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v,
            long gameTime) {
        if (block != null) {
            // Clears the crack overlay, the target, the demolishing deadline and the walk target
            // however the run ended.
            level.destroyBlockProgress(v.getId(), block, -1);
        }
        block = null;
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony != null) {
            ColonyManager.get().runtime(colony)
                    .demolishUntil.remove(v.getId());
        }
        v.getBrain().eraseMemory(
                MemoryModuleType.WALK_TARGET);
    }
}
