/*
 * Keeps war party members searching around a spot for a short time after an alarm has ended. The
 * start check picks the anchor (the last known player position, or the altar) and start then
 * stores that alarm's end tick in the searched field. That stored tick stops the same villager
 * from searching twice for one alarm, and it also bounds the run, because canStillUse allows at
 * most 400 ticks after the alarm ended. Each tick walks short legs to random surface points near
 * the anchor and glances in random directions, and stop clears the walk target.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * After an alarm ends, war party members close to the last known player position
 * ({@code altarPos} otherwise) search the area around it for a while.
 */
public final class SearchBehavior extends Behavior<WarVillager> {
    /**
     * Set only by checkExtraStartConditions just before it returns true, so every run uses the
     * anchor chosen at its own start.
     */
    private BlockPos anchor;
    private BlockPos target;
    private int ticks;
    /**
     * Alarm end tick that this instance last searched for. It starts at -1, and negative end ticks
     * are rejected below anyway.
     */
    private long searched = -1;

    public SearchBehavior() {
        // Runs only while the brain holds no attack target, for a run length between 200 and 400
        // ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 200, 400);
    }

    @Override
    protected boolean checkExtraStartConditions(final ServerLevel level, final WarVillager body) {
        // Only every 10 brain ticks and only for war party members.
        if (body.brainTicks() % 10 != 0 || !body.getJob().isWarParty()) {
            return false;
        }
        if (body.isOnDuty() || body.isPanicking() || body.isRetreating() || BehaviorHelper.busy(body)) {
            return false;
        }
        if (Pursuit.chasing(body)) {
            // Already in pursuit.
            return false;
        }
        final ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.destroyed || colony.warActive()) {
            return false;
        }
        final long now = level.getGameTime();
        if (colony.alarmActive(now)) {
            return false;
        }
        // Either no alarm has ended yet, or this villager already searched after this same alarm
        // end.
        if (colony.alarmEndedTick < 0 || colony.alarmEndedTick == this.searched) {
            return false;
        }
        // Search only within 400 ticks after the alarm ended.
        if (now - colony.alarmEndedTick > 400L) {
            return false;
        }
        // Villagers more than 48 blocks from this point do not join the search.
        final BlockPos hint = colony.lastPlayerPos != null ? colony.lastPlayerPos : colony.altarPos;
        if (!body.blockPosition().closerThan(hint, 48.0)) {
            return false;
        }
        this.anchor = hint;
        return true;
    }

    @Override
    protected void start(final ServerLevel level, final WarVillager body, final long gameTime) {
        final ColonyState colony = ColonyManager.colonyOf(body);
        // Storing the alarm end tick, not the start time, makes the window in canStillUse count
        // from the alarm's end. For example, an alarm that ended at 1000 and a search that starts
        // at 1300 allow searching until tick 1400 at the latest.
        this.searched = colony != null ? colony.alarmEndedTick : gameTime;
        this.ticks = 0;
        body.setMood(Mood.QUESTION, 60);
        leg(level, body);
    }

    @Override
    protected boolean canStillUse(final ServerLevel level, final WarVillager body, final long gameTime) {
        final ColonyState colony = ColonyManager.colonyOf(body);
        return colony != null
                && !colony.destroyed
                && !colony.alarmActive(gameTime)
                && !colony.warActive()
                && !body.isPanicking()
                && !body.isRetreating()
                && !BehaviorHelper.busy(body)
                && gameTime - this.searched <= 400L;
    }

    @Override
    protected void tick(final ServerLevel level, final WarVillager body, final long gameTime) {
        this.ticks++;
        // Within 2 blocks of the current leg point counts as having reached it.
        final boolean here = this.target != null && body.blockPosition().closerThan(this.target, 2.0);
        // New leg every 60 ticks, or sooner once the current spot is reached.
        if (this.ticks % 60 == 0 || (here && this.ticks % 20 == 0)) {
            leg(level, body);
        }
        // Look around in a random direction.
        if (this.ticks % 25 == 0) {
            final float a = body.getRandom().nextFloat() * (float) (Math.PI * 2);
            body.getLookControl()
                    .setLookAt(
                            body.getX() + Mth.cos(a) * 8.0f,
                            body.getEyeY(),
                            body.getZ() + Mth.sin(a) * 8.0f);
        }
        if (this.ticks % 100 == 0) {
            body.setMood(Mood.QUESTION, 40);
        }
    }

    private void leg(final ServerLevel level, final WarVillager body) {
        // The radius is 2 to 8 blocks. The shared jitter helper puts the point on the surface
        // heightmap when the chunk is loaded, and otherwise keeps the anchor's height.
        this.target = ScoutBehavior.jitter(level, this.anchor, 2 + body.getRandom().nextInt(7));
        BehaviorHelper.walkToNow(body, this.target, 0.6F, 1);
    }

    @Override
    protected void stop(final ServerLevel level, final WarVillager body, final long gameTime) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.target = null;
    }
}
