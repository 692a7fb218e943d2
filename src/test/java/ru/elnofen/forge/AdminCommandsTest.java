package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the game master's colony commands leave behind and report, as the server start prints it. */
class AdminCommandsTest {
    @TempDir Path dir;

    @Test
    void adminCommandsReportAndLeaveWhatTheySay() throws Exception {
        String out = StartRun.server(dir.resolve("world"),
                "elnofen found here", "tick sprint 200", "tp 30 64 0",
                "elnofen scout", "elnofen rep -50", "vw status", "elnofen sleep", "elnofen who 64",
                "elnofen debug fell 1", "elnofen purge", "elnofen ruins");
        // a forced scout goes out before world tick 2400
        assertTrue(Pattern.compile("поисковик .+ ушёл к 30, 64, 0").matcher(out).find(), out);
        // rep answers with the reputation the colony kept
        Matcher said = Pattern.compile("репутация в .+: -?\\d+ -> (-?\\d+) \\(").matcher(out);
        Matcher kept = Pattern.compile("reputation (-?\\d+)").matcher(out);
        assertTrue(said.find() && kept.find(), out);
        assertEquals(kept.group(1), said.group(1), out);
        // the villagers put to sleep are no longer in the world
        assertTrue(out.contains("всего 0 из 0"), out);
        // purge leaves no ruins
        assertTrue(out.contains("elnofen: руин нет"), out);
    }
}
