package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.entity.WarVillager;

/**
 * Siege planning for a colony at war.
 *
 * <p>Picks how the party approaches the war target — tunnel, arson, escalade
 * or breach — and which member digs, burns, breaches or covers. Underground
 * intel comes either from a player seen below the surface or from probing a
 * single column at the enemy base.
 *
 * <p>Task, roles and threat points are kept in {@link ColonyRuntime}, not in
 * {@link ColonyState}.
 */
public final class SiegePlan {

    private static final Logger LOGGER = LogUtils.getLogger();

    private SiegePlan() {}

    /**
     * Remembers a player seen at least six blocks below the surface as
     * underground intel for the colony.
     */
    public static void noteSighting(ServerLevel level, ColonyState colony,
                                    BlockPos pos, long now) {
        // Unloaded positions are ignored, so the ground height is never read from an unloaded
        // column.
        if (colony == null || pos == null || !ColonyManager.isLoaded(level, pos)) return;
        int top = TownPlanner.groundTop(level, pos.getX(), pos.getZ());
        // Example: ground top at 70 and the player at 64 gives a depth of 6 and is kept; at 65 it
        // is dropped.
        if (top - pos.getY() < 6) return; // on or near the surface
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Stored as an immutable position so a mutable position passed in cannot move the intel
        // afterwards.
        rt.playerUnderground = pos.immutable();
        rt.playerUndergroundTick = now;
    }

    /** Is that intel recent enough to dig on. */
    public static boolean intelFresh(ColonyRuntime rt, long now) {
        // A negative tick means no sighting was ever stored. 6000 ticks is five minutes at 20
        // ticks per second.
        return rt.playerUnderground != null && rt.playerUndergroundTick >= 0
                && now - rt.playerUndergroundTick <= 6000L;
    }

    /**
     * Walks one column down from the surface, at most 40 blocks, looking for
     * a dry hollow at least two blocks tall and six blocks below ground.
     *
     * @return the lowest open block of the first such hollow, or null
     */
    public static BlockPos probeShaft(ServerLevel level, BlockPos at) {
        if (at == null || !ColonyManager.isLoaded(level, at)) return null;
        int top = TownPlanner.groundTop(level, at.getX(), at.getZ());
        // Example: a top of 70 walks y 69 down to 30, unless the world floor plus four is higher.
        int bottom = Math.max(level.getMinY() + 4, top - 40);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(at.getX(), top, at.getZ());
        int run = 0;
        for (int y = top - 1; y >= bottom; y--) {
            p.setY(y);
            BlockState s = level.getBlockState(p);
            boolean hollow = !s.isSolid()
                    && level.getFluidState(p).isEmpty();
            // Count consecutive dry, non-solid blocks; two in a row is somewhere to stand.
            if (hollow) {
                run++;
                continue;
            }
            // A hollow at least two tall and six below ground is worth a shaft.
            if (run >= 2 && top - (y + 1) >= 6) return new BlockPos(at.getX(), y + 1, at.getZ());
            // A run that is too short or too shallow is discarded, and the walk goes deeper.
            run = 0;
        }
        return null;
    }

    /** The colony's current plan, or null when it has none. */
    public static Task task(ColonyState colony) {
        if (colony == null) return null;
        return ColonyManager.get().runtime(colony).siegeTask;
    }

    /** What this body has been assigned (COVER when it has none). */
    public static Role role(ColonyState colony, WarVillager body) {
        if (colony == null) return Role.COVER;
        // Roles are keyed by entity id and rebuilt on every replan, so a body that joined since
        // the last replan reads as COVER.
        Role r = ColonyManager.get().runtime(colony).siegeRoles.get(body.getId());
        return r != null ? r : Role.COVER;
    }

    /**
     * Where this body should dig, or null.
     *
     * <p>Only bodies with the DIG role get the goal, and only while the
     * current plan is a tunnel.
     */
    public static BlockPos digTarget(ColonyState colony, WarVillager body) {
        Task t = task(colony);
        if (t == null || t.approach() != Approach.TUNNEL) return null;
        return role(colony, body) == Role.DIG ? t.goal() : null;
    }

