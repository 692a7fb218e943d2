/*
 * Generates a layout for each DungeonKind, copies it into a DungeonState, and tests DungeonBuilder
 * against that pair. The plan must be the same on a second generation, place no position twice,
 * agree with crumblePlan and contain the chests, the door and in-room lantern spots. natural()
 * must accept common terrain and reject every theme's masonry. The last test rebuilds the layout
 * from a state through DungeonManager and round-trips the state through its CODEC.
 */
package ru.elnofen.core.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

/** The block plan a dungeon is built, guarded and collapsed by, and the state it is saved as. */
class DungeonBuilderTest {
    /**
     * An origin away from zero, with a negative z, so positions and packed keys are tested off the
     * world origin.
     */
    private static final BlockPos ORIGIN = new BlockPos(200, 70, -40);

    /** A state laid out the way DungeonManager lays a new dungeon out. */
    private static DungeonState state(DungeonKind kind, DungeonLayout layout) {
        DungeonState st = new DungeonState(3, kind, layout.tier, layout.seed, layout.origin, 0, 0L);
        st.facing = layout.facing.getSerializedName();
        st.bounds = layout.bounds;
        st.entrance = layout.door;
        for (DungeonLayout.Room room : layout.rooms) {
            st.rooms.add(room.box());
            st.roomKinds.add(room.kind().ordinal());
        }
        st.spawnPoints.addAll(layout.spawnPoints);
        st.chestSpots.addAll(layout.chestSpots);
        // The layout keeps crumble blocks as packed longs, while the state keeps BlockPos.
        // BlockPos.of unpacks each one.
        for (long key : layout.crumble) st.crumble.add(BlockPos.of(key));
        st.bossRoom = layout.bossRoom;
        return st;
    }

    @Test
    void thePlanIsStableAndKeepsWhatGuardAndCollapseRelyOn() {
        for (DungeonKind kind : DungeonKind.values()) {
            // Offsetting the seed by the kind's ordinal gives each kind its own layout while
            // keeping every run repeatable.
            DungeonLayout layout = DungeonLayout.generate(kind, 99L + kind.ordinal(), ORIGIN, Direction.EAST, 66, 4);
            DungeonState st = state(kind, layout);
            List<DungeonBuilder.Op> plan = DungeonBuilder.plan(layout, st);
            // a restart rebuilds the plan and resumes at the saved cursor: it must be the same list
            assertEquals(plan, DungeonBuilder.plan(DungeonLayout.generate(kind, 99L + kind.ordinal(), ORIGIN,
                    Direction.EAST, 66, 4), st), kind + ": plan differs on a second run");

            Map<BlockPos, BlockState> placed = new HashMap<>();
            for (DungeonBuilder.Op op : plan) {
                // Map.put returns the state already stored at that position, so a null result
                // means the position is planned for the first time.
                assertEquals(null, placed.put(op.pos(), op.state()), kind + ": block planned twice at " + op.pos());
            }
            // the guard puts crumble blocks back from crumblePlan: it must match what the plan laid
            List<DungeonBuilder.Op> crumble = DungeonBuilder.crumblePlan(st);
            assertEquals(st.crumble.size(), crumble.size());
            for (DungeonBuilder.Op op : crumble) {
                // A crumble position absent from the plan yields null here and fails the test,
                // just as a differing block state does.
                assertEquals(placed.get(op.pos()), op.state(), kind + ": crumble at " + op.pos());
            }
            // the chests and the entrance door are in the plan
            for (BlockPos chest : st.chestSpots) assertTrue(placed.get(chest).is(Blocks.CHEST), kind + " chest " + chest);
            assertTrue(placed.get(layout.door).is(Blocks.IRON_DOOR), kind + ": no door");

            // every room has lantern spots inside its walls (the collapse draws one at random)
            for (DungeonLayout.Room room : layout.rooms) {
                BoundingBox b = room.box();
                List<BlockPos> spots = DungeonBuilder.lanternSpots(b, room.boss(), kind.theme);
                // Boss rooms and every FORGE room get 4 spots, others 2. A non-boss CRYPT room
                // therefore gives 2.
                assertEquals(room.boss() || kind.theme == DungeonTheme.FORGE ? 4 : 2, spots.size());
                for (BlockPos p : spots) {
                    assertTrue(b.isInside(p), kind + ": lantern spot outside room " + p);
                    // Spots lie one block under the room's top, or BOSS_DROP more in a boss room.
                    assertEquals(b.maxY() - (room.boss() ? 1 + DungeonLayout.BOSS_DROP : 1), p.getY());
                }
            }
        }
        // even a room too small to split still gets spots
        assertFalse(DungeonBuilder.lanternSpots(new BoundingBox(0, 0, 0, 1, 3, 1), false, DungeonTheme.CRYPT).isEmpty());
    }

