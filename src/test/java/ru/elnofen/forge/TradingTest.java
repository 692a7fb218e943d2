package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trading with a colony's trader from the server start. */
class TradingTest {
    @TempDir Path dir;

    @Test
    void aTradeFillsTheColonyStoreAndASecondWithoutTheCostIsRefused() throws Exception {
        Path world = dir.resolve("world");
        marketColony(world);
        // After the restart the entities have the first ids; only the trader opens trading to an emerald held out.
        String out = withTraderOpened(world, List.of("give minecraft:emerald 64", "give minecraft:oak_log 16",
                "elnofen give wood -100000", "elnofen give stone -100000", "elnofen give food -100000", "elnofen give iron -100000", "elnofen give gems -100000"),
                "trade 0", "elnofen give wood 0", "trade 0");
        assertTrue(out.contains("  trade 0: 16 minecraft:oak_log -> 1 minecraft:emerald (8 uses left)"), out);
        assertTrue(out.contains("trade 0: gave 16 minecraft:oak_log, got 1 minecraft:emerald"), out);
        assertTrue(Pattern.compile("(?m)wood = 16$").matcher(out).find(), out);
        assertTrue(out.contains("trade 0: refused: needs 16 minecraft:oak_log, has 0"), out);
    }

    @Test
    void aColonyDoesNotBuyBackWhatItSellsNorBuysMoreThanItCanStore() throws Exception {
        Path world = dir.resolve("world");
        marketColony(world);
        // Gems four short of the cap: diamonds in surplus for sale and room for one batch of gold.
        // The sprint lets the colony count its chests, which raise the cap.
        String out = withTraderOpened(world, List.of("give minecraft:emerald 64", "tick sprint 100", "elnofen give gems -100000", "elnofen give gems 19100"));
        assertFalse(out.contains("1 minecraft:diamond -> 6 minecraft:emerald"), out);
        assertTrue(out.contains("4 minecraft:gold_ingot -> 2 minecraft:emerald (1 uses left)"), out);
    }

    /** A market, the TRADE research and enough villagers to spare one: the book and many players raise the cap. */
    private static void marketColony(Path world) throws Exception {
        StartRun.server(world, "elnofen found here", "tick sprint 200", "elnofen research trade", "elnofen research crown",
                "elnofen research rebirth", "elnofen build market", "elnofen debug players 64", "elnofen give food 500",
                "elnofen give wood 900", "elnofen give stone 500", "give elnofen:settlement_book_charter", "use",
                "elnofen sleep", "tick sprint 3000", "elnofen wake", "tick sprint 1000");
    }

    /** A restart running the given lines, then opening trading with each entity id in turn, then the rest. */
    private static String withTraderOpened(Path world, List<String> before, String... after) throws Exception {
        List<String> lines = new ArrayList<>(before);
        for (int id = 1; id <= 3000; id++) lines.add("interact " + id);
        lines.addAll(List.of(after));
        return StartRun.server(world, lines.toArray(String[]::new));
    }
}
