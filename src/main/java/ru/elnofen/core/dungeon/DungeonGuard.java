package ru.elnofen.core.dungeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RedStoneOreBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Player-facing dungeon protection: reduced breaking speed, break/place guards for the built
 * dungeon, and timed "crumble" blocks that fall away shortly after being stepped on.
 */
public final class DungeonGuard {

    /** Breaking speed multiplier inside {@code ACTIVE}/{@code COLLAPSING} dungeons for non-creative
     *  players (ore, cracked blocks, iron bars, rest floors and player-placed blocks excepted). */
    public static final float BREAK_SPEED = 0.15F;
    /** Ticks from stepping on a crumble block until it breaks. */
    public static final int CRUMBLE_DELAY = 15;

    /**
     * Pending crumbles: dungeonId → list of {@code [packedPos, triggerGameTime]}. Kept in memory only.
     */
    private static final Map<Integer, List<long[]>> PENDING = new HashMap<>();
    /** Lazy cache of {dungeonId → set of packed crumble positions}. */
    private static final Map<Integer, Set<Long>> CRUMBLE = new HashMap<>();

    private DungeonGuard() {}

    public static void clear() {
        PENDING.clear();
        CRUMBLE.clear();
    }

    /** Drop all guard state for a removed dungeon. */
    public static void forget(int dungeonId) {
        // Drops this dungeon's cached crumble set too, so the set is rebuilt from st.crumble on
        // next use.
        PENDING.remove(dungeonId);
        CRUMBLE.remove(dungeonId);
    }

    /**
     * Block-break speed multiplier inside a guarded dungeon: non-creative players break the
     * structure slowly, except ore, cracked theme blocks, iron bars, rest floors and
     * player-placed blocks.
     */
    public static float breakSpeed(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (player.isCreative()) return 1f;
        DungeonState st = DungeonManager.at(level, pos, 0);
        // Player-placed blocks always break at normal speed, whatever their type or floor.
        if (st == null || !guarded(st) || st.isPlayerPlaced(pos)) return 1f;
        BlockState state = level.getBlockState(pos);
        DungeonLayout.FloorKind floor = st.floorKindAt(pos);
        boolean weak = ore(state) || cracked(st, state) || bars(state)
                || floor == DungeonLayout.FloorKind.REST;
        return weak ? 1f : BREAK_SPEED;
    }

    /** Iron bars break at normal speed. */
    private static boolean bars(BlockState state) {
        return state.is(Blocks.IRON_BARS);
    }

    /** Ore blocks (experience-dropping and redstone ore). */
    private static boolean ore(BlockState state) {
        return state.getBlock() instanceof DropExperienceBlock
                || state.getBlock() instanceof RedStoneOreBlock;
    }

    /** Cracked variant of the dungeon's theme block. */
    private static boolean cracked(DungeonState st, BlockState state) {
        return state.is(st.kind.theme.cracked().getBlock());
    }

    private static boolean guarded(DungeonState st) {
        return st.phase == DungeonState.Phase.ACTIVE || st.phase == DungeonState.Phase.COLLAPSING;
    }

