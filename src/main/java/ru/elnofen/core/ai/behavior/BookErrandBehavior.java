/*
 * Runs a scholar's book errand as a brain behavior. The start check picks a library and a random
 * shelf in it. Start then spends one point of "study" progress, claims the ERRAND duty and walks
 * to that shelf. Tick moves a phase machine from shelf to writing point and, for library errands,
 * back to the shelf, until phase reaches 4, which canStillUse reads as finished. The fields carry
 * the errand's state between calls, so checkExtraStartConditions must set library and shelf before
 * start reads them. Stop releases the duty and swaps a still-held writable book for a plain book.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Scholar errand: picks up a book at a library shelf, writes at a library work point
 * (or, sometimes, at a warehouse desk), earns science and puts the book back on the
 * shelf. Warehouse errands end at the desk.
 */
public final class BookErrandBehavior extends Behavior<WarVillager> {

    /**
     * Progress key; each errand consumes exactly 1.0 of it.
     */
    private static final String PROGRESS = "study";

    /**
     * 0 taking the book, 1 writing, 2 returning it, 4 done; no branch sets 3, and the default
     * branch turns any other value into 4.
     */
    private int phase;
    /**
     * Counts only ticks spent already arrived in the current phase and is reset at each phase
     * change, so walking time never counts toward a phase.
     */
    private int ticks;
    /**
     * Grows through BehaviorHelper.stuckTicks while the villager is not arrived; canStillUse ends
     * the errand once it reaches 300.
     */
    private int stuck;
    private BlockPos target;
    private BlockPos shelf;
    private ru.elnofen.core.colony.Building library;
    /** Whether this errand writes at a warehouse desk instead of the library. */
    private boolean archive;
    /**
     * Last recorded position, seeded in start and passed to BehaviorHelper.stuckTicks as a
     * one-element holder.
     */
    private final Vec3[] lastPos = new Vec3[1];

    public BookErrandBehavior() {
        // No required memories; the brain runs this for 400 to 1600 ticks, so a long walk can end
        // it mid-errand, and stop still cleans up.
        super(Map.of(), 400, 1600);
    }

