package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A town screen the server opened for a given colony keeps polling that colony, not the nearest one. */
class TownScreenPollTest {
    @TempDir Path dir;

    @Test
    void realmPlanFarFromTheRealmKeepsShowingIt() throws Exception {
        String out = StartRun.run("host.ClientStart", 4, dir.resolve("world"),
                "vw class set @s ruler king", "vw realm found oakwood", "tick sprint 40",
                "tp 1250 150 0", "vw realm plan", "tick sprint 2", "tick sprint 30");
        int town = out.indexOf("[screen] TownScreen");
        assertTrue(town >= 0 && out.indexOf("Kingdom of Dev", town) > town, out);
        assertFalse(out.contains("You are not near any colony."), out);
    }
}
