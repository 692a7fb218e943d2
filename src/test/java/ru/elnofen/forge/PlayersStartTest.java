/*
 * Server-start tests that need a second player ("login", then "as" to act as them), a config file
 * written before start, or a menu that is closed and reopened. Unprefixed lines run as the start's
 * player Dev.
 */
package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that need a second player, a death and respawn, or an open menu, from the server start. */
class PlayersStartTest {
    @TempDir Path dir;

    @Test
    void anInvitedPlayerWhoAcceptsIsInTheTeam() throws Exception {
        // Bob's accept runs as Bob, and the list runs as Dev.
        String out = StartRun.server(dir.resolve("world"),
                "login Bob", "vw team invite Bob", "as Bob vw team accept", "vw team list");
        assertTrue(out.contains("Team: 2 of 8 players"), out);
    }

    @Test
    void joiningAnotherTeamTellsTheFormerTeammates() throws Exception {
        // Bob first joins Dev's team, then Carl's. Dev, as a former teammate, must get the leave
        // notice.
        String out = StartRun.server(dir.resolve("world"), "login Bob", "login Carl", "vw team invite Bob",
                "as Bob vw team accept", "as Carl vw team invite Bob", "as Bob vw team accept");
        assertTrue(out.contains("[Dev] Bob left the team."), out);
    }

    @Test
    void aHardcoreDeathCostsALifeShownOnRespawn() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/elnofen-common.toml"), "hardcoreLives = 3\n");
        // Dev falls from y 120 for 60 ticks. Starting from 3 lives, one death leaves 2, shown in
        // both the chat line and the title.
        String out = StartRun.server(dir.resolve("world"), "tp 0 120 0", "tick sprint 60", "respawn");
        assertTrue(out.contains("Dev died; lives left: 2."), out);
        assertTrue(out.contains("[Dev|title] Lives left: 2"), out);
    }

    @Test
    void whatIsPutInTheRealmVaultIsThereWhenReopened() throws Exception {
        String out = StartRun.server(dir.resolve("world"), "vw class set @s ruler king", "vw realm found oakwood",
                "tick sprint 300", "give bread 5", "vw realm inv", "shift 81", "close", "vw realm inv");
        // lastIndexOf picks the reopened menu's print. If no menu printed, it is -1 and substring
        // throws.
        String reopened = out.substring(out.lastIndexOf("[Dev|menu]"));
        assertTrue(reopened.contains("#0 5 minecraft:bread") && !reopened.contains("#81"), out);
    }
}
