/*
 * Runs the client start with scripted lines that found a colony, open the map with "vw map", press
 * the skills key and open the class screen with "vw class". It then reads the printed log for each
 * screen's marker and for a toast. The colony's name comes from the "elnofen list" output, and it
 * must appear after the TownScreen marker.
 */
package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's client side as the client start joins it: screens opened by command and key, toasts from the server. */
class ClientStartTest {
    @TempDir Path dir;

    @Test
    void screensOpenAndShowTheColony() throws Exception {
        String out = StartRun.run("host.ClientStart", 4, dir.resolve("world"),
                "elnofen found here", "tick sprint 200", "elnofen list", "vw map", "tick sprint 2", "esc",
                "tick sprint 1", "key key.elnofen.skills", "tick sprint 2", "esc", "tick sprint 1",
                "vw class", "tick sprint 2");
        // \S+ takes the name up to the first space before " @".
        Matcher name = Pattern.compile("#1 capital (\\S+) @").matcher(out);
        assertTrue(name.find(), out);
        int town = out.indexOf("[screen] TownScreen");
        // Searching from the TownScreen marker's index proves the name was printed after the
        // screen opened, not only in the earlier list output.
        assertTrue(town >= 0 && out.indexOf(name.group(1), town) > town, out);
        assertTrue(out.contains("[screen] SkillsScreen"), out);
        assertTrue(out.contains("[screen] ClassPickScreen"), out);
        assertTrue(out.contains("[toast] "), out);
    }
}
