/*
 * Fells one tree for a villager worker, one log at a time, then clears nearby leaves that are left
 * hanging. `begin` scans a cluster of logs around the root with a capped breadth-first search, and
 * `tick`, called once per game tick, works through that list from the bottom up, showing crack
 * progress and breaking each log into the villager's inventory. When the cap cuts a scan short,
 * `extend` resumes it from the saved frontier. Felled positions are queued in batches as
 * `LeafFall` entries on the colony runtime's `leafFall` queue, which `tickLeaves` drains on even
 * ticks under a tick budget. `abort` stops early and may record the unfelled rest of the tree in
 * `fellRemnants`.
 */
package ru.elnofen.core.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.Forest;
import ru.elnofen.core.colony.LogGuard;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.entity.WarVillager;

public final class Felling {
    /**
     * Maximum number of logs per scan pass; `extend` runs further passes, so a whole job can hold
     * more logs than this.
     */
    public static final int TREE_CAP = 256;
    /**
     * Horizontal radius around the root, applied separately to x and z; height is not limited
     * upward.
     */
    private static final int REACH = 6;
    /**
     * How many blocks the scan follows a neighbouring trunk downward, so that its base is
     * included.
     */
    private static final int MATE_DESCENT = 4;
    /**
     * Once this many logs are felled, they are handed to leaf removal mid-job rather than waiting
     * for the whole tree.
     */
    private static final int LEAF_BATCH = 48;
    /**
     * Squared horizontal distance, so the villager must stay within 8 blocks of the root's centre
     * for felling to progress.
     */
    private static final double WORK_RANGE_SQ = 64.0;

    /**
     * Logs to fell, sorted by height within each scan pass; `extend` appends each later pass after
     * the earlier ones.
     */
    private final List<BlockPos> column = new ArrayList<>();
    private final List<BlockPos> felledLogs = new ArrayList<>();
    /**
     * Unexpanded search queue left over when a scan hit its cap; `extend` uses it as seeds for the
     * next pass.
     */
    private final List<BlockPos> frontier = new ArrayList<>();
    private BlockPos root;
    private Predicate<BlockPos> allowed;
    /**
     * Lowest y the scan reached; later passes use it as their floor.
     */
    private int minY;
    private boolean truncated;
    /**
     * Position in `column` of the next log to consider; every entry before it has been broken or
     * skipped.
     */
    private int index;
    private BlockPos current;
    private int timer;
    private int period;
    /**
     * Makes the first log break on the tick it is chosen; every later log waits a full period.
     */
    private boolean firstHit;
    private boolean done;
    /**
     * Set when the villager's inventory cannot take the next log's item; felling then stops until
     * `reset` or `begin`.
     */
    private boolean blocked;
    /**
     * -1 means no job has started; `deadline` is only stored and reported here, and the caller
     * decides what to do with it.
     */
    private long since = -1;
    private long deadline = -1;

    /**
     * Excluded positions are rejected before the guard is asked; an empty exclude set reuses the
     * guard predicate without wrapping it.
     */
    public void begin(ServerLevel level, BlockPos root, LogGuard guard, Set<BlockPos> exclude, long now) {
        Predicate<BlockPos> base = allowed(guard);
        begin(level, root, exclude.isEmpty() ? base : p -> !exclude.contains(p) && base.test(p), now);
    }

    /**
     * Clears all earlier state first so one instance can be reused across trees; a root with no
     * reachable logs finishes at once.
     */
    public void begin(ServerLevel level, BlockPos root, Predicate<BlockPos> allowed, long now) {
        reset();
        this.root = root;
        this.allowed = allowed;
        Column c = scan(level, root, List.of(root), root.getY(), allowed, TREE_CAP);
        column.addAll(c.logs());
        frontier.addAll(c.frontier());
        minY = c.minY();
        truncated = c.truncated();
        since = now;
        deadline = now + 2400;
        firstHit = true;
        done = column.isEmpty();
    }

