// Stand-in for Dash Panels' PanelType: a kind of panel, its block and its default skin.
package moth.boxxed.panels.api.panel;

import moth.boxxed.panels.Dashpanels;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public enum PanelType {
    DEFAULT(Dashpanels.path("default"));

    public final ResourceLocation defaultSkin;
    /** Set when the panel block is registered. */
    public Block block;

    PanelType(ResourceLocation defaultSkin) { this.defaultSkin = defaultSkin; }
}