    /**
     * Plans the siege and assigns roles while the colony is on the offensive.
     *
     * <p>Replanning is throttled to every 100 ticks and paid from
     * {@link TickBudget}.
     */
    public static void tick(ServerLevel level, ColonyState colony,
                            List<WarVillager> party, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Threats refresh on their own 20-tick clock before any offensive check, so split targets
        // stay current outside a war too.
        threats(level, colony, rt, now);

        // The alarm suspect's position, when they are loaded and alive, counts
        // as a sighting for underground intel.
        if (colony.alarmActive(now) && colony.alarmSuspect != null
                && level.getEntity(colony.alarmSuspect) instanceof ServerPlayer p
                && p.isAlive()) {
            // Runs whether or not the colony is attacking, so intel can already be fresh when an
            // offensive starts.
            noteSighting(level, colony, p.blockPosition(), now);
        }

        if (!colony.warState.isOffensive() || colony.warTarget == null || colony.destroyed) {
            if (rt.siegeTask != null) {
                // Not attacking anymore: drop the plan and the roles.
                rt.siegeTask = null;
                rt.siegeRoles.clear();
            }
            return;
        }

        // A negative tick means never planned. Otherwise replanning waits 100 ticks after the last
        // plan.
        if (rt.siegeTaskTick >= 0 && now - rt.siegeTaskTick < 100) return;
        if (!TickBudget.take(60)) return;
        // Stamped only after the budget is paid, so a refused budget retries on the next tick
        // instead of waiting 100.
        rt.siegeTaskTick = now;

        Task fresh = choose(level, colony, rt, party, now);
        // Read before overwriting so the debug line can show the change of approach.
        Approach previous = rt.siegeTask != null ? rt.siegeTask.approach() : Approach.NONE;
        rt.siegeTask = fresh;
        assignRoles(colony, rt, fresh, party);

        // During a siege the war target moves to the chosen entry.
        if (fresh != null && fresh.entry() != null && colony.warState == ColonyState.WarState.SIEGE) {
            // The next plan starts from this entry as its goal unless underground intel is fresh.
            colony.warTarget = fresh.entry();
        }

        if (NavTuning.DEBUG && fresh != null) {
            int diggers = 0;
            int breakers = 0;
            int burners = 0;
            for (Role r : rt.siegeRoles.values()) {
                if (r == Role.DIG) diggers++;
                else if (r == Role.BREACH) breakers++;
                else if (r == Role.ARSON) burners++;
            }
            LOGGER.info("elnofen siege {}: способ {} (был {}), вход {}, цель {}, "
                            + "глубина {}, отряд {} (копают {}, ломают {}, жгут {}), "
                            + "сломано {}, поставлено {}, засыпано {}, очагов {}, групп угрозы {}",
                    colony, fresh.approach(), previous, fresh.entry(), fresh.goal(),
                    fresh.depth(), party.size(), diggers, breakers, burners,
                    rt.siegeBroken, rt.siegePlaced, rt.siegeCleaned, rt.siegeBurned,
                    rt.threatPoints.size());
        }
    }

    /** Picks the approach for the current war target. */
    private static Task choose(ServerLevel level, ColonyState colony, ColonyRuntime rt,
                               List<WarVillager> party, long now) {
        BlockPos goal = colony.warTarget;
        BlockPos entry = goal;
        int depth = 0;
        boolean sieging = colony.warState == ColonyState.WarState.SIEGE;

        // Fresh intel outranks geometry.
        if (intelFresh(rt, now) && (sieging || rt.playerUnderground.closerThan(goal, 32.0))) {
            // Outside a siege, intel only counts within 32 blocks of the war target.
            goal = rt.playerUnderground;
        } else {
            // Otherwise, during a siege, probe the enemy base for something worth digging.
            BlockPos base = colony.enemyBase(colony.campaignEnemy);
            if (base != null && sieging) {
                BlockPos shaft = probeShaft(level, base);
                if (shaft != null) {
                    goal = shaft;
                    // Stored as intel so replans within the freshness window reuse the shaft
                    // without probing again.
                    rt.playerUnderground = shaft;
                    rt.playerUndergroundTick = now;
                }
            }
        }

        // When the goal is unloaded, depth stays 0 and the entry is the goal itself, so a tunnel
        // is never chosen.
        if (ColonyManager.isLoaded(level, goal)) {
            int top = TownPlanner.groundTop(level, goal.getX(), goal.getZ());
            depth = Math.max(0, top - goal.getY());
            // Example: a goal at y 55 under a ground top of 64 gives depth 9 and an entry at y 65,
            // so a tunnel.
            entry = new BlockPos(goal.getX(), top + 1, goal.getZ());
        }

        if (depth >= 6) {
            return new Task(Approach.TUNNEL, entry, goal, depth, now);
        }

        // Fire needs enough wood around the goal, dry weather and safe surroundings.
        int wood = sampleWood(level, goal);
        // Three burnable blocks out of the 75 sampled around the goal are enough.
        if (wood >= 3 && Economy.canBurn(colony) && !level.isRaining()
                && ArsonSafety.geographyOk(level, colony, goal)) {
            return new Task(Approach.ARSON, goal, goal, 0, now);
        }

        // Climb when the goal sits well above the party.
        int startY = partyY(party);
        // MIN_VALUE marks an empty party, which never escalades. Example: a party averaging y 62
        // with the goal at y 66 climbs.
        if (startY != Integer.MIN_VALUE && goal.getY() - startY >= 4) {
            return new Task(Approach.ESCALADE, goal, goal, 0, now);
        }

        return new Task(Approach.BREACH, goal, goal, 0, now);
    }

    private static int partyY(List<WarVillager> party) {
        if (party.isEmpty()) return Integer.MIN_VALUE;
        int sum = 0;
        for (WarVillager v : party) sum += v.blockPosition().getY();
        return sum / party.size();
    }

