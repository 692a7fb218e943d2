package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.WorldEdge;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Scout behaviour: walks search legs around the last known player position, the enemy base
 * or the altar. On spotting a player it reports to the colony, keeps the player in view and
 * falls back home when the player comes too close.
 */
public final class ScoutBehavior extends Behavior<WarVillager> {
    /** Ticks of stillness after which the path is re-requested. */
    private static final int REPATH_STUCK = 60;
    /** Ticks of stillness after which the spot is given up on and a new destination is picked. */
    private static final int GIVE_UP_STUCK = 160;

    private BlockPos target;
    private int legTicks;
    private int stuck;
    /**
     * Holds the position used by BehaviorHelper.stuckTicks. pickTarget resets it to the current
     * position at the start of every leg.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /** Set while falling back home from a player who came too close. */
    private boolean returning;
    /**
     * Starts far in the past so the first sighting is reported at once. At game time 0, 0 -
     * (-1000) = 1000, which is at least 100.
     */
    private long lastReport = -1000L;
    /** Search leg counter: the search radius around the last known position grows with it. */
    private int spiral;

    public ScoutBehavior() {
        // Runs for a random 400 to 8000 ticks unless canStillUse fails first. It needs no brain
        // memory to start.
        super(Map.of(), 400, 8000);
    }

    @Override
    protected boolean checkExtraStartConditions(final ServerLevel level, final WarVillager body) {
        final ColonyState colony = ColonyManager.colonyOf(body);
        return body.getJob() == Job.SCOUT
                && colony != null
                && !colony.destroyed
                && !body.isPanicking()
                && !body.isRetreating()
                && !BehaviorHelper.busy(body);
    }

    @Override
    protected void start(final ServerLevel level, final WarVillager body, final long gameTime) {
        this.returning = false;
        this.spiral = 0;
        pickTarget(level, body);
        body.setMood(Mood.EYE, 40);
    }

    @Override
    protected boolean canStillUse(final ServerLevel level, final WarVillager body, final long gameTime) {
        final ColonyState colony = ColonyManager.colonyOf(body);
        return body.getJob() == Job.SCOUT
                && colony != null
                && !colony.destroyed
                && !body.isPanicking()
                && !body.isRetreating()
                && !BehaviorHelper.busy(body);
    }

