/*
 * Checks en_us.json against two sources of translation keys: string literals passed to
 * Component.translatable, found by a regex scan of the main source text, and keys the running code
 * produces from abilities, skill nodes and effect descriptions. Both tests read the lang file
 * fresh through lang() and gather absent keys in a TreeSet, so the failure message lists them in
 * sorted order. Each test also asserts that it found something, so a wrong path or an empty
 * registry cannot pass unnoticed.
 */
package ru.elnofen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.Test;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.EffectText;
import ru.elnofen.core.player.SkillNode;
import ru.elnofen.core.player.Skills;

/**
 * Every complete literal key given to Component.translatable in src/main/java is in en_us.json, and so is
 * every key the code builds from the ids of its abilities, skill nodes and their effects.
 */
class LangKeysTest {
    /**
     * Only a literal given as the first argument and followed by a comma or a closing parenthesis
     * matches. Component.translatable("elnofen.cult.fail.no_cult") yields group 1
     * elnofen.cult.fail.no_cult. Component.translatable("elnofen.skill." + id) is skipped, because
     * a plus sign follows the quote. The last character must be a letter, digit or underscore.
     */
    private static final Pattern KEY = Pattern.compile(
            "Component\\.translatable\\(\\s*\"((?:key\\.)?elnofen\\.[a-z0-9_.]*[a-z0-9_])\"\\s*[,)]");

    /**
     * The path is relative, so the tests must run with the project root as the working directory.
     * getAsJsonObject throws if the top level is not a JSON object.
     */
    private static JsonObject lang() throws IOException {
        try (Reader r = Files.newBufferedReader(
                Path.of("src/main/resources/assets/elnofen/lang/en_us.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    @Test
    void literalKeysAreTranslated() throws IOException {
        JsonObject lang = lang();
        List<Path> sources;
        // Files.walk holds open directory handles until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> walk = Files.walk(Path.of("src/main/java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).toList();
        }
        Set<String> missing = new TreeSet<>();
        // Counts every match, repeats included. It is only used to prove the scan hit at least one
        // key.
        int found = 0;
        for (Path p : sources) {
            Matcher m = KEY.matcher(Files.readString(p, StandardCharsets.UTF_8));
            while (m.find()) {
                found++;
                if (!lang.has(m.group(1))) missing.add(m.group(1));
            }
        }
        assertTrue(found > 0, "no keys found");
        assertTrue(missing.isEmpty(), "missing in en_us.json: " + missing);
    }

    @Test
    void keysBuiltFromIdsAreTranslated() throws IOException {
        JsonObject lang = lang();
        Set<String> keys = new TreeSet<>();
        for (Ability a : Abilities.ALL) {
            keys.addAll(List.of(a.nameKey(), a.descKey(), a.failKey()));
        }
        for (SkillNode n : Skills.ALL) {
            keys.add(n.nameKey());
            keys.add(n.descKey());
            for (Effect e : Effect.values()) {
                if (!n.has(e)) continue;
                // Only effects the node has are described. The returned component is cast to
                // TranslatableContents, so describe must give a translatable component or this
                // line throws ClassCastException.
                Component line = EffectText.describe(n, e, n.effect(e), EffectText::defaultKey);
                keys.add(((TranslatableContents) line.getContents()).getKey());
            }
        }
        Set<String> missing = new TreeSet<>(keys);
        // Removing every key the lang object has leaves only the untranslated ones.
        missing.removeIf(lang::has);
        assertTrue(!Abilities.ALL.isEmpty() && !Skills.ALL.isEmpty(), "no abilities or skill nodes");
        assertTrue(missing.isEmpty(), "missing in en_us.json: " + missing);
    }
}
