/*
 * Draws the PEDAL_2 module item with the imported pedal model instead of a flat item model.
 * register attaches a client item extension to that single item, and the extension creates one
 * renderer the first time it is needed. renderByItem puts the caller's buffer source into
 * ModuleRenderContext for the length of the draw, then restores the earlier value.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.module.UltraModules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class PedalItemRenderer extends BlockEntityWithoutLevelRenderer {
    private PedalItemRenderer() {
        // The constructor reads the block entity dispatcher and entity models from the running
        // Minecraft instance, so it must not run before the client is set up.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    public static void register(RegisterClientExtensionsEvent e) {
        e.registerItem(new IClientItemExtensions() {
            private PedalItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and reused for every later pedal item
                // draw.
                if (renderer == null) renderer = new PedalItemRenderer();
                return renderer;
            }
        }, new Item[]{UltraModules.ITEMS.get(UltraModules.Kind.PEDAL_2).get()});
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        var old = ModuleRenderContext.set(buffers);
        try {
            ImportedPedalModels.render(1, pose, 0f, light);
        } finally {
            // Restoring in finally means a failing model render still hands the previous buffers
            // back to later renders.
            ModuleRenderContext.set(old);
        }
    }
}
