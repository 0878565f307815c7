// Stand-in for ComputerCraft's RenderTypes: the render type terminal text is drawn with.
package dan200.computercraft.client.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class RenderTypes {
    /**
     * A plain entity cutout type over the font texture in this stub, unlike ComputerCraft, which
     * draws terminals with its own render type and shader.
     */
    public static final RenderType TERMINAL =
            RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("computercraft", "textures/gui/terminal_font.png"));

    private RenderTypes() {}
}
