/*
 * Takes a villager through one burial. A throttled start check picks a pending burial and a free
 * grave within 64 blocks and claims it. Start sends the villager walking there, and tick keeps
 * re-pathing until it is within 2.5 blocks. At the grave it digs for 100 ticks: mourners are
 * called on the first tick, and at tick 60 the sign and slab are placed and the burial is marked
 * done through Burials. The burial and grave fields are set only by the start check and cleared by
 * stop, which also releases the claim.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Burials;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * The undertaker walks to a free grave, digs for a while and marks it with a sign.
 */
public final class BurialBehavior extends Behavior<WarVillager> {

    /**
     * Burial and grave are set together by checkExtraStartConditions and cleared in stop; tick and
     * place rely on both while the behavior runs.
     */
    private Burials.Burial burial;
    private BlockPos grave;
    /**
     * ticks counts every tick since start, digTicks only the ticks spent at the grave, and stuck
     * is the count that canStillUse caps at 300.
     */
    private int ticks, digTicks, stuck;
    private boolean done;
    /**
     * Game time before which the start check returns false at once, so the colony lookups run at
     * most once every 40 ticks.
     */
    private long nextCheck;
    /**
     * Single-element holder for the last sampled position, handed to BehaviorHelper.stuckTicks so
     * it can update it in place.
     */
    private final Vec3[] lastPos = new Vec3[1];

    public BurialBehavior() {
        // Can start only while there is no attack target; the run lasts at least 200 and at most
        // 1400 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 200, 1400);
    }