    private static int sampleWood(ServerLevel level, BlockPos around) {
        if (!ColonyManager.isLoaded(level, around)) return 0;
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Columns in chunks that are not present count as no wood.
                if (!level.hasChunk((around.getX() + dx) >> 4, (around.getZ() + dz) >> 4)) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    p.set(around.getX() + dx, around.getY() + dy, around.getZ() + dz);
                    if (burnable(level.getBlockState(p))) n++;
                }
            }
        }
        return n;
    }

    /** What fire grabs: wood, wool, leaves, hay and bookshelves. */
    public static boolean burnable(BlockState s) {
        return s.is(BlockTags.PLANKS) || s.is(BlockTags.LOGS)
                || s.is(BlockTags.WOODEN_STAIRS) || s.is(BlockTags.WOODEN_SLABS)
                || s.is(BlockTags.WOODEN_FENCES) || s.is(BlockTags.WOODEN_DOORS)
                || s.is(BlockTags.WOODEN_TRAPDOORS) || s.is(BlockTags.WOOL)
                || s.is(BlockTags.WOOL_CARPETS) || s.is(BlockTags.LEAVES)
                || s.is(Blocks.HAY_BLOCK) || s.is(Blocks.BOOKSHELF);
    }

    private static void assignRoles(ColonyState colony, ColonyRuntime rt, Task task,
                                    List<WarVillager> party) {
        rt.siegeRoles.clear();
        if (task == null || party.isEmpty()) return;

        // Sappers first, then a stable order by UUID.
        List<WarVillager> sorted = new ArrayList<>(party);
        // The prefix puts sappers first; the rest order by UUID string, so roles stay stable
        // across replans.
        sorted.sort(Comparator.comparing(w -> (w.getJob() == Job.SAPPER ? "0" : "1") + w.getUUID()));

        int diggers = 0;
        int breakers = 0;
        boolean lighter = false;
        for (WarVillager v : sorted) {
            Role role = Role.COVER;
            // For a tunnel the first four bodies dig whatever their job; later ones can still
            // breach.
            if (task.approach() == Approach.TUNNEL && diggers < 4) {
                role = Role.DIG;
                diggers++;
            } else if (task.approach() == Approach.ARSON && !lighter) {
                role = Role.ARSON;
                lighter = true; // one torch-bearer
            } else if (breakers < 2 && (v.getJob() == Job.SAPPER || v.getJob().isMelee())) {
                // Two bodies forward at the gate, not the whole party.
                role = Role.BREACH;
                breakers++;
            }
            // Every party member gets an entry, so COVER here is an explicit assignment.
            rt.siegeRoles.put(v.getId(), role);
        }
    }

    /**
     * Every 20 ticks, collects up to two clusters of hostile players within
     * 96 blocks of the altar.
     */
    private static void threats(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // A negative tick means never collected.
        if (rt.threatTick >= 0 && now - rt.threatTick < 20L) return;
        rt.threatTick = now;
        // Cleared before the altar check, so a colony without an altar has no threat points.
        rt.threatPoints.clear();
        if (colony.altarPos == null) return;
        final double nearR = 24.0;
        final double farR = 96.0;
        for (ServerPlayer p : level.players()) {
            if (Observers.unseen(p) || Relations.isFriend(colony, p)) continue;
            BlockPos at = p.blockPosition();
            // Squared distances are compared: 96 squared is 9216.
            if (at.distSqr(colony.altarPos) > farR * farR) continue;
            // players within 24 blocks of an existing point join that cluster
            boolean dup = false;
            for (BlockPos q : rt.threatPoints) {
                if (q.distSqr(at) <= nearR * nearR) {
                    dup = true;
                    break;
                }
            }
            // The first player seen in a cluster fixes its point; a third cluster is dropped.
            if (!dup && rt.threatPoints.size() < 2) rt.threatPoints.add(at);
        }
    }

    /**
     * Threat point nearest to {@code body}, or {@code fallback} when there
     * are fewer than two threat points.
     */
    public static BlockPos split(ColonyState colony, WarVillager body, BlockPos fallback) {
        if (colony == null) return fallback;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // With one point the party stays together on the fallback; only two points split it.
        if (rt.threatPoints.size() < 2) return fallback;
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos t : rt.threatPoints) {
            double d = t.distSqr(body.blockPosition());
            if (d < bd) {
                bd = d;
                best = t;
            }
        }
        return best != null ? best : fallback;
    }

    /** Where this body marches: its threat point when split, otherwise the war target. */
    public static BlockPos marchTarget(ColonyState colony, WarVillager body) {
        return split(colony, body, colony.warTarget);
    }

    /** Where this body rallies: its threat point when split, otherwise {@code fallback}. */
    public static BlockPos rallyPoint(ColonyState colony, WarVillager body, BlockPos fallback) {
        return split(colony, body, fallback);
    }

    public enum Approach {
        NONE,
        BREACH,
        TUNNEL,
        ESCALADE,
        ARSON,
    }

    public enum Role {
        COVER,
        DIG,
        BREACH,
        ARSON,
    }

    /**
     * One approach.
     *
     * @param entry where the attack goes in; for a tunnel, the surface above {@code goal}
     * @param goal  the position being attacked
     * @param depth ground height above {@code goal}, 0 for non-tunnel approaches
     * @param since tick the task was chosen
     */
    public record Task(Approach approach, BlockPos entry, BlockPos goal, int depth, long since) {}
}
