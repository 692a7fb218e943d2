// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** Translations: every assets/<ns>/lang/en_us.json found on the class path, read once. */
public class Language {
    private static volatile Language instance;
    private final Map<String, String> table;

    protected Language(Map<String, String> table) { this.table = table; }

    /**
     * In this stub the instance is built lazily on the first call, from every en_us.json on the
     * class path. In Minecraft the instance is set up ahead of time and can be replaced through
     * inject, which this stub does not offer.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                l = instance;
            }
        }
        return l;
    }

    public boolean has(String key) { return table.containsKey(key); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        ClassLoader cl = Language.class.getClassLoader();
        for (String ns : namespaces(cl)) {
            try {
                Enumeration<URL> files = cl.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        // Values are stored as they are read. Minecraft's loader also rewrites %d
                        // and %f style format codes to %s, which this stub skips.
                        json.getAsJsonObject().entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(Language.class).warn("Cannot read language file of {}: {}", ns, e.toString());
            }
        }
        return out;
    }

    /** Folder names under assets/ in every class path root, directory or jar. */
    private static Set<String> namespaces(ClassLoader cl) {
        Set<String> out = new TreeSet<>();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (Stream<Path> dirs = Files.list(Path.of(url.toURI()))) {
                        dirs.filter(Files::isDirectory).forEach(d -> out.add(d.getFileName().toString()));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    jar.stream().map(e -> e.getName().split("/")).filter(p -> p.length > 2 && p[0].equals("assets"))
                            .forEach(p -> out.add(p[1]));
                }
            }
        } catch (IOException | URISyntaxException e) {
            org.slf4j.LoggerFactory.getLogger(Language.class).warn("Cannot list assets: {}", e.toString());
        }
        return out;
    }
}
