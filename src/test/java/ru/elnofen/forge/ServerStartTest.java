/*
 * Colony tests through the server start. They cover founding and its refusal, a restart (two runs
 * on the same world folder), the migration of an old config value, and a player at op level 0.
 * Assertions search the printed output, and the villager set is pulled out by a regex.
 */
package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The colony jobs as a player meets them, through the mod as the server start loads it. */
class ServerStartTest {
    @TempDir Path dir;

    @Test
    void foundingShowsTheColonyAndASecondFoundingIsRefused() throws Exception {
        // These lines carry a leading slash, unlike the other tests, so the start is expected to
        // take both forms.
        String out = StartRun.server(dir.resolve("world"),
                "/elnofen found here", "/tick sprint 200", "/elnofen list", "/elnofen status", "/elnofen found here");
        assertTrue(out.contains("#1 capital"), out);
        assertTrue(out.contains("жители 5/5"), out);
        assertTrue(out.contains("поселение в этом мире уже основано"), out);
    }

    @Test
    void aSavedColonyIsReadBackAfterARestart() throws Exception {
        // Both runs share this folder, so the second run loads what the first one saved.
        Path world = dir.resolve("world");
        Set<String> before = villagers(StartRun.server(world, "elnofen found here", "tick sprint 200", "elnofen who 64"));
        String out = StartRun.server(world, "elnofen who 64", "hit 12 64 0");
        // Guards against a pass where both sets are empty.
        assertFalse(before.isEmpty());
        assertEquals(before, villagers(out), out);
        assertTrue(out.contains("* hit elnofen:altar"), out);
    }

    @Test
    void anOldConfigsShippedSleepDelayMovesToTheCurrentDefault() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config")).resolve("elnofen-common.toml");
        // A version 2 config with the old value 600. After one tick the file must read 2400.
        Files.writeString(config, "sleepDelay = 600\nconfigVersion = 2\n");
        StartRun.server(dir.resolve("world"), "tick sprint 1");
        assertTrue(Files.readString(config).contains("sleepDelay = 2400"), Files.readString(config));
    }

    /** The names of the villagers "elnofen who" lists. */
    private static Set<String> villagers(String out) {
        // TreeSet ignores listing order and duplicates.
        Set<String> names = new TreeSet<>();
        // Multiline regex: a line that starts with two spaces gives the shortest text before " ·
        // ", so "  Ива · …" yields "Ива".
        for (Matcher m = Pattern.compile("(?m)^  (.+?) · ").matcher(out); m.find(); ) names.add(m.group(1));
        return names;
    }

    @Test
    void aPlayerWithoutRightsIsRefusedGameMasterCommands() throws Exception {
        // Op level 0 for Dev, so game master commands are refused.
        String out = StartRun.run("host.ServerStart", 0, dir.resolve("world"), "elnofen found here", "elnofen list", "vw cult");
        assertFalse(out.contains("ищу площадку"), out);
        assertFalse(out.contains("колонии:"), out);
        // what everyone may run still answers
        assertTrue(out.contains("You have no cult"), out);
    }
}
