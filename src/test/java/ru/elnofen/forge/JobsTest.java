package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dungeon, horde and cult jobs from the server start, as a game master runs them. */
class JobsTest {
    @TempDir Path dir;

    @Test
    void aSpawnedDungeonIsBuiltAndReportedActive() throws Exception {
        String out = StartRun.server(dir.resolve("world"),
                "elnofen dungeon spawn small_crypt 1 100 64 100", "tick sprint 600", "elnofen dungeon status 1");
        assertTrue(out.contains("#1") && out.contains("(small_crypt, ст.1") && out.contains("ACTIVE"), out);
    }

    @Test
    void aHordeMarchesOnTheColonyAndIsBeatenOff() throws Exception {
        String out = StartRun.server(dir.resolve("world"),
                "elnofen found here", "tick sprint 300", "time set 14000", "elnofen horde start 1",
                "tick sprint 1250", "elnofen horde status", "tick sprint 1500");
        assertTrue(out.contains("фаза WAVE, волна 1/2, живых 4/10"), out);
        assertTrue(out.contains("Horde beaten off"), out);
    }

    @Test
    void cultCommandsAnswerWithTheCultsOwnRefusal() throws Exception {
        String out = StartRun.server(dir.resolve("world"), "vw cult revolt", "vw cult found flame");
        assertTrue(out.contains("You have no cult"), out);
    }
}