    /**
     * Returns true only when a further pass found logs. Clearing `truncated` on failure stops
     * later calls from scanning again. Entries that were already broken are no longer logs, so
     * `tick` skips them.
     */
    private boolean extend(ServerLevel level) {
        if (!truncated || frontier.isEmpty()) {
            truncated = false;
            return false;
        }
        List<BlockPos> seeds = List.copyOf(frontier);
        frontier.clear();
        Column next = scan(level, root, seeds, minY, allowed, TREE_CAP);
        truncated = next.truncated();
        frontier.addAll(next.frontier());
        if (next.logs().isEmpty()) {
            truncated = false;
            return false;
        }
        column.addAll(next.logs());
        return true;
    }

    public void reset() {
        column.clear();
        felledLogs.clear();
        frontier.clear();
        root = null;
        allowed = null;
        minY = 0;
        truncated = false;
        index = 0;
        current = null;
        timer = 0;
        period = 0;
        firstHit = false;
        done = false;
        blocked = false;
        since = -1;
        deadline = -1;
    }

    public long deadline() {
        return deadline;
    }

    public BlockPos root() {
        return root;
    }

    public boolean active() {
        return since >= 0 && !done && !blocked;
    }

    public boolean started() {
        return since >= 0;
    }

    public boolean done() {
        return done;
    }

    public boolean blocked() {
        return blocked;
    }

    public long since() {
        return since;
    }

    public int felledLogs() {
        return felledLogs.size();
    }

    /**
     * While the villager is out of range, only the crack overlay is cleared, and `timer` and
     * `current` stay put, so work resumes where it left off.
     */
    public void tick(ServerLevel level, WarVillager v, ColonyRuntime rt, long now) {
        if (done || blocked) return;
        if (root != null && !withinWorkRange(v)) {
            if (current != null) level.destroyBlockProgress(v.getId(), current, -1);
            return;
        }
        // Choosing a log skips entries that are gone or in unloaded chunks. When the list runs out
        // and `extend` finds nothing more, the job ends and any felled logs are flushed to leaf
        // removal.
        if (current == null) {
            while (index < column.size() && !isLog(level, column.get(index))) index++;
            if (index >= column.size() && !extend(level)) {
                done = true;
                queueLeaves(rt, now);
                return;
            }
            BlockPos next = column.get(index);
            if (!fits(v, level.getBlockState(next))) {
                blocked = true;
                return;
            }
            current = next;
            // Work speed rises with villager level: level 1 gives 14 ticks, level 3 gives 10, and
            // level 5 and above give the floor of 6.
            period = Math.max(6, 14 - 2 * (v.getLevel() - 1));
            timer = firstHit ? 0 : period;
            firstHit = false;
            // Allows twice the expected time for the remaining logs plus 400 ticks; for example,
            // 10 logs left at period 12 gives now + 640.
            deadline = now + (long) (column.size() - index) * period * 2 + 400;
            v.getLookControl().setLookAt(Vec3.atCenterOf(current));
        }
        // The crack stage is sent only when it changes; every fourth tick the villager swings and
        // the hit sound and effects play.
        if (timer > 0) {
            int before = stage();
            timer--;
            int after = stage();
            if (after != before) level.destroyBlockProgress(v.getId(), current, after);
            if (timer % 4 == 0) {
                v.swing(InteractionHand.MAIN_HAND);
                BlockState s = level.getBlockState(current);
                level.playSound(null, current, s.getSoundType().getHitSound(), SoundSource.BLOCKS, 0.7F, 1.0F);
                WorkFx.hit(level, v, current, s);
            }
            return;
        }
        // When the timer runs out, the block is checked again, because it may have been broken by
        // something else or the inventory may have filled since the log was chosen.
        level.destroyBlockProgress(v.getId(), current, -1);
        BlockState state = level.getBlockState(current);
        if (!isLog(level, current)) {
            index++;
            current = null;
            return;
        }
        if (!fits(v, state)) {
            blocked = true;
            return;
        }
        breakLog(level, v, current, state);
        felledLogs.add(current);
        index++;
        current = null;
        if (felledLogs.size() >= LEAF_BATCH) queueLeaves(rt, now);
    }

