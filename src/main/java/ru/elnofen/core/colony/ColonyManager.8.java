package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Per-colony upkeep for shutters, portcullis, beacon fires and integrity checks. Each step draws
 * on TickBudget and picks up again on a later tick when the budget is short.
 */
public final class ColonyManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** colony id -> tick at which the wanted shutter state first differed from the current one. */
    private final Map<Integer, Long> shutterFlipSince = new HashMap<>();

    private void tickShutters(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        long tick = level.getGameTime();
        if (colony.destroyed || colony.buildings.isEmpty()) {
            // A shutterWant of -1 means no pass is pending. Resetting it here lets a colony that
            // regains buildings start cleanly.
            rt.shutterCursor = 0;
            rt.shutterWant = -1;
            shutterFlipSince.remove(colony.id);
            return;
        }
        boolean want = ColonyManager.shuttersWantOpen(level, colony);
        int wantOpen = want ? 1 : 0;
        if (rt.shutterWant < 0) {
            // Nothing is pending. If the walls already agree with time of day, drop any stale
            // hysteresis and do a slow trickle-verify.
            if (rt.shuttersOpen == wantOpen) {
                shutterFlipSince.remove(colony.id);
                // The building list can shrink between ticks, so the cursor wraps before it is
                // used.
                if (rt.shutterCursor >= colony.buildings.size()) {
                    rt.shutterCursor = 0;
                }
                // The verify sweeps one building per call and ignores the result, and shuttersOpen
                // is not changed here.
                if (TickBudget.take(20)) {
                    sweepShutters(level, colony, colony.buildings.get(rt.shutterCursor++), want);
                }
                return;
            }
            // The wanted state must hold for 200 ticks before a pass starts, so the shutters
            // do not chatter on a borderline evening.
            long since = shutterFlipSince.computeIfAbsent(colony.id, k -> tick);
            // The timestamp is taken on the first tick of a mismatch and kept while the mismatch
            // lasts. For example, a mismatch first seen at tick 1000 starts a pass at tick 1200.
            // If the walls agree again first, the branch above drops the entry.
            if (tick - since < 200L) {
                return;
            }
            shutterFlipSince.remove(colony.id);
            rt.shutterWant = wantOpen;
            rt.shutterCursor = 0;
            rt.shutterSkipped = false;
            rt.shutterRetries = 0;
        } else if (rt.shutterCursor == 0 && rt.shutterWant != wantOpen) {
            // A pass that has not started yet is simply re-aimed.
            rt.shutterWant = wantOpen;
            // Once a building has been swept, the pass keeps its target, and a later change in the
            // wanted state is only picked up after the pass commits.
            rt.shutterSkipped = false;
        }
        if (rt.shutterCursor >= colony.buildings.size()) {
            rt.shutterCursor = 0;
            // A pass that skipped buildings is repeated, but at most three times.
            if (rt.shutterSkipped && ++rt.shutterRetries < 3) {
                // Retries start at zero and are incremented before the test. A pass that skipped
                // buildings is therefore rerun after the first and second passes, and a third
                // skipped pass commits anyway, so there are three passes in all.
                rt.shutterSkipped = false;
                return;
            }
            // The state is committed even when the last pass skipped buildings. The trickle verify
            // that follows then catches those buildings up one at a time.
            rt.shuttersOpen = rt.shutterWant;
            rt.shutterWant = -1;
            rt.shutterSkipped = false;
            return;
        }
        // Without budget the cursor does not advance, so the same building is tried next tick.
        if (!TickBudget.take(20)) {
            return;
        }
        Building building = colony.buildings.get(rt.shutterCursor++);
        if (!sweepShutters(level, colony, building, rt.shutterWant == 1)) {
            rt.shutterSkipped = true;
        }
    }

    /**
     * Bring one building's shutter trapdoors into line with the wanted state; low shutters
     * always stay open.
     *
     * @return {@code false} when the building is under construction, has no cached plan or
     *     some of its shutters are not loaded, so the pass must not pretend it covered it.
     */
    private boolean sweepShutters(ServerLevel level, ColonyState colony,
                                  Building building, boolean wantOpen) {
        // Returning false marks the pass as skipped, so it is repeated.
        if (building.state == Building.State.BUILDING || building.materializePending) {
            return false;
        }
        if (building.state != Building.State.INTACT && building.state != Building.State.DAMAGED) {
            // Buildings in any other state have nothing to sweep and count as covered.
            return true;
        }
        StructurePlan plan = cachedPlan(colony, building);
        if (plan == null) {
            return false;
        }
        boolean complete = true;
        int moved = 0;
        for (BlockPos p : plan.points("shutter")) {
            if (!isLoaded(level, p)) {
                complete = false;
                continue;
            }
            BlockState state = level.getBlockState(p);
            boolean want = wantOpen || lowShutter(building, p);
            // Shutter points that no longer hold a trapdoor are left alone.
            if (state.getBlock() instanceof TrapDoorBlock
                    && state.getValue(TrapDoorBlock.OPEN) != want) {
                level.setBlock(p, state.setValue(TrapDoorBlock.OPEN, want), 3);
                moved++;
            }
        }
        if (moved > 0) {
            level.playSound(null, building.center(),
                    wantOpen ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.7f, 1.0f);
            if (Debug.ENABLED) {
                LOGGER.info("elnofen[debug] {}: ставен переключено {} у {} ({})",
                        colony, moved, building, wantOpen ? "открыли" : "закрыли");
            }
        }
        // Shutters already moved stay moved even when this returns false.
        return complete;
    }

    /** Shutters are open by day, unless an alarm or a war is on. */
    public static boolean shuttersWantOpen(ServerLevel level, ColonyState colony) {
        return !level.isDarkOutside() && !colony.alarmActive(level.getGameTime()) && !colony.warActive();
    }

    /** Shutters at most two blocks above the building's origin count as low. */
    private static boolean lowShutter(Building building, BlockPos pos) {
        // For example, with the origin at y=64, a shutter at y=66 is low and one at y=67 is not.
        // Anything below the origin is low too.
        return pos.getY() - building.origin.getY() <= 2;
    }

    /**
     * The state a planned block should be placed with: shutter trapdoors follow the current
     * shutter state, low ones are always open. Other blocks are returned unchanged.
     */
    public static BlockState shutterAware(ServerLevel level, ColonyState colony, Building building,
                                          StructurePlan plan, PlannedBlock block) {
        BlockState state = block.state();
        if (plan == null || !(state.getBlock() instanceof TrapDoorBlock)
                || !plan.points("shutter").contains(block.pos())) {
            return state;
        }
        boolean open = lowShutter(building, block.pos()) || shuttersWantOpen(level, colony);
        return state.setValue(TrapDoorBlock.OPEN, open);
    }

    private boolean migratePlan(ServerLevel level, ColonyState colony, Building building,
                                StructurePlan plan, long tick) {
        int rev = Plans.revision(building.type);
        // Migration happens once per revision bump and never for buildings of level zero or below.
        if (building.planRev >= rev || building.level <= 0) {
            return false;
        }
        // Do not migrate while liquid stands where the plan wants air two or more blocks below
        // the origin; re-materializing would open it up.
        int walkway = building.origin.getY();
        for (PlannedBlock block : plan.blocks()) {
            // For example, with the origin at y=64, only planned air at y=62 and lower is checked
            // for fluid.
            if (block.pos().getY() <= walkway - 2 && block.state().isAir()
                    && !level.getBlockState(block.pos()).getFluidState().isEmpty()) {
                if (Debug.ENABLED) {
                    LOGGER.info("elnofen[debug]: {} не переводим на ревизию {} — в объёме "
                            + "плана жидкость {}", building, rev, block.pos().toShortString());
                }
                return false;
            }
        }
        building.planRev = rev;
        building.materializePending = true;
        building.lastCheckTick = tick;
        ColonyRuntime rt = runtime(colony);
        // The building being materialized right now and buildings already queued are not queued
        // again.
        if (building.id != rt.materializeBuildingId
                && !rt.materializeQueue.contains(building.id)) {
            rt.materializeQueue.add(building.id);
        }
        rt.materializeRevision.add(building.id);
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} переводится на ревизию чертежа {}", building, rev);
        return true;
    }

    /**
     * Lowers the iron bars of the gate in the outermost wall while the alarm is active and
     * raises them again afterwards.
     */
    private void tickPortcullis(ServerLevel level,
                                ColonyState colony, ColonyRuntime rt) {
        long tick = level.getGameTime();
        boolean down = colony.alarmActive(tick);
        boolean wantDown = down;
        if (colony.destroyed || rt.portcullisShut == (wantDown ? 1 : 0)) {
            return;
        }
        // No portcullis available: only record the state.
        if (!Economy.portcullis(colony)) {
            // Recording the state stops this branch from being re-entered every tick.
            rt.portcullisShut = wantDown ? 1 : 0;
            return;
        }
        // The gate sits in the outermost functional wall.
        Building gateWall = null;
        for (Building b : colony.buildings) {
            if (b.type == BuildingType.WALL && b.isFunctional()
                    && (gateWall == null
                    || TownPlanner.ringRadius(colony, b)
                            > TownPlanner.ringRadius(colony, gateWall))) {
                // The strict greater-than keeps the earlier wall when two walls share a ring
                // radius.
                gateWall = b;
            }
        }
        if (gateWall == null) {
            // No wall, no gate.
            rt.portcullisShut = wantDown ? 1 : 0;
            return;
        }
        if (!TickBudget.take(20)) {
            return;
        }
        StructurePlan plan = cachedPlan(colony, gateWall);
        // No state is recorded, so the lowering or raising is retried next tick.
        if (plan == null) {
            return;
        }
        List<BlockPos> shaft = plan.points("portcullis");
        if (shaft.isEmpty()) {
            rt.portcullisShut = wantDown ? 1 : 0;
            return;
        }
        BlockState iron = Blocks.IRON_BARS.defaultBlockState();
        int moved = 0;
        for (BlockPos p : shaft) {
            // Each shaft point is the base of a three-block column: the point itself, one above
            // and two above.
            for (int h = 0; h < 3; h++) {
                BlockPos slat = p.above(h);
                // Wait until the whole shaft is loaded.
                if (!isLoaded(level, slat)) {
                    // Slats already changed in this pass stay changed. The next attempt only
                    // writes bars into air or air over bars, so repeating it redoes nothing.
                    return;
                }
                BlockState state = level.getBlockState(slat);
                // Only our own bars are touched, and only into air.
                boolean ours = state.is(Blocks.IRON_BARS);
                // Never drop bars onto a living entity.
                if (wantDown && (!state.isAir()
                        || !level.getEntitiesOfClass(LivingEntity.class, new AABB(slat)).isEmpty())) {
                    continue;
                }
                // Any iron bars in the shaft count as ours, whoever placed them.
                if (!wantDown && !ours) {
                    continue;
                }
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(slat, wantDown ? iron : Blocks.AIR.defaultBlockState(), 3);
                moved++;
            }
        }
        rt.portcullisShut = wantDown ? 1 : 0;
        rt.portcullisRaised = false;
        // The point list is cleared on every change and refilled only when the bars are lowered.
        rt.portcullisPoints.clear();
        if (wantDown) {
            rt.portcullisPoints.addAll(shaft);
            Portcullis.register(colony, shaft);
        }
        if (moved > 0) {
            level.playSound(null, shaft.get(0),
                    wantDown ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN,
                    SoundSource.BLOCKS, 1.4f, wantDown ? 0.7f : 1.0f);
            if (wantDown) {
                ColonyManager.announce(level, colony.altarPos,
                        Component.translatable("elnofen.defence.portcullis_down", colony.displayName()), 1);
            }
            if (Debug.ENABLED) {
                LOGGER.info("elnofen[debug] {}: решётку ворот переключено {} ({})",
                        colony, moved, wantDown ? "опустили" : "подняли");
            }
        }
    }

    /**
     * Lights or puts out the campfires on functional watchtowers: with beacon fires they burn
     * during an alarm or a war, otherwise at night.
     */
    private void tickBeacons(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        long tick = level.getGameTime();
        // With beacon fires the campfires follow an alarm or a war; without them they follow
        // darkness.
        boolean want = Economy.beaconFires(colony)
                ? (colony.alarmActive(tick) || colony.warActive())
                : level.isDarkOutside();
        int wantLit = want ? 1 : 0;
        if (colony.destroyed || rt.beaconsLit == wantLit) {
            return;
        }
        if (!TickBudget.take(20)) {
            return;
        }
        int moved = 0;
        boolean complete = true;
        for (Building b : colony.buildings) {
            if (b.type != BuildingType.WATCHTOWER || !b.isFunctional()) {
                continue;
            }
            StructurePlan plan = cachedPlan(colony, b);
            // A missing plan leaves the pass incomplete, so the whole scan repeats on a later
            // tick.
            if (plan == null) {
                complete = false;
                continue;
            }
            for (BlockPos p : plan.points("beacon")) {
                if (!isLoaded(level, p)) {
                    complete = false;
                    continue;
                }
                BlockState state = level.getBlockState(p);
                // Only campfires are switched; other blocks at beacon points are ignored.
                if (state.is(Blocks.CAMPFIRE) && state.getValue(CampfireBlock.LIT) != want) {
                    level.setBlock(p, state.setValue(CampfireBlock.LIT, want), 3);
                    moved++;
                }
            }
        }
        // An unloaded beacon must be caught up by the next pass, not silently written off as done.
        if (complete) {
            rt.beaconsLit = wantLit;
        }
        if (moved > 0) {
            level.playSound(null, colony.altarPos,
                    want ? SoundEvents.FLINTANDSTEEL_USE : SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 1.4f, 0.9f);
            if (Debug.ENABLED) {
                LOGGER.info("elnofen[debug] {}: сигнальных огней переключено {} ({})",
                        colony, moved, want ? "зажгли" : "погасили");
            }
        }
    }

    /** Lazy building integrity checks: survey at most one building per pass. */
    private void tickIntegrity(ServerLevel level, ColonyState colony,
                               long tick) {
        if (colony.buildings.isEmpty()) {
            return;
        }
        // Buildings never checked go first; otherwise the next one in rotation whose last
        // check is at least 600 ticks old.
        Building target = null;
        // Never-checked buildings take priority in list order and do not move the rotation cursor.
        for (Building b : colony.buildings) {
            if ((b.state == Building.State.INTACT || b.state == Building.State.DAMAGED)
                    && b.lastCheckTick < 0 && !b.materializePending) {
                target = b;
                break;
            }
        }
        if (target == null) {
            for (int i = 0; i < colony.buildings.size(); i++) {
                Building b = colony.buildings.get((colony.integrityCursor + i) % colony.buildings.size());
                if ((b.state != Building.State.INTACT && b.state != Building.State.DAMAGED)
                        || tick - b.lastCheckTick < 600L || b.materializePending) {
                    continue;
                }
                target = b;
                colony.integrityCursor = (colony.integrityCursor + i + 1) % colony.buildings.size();
                break;
            }
        }
        if (target == null) {
            return;
        }
        // Unloaded blocks would read as missing, so a building whose plan is not loaded is
        // not surveyed.
        if (!ColonyManager.planLoaded(level, colony, target)) {
            // Marking the building as checked postpones the next attempt by 600 ticks instead of
            // retrying every tick.
            target.lastCheckTick = tick;
            return;
        }
        // Without budget nothing is recorded, so the same target is picked again next tick.
        if (!TickBudget.take(300)) {
            return;
        }
        StructurePlan plan = plan(level, colony, target);
        // A building that is being migrated is re-materialized instead of surveyed on this pass.
        if (migratePlan(level, colony, target, plan, tick)) {
            return;
        }
        float ratio = IntegrityChecker.measure(level, plan);
        // A negative ratio means the survey gave no result, and the building waits another 600
        // ticks.
        if (ratio < 0) {
            target.lastCheckTick = tick;
            return;
        }
        IntegrityChecker.Change change = IntegrityChecker.apply(target, ratio, tick);
        MutableComponent name = Component.translatable(target.type.translationKey());
        switch (change) {
            case DAMAGED -> {
                // Threat is capped at 100, so 95 rises to 100, not 103.
                colony.threat = Math.min(100, colony.threat + 8);
                actionbarNear(level, target.center(),
                        Component.translatable("elnofen.colony.damaged", name));
                LOGGER.info("elnofen: повреждено {} ({}%)", target, (int) (ratio * 100));
                JobAssigner.assign(colony, aliveMembers(level, colony), tick);
                for (WarVillager villager : aliveMembers(level, colony)) {
                    villager.applyGear(colony);
                }
                tauntAt(level, colony, "vandal", target.center(), 200);
                // villagers within 24 blocks get angry and look at the damaged building
                for (WarVillager v : aliveMembers(level, colony)) {
                    // 576 is 24 squared, so this covers villagers within 24 blocks.
                    if (v.distanceToSqr(Vec3.atCenterOf(target.center())) <= 576) {
                        v.setMood(Mood.ANGRY, 50);
                        v.getLookControl().setLookAt(Vec3.atCenterOf(target.center()));
                    }
                }
                GuardPosts.markDirty(colony);
                ColonyManager.markDirty(level);
                ColonyEvents.post(new ColonyEvents.BuildingDamaged(colony, target));
            }
            case REPAIRED -> {
                actionbarNear(level, target.center(),
                        Component.translatable("elnofen.colony.repaired", name));
                JobAssigner.assign(colony, aliveMembers(level, colony), tick);
                GuardPosts.markDirty(colony);
                ColonyManager.markDirty(level);
                ColonyEvents.post(new ColonyEvents.BuildingFinished(colony, target, true, false));
            }
            case DESTROYED -> {
                colony.threat = Math.min(100, colony.threat + 15);
                colony.buildingsLost++;
                if (colony.active(Research.VENGEANCE)) {
                    colony.pendingVengeance++;
                }
                ColonyManager.announceAll(level.getServer(),
                        Component.translatable("elnofen.story.building_lost", name), 1);
                level.playSound(null, colony.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 3f, 0.6f);
                taunt(level, colony, "destroyed");
                LOGGER.info("elnofen: разрушено {} ({}%)", target, (int) (ratio * 100));
                target.rebuilds++;
                JobAssigner.assign(colony, aliveMembers(level, colony), tick);
                for (WarVillager villager : aliveMembers(level, colony)) {
                    villager.applyGear(colony);
                    villager.setMood(Mood.ANGRY, 60);
                }
                // the detected intruder is blamed — fall back to a player standing nearby
                ServerPlayer intruder = WarMachine.intruder(colony, level.players(), target.center(), 48, 1.0);
                if (intruder == null) {
                    intruder = ColonyManager.nearestPlayer(level, target.center(), 16);
                }
                if (intruder != null) {
                    changeReputation(level, colony, intruder.getUUID(), -8);
                    PlayerProgress.get(intruder).stat("razed", 1);
                    PlayerProgress.markDirty(level.getServer());
                    PlayerProgress.award(intruder, RenownSource.RAZED, 15, colony);
                }
                GuardPosts.markDirty(colony);
                ColonyManager.markDirty(level);
                ColonyEvents.post(new ColonyEvents.BuildingDestroyed(colony, target));
            }
            default -> {
                // no change
            }
        }
    }

    /**
     * Builds a single line of stored amount over colony value for every resource except SCIENCE.
     */
    private static String chestLine(ServerLevel level, ColonyState colony) {
        Map<Resource, Integer> stored = Storage.contents(level, colony);
        StringBuilder sb = new StringBuilder();
        for (Resource resource : Resource.values()) {
            if (resource == Resource.SCIENCE) {
                continue;
            }
            // Entries are separated by single spaces, each as key, a space, the stored amount, a
            // slash and colony.get, for example "key 12/40".
            sb.append(sb.isEmpty() ? "" : " ").append(resource.key).append(' ')
                    .append(stored.getOrDefault(resource, 0)).append('/')
                    .append(colony.get(resource));
        }
        return sb.toString();
    }
}