    /**
     * Shared by the start check and canStillUse, so panic, retreat or a job change mid-errand
     * aborts it.
     */
    private static boolean applies(WarVillager v) {
        if (v.getJob() != Job.SCHOLAR || v.isPanicking() || v.isRetreating()) return false;
        // Skip while busy with any duty other than this errand.
        return !ru.elnofen.core.ai.behavior.util.BehaviorHelper.busyExcept(v,
                ru.elnofen.core.ai.Duty.Kind.ERRAND);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        if (!applies(v) || !TickSlots.brain(v, 10)) return false;
        // Needs a full point of study progress.
        if (v.progress(PROGRESS) < 1.0F) return false;
        // No errands at night.
        if (level.isDarkOutside()) return false;
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null || colony.destroyed) return false;
        Building building = WorkAtPointBehavior.pickWorkplace(colony, BuildingType.LIBRARY, v);
        if (building == null) return false;
        List<BlockPos> shelves = BehaviorHelper.points(level, colony, building, "shelf");
        if (shelves.isEmpty()) return false;
        // Stored for start, which only runs after this method returns true.
        library = building;
        shelf = shelves.get(v.getRandom().nextInt(shelves.size()));
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long t) {
        ColonyState colony = ColonyManager.colonyOf(v);
        Duty.claim(v, Duty.Kind.ERRAND);
        // Excess carries over: for example, progress 1.4 becomes 0.4.
        v.setProgress(PROGRESS, v.progress(PROGRESS) - 1f);
        phase = 0;
        ticks = 0;
        stuck = 0;
        lastPos[0] = v.position();
        archive = false;
        target = shelf;

        // One time in three, write at a warehouse desk if there is one.
        ru.elnofen.core.colony.Building store =
                colony.has(BuildingType.WAREHOUSE)
                        ? WorkAtPointBehavior.pickWorkplace(colony, BuildingType.WAREHOUSE, v) : null;
        // nextInt(3) == 0 gives the one-in-three roll; the warehouse is picked before the roll.
        if (store != null && v.getRandom().nextInt(3) == 0) {
            List<BlockPos> desks = BehaviorHelper.points(level, colony, store, "desk");
            if (!desks.isEmpty()) {
                // Only records that desks exist; the actual desk is chosen again once the book is
                // taken.
                archive = true;
            }
        }
        // The first leg always goes to the shelf, archive errands included.
        BehaviorHelper.walkToNow(v, target, 0.55F, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long t) {
        // Phase 4 set during a tick ends the behavior at the next check.
        return applies(v) && target != null && stuck < 300 && phase < 4;
    }

    private boolean arrived(WarVillager v) {
        // Within 2 blocks of the block centre (squared distance 4): 1.5 blocks away counts, 2.5
        // does not.
        return v.position().distanceToSqr(Vec3.atCenterOf(target)) <= 4f;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long t) {
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null) {
            phase = 4;
            return;
        }
        // phase 0: take the book at the shelf; phase 1: write; phase 2: put it back;
        // phase 4: done.
        if (!arrived(v)) {
            // While walking, the walk target is re-sent every 20 game ticks in case the path was
            // lost.
            stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
            if (t % 20 == 0) {
                BehaviorHelper.walkTo(v, target, 0.55F, 1);
            }
            return;
        }
        // Once arrived, the villager stops and faces a point half a block above the target's
        // centre.
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.getNavigation().stop();
        v.getLookControl().setLookAt(Vec3.atCenterOf(target).add(0, 0.5f, 0));
        ticks++;
        switch (phase) {
            case 0 -> { // take the book from the shelf
                // ticks is 1 only on the first arrived tick, so the sound plays once per arrival.
                if (ticks == 1) v.swingAndSound(level, SoundEvents.BOOK_PAGE_TURN, 0.8f);
                if (ticks >= 30) {
                    // The display outlasts the longest run of 1600 ticks; stop swaps it for a
                    // plain book if it is still held.
                    v.holdDisplay(new ItemStack(Items.WRITABLE_BOOK), t + 2400);
                    v.setMood(Mood.BOOK, 40);
                    List<BlockPos> writeAt;
                    if (archive) {
                        ru.elnofen.core.colony.Building store =
                                WorkAtPointBehavior.pickWorkplace(colony, BuildingType.WAREHOUSE, v);
                        writeAt = store == null ? List.of()
                                : BehaviorHelper.points(level, colony, store, "desk");
                    } else {
                        writeAt = BehaviorHelper.points(level, colony, library, "work");
                    }
                    // With no writing points the target stays the shelf, where the villager
                    // already stands, so writing starts on the next tick.
                    target =
                            writeAt.isEmpty() ? shelf
                                    : writeAt.get(v.getRandom().nextInt(writeAt.size()));
                    phase = 1;
                    ticks = 0;
                    stuck = 0;
                    ColonyManager.get().taunt(level, colony, "book_errand", v, 600L);
                    BehaviorHelper.walkToNow(v, target, 0.55F, 1);
                }
            }
            case 1 -> { // inditing the treatise
                // Effects and work mood every 40 arrived ticks.
                if (ticks % 40 == 0) {
                    v.swingAndSound(level, SoundEvents.BOOK_PAGE_TURN,
                            1f + v.getRandom().nextFloat() * 0.3f);
                    WorkFx.puff(level, v, ParticleTypes.ENCHANT, v.getX(), v.getEyeY() + 0.3,
                            v.getZ(), 5, 0.3, 0.3, 0.3, 0.2);
                    v.workMood(Mood.BOOK);
                }
                // Archive writing takes 80 ticks for 3 science; library writing takes 200 ticks
                // for 2.
                if (ticks >= (archive ? 80 : 200)) {
                    int science = archive ? 3 : 2;
                    colony.add(Resource.SCIENCE, science);
                    colony.stat("books", 1);
                    v.addXp(1);
                    ColonyManager.markDirty(level);
                    if (archive) {
                        // Warehouse errands leave the book at the desk.
                        v.swingAndSound(level, SoundEvents.BOOK_PUT, 1f);
                        v.holdTool(Items.BOOK);
                        // Archive errands skip phase 2 and end at the desk.
                        phase = 4;
                    } else {
                        target = shelf;
                        phase = 2;
                        ticks = 0;
                        stuck = 0;
                        BehaviorHelper.walkToNow(v, target, 0.55F, 1);
                    }
                }
            }
            case 2 -> { // tuck it back on the shelf
                if (ticks >= 20) {
                    v.swingAndSound(level, SoundEvents.BOOK_PUT, 1f);
                    v.holdTool(Items.BOOK);
                    v.setMood(Mood.YES, 30);
                    phase = 4;
                }
            }
            default -> phase = 4;
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long t) {
        // Runs on finish, abort or timeout alike.
        Duty.release(v, Duty.Kind.ERRAND);
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Only an errand aborted before its book was put down still holds the writable book here.
        if (v.getMainHandItem().is(Items.WRITABLE_BOOK)) v.holdTool(Items.BOOK);
        target = null;
        library = null;
    }
}
