// Stand-in for Dash Panels' CustomSectionTextured: a creative-tab section with its own title and texture.
package moth.boxxed.panels.util;

import net.mcexpanded.fancytabsections.creativetab.TabSection;
import net.minecraft.resources.ResourceLocation;

public class CustomSectionTextured extends TabSection {
    public CustomSectionTextured(ResourceLocation id) {
        super(id);
    }
}