    /**
     * Returns true to cancel a block break. Player-placed blocks are always breakable. For
     * non-creative players in a guarded dungeon the entrance, trial stone and chest spots are fixed;
     * while {@code ACTIVE}, solid non-weak blocks on {@code NO_BREAK} floors or while the boss is
     * alive are protected as well.
     */
    public static boolean onBreak(ServerLevel level, ServerPlayer player, BlockPos pos) {
        DungeonState st = DungeonManager.at(level, pos, 0);
        if (st == null) return false;
        // player-placed blocks are always breakable; breaking one removes it from the registry
        if (st.removePlayerBlock(pos)) {
            DungeonManager.markDirty(level);
            return false;
        }
        if (player.isCreative() || !guarded(st)) return false;

        String reason = null;
        BlockState state = level.getBlockState(pos);
        DungeonLayout.FloorKind floor = st.floorKindAt(pos);
        // Only onBreak treats non-solid blocks as weak. breakSpeed ignores solidity.
        boolean weak = !state.isSolid() || ore(state)
                || cracked(st, state) || bars(state)
                || floor == DungeonLayout.FloorKind.REST;
        // The entrance, the block above it, the trial stone and the chest spots stay fixed in both
        // ACTIVE and COLLAPSING.
        if (pos.equals(st.entrance) || (st.entrance != null && pos.equals(st.entrance.above()))
                || pos.equals(st.trialStone) || st.chestSpots.contains(pos)) {
            reason = "elnofen.dungeon.guard.fixed";
        } else if (st.phase == DungeonState.Phase.ACTIVE && !weak
                && floor == DungeonLayout.FloorKind.NO_BREAK) {
            reason = "elnofen.dungeon.guard.floor_break";
        } else if (st.phase == DungeonState.Phase.ACTIVE && !weak
                && DungeonMobs.boss(level, st) != null) {
            reason = "elnofen.dungeon.guard.boss";  // no digging while the boss is alive
        }
        if (reason == null) return false;

        player.sendOverlayMessage(Component.translatable(reason));
        // With a null player, the sound also reaches the breaker.
        level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.6F, 0.6F);
        return true;
    }

    /**
     * Returns true to cancel a block placement inside a built dungeon: while {@code ACTIVE},
     * non-creative players may not build on {@code NO_BUILD} floors. Any other placement is
     * recorded as player-placed.
     */
    public static boolean onPlace(ServerLevel level, ServerPlayer player, BlockPos pos) {
        DungeonState st = DungeonManager.at(level, pos, 0);
        // Placements outside a built dungeon are not recorded. Inside one, creative and non-ACTIVE
        // placements are still registered as player-placed.
        if (st == null || !st.isBuilt()) return false;
        if (st.phase == DungeonState.Phase.ACTIVE && !player.isCreative()
                && st.floorKindAt(pos) == DungeonLayout.FloorKind.NO_BUILD) {
            player.sendOverlayMessage(Component.translatable("elnofen.dungeon.guard.floor_build"));
            level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.6F, 0.6F);
            return true;
        }
        st.addPlayerBlock(pos);
        DungeonManager.markDirty(level);
        return false;
    }

    /* ---------------------------------------------------------- crumble */

    private static Set<Long> crumbleSet(DungeonState st) {
        // The cache is built once per id. If st.crumble changes, forget must run or the set goes
        // stale.
        return CRUMBLE.computeIfAbsent(st.id, id -> {
            Set<Long> set = new HashSet<>(st.crumble.size() * 2);
            for (BlockPos p : st.crumble) set.add(p.asLong());
            return set;
        });
    }

    /**
     * Per-tick crumbling for one player in a dungeon. Standing on a crumble block (not player-placed)
     * schedules it and its crumble neighbours in the 3x3 around it; farther neighbours break a bit
     * later.
     */
    public static void tickPlayer(ServerLevel level, DungeonState st, ServerPlayer player, long now) {
        if (st.crumble.isEmpty() || !player.onGround() || player.isSpectator()) return;
        BlockPos on = player.getOnPos();
        Set<Long> set = crumbleSet(st);
        // getOnPos is the block under the player's feet. A player-placed block at a crumble spot
        // never triggers crumbling.
        if (!set.contains(on.asLong()) || st.isPlayerPlaced(on)) return;

        List<long[]> pending = PENDING.computeIfAbsent(st.id, id -> new ArrayList<>());
        BlockState crumble = st.kind.theme.crumble();
        int added = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long key = BlockPos.asLong(on.getX() + dx, on.getY(), on.getZ() + dz);
                // This linear scan stops a player standing still from rescheduling the same blocks
                // on every tick.
                if (!set.contains(key) || scheduled(pending, key)) continue;
                // Each step away adds 2 ticks: the centre fires after 15 ticks, edge neighbours
                // after 17 and corners after 19.
                pending.add(new long[] { key, now + CRUMBLE_DELAY + 2L * (Math.abs(dx) + Math.abs(dz)) });
                added++;
            }
        }
        if (added > 0) {
            level.playSound(null, on, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.8F, 0.6F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, crumble),
                    on.getX() + 0.5, on.getY() + 1.1, on.getZ() + 0.5, 8, 0.4, 0.1, 0.4, 0.05);
        }
    }

    private static boolean scheduled(List<long[]> pending, long key) {
        for (long[] e : pending) {
            if (e[0] == key) return true;
        }
        return false;
    }

    /** Fire due crumbles across all dungeons — cheap no-op when nothing is pending. */
    public static void tickPending(ServerLevel level, long now) {
        // Empty per-dungeon lists are removed below, so this check stays a real no-op once
        // everything has fired.
        if (PENDING.isEmpty()) return;
        PENDING.entrySet().removeIf(entry -> {
            List<long[]> list = entry.getValue();
            DungeonState st = DungeonManager.byId(level, entry.getKey());
            // If the dungeon no longer exists, its whole pending list is dropped.
            if (st == null) return true;
            BlockState crumble = st.kind.theme.crumble();
            // Iterating backwards keeps remove(i) from skipping the next entry.
            for (int i = list.size() - 1; i >= 0; i--) {
                long[] e = list.get(i);
                if (now >= e[1]) {
                    list.remove(i);
                    BlockPos pos = BlockPos.of(e[0]);
                    // due entries in unloaded chunks are dropped without breaking
                    if (level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                            && level.getBlockState(pos).is(crumble.getBlock())) {
                        level.destroyBlock(pos, false);  // no drops
                    }
                }
            }
            return list.isEmpty();
        });
    }

    /**
     * Puts crumble blocks back, e.g. on reset. Skips unloaded chunks, player-placed positions and
     * positions that already hold a solid block.
     */
    public static void restore(ServerLevel level, DungeonState st) {
        // Clearing pending first stops earlier scheduled crumbles from breaking the restored
        // blocks.
        forget(st.id);
        for (DungeonBuilder.Op op : DungeonBuilder.crumblePlan(st)) {
            BlockPos pos = op.pos();
            if (level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                    && !st.isPlayerPlaced(pos) && !level.getBlockState(pos).isSolid()) {
                // Flag 2 sends the change to clients without neighbour block updates.
                level.setBlock(pos, op.state(), 2);
            }
        }
    }
}
