/*
 * Runs a seated tavern scene as a brain behaviour. The start check is throttled and requires the
 * sunset clock window, a calm colony and a free slot under a cap on concurrent antics; it then
 * picks the nearest tavern, a random seat and a table point. start takes an antics slot with
 * ColonyManager and sets the villager walking. tick walks until the villager is within two blocks
 * of the seat, then counts seated ticks that drive drinks, chatter and a bell. stop releases the
 * slot and clears the chosen positions, so each run depends on a start check that has just set
 * them.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Tavern leisure: around sunset a villager walks to a tavern seat, drinks,
 * chats, and now and then a bell rings out from the tavern.
 */
public final class TavernBehavior extends Behavior<WarVillager> {

    /**
     * Length of the seated scene in ticks, counted from arrival; start also passes it to
     * anticsStarted.
     */
    private static final int SCENE_TICKS = 500;

    /**
     * Tavern, seat and table are chosen by the start check; start and tick rely on them being set,
     * and stop clears them.
     */
    private Building tavern;
    private BlockPos seat;
    private BlockPos table;
    /**
     * Ticks spent seated, which time every event in tick.
     */
    private int ticks;
    /**
     * Ticks without progress toward the seat, as counted by BehaviorHelper.stuckTicks; reaching
     * 200 ends the behaviour.
     */
    private int stuck;
    private boolean arrived;
    /**
     * Set by tick when the scene finishes, so canStillUse fails and stop runs.
     */
    private boolean done;
    /**
     * Earliest game time at which the next full start check may run.
     */
    private long nextCheck;
    /** Body-position remembered on the previous tick, for stuck detection. */
    private final Vec3[] lastPos = new Vec3[1];

    public TavernBehavior() {
        // Runs only while the villager has no attack target. The time limit covers the scene plus
        // the whole sunset start window (2500 ticks) for walking; canStillUse ends it earlier.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT),
                SCENE_TICKS + 2_500, SCENE_TICKS + 2_500);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long now = level.getGameTime();
        if (now < nextCheck) return false;
        // Each check that passes the time gate schedules the next one 200 to 499 ticks later,
        // whatever the outcome below.
        nextCheck = now + 200 + body.getRandom().nextInt(300);
        // Only around sunset, while it is still light.
        long day = level.getOverworldClockTime() % 24_000L;
        // The window spans 10500 to 13000 of the 24000-tick day, 2500 ticks wide.
        if (day < 10_500 || day > 13_000 || level.isDarkOutside()) return false;
        if (body.isOnDuty() || BehaviorHelper.busy(body) || body.isPanicking()
                || body.isRetreating() || body.needsDeposit()) return false;

        ColonyState col = ColonyManager.colonyOf(body);
        if (col == null || col.destroyed || col.warActive() || col.alarmActive(now)
                || col.playerReportFresh(now)) return false;

        ColonyManager colonies = ColonyManager.get();
        List<WarVillager> members = colonies.aliveMembers(level, col);
        // Caps concurrent antics at a fifth of the live members, with a minimum of one: 12 members
        // allow 2 and 3 members allow 1.
        if (colonies.anticsActive(col, now) >= Math.max(1, members.size() / 5)) return false;
        // Past all gates, only about one check in four starts the scene.
        if (body.getRandom().nextFloat() > 0.25F) return false;

