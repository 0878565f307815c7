// Stand-in for Ponder's PonderIndex: keeps the plugins, and on registration their storyboards.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public final class PonderIndex {
    public static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    public static final PonderSceneRegistrationHelper<ResourceLocation> SCENES = new PonderSceneRegistrationHelper<>();

    private PonderIndex() {
    }

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    // What the game does once resources load: every plugin registers its scenes.
    public static void registerAll() {
        SCENES.entries.clear();
        for (PonderPlugin plugin : PLUGINS) plugin.registerScenes(SCENES);
    }
}
