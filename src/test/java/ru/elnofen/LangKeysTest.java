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
import org.junit.jupiter.api.Test;

/** Every complete literal key given to Component.translatable in src/main/java is in en_us.json. */
class LangKeysTest {
    private static final Pattern KEY = Pattern.compile(
            "Component\\.translatable\\(\\s*\"((?:key\\.)?elnofen\\.[a-z0-9_.]*[a-z0-9_])\"\\s*[,)]");

    @Test
    void literalKeysAreTranslated() throws IOException {
        JsonObject lang;
        try (Reader r = Files.newBufferedReader(
                Path.of("src/main/resources/assets/elnofen/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(r).getAsJsonObject();
        }
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Path.of("src/main/java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).toList();
        }
        Set<String> missing = new TreeSet<>();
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
}
