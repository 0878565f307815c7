// Stand-in for Minecraft's Language: en_us translations, merged from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class Language {
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    /** Loaded once, on first use. */
    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    // Finds the "assets" roots (directories, and jars listed with directory entries), then their */lang/en_us.json.
    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        try {
            // The game's default Language reads only the vanilla en_us file, while this stub
            // merges every one it finds; a key found in several files keeps the value read last.
            for (URL root : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> spaces = Files.list(Path.of(root.toURI()))) {
                        for (Path lang : spaces.map(p -> p.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList())
                            try (Reader r = Files.newBufferedReader(lang)) { read(r, table); }
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    var file = jar.getJarFile();
                    for (var e : Collections.list(file.entries()))
                        if (e.getName().matches("assets/[^/]+/lang/en_us\\.json"))
                            try (Reader r = new InputStreamReader(file.getInputStream(e), StandardCharsets.UTF_8)) { read(r, table); }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return table;
    }

    private static void read(Reader reader, Map<String, String> table) {
        // Values are stored as they are, while the game's loader rewrites %d and %f style format
        // codes to %s.
        JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
    }
}
