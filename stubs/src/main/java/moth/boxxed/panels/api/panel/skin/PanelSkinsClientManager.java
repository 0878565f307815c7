// Stand-in for Dash Panels' PanelSkinsClientManager: the skins the client knows, by id (none until added).
package moth.boxxed.panels.api.panel.skin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PanelSkinsClientManager {
    public static final Map<ResourceLocation, ClientSkin> MAP = new HashMap<>();

    private PanelSkinsClientManager() {}
}
