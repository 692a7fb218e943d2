package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Tsar's command mode as the client start joins it: villagers picked on the screen walk where the wheel sends them. */
class CommandModeTest {
    @TempDir Path dir;

    @Test
    void pickedVillagersWalkWhereTheWheelSendsThem() throws Exception {
        String out = tsarInCommandMode(
                // A tick lets the client's player follow the tp: command mode's camera starts above him.
                "give golden_helmet", "use", "tp 12.5 64 -6.5 0 0", "tick sprint 1", "vw ability cast 3", "tick sprint 20",
                // Every own villager in view picked, the cursor back to the centre, the wheel opened there and move chosen.
                "drag 2 30 425 183", "scroll 213 120 0", "press tab", "click 250 120", "tick sprint 600");
        // The order sent, and the server's count of villagers under a move order.
        assertTrue(out.contains("Move to ") && Pattern.compile("Moving [1-9]").matcher(out).find(), out);
        // Some frame after the order shows a picked villager's marker (its level drawn 5 right of it and 4 up) where the wheel was.
        boolean there = false;
        for (String row : out.substring(out.indexOf("> tick sprint 600")).split("\n")) {
            Matcher y = Pattern.compile("^  y +(\\d+):").matcher(row);
            if (!y.find()) continue;
            Matcher level = Pattern.compile("\\[(\\d+)\\] \\d(?= \\[|$)").matcher(row);
            while (level.find())
                there |= Math.abs(Integer.parseInt(level.group(1)) - 5 - 213) <= 15 && Math.abs(Integer.parseInt(y.group(1)) + 4 - 120) <= 15;
        }
        assertTrue(there, out);
    }

    @Test
    void aClickOnTheBuildingMenusBottomPaddingOrdersNothing() throws Exception {
        String out = tsarInCommandMode(
                "give golden_helmet", "use", "vw ability cast 3", "tick sprint 20",
                // The quick slot B opens the building menu: ten rows from y 62, 11 high, then 2 pixels of padding.
                "click 301 217", "tick sprint 2", "click 300 172", "tick sprint 2");
        assertTrue(out.contains("Archery range"), out);
        assertFalse(out.contains("Planned "), out);
    }

    /** A Tsar with a realm whose class tree's four ring nodes are bought, the last unlocking command mode, then the given lines. */
    private String tsarInCommandMode(String... lines) throws Exception {
        List<String> all = new ArrayList<>(List.of("vw class set @s ruler tsar", "vw renown give @s 5000",
                "key key.elnofen.classtree", "tick sprint 2", "press right", "tick sprint 200",
                "click 100 66", "tick sprint 5", "click 100 110", "tick sprint 5", "click 100 154", "tick sprint 5",
                "click 100 198", "tick sprint 5", "esc",
                "vw realm found oakwood", "tick sprint 400", "esc", "elnofen research villager_vision"));
        all.addAll(List.of(lines));
        return StartRun.run("host.ClientStart", 4, dir.resolve("world"), all.toArray(String[]::new));
    }
}
