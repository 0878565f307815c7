// Stand-in for Dash Panels' PanelTags: the item tags it defines.
package moth.boxxed.panels.index;

import moth.boxxed.panels.Dashpanels;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;

public final class PanelTags {
    private PanelTags() {}

    public static final class Items {
        /** Filled with Dash Panels' wrench when it registers. */
        public static final TagKey<net.minecraft.world.item.Item> WRENCH = TagKey.create(Registries.ITEM, Dashpanels.path("wrench"));

        private Items() {}
    }
}