        tavern = col.nearestBuilding(BuildingType.TAVERN, body.blockPosition(), true);
        if (tavern == null) return false;
        List<BlockPos> seats = BehaviorHelper.points(level, col, tavern, "seat");
        if (seats.isEmpty()) return false;
        // A random seat lets several villagers spread across the tavern.
        seat = seats.get(body.getRandom().nextInt(seats.size()));
        table = nearestTable(level, col, tavern, seat);
        return true;
    }

    /**
     * The table is taken as the midpoint between {@code seat} and the nearest other
     * seat within three blocks; without one, the block above the seat.
     */
    private static BlockPos nearestTable(ServerLevel level, ColonyState col,
                Building tavern, BlockPos seat) {
        BlockPos best = null;
        // This is a squared distance, so only seats closer than 3 blocks count; a seat exactly 3
        // blocks away fails the strict comparison.
        double bestDist = 9.0;
        for (BlockPos other : BehaviorHelper.points(level, col, tavern, "seat")) {
            if (other.equals(seat)) continue;
            double d = other.distSqr(seat);
            if (d < bestDist) {
                bestDist = d;
                // Integer halving: seat x 10 and other x 13 give table x 11, and Y stays at the
                // seat's level.
                best = new BlockPos((seat.getX() + other.getX()) / 2, seat.getY(),
                        (seat.getZ() + other.getZ()) / 2);
            }
        }
        return best != null ? best : seat.above();
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long now) {
        done = false;
        arrived = false;
        ticks = 0;
        stuck = 0;
        // Seeds the stuck check with the starting position.
        lastPos[0] = body.position();
        ColonyState col = ColonyManager.colonyOf(body);
        // Takes one of the antics slots that the start check's cap counts; stop releases it
        // through anticsEnded.
        if (col != null) ColonyManager.get().anticsStarted(col, body, now, SCENE_TICKS);
        BehaviorHelper.walkToNow(body, seat, 0.55F, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long now) {
        ColonyState col = ColonyManager.colonyOf(body);
        // tavern is set here, because the start check only returns true after choosing it.
        return !done && !body.isOnDuty() && !BehaviorHelper.busy(body)
                && !body.isPanicking() && !body.isRetreating() && !body.needsDeposit()
                && col != null && !col.destroyed && !col.warActive()
                && !col.alarmActive(level.getGameTime()) && tavern.isFunctional()
                && !level.isDarkOutside()
                && stuck < 200;  // spot unreachable → leave instead of standing forever
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long now) {
        if (!arrived) {
            // A villager more than 2 blocks from the seat centre (squared 4) is still walking, and
            // ticks stays 0 so the scene clock starts only on arrival.
            if (body.position().distanceToSqr(Vec3.atCenterOf(seat)) > 4.0) {
                stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
                BehaviorHelper.walkTo(body, seat, 0.55F, 1);
                return;
            }
            arrived = true;
            // Clearing the walk target and stopping navigation leaves the villager where it
            // stands, within 2 blocks of the seat.
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getNavigation().stop();
            body.setMood(Mood.HAPPY, 80);
        }
        ticks++;
        // Every 10 ticks, clears any walk target set since then, keeping the villager at the seat.
        if (ticks % 10 == 0) body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (ticks % 20 == 0) body.getLookControl().setLookAt(Vec3.atCenterOf(table));

        ColonyState col = ColonyManager.colonyOf(body);
        // Toast at the table.
        if (ticks % 70 == 30) {
            body.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, body.blockPosition(), SoundEvents.GENERIC_DRINK.value(),
                    SoundSource.NEUTRAL, 0.7F, 1.0F + body.getRandom().nextFloat() * 0.2F);
            // ru: над столом зависает краткая нота
            WorkFx.puff(level, body, ParticleTypes.NOTE,
                        table.getX() + 0.5, table.getY() + 1.3, table.getZ() + 0.5,
                        2, 0.3, 0.1, 0.3, 0.0);
        }
        // Table talk.
        if (ticks % 140 == 90 && col != null) {
            ColonyManager.get().taunt(level, col,
                    body.getRandom().nextBoolean() ? "chatter" : "party", body, 400);
        }
        // A song now and then.
        if (ticks % 220 == 90) {
            level.playSound(null, tavern.center(),
                    SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.RECORDS, 0.9F, 1.0F);
            body.setMood(Mood.MUSIC, 60);
        }
        // Darkness also ends the scene, even midway; done makes canStillUse fail so stop runs.
        if (ticks >= SCENE_TICKS || level.isDarkOutside()) {
            body.setMood(Mood.PARTY, 60);
            done = true;
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long now) {
        // Releases the antics slot taken in start and drops the chosen positions; the next start
        // check picks new ones.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState col = ColonyManager.colonyOf(body);
        if (col != null) ColonyManager.get().anticsEnded(col, body);
        tavern = null;
        seat = null;
        table = null;
    }
}
