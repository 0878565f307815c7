// Stand-in for FML's ModList: which mod ids are loaded, as the host (ModLoader) marked them.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Filled only by ModLoader.markLoaded, not by discovering mod files as FML does.
     */
    final Set<String> loaded = new LinkedHashSet<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
