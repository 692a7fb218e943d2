package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Planned buildings get built, every blueprint assembles, and a plain village search founds, from the server start. */
class BuildingAndVillageTest {
    @TempDir Path dir;

    @Test
    void aBuilderSentToRoadsComesBackToAPlannedBuilding() throws Exception {
        // Founded after tick 300 and fed, the builder's first stint is roads; a stint lasts at most 4000 ticks.
        // Dev waits as a spectator, so the world's own capital search doesn't found first, and founds where
        // the colony's temper (seeded by the altar's place) doesn't put the altar upgrade first.
        String out = StartRun.server(dir.resolve("world"), "gamemode spectator", "tick sprint 400", "gamemode survival",
                "tp 0 64 -20", "elnofen found here", "tick sprint 150",
                "elnofen give food 200", "elnofen give wood 500", "elnofen give stone 300", "tick sprint 5000",
                "elnofen status");
        assertTrue(Pattern.compile("(?<!ALTAR)#\\d+L[^\\[ ]*\\[(BUILDING [1-9]|INTACT)").matcher(out).find(), out);
    }

    @Test
    void everyBlueprintAssembles() throws Exception {
        String out = StartRun.server(dir.resolve("world"), "elnofen blueprint all");
        assertTrue(out.contains("ADVENTURERS_GUILD L2: "), out);
        assertFalse(out.contains("ОШИБКА") || Pattern.compile("(?m)^PYRAMID L\\d: ПРОБЛЕМА").matcher(out).find(), out);
    }

    @Test
    void aHangingOneLogTrunkWithLeavesCountsAsATree() throws Exception {
        String bare = StartRun.server(dir.resolve("bare"), "elnofen found here", "tick sprint 600", "elnofen forest");
        String hanging = StartRun.server(dir.resolve("hanging"), "place 40 70 -40 oak_log", "place 41 70 -40 oak_leaves",
                "elnofen found here", "tick sprint 600", "elnofen forest");
        assertEquals(trees(bare) + 1, trees(hanging), hanging);
    }

    /** The tree count "elnofen forest" reports. */
    private static int trees(String out) {
        Matcher m = Pattern.compile("деревьев (\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void aBuiltMineHouseKeepsItsWallTorches() throws Exception {
        String out = StartRun.server(dir.resolve("world"), "elnofen blueprint mine 1");
        assertTrue(out.contains("в мире не встало/без опоры: 0"), out);
    }

    @Test
    void aPlainVillageSearchFoundsWithinTheWorldEdge() throws Exception {
        // With no forested site the search takes a treeless one only after up to three retries, 200 ticks apart.
        String out = StartRun.server(dir.resolve("world"), "elnofen found here", "tick sprint 200", "tp 300 64 0",
                "elnofen village found", "tick sprint 800", "elnofen list");
        assertTrue(out.contains("#2 village"), out);
    }
}
