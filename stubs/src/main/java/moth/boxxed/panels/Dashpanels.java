// Stand-in for Dash Panels' mod class: its namespace and the registration the host starts with the mod bus.
package moth.boxxed.panels;

import moth.boxxed.panels.api.panel.skin.PanelSkinsServerManager;
import moth.boxxed.panels.index.PanelBlocks;
import moth.boxxed.panels.index.PanelItems;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.network.packet.PanelPayloads;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class Dashpanels {
    public static final String MOD_ID = "dashpanels";

    private Dashpanels() {}

    public static ResourceLocation path(String path) { return ResourceLocation.fromNamespaceAndPath(MOD_ID, path); }

    /**
     * What the game does when it constructs Dash Panels: its blocks, items, block entities and
     * module types go on the mod bus for the registry events, its payloads are registered, and the
     * panel skins are loaded as each server starts. Call before the registry events fire.
     */
    public static void register(IEventBus bus) {
        PanelBlocks.BLOCKS.register(bus);
        PanelItems.ITEMS.register(bus);
        PanelBlocks.BLOCK_ENTITIES.register(bus);
        PanelModules.MODULES.register(bus);
        bus.addListener(PanelPayloads::register);
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> PanelSkinsServerManager.load());
    }
}
