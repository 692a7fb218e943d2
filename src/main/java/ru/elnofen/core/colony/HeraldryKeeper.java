/*
 * Keeps each colony's arms in step with its parent and with conquests, and repaints the banners of
 * its buildings whenever the arms change. register hooks conquest and fall events once per JVM.
 * tick compares a hash of the encoded arms and the parent id against values stored in the colony's
 * stats. When the arms change, tick queues every built building and then repaints a few per tick
 * within the tick budget. The queue and the recursion depth are shared static state, which
 * resetStatics clears.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

public final class HeraldryKeeper {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds the hash of the encoded arms last seen, used to notice any change to them.
     */
    private static final String STAT_VERSION = "her_ver";
    /**
     * Holds the parent id last recorded, used to notice when a colony moves to another parent.
     */
    private static final String STAT_PARENT = "her_parent";

    /**
     * Caps the buildings handled per tick. Rotated unloaded buildings count toward it, dropped
     * ones do not.
     */
    private static final int BUILDINGS_PER_STEP = 2;
    private static final int MAX_DEPTH = 4;

    // Colony id -> building ids still waiting for their banners to be repainted
    private static final Map<Integer, Deque<Integer>> QUEUE = new HashMap<>();
    // Limits recursion when arms are derived from a chain of parents
    private static int depth;
    /**
     * Guards register so the event handlers are subscribed only once.
     */
    private static boolean registered;

    private HeraldryKeeper() {
    }

    public static void resetStatics() {
        // registered is left as it is, so a later register call does not subscribe the handlers a
        // second time.
        QUEUE.clear();
        depth = 0;
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // A conquered colony takes a variant of the victor's arms. A fallen colony's pending
        // repaint queue is dropped.
        ColonyEvents.subscribe(ColonyEvents.ColonyConquered.class, e -> conquered(e.colony(), e.victor()));
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> QUEUE.remove(e.colony().id));
    }

    public static Heraldry initial(ColonyState colony) {
        // A parent is looked up only when parentId is positive and fewer than MAX_DEPTH
        // derivations are in progress. Beyond that depth, or with no parent found, the colony gets
        // freshly generated arms. The identity check stops a colony from deriving from itself.
        ColonyState parent = colony.parentId > 0 && depth < MAX_DEPTH ? parentOf(colony) : null;
        if (parent != null && parent != colony) {
            depth++;
            try {
                return parent.heraldry().variant(seed(colony));
            } finally {
                // finally restores the depth even when the derivation throws, so a failure cannot
                // leave later calls stuck at the limit.
                depth--;
            }
        }
        return Heraldry.generate(seed(colony), colony.villagerType);
    }

    private static long seed(ColonyState colony) {
        // The seed depends only on id and name, so a colony always regenerates the same arms. For
        // example, id 5 with a null name gives 155.
        return colony.id * 31L + (colony.name == null ? 0L : colony.name.hashCode());
    }

    private static @Nullable ColonyState parentOf(ColonyState colony) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server there is no parent, and initial falls back to generate.
        return server == null ? null : ColonyManager.data(server).byId(colony.parentId);
    }

    private static void conquered(ColonyState colony, ColonyState victor) {
        // Missing colonies and self-conquest leave the arms unchanged.
        if (colony == null || victor == null || colony == victor) {
            return;
        }
        colony.setHeraldry(victor.heraldry().variant(seed(colony)));
        LOGGER.info("elnofen: {} покорена {} — герб сменён на родственный победителю", colony, victor);
    }

    public static BlockState brand(@Nullable ColonyState colony, BlockState state) {
        // Only banner states of an owned colony are recolored. All other states pass through
        // unchanged.
        return colony == null || !Heraldry.isBanner(state) ? state : colony.heraldry().recolor(state);
    }

    public static void stamp(ServerLevel level, @Nullable ColonyState colony, BlockPos pos, BlockState state) {
        if (colony == null || !Heraldry.isBanner(state)) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof BannerBlockEntity banner) {
            colony.heraldry().applyTo(banner, level.registryAccess());
            // Sends the same state as old and new only to push the updated block entity data to
            // clients.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // Destroyed colonies and colonies without an altar are skipped, and their queue is neither
        // filled nor drained.
        if (colony.destroyed || colony.altarPos == null) {
            return;
        }
        // Regenerates the arms when the recorded parent differs from the current one. The
        // containsKey test keeps a colony that has no recorded parent yet from being treated as
        // reparented. A new parent yields a variant of its arms, and no parent yields generated
        // arms.
        if (colony.hasHeraldry() && colony.stat(STAT_PARENT) != colony.parentId
            && colony.stats.containsKey(STAT_PARENT)) {
            colony.setHeraldry(colony.parentId > 0 ? initial(colony)
                : Heraldry.generate(seed(colony), colony.villagerType));
            LOGGER.info("elnofen: {} сменила родителя ({} -> {}) — новый герб",
                colony, colony.stat(STAT_PARENT), colony.parentId);
        }

        // Any change to the base or the layers changes the encoded string and therefore, almost
        // always, its hash.
        int version = colony.heraldry().encode().hashCode();
        boolean changed = colony.stat(STAT_VERSION) != version;
        // Records the version and parent on a change and on the first tick, then marks the data
        // dirty so the stats persist. Only a change of arms queues repainting, so a first record
        // with an unchanged hash repaints nothing.
        if (changed || colony.stat(STAT_PARENT) != colony.parentId
            || !colony.stats.containsKey(STAT_PARENT)) {
            colony.stats.put(STAT_VERSION, version);
            colony.stats.put(STAT_PARENT, colony.parentId);
            ColonyManager.markDirty(level);
            if (changed) {
                enqueueAll(colony);
            }
        }

        Deque<Integer> queue = QUEUE.get(colony.id);
        if (queue == null || queue.isEmpty()) {
            return;
        }
        int done = 0;
        int repainted = 0;
        while (done < BUILDINGS_PER_STEP && !queue.isEmpty()) {
            int id = queue.peekFirst();
            Building b = colony.building(id);
            // Buildings that are gone, or only planned, leave the queue without using up the
            // step's allowance.
            if (b == null || b.state == Building.State.PLANNED || b.state == Building.State.DESTROYED) {
                queue.pollFirst();
                continue;
            }
            // Unloaded buildings go to the back of the queue
            if (!ColonyManager.isLoaded(level, b.center())) {
                queue.pollFirst();
                queue.addLast(id);
                done++;
                continue;
            }
            ColonyManager manager = ColonyManager.get();
            StructurePlan plan = manager.cachedPlan(colony, b);
            if (plan == null) {
                if (TickBudget.remaining() < ColonyManager.planCost(colony, b)) {
                    // When the budget is short, the building stays at the head and is retried on a
                    // later tick.
                    break;
                }
                plan = manager.plan(level, colony, b);
            }
            queue.pollFirst();
            done++;
            repainted += repaint(level, colony, plan);
        }
        if (Debug.ENABLED && repainted > 0) {
            LOGGER.info("elnofen/heraldry: {} перекрашено знамён {}, в очереди зданий {}",
                colony, repainted, queue.size());
        }
        // An emptied queue is removed so the lookup at the start of tick returns early.
        if (queue.isEmpty()) {
            QUEUE.remove(colony.id);
        }
    }

    private static void enqueueAll(ColonyState colony) {
        Deque<Integer> queue = QUEUE.computeIfAbsent(colony.id, k -> new ArrayDeque<>());
        // A new change restarts the queue from the full building list, dropping any half-finished
        // pass.
        queue.clear();
        for (Building b : colony.buildings) {
            if (b.state != Building.State.PLANNED && b.state != Building.State.DESTROYED) {
                queue.addLast(b.id);
            }
        }
        LOGGER.info("elnofen: {} герб {} — знамёна перекрасим по {} зданиям",
            colony, colony.heraldry().encode(), queue.size());
    }

    private static int repaint(ServerLevel level, ColonyState colony, StructurePlan plan) {
        Heraldry heraldry = colony.heraldry();
        int n = 0;
        for (PlannedBlock pb : plan.blocks()) {
            // Only positions where the plan places a banner and the chunk is loaded are
            // considered, and the world must still hold a banner there. Only the block state is
            // swapped, and the count returned covers the banners replaced.
            if (!Heraldry.isBanner(pb.state()) || !ColonyManager.isLoaded(level, pb.pos())) {
                continue;
            }
            BlockState here = level.getBlockState(pb.pos());
            if (!Heraldry.isBanner(here)) {
                continue;
            }
            ColonyManager.placeBlockQuiet(level, colony, pb.pos(), heraldry.recolor(here));
            n++;
        }
        return n;
    }
}