    /**
     * Healers and scholars may always take a burial. Any other job with the worker flag may take
     * it only after it has waited over 200 ticks, e.g. created at 1000 and checked at 1201.
     */
    private static boolean undertaker(WarVillager body, long waited) {
        Job job = body.getJob();
        if (job == Job.HEALER || job == Job.SCHOLAR) return true;
        return waited > 200L && job.worker; // other workers pitch in after a wait
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long now = level.getGameTime();
        if (now < nextCheck) return false;
        // The next check is scheduled before any early return, so a failed check also waits 40
        // ticks.
        nextCheck = now + 40L;
        if (BehaviorHelper.busy(body) || body.isPanicking() || body.isRetreating() || body.isDisarmed()) return false;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.destroyed || colony.warActive() || colony.alarmActive(now)) return false;
        Burials.Burial pending = Burials.pending(colony, now);
        if (pending == null || !undertaker(body, now - pending.created)) return false;
        BlockPos spot = Burials.freeGrave(level, colony, body);
        if (spot == null) {                 // no free grave: drop the burial
            Burials.done(colony, pending);
            return false;
        }
        // A grave 64 or more blocks away leaves the burial unclaimed and not done, so a closer
        // villager can take it.
        if (!spot.closerThan(body.blockPosition(), 64.0)) return false;
        burial = pending;
        grave = spot;
        // The claim is made only after every check has passed, so a refused start never holds the
        // burial.
        Burials.claim(pending, body, now);
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        done = false;
        ticks = 0;
        digTicks = 0;
        stuck = 0;
        // Seeds the stuck detector with the starting position.
        lastPos[0] = body.position();
        body.setMood(Mood.CRY, 60);
        BehaviorHelper.walkToNow(body, grave, 0.6F, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        // Once this turns false, stop runs and releases the claim; a stuck count of 300 gives up
        // on a grave it cannot reach.
        return !done && !BehaviorHelper.busy(body) && !body.isPanicking() && !body.isRetreating() && stuck < 300;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ticks++;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || grave == null) {
            done = true;
            return;
        }
        // Squared distance to the centre of the grave block at its base height; 6.25 is 2.5 blocks
        // squared.
        double d2 = body.position().distanceToSqr(grave.getX() + 0.5, grave.getY(), grave.getZ() + 0.5);
        if (d2 > 6.25) {
            if (ticks % 10 == 0) {
                // Sampled once per 10 ticks, and each sample adds 9 to what stuckTicks returns,
                // counting towards the cap of 300 in canStillUse.
                stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck) + 9;
                BehaviorHelper.walkTo(body, grave, 0.6F, 1);
            }
            if (stuck >= 100_000) done = true;
            return;
        }
        // Arrived: clear the walk target and stop navigation so the villager stands still while
        // digging.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();
        body.getLookControl().setLookAt(Vec3.atCenterOf(grave));

        // Mourners are called once, on the first tick spent at the grave.
        if (digTicks == 0) Burials.callMourners(level, colony, grave, body);
        digTicks++;
        // A swing and a gravel sound every 12 ticks, five of them before the sign goes up at 60.
        if (digTicks % 12 == 0) {
            body.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, grave, SoundEvents.GRAVEL_HIT, SoundSource.BLOCKS, 0.6F, 0.8F);
        }
        // The sign goes up at 60, and the behavior then lingers until 100 unless place ended it
        // early by setting done.
        if (digTicks == 60) {
            place(level, colony, body);
        } else if (digTicks >= 100) {
            done = true;
        }
    }

    /** Replace the grave marker with a waxed sign, lay a slab beside it and finish the burial. */
    private void place(ServerLevel level, ColonyState colony, WarVillager body) {
        // If the chunk is not loaded, or the spot holds anything but the marker wall or air, it
        // quits without touching blocks and without calling Burials.done.
        if (!ColonyManager.isLoaded(level, grave)) {
            done = true;
            return;
        }
        BlockState old = level.getBlockState(grave);
        if (!old.is(Blocks.MOSSY_COBBLESTONE_WALL) && !old.isAir()) {
            done = true;
            return;
        }
        // Standing sign rotation runs 0 to 15 in sixteenths of a turn, so 8 is half a turn from 0.
        int rot = 8;
        // Flag 3 updates the neighbours and sends the change to clients.
        level.setBlock(grave, Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION, rot), 3);
        if (level.getBlockEntity(grave) instanceof SignBlockEntity sign) {
            Component[] lines = burial.signLines();
            SignText text = new SignText();
            // A sign side holds four lines, so extra lines are dropped and any missing lines stay
            // blank.
            for (int i = 0; i < 4 && i < lines.length; i++) text = text.setMessage(i, lines[i]);
            // true writes the front side; waxing keeps players from editing the text.
            sign.setText(text, true);
            sign.setWaxed(true);
        }
        // A slab on the first open, supported side of the grave.
        for (Direction dir : new Direction[]{Direction.SOUTH, Direction.NORTH, Direction.EAST, Direction.WEST}) {
            BlockPos foot = grave.relative(dir);
            BlockState fs = level.getBlockState(foot);
            // Sides are tried in the order south, north, east, west, and the loop stops at the
            // first that is air or short grass above a non-air block. So at most one slab is laid,
            // and none if every side fails.
            if ((fs.isAir() || fs.is(Blocks.SHORT_GRASS)) && !level.getBlockState(foot.below()).isAir()) {
                level.setBlock(foot, Blocks.COBBLESTONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM), 3);
                break;
            }
        }
        level.playSound(null, grave, SoundEvents.VILLAGER_DEATH, SoundSource.NEUTRAL, 0.4F, 0.8F);
        WorkFx.puff(level, body, ParticleTypes.SOUL, grave.getX() + 0.5, grave.getY() + 1.0, grave.getZ() + 0.5,
                12, 0.3, 0.4, 0.3, 0.02);
        body.setMood(Mood.CRY, 80);
        body.addXp(2);
        ColonyManager.get().taunt(level, colony, "funeral", body, 200L);
        colony.stat("burials", 1);
        // Completes the burial only after all blocks, sound and effects are done.
        Burials.done(colony, burial);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        // Runs however the behavior ends, so the claim is always released; clearing the fields
        // makes the next start choose afresh.
        if (burial != null) Burials.release(burial, body);
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        burial = null;
        grave = null;
    }
}
