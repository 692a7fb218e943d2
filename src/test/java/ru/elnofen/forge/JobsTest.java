/*
 * Runs the game in a separate process through StartRun, feeds it console lines and checks the
 * printed output for dungeon, horde and cult results. Three tests use the server start with op
 * level 4. The charm test drives the client start instead, scripting keys and clicks in the skills
 * screen before it waits for the follower's line.
 */
package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dungeon, horde and cult jobs from the server start, as a game master runs them. */
class JobsTest {
    /**
     * JUnit gives each test a new empty folder, so every run builds its world fresh.
     */
    @TempDir Path dir;

    @Test
    void aSpawnedDungeonIsBuiltAndReportedActive() throws Exception {
        // The 600-tick sprint runs before status is asked, and the check wants #1, its small_crypt
        // label and ACTIVE.
        String out = StartRun.server(dir.resolve("world"),
                "elnofen dungeon spawn small_crypt 1 100 64 100", "tick sprint 600", "elnofen dungeon status 1");
        assertTrue(out.contains("#1") && out.contains("(small_crypt, ст.1") && out.contains("ACTIVE"), out);
    }

    @Test
    void aHordeMarchesOnTheColonyAndIsBeatenOff() throws Exception {
        String out = StartRun.server(dir.resolve("world"),
                "elnofen found here", "tick sprint 300", "time set 14000", "elnofen horde start 1",
                "tick sprint 1250", "elnofen horde status", "tick sprint 1500");
        // Status is taken 1250 ticks after the start: wave 1 of 2, with 4 of 10 still alive. The
        // last 1500 ticks must end the horde.
        assertTrue(out.contains("фаза WAVE, волна 1/2, живых 4/10"), out);
        assertTrue(out.contains("Horde beaten off"), out);
    }

    @Test
    void cultCommandsAnswerWithTheCultsOwnRefusal() throws Exception {
        String out = StartRun.server(dir.resolve("world"), "vw cult revolt", "vw cult found flame");
        assertTrue(out.contains("You have no cult"), out);
    }

    @Test
    void aCharmedFollowerStandsGuardAtTheShrine() throws Exception {
        // Charm opened in the skills screen as in CommandRefusalsTest; villager #7 is not the elder
        List<String> lines = new ArrayList<>(List.of("vw class set Dev ruler cult_leader", "vw renown give Dev 3000",
                "elnofen found here", "tick sprint 200", "tp 30 64 0", "vw cult found flame", "key key.elnofen.skills",
                "tick sprint 2", "press t", "tick sprint 2", "click 190 62", "tick sprint 2", "press enter",
                "tick sprint 10", "click 242 62", "tick sprint 2", "press enter", "tick sprint 10", "esc",
                "tp 7", "tick sprint 1", "vw ability cast 1", "tp 30 64 0", "tick sprint 1500"));
        // Each of the fourteen rounds is a 130-tick sprint plus a drawn dump, 1820 ticks after the
        // first 1500, so the follower's line can appear in a printed frame.
        for (int i = 0; i < 14; i++) lines.addAll(List.of("tick sprint 130", "drawn"));
        String out = StartRun.run("host.ClientStart", 4, dir.resolve("world"), lines.toArray(String[]::new));
        assertTrue(out.contains("is charmed for"), out);
        assertTrue(out.contains("I guard the shrine."), out);
    }
}
