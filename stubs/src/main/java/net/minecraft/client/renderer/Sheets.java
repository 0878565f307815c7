// Stand-in for Minecraft's Sheets: the block-atlas render layers.
package net.minecraft.client.renderer;

public class Sheets {
    public static RenderType solidBlockSheet() {
        // Minecraft's returns an entity render type on the block atlas.
        return RenderType.named("solid_block_sheet");
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.named("cutout_block_sheet");
    }

    public static RenderType translucentCullBlockSheet() {
        return RenderType.named("translucent_cull_block_sheet");
    }
}
