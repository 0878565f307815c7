// Stand-in for Dash Panels' PanelSkinsServerManager: the skins the server offers per panel type, as the loaded mods ship them.
package moth.boxxed.panels.api.panel.skin;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import moth.boxxed.panels.api.panel.PanelType;

import net.minecraft.resources.ResourceLocation;

public final class PanelSkinsServerManager {
    public static final Map<PanelType, ServerSkin> MAP = new HashMap<>();

    private PanelSkinsServerManager() {}

    /**
     * Fills MAP from every data/<namespace>/panel_skins/<panel type>.json on the class path (directories,
     * and jars), each {"skins": [skin ids]}. A panel type that no file names gets no entry.
     */
    public static void load() {
        MAP.clear();
        for (PanelType type : PanelType.values()) {
            String file = "panel_skins/" + type.name().toLowerCase(Locale.ROOT) + ".json";
            List<ResourceLocation> skins = new ArrayList<>();
            try {
                for (URL root : Collections.list(PanelSkinsServerManager.class.getClassLoader().getResources("data"))) {
                    if (root.getProtocol().equals("file")) {
                        try (Stream<Path> spaces = Files.list(Path.of(root.toURI()))) {
                            for (Path path : spaces.map(p -> p.resolve(file)).filter(Files::isRegularFile).toList())
                                try (Reader r = Files.newBufferedReader(path)) { read(r, skins); }
                        }
                    } else if (root.openConnection() instanceof JarURLConnection jar) {
                        var jarFile = jar.getJarFile();
                        for (var e : Collections.list(jarFile.entries()))
                            if (e.getName().matches("data/[^/]+/" + file.replace(".", "\\.")))
                                try (Reader r = new InputStreamReader(jarFile.getInputStream(e), StandardCharsets.UTF_8)) { read(r, skins); }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot read the panel skins", e);
            }
            if (!skins.isEmpty()) MAP.put(type, new ServerSkin(skins));
        }
    }

    private static void read(Reader reader, List<ResourceLocation> skins) {
        JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("skins")
                .forEach(id -> skins.add(ResourceLocation.parse(id.getAsString())));
    }
}