    @Override
    protected void tick(final ServerLevel level, final WarVillager body, final long gameTime) {
        this.legTicks++;
        // Refresh the scouting mood every 200 ticks.
        if (TickSlots.every(body, 200)) {
            body.setMood(Mood.EYE, 40);
        }
        final ColonyState colony = ColonyManager.colonyOf(body);
        final long now = level.getGameTime();

        // With the watch network researched the scout reports more often.
        final var seen = body.getBrain()
                .getMemory(MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER)
                .filter(body::isPlayerDetected);
        // The report interval is in game ticks and is compared against lastReport.
        final int reportEvery = colony != null && colony.active(Research.WATCH_NETWORK)
                ? 40
                : 100;
        if (seen.isPresent()) {
            // Keep the player in view and report at most once per interval.
            final Player player = seen.get();
            body.getLookControl().setLookAt(player, 30.0F, 30.0F);
            if (now - this.lastReport >= reportEvery) {
                if (colony != null) {
                    ColonyManager.get().playerSpotted(level, colony, player, body, true);
                } else {
                    ColonyManager.get().reportPlayer(level, player.blockPosition(), true);
                }
                this.lastReport = now;
                body.setMood(Mood.ALERT, 40);
                // Spotting a player earns the scout experience.
                body.addXp(1);
            }
            final double dist = player.distanceTo(body);
            // Falling back starts under 14 blocks. Once returning, only a distance under 12
            // re-enters this block, so 12 to 14 blocks is a dead band where the current walk home
            // simply continues.
            if (dist < 12.0 || (!this.returning && dist < 14.0)) {
                // Too close: fall back home, re-issuing the walk only when the previous one is stale.
                if (!this.returning || this.target == null
                        || this.legTicks >= 20
                        || !body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                    this.returning = true;
                    // Without a colony the scout stays at its own position, which is within 6
                    // blocks of itself, so the check below ends the retreat straight away.
                    this.target = colony != null ? BehaviorHelper.home(colony, body) : body.blockPosition();
                    BehaviorHelper.walkToNow(body, this.target, 0.6F, 3);
                    this.legTicks = 0;
                }
            } else if (dist > 24.0 && !this.returning
                    && (this.legTicks % 10 == 0 || !body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET))) {
                // Far away: follow the player at a distance.
                BehaviorHelper.walkToNow(body, player.blockPosition(), 0.6F, 14);
            }
            // Back home: start a new search leg.
            if (this.returning && body.blockPosition().closerThan(this.target, 6.0)) {
                this.returning = false;
                pickTarget(level, body);
            }
        } else {
            // Give up on a leg that is reached, too long, stuck or unreachable.
            final boolean reached = this.target != null && body.blockPosition().closerThan(this.target, 4.0);
            // Stillness is counted only while a target exists and is not yet reached.
            if (!reached && this.target != null) {
                this.stuck = BehaviorHelper.stuckTicks(body, this.lastPos, this.stuck);
            }
            if (reached
                    || this.target == null
                    || this.legTicks > 700
                    || this.stuck >= GIVE_UP_STUCK
                    || NavTuning.unreachableFor(body, gameTime) > 100L) {
                this.returning = false;
                pickTarget(level, body);
            } else if (this.stuck > 0 && this.stuck % REPATH_STUCK == 0) {
                BehaviorHelper.walkToNow(body, this.target, 0.6F, 3);
            } else {
                BehaviorHelper.walkTo(body, this.target, 0.6F, 3);
            }
        }

    }

    /**
     * Resets the leg counters even without a colony. In that case the previous target, possibly
     * null, is kept and no walk is issued.
     */
    private void pickTarget(final ServerLevel level, final WarVillager body) {
        final ColonyState colony = ColonyManager.colonyOf(body);
        this.legTicks = 0;
        this.stuck = 0;
        this.lastPos[0] = body.position();
        if (colony == null) {
            return;
        }
        // Search around the last known player position when there is one.
        final long now = level.getGameTime();
        // A single roll is shared by the branches below. With a stale sighting, 55% of rolls
        // search the ring, 0.55 to 0.8 checks the enemy base, and the rest go to the altar.
        // Without a sighting, below 0.8 checks the enemy base.
        final float r = level.getRandom().nextFloat();
        if (colony.playerReportFresh(now) && colony.lastPlayerPos != null) {
            // Fresh report: search close around the last known position.
            this.target = jitter(level, colony.lastPlayerPos, 10 + level.getRandom().nextInt(6));
        } else if (colony.lastPlayerPos != null && r < 0.55f) {
            // Older sighting: search in a widening ring around the last known position.
            this.spiral++;
            // The ring radius cycles with spiral 1, 2, 3, 4, 5 giving 16, 24, 32, 40, 8 blocks,
            // then repeats.
            final int radius = 8 + 8 * (this.spiral % 5);
            this.target = jitter(level, colony.lastPlayerPos, radius);
        } else if (colony.enemyBase(null) != null && r < 0.8f) {
            // Check around the enemy base.
            this.target = jitter(level, colony.enemyBase(null), 18 + level.getRandom().nextInt(10));
        } else {
            // Otherwise pick a random spot around the altar.
            final float angle = level.getRandom().nextFloat() * (float) (Math.PI * 2);
            // Cartography lets scouts range further from the altar.
            final double span = colony.active(Research.CARTOGRAPHY) ? 1.5 : 1.0;
            // Gives 30 to 89 blocks from the altar, or 45 to 133 with cartography (89 * 1.5 =
            // 133.5, truncated).
            final int radius = (int) ((30 + level.getRandom().nextInt(Math.max(1, 60))) * span);
            final int x = colony.altarPos.getX() + Mth.floor(Mth.cos(angle) * radius);
            final int z = colony.altarPos.getZ() + Mth.floor(Mth.sin(angle) * radius);
            // The surface height is read only for a loaded chunk (block >> 4 is the chunk
            // coordinate). Otherwise the altar height is used.
            final int y = level.hasChunk(x >> 4, z >> 4)
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                    : colony.altarPos.getY();
            this.target = new BlockPos(x, y, z);
        }
        // Keep the target inside the world border.
        this.target = WorldEdge.clamp(level, this.target, 8);
        BehaviorHelper.walkToNow(body, this.target, 0.6F, 3);
    }

    /** Random surface point at the given distance around a position. */
    static BlockPos jitter(final ServerLevel level, final BlockPos around, final int radius) {
        // The point lies on a circle of the given radius, not inside it. Flooring can shift it by
        // up to one block.
        final float a = level.getRandom().nextFloat() * (float) (Math.PI * 2);
        final int x = around.getX() + Mth.floor(Mth.cos(a) * radius);
        final int z = around.getZ() + Mth.floor(Mth.sin(a) * radius);
        final int y = level.hasChunk(x >> 4, z >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                : around.getY();
        return new BlockPos(x, y, z);
    }

    @Override
    protected void stop(final ServerLevel level, final WarVillager body, final long gameTime) {
        // Clears the walk target so the villager does not keep walking after scouting ends.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }
}
