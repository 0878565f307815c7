// Stand-in for Dash Panels' PanelSkinsServerManager: the skins the server offers per panel type (none until added).
package moth.boxxed.panels.api.panel.skin;

import java.util.HashMap;
import java.util.Map;

import moth.boxxed.panels.api.panel.PanelType;

public final class PanelSkinsServerManager {
    public static final Map<PanelType, ServerSkin> MAP = new HashMap<>();

    private PanelSkinsServerManager() {}
}