    @Test
    void naturalTellsTerrainFromTheDungeonsMasonry() {
        for (BlockState s : List.of(Blocks.STONE.defaultBlockState(), Blocks.DEEPSLATE.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(), Blocks.SAND.defaultBlockState(),
                Blocks.IRON_ORE.defaultBlockState(), Blocks.DIAMOND_ORE.defaultBlockState())) {
            assertTrue(DungeonBuilder.natural(s), "terrain taken for masonry: " + s);
        }
        RandomSource r = RandomSource.create(5L);
        for (DungeonTheme t : DungeonTheme.values()) {
            // wall(r) is called three times because it draws from the random source and may return
            // different wall blocks. The fixed seed keeps those draws the same on every run.
            for (BlockState s : List.of(t.shell(), t.pillar(), t.cracked(), t.crumble(), t.wall(r), t.wall(r), t.wall(r))) {
                assertFalse(DungeonBuilder.natural(s), t + ": masonry taken for terrain: " + s);
            }
        }
    }

    @Test
    void aRestartRebuildsTheSameLayoutAndTheSavedState() {
        // the surface is recovered from the first room: it must give back the same rooms
        DungeonLayout layout = DungeonLayout.generate(DungeonKind.MEDIUM_NEST, 7L, ORIGIN, Direction.SOUTH, 61, 3);
        DungeonState st = state(DungeonKind.MEDIUM_NEST, layout);
        // layoutOf rebuilds the layout from the saved state alone, so equal rooms and crumble show
        // the state holds enough to regenerate it.
        DungeonLayout again = DungeonManager.get().layoutOf(st);
        assertEquals(layout.rooms, again.rooms);
        assertEquals(layout.crumble, again.crumble);

        st.phase = DungeonState.Phase.ACTIVE;
        st.kills = 9;
        st.buildCursor = 1234;
        // The check below is on the decoded value, which must come back as MAX_TIER.
        st.tier = 15;
        Tag tag = DungeonState.CODEC.encodeStart(NbtOps.INSTANCE, st).getOrThrow();
        DungeonState back = DungeonState.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
        assertEquals(DungeonState.MAX_TIER, back.tier, "a loaded tier is clamped");
        assertEquals(DungeonKind.MEDIUM_NEST, back.kind);
        assertEquals(DungeonState.Phase.ACTIVE, back.phase);
        assertEquals(9, back.kills);
        assertEquals(1234, back.buildCursor);
        assertEquals(st.rooms, back.rooms);
        assertEquals(st.crumble, back.crumble);
        assertEquals(st.chestSpots, back.chestSpots);
        assertEquals(st.bossRoom, back.bossRoom);
        assertEquals(st.entrance, back.entrance);
        assertEquals(Direction.SOUTH, back.facingDir());
        // Equal crumble plans from the original and the decoded state show that the guard restores
        // the same blocks after a reload.
        assertEquals(DungeonBuilder.crumblePlan(st), DungeonBuilder.crumblePlan(back));
    }
}
