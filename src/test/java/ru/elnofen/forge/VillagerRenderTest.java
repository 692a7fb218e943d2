package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The villager renderer as the client start's frames run it: a founded colony's villagers are drawn. */
class VillagerRenderTest {
    @TempDir Path dir;

    @Test
    void colonyVillagerIsDrawnWithItsNameTag() throws Exception {
        String out = StartRun.run("host.ClientStart", 4, dir.resolve("world"), "elnofen found here", "tick sprint 60", "drawn",
                "tp 3", "tick sprint 1", "drawn");
        int drawn = out.indexOf("* drawn (last frame):");
        assertTrue(drawn >= 0, out);
        // An entry: the villager, its body model with the villager texture, then its name tag.
        assertTrue(Pattern.compile("#\\d+ war_villager [\\d.]+ blocks\n    model WarVillagerModel \\S+/villager\\.png: head.*\n(    .*\n)*?    text \"\\p{L}+")
                .matcher(out).find(drawn), out);
        // Standing in villager #3, the crosshair is on it: its detail tag shows its rank and level.
        assertTrue(Pattern.compile("text \"[^\"\n]* Lv \\d").matcher(out).find(out.lastIndexOf("* drawn (last frame):")), out);
    }
}