    /**
     * Only x and z are compared, so the villager's height does not matter.
     */
    private boolean withinWorkRange(WarVillager v) {
        double dx = v.getX() - (root.getX() + 0.5);
        double dz = v.getZ() - (root.getZ() + 0.5);
        return dx * dx + dz * dz <= WORK_RANGE_SQ;
    }

    /**
     * Maps elapsed time to crack stages 0 to 9; with period 12 and timer 6, (12-6)*10/12 gives 5.
     */
    private int stage() {
        return period <= 0 ? 0 : Math.min(9, (period - timer) * 10 / period);
    }

    /**
     * A block with no item form gives an empty stack, which counts as fitting.
     */
    private static boolean fits(WarVillager v, BlockState log) {
        ItemStack drop = new ItemStack(log.getBlock().asItem());
        return drop.isEmpty() || v.getInventory().canAddItem(drop);
    }

    /**
     * Breaks obstructions in the 3x3 area around the standing spot, from its level up to two
     * above, and in the four side neighbours of the root at heights 0 to 2. Returns how many were
     * removed, with a single swing if there were any.
     */
    public static int clearObstructions(ServerLevel level, WarVillager v, BlockPos root, BlockPos stand) {
        int cleared = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    probe.set(stand.getX() + dx, stand.getY() + dy, stand.getZ() + dz);
                    cleared += clearAt(level, v, probe);
                }
            }
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int dy = 0; dy <= 2; dy++) {
                probe.set(root.getX() + dir.getStepX(), root.getY() + dy, root.getZ() + dir.getStepZ());
                cleared += clearAt(level, v, probe);
            }
        }
        if (cleared > 0) v.swing(InteractionHand.MAIN_HAND);
        return cleared;
    }

    /**
     * Unloaded chunks are left alone, and destroyed blocks drop no items.
     */
    private static int clearAt(ServerLevel level, WarVillager v, BlockPos pos) {
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return 0;
        if (!obstruction(level.getBlockState(pos))) return 0;
        level.destroyBlock(pos.immutable(), false, v);
        return 1;
    }

    /**
     * `&&` binds tighter than `||`, so leaves count only when not persistent, while vines, cocoa
     * and bamboo always count.
     */
    public static boolean obstruction(BlockState s) {
        return s.is(Blocks.VINE)
                || s.is(Blocks.COCOA)
                || s.is(Blocks.BAMBOO)
                || s.is(Blocks.BAMBOO_SAPLING)
                || s.is(BlockTags.LEAVES)
                && s.hasProperty(LeavesBlock.PERSISTENT)
                && !s.getValue(LeavesBlock.PERSISTENT);
    }

    private void queueLeaves(ColonyRuntime rt, long now) {
        if (felledLogs.isEmpty()) return;
        queueLeaves(rt, felledLogs, now);
        felledLogs.clear();
    }

    /**
     * The copy keeps the entry intact when the caller later clears its list. The 40-tick delay
     * lets cut-off leaves update their distance before collection.
     */
    public static void queueLeaves(ColonyRuntime rt, List<BlockPos> logs, long now) {
        if (!logs.isEmpty()) rt.leafFall.add(new LeafFall(List.copyOf(logs), now + 40));
    }

    /**
     * Always clears the crack overlay, and does nothing more if no job started. Felled logs are
     * flushed even for a finished job. For an unfinished job with a tree record, the first log
     * still standing from `index` on becomes a remnant, with its remaining count, unless 32
     * remnants exist or one shares that root.
     */
    public void abort(ServerLevel level, WarVillager v, ColonyRuntime rt, Forest.Tree job) {
        if (current != null) level.destroyBlockProgress(v.getId(), current, -1);
        if (since < 0) return;
        queueLeaves(rt, level.getGameTime());
        if (done || job == null) return;
        for (int i = index; i < column.size(); i++) {
            BlockPos log = column.get(i);
            if (!isLog(level, log)) continue;
            if (rt.fellRemnants.size() < 32 && rt.fellRemnants.stream().noneMatch(t -> t.root().equals(log))) {
                rt.fellRemnants.add(new Forest.Tree(log, job.stand(), column.size() - i, job.log(), job.inTown()));
            }
            break;
        }
        done = true;
    }

    /**
     * A position in an unloaded chunk counts as not a log, so no chunk is loaded just to check it.
     */
    private static boolean isLog(ServerLevel level, BlockPos p) {
        return level.hasChunk(p.getX() >> 4, p.getZ() >> 4) && level.getBlockState(p).is(BlockTags.LOGS);
    }

    /**
     * The block itself drops nothing; its item goes straight into the villager's inventory.
     */
    private static void breakLog(ServerLevel level, WarVillager v, BlockPos pos, BlockState s) {
        level.destroyBlock(pos, false, v, 512);
        ItemStack drop = new ItemStack(s.getBlock().asItem());
        if (!drop.isEmpty()) v.getInventory().addItem(drop);
    }

    /**
     * A null guard allows every position.
     */
    public static Predicate<BlockPos> allowed(LogGuard guard) {
        return guard == null ? p -> true : p -> !guard.protectedLog(p);
    }

    /**
     * Runs a single capped pass and discards the frontier and the truncation flag.
     */
    public static List<BlockPos> column(ServerLevel level, BlockPos root, LogGuard guard, int cap) {
        return scan(level, root, List.of(root), root.getY(), allowed(guard), cap).logs();
    }

    /**
     * The first phase marks each seed as seen and adds it if it is an allowed log. It then looks
     * at all 26 neighbours of each seed, and each log found within reach is followed down up to 4
     * blocks, which can lower the floor. For example, from a root at y 64, a neighbour log with
     * logs below it down to 59 is followed to 59, so the floor becomes 59.
     */
    public static Column scan(
            ServerLevel level,
            BlockPos root,
            Collection<BlockPos> seeds,
            int floorY,
            Predicate<BlockPos> allowed,
            int cap) {
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        int minY = floorY;
        for (BlockPos seed : seeds) {
            seen.add(seed);
            if (isLog(level, seed) && allowed.test(seed)) {
                out.add(seed);
                queue.add(seed);
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos p = seed.offset(dx, dy, dz);
                        if (!inReach(root, p) || !isLog(level, p)) continue;
                        // follow a neighbouring trunk a few blocks down so its base is included
                        for (int step = 0; step < MATE_DESCENT && isLog(level, p.below()); step++) {
                            p = p.below();
                        }
                        minY = Math.min(minY, p.getY());
                        if (seen.add(p) && allowed.test(p)) {
                            out.add(p);
                            queue.add(p);
                        }
                    }
                }
            }
        }
        // Breadth-first search over the 26 neighbours, staying above the floor and within reach.
        // The cap is checked once per log taken from the queue, so a pass can go over it by up to
        // 26 logs.
        while (!queue.isEmpty() && out.size() < cap) {
            BlockPos log = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos n = log.offset(dx, dy, dz);
                        if (n.getY() < minY || !inReach(root, n) || !seen.add(n)) continue;
                        if (isLog(level, n) && allowed.test(n)) {
                            out.add(n);
                            queue.add(n);
                        }
                    }
                }
            }
        }
        boolean truncated = !queue.isEmpty();
        List<BlockPos> frontier = truncated ? new ArrayList<>(queue) : List.of();
        // Sorting by y, which is stable, makes felling run bottom-up; logs at the same height keep
        // the order they were found in.
        out.sort((a, b) -> Integer.compare(a.getY(), b.getY()));
        return new Column(out, frontier, minY, truncated);
    }

    private static boolean inReach(BlockPos root, BlockPos p) {
        return Math.abs(p.getX() - root.getX()) <= REACH && Math.abs(p.getZ() - root.getZ()) <= REACH;
    }

    /**
     * Handles only the head of the queue, on even ticks, after its delay has passed. Leaves are
     * collected once, on demand, at a budget cost of the larger of 60 and the box volume divided
     * by 40; if the budget refuses, it tries again on a later even tick. A 10-log single column
     * has a box of 11x15x11, or 1815, which divided by 40 is 45, so it costs 60.
     */
    public static void tickLeaves(ServerLevel level, ColonyRuntime rt, long now) {
        if (rt.leafFall.isEmpty()) return;
        if ((now & 1) != 0) return;
        LeafFall f = rt.leafFall.peek();
        if (now < f.notBefore) return;
        if (f.leaves == null) {
            int vol = leafVolume(f.trunk);
            if (!TickBudget.take(Math.max(60, vol / 40))) return;
            f.leaves = collectLeaves(level, f.trunk);
        }
        // Removes up to 8 decaying leaves per call, taking them from the end of the list; entries
        // that no longer qualify are dropped without counting toward the 8.
        int burst = 0;
        while (burst < 8 && !f.leaves.isEmpty()) {
            BlockPos p = f.leaves.remove(f.leaves.size() - 1);
            if (level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) {
                BlockState s = level.getBlockState(p);
                if (decaying(s)) {
                    level.levelEvent(2001, p, Block.getId(s));
                    level.removeBlock(p, false);
                    burst++;
                }
            }
        }
        if (f.leaves.isEmpty()) rt.leafFall.poll();
    }

    /**
     * Only non-persistent leaves at distance 7 or more count, which is the highest distance
     * vanilla leaves reach.
     */
    private static boolean decaying(BlockState s) {
        return s.is(BlockTags.LEAVES)
                && s.hasProperty(LeavesBlock.PERSISTENT)
                && !s.getValue(LeavesBlock.PERSISTENT)
                && s.hasProperty(LeavesBlock.DISTANCE)
                && s.getValue(LeavesBlock.DISTANCE) >= 7;
    }

    private static int leafVolume(List<BlockPos> trunk) {
        int[] b = box(trunk);
        return (b[3] - b[0] + 1) * (b[4] - b[1] + 1) * (b[5] - b[2] + 1);
    }

    /**
     * Array order is min x, min y, min z, max x, max y, max z. The box reaches 5 blocks out on
     * each side and from the lowest log up to 5 above the highest.
     */
    private static int[] box(List<BlockPos> trunk) {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (BlockPos p : trunk) {
            b[0] = Math.min(b[0], p.getX() - 5);
            b[1] = Math.min(b[1], p.getY());
            b[2] = Math.min(b[2], p.getZ() - 5);
            b[3] = Math.max(b[3], p.getX() + 5);
            b[4] = Math.max(b[4], p.getY() + 5);
            b[5] = Math.max(b[5], p.getZ() + 5);
        }
        return b;
    }

    /**
     * Skips columns in unloaded chunks and positions the level's guard protects, and stops after
     * 512 leaves.
     */
    private static List<BlockPos> collectLeaves(ServerLevel level, List<BlockPos> trunk) {
        List<BlockPos> leaves = new ArrayList<>();
        int[] b = box(trunk);
        LogGuard guard = LogGuard.of(level);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = b[0]; x <= b[3] && leaves.size() < 512; x++) {
            for (int z = b[2]; z <= b[5] && leaves.size() < 512; z++) {
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                for (int y = b[1]; y <= b[4] && leaves.size() < 512; y++) {
                    p.set(x, y, z);
                    if (decaying(level.getBlockState(p)) && !guard.protectedLog(p)) {
                        leaves.add(p.immutable());
                    }
                }
            }
        }
        return leaves;
    }

    public record Column(List<BlockPos> logs, List<BlockPos> frontier, int minY, boolean truncated) {}

    /**
     * `leaves` stays null until `tickLeaves` first collects it, and it then shrinks as leaves are
     * removed.
     */
    public static final class LeafFall {
        private final List<BlockPos> trunk;
        private final long notBefore;
        private List<BlockPos> leaves;

        private LeafFall(List<BlockPos> trunk, long notBefore) {
            this.trunk = trunk;
            this.notBefore = notBefore;
        }
    }
}
