/*
 * Builds the first DungeonKind's layout twice from seed 42 and requires equal rooms, interior and
 * chest spots. It then floods the carved interior breadth-first from the start room's centre, over
 * all six directions, and requires each room's centre to be reached.
 */
package ru.elnofen.core.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class DungeonLayoutTest {
    /**
     * Origin, facing and the last two arguments are fixed, so only the seed varies between calls.
     */
    private static DungeonLayout layout(long seed) {
        return DungeonLayout.generate(DungeonKind.values()[0], seed, new BlockPos(0, 64, 0), Direction.NORTH, 64, 5);
    }

    @Test
    void sameSeedGivesTheSameLayoutAndEveryRoomIsReachable() {
        DungeonLayout a = layout(42L), b = layout(42L);
        assertEquals(a.rooms, b.rooms);
        assertEquals(a.interior, b.interior);
        assertEquals(a.chestSpots, b.chestSpots);
        assertTrue(a.rooms.size() > 1);

        // walk the carved interior from the start room; every room must be reached
        DungeonLayout.Room start = a.rooms.stream().filter(DungeonLayout.Room::start).findFirst().orElseThrow();
        // A room centre is packed the same way as the interior cells, so it can be looked up in
        // that set of longs.
        long first = BlockPos.asLong(start.cx(), start.level(), start.cz());
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        seen.add(first);
        queue.add(first);
        while (!queue.isEmpty()) {
            BlockPos p = BlockPos.of(queue.poll());
            for (Direction d : Direction.values()) {
                long n = p.relative(d).asLong();
                // seen.add returns false for a cell already visited, so each cell is queued once.
                // Only interior cells spread the search, so solid blocks stop it.
                if (a.interior.contains(n) && seen.add(n)) queue.add(n);
            }
        }
        for (DungeonLayout.Room room : a.rooms) {
            assertTrue(seen.contains(BlockPos.asLong(room.cx(), room.level(), room.cz())), "room not joined: " + room);
        }
    }
}
