/*
 * Renders a panel block entity in three steps. It draws the texture layer, updates which player
 * selects the panel, and then draws each module inside its own pushed and transformed pose.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.panel.UltraPanelBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class UltraPanelRenderer implements BlockEntityRenderer<UltraPanelBlockEntity> {
    public UltraPanelRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(UltraPanelBlockEntity panel, float tick, PoseStack stack, MultiBufferSource buffers,
            int light, int overlay) {
        PanelTextureRenderer.render(panel, stack, buffers, light, overlay);
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        // While the local player's crosshair is on this panel's block, select(player) is called on
        // every rendered frame.
        if (player != null && net.minecraft.client.Minecraft.getInstance().hitResult
                instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getBlockPos().equals(panel.getBlockPos()))
            panel.select(player);
        for (moth.boxxed.panels.api.module.Module module : panel.modules.values()) {
            stack.pushPose();
            panel.applyRenderTransform(module, stack);
            // ModuleRenderContext holds the current buffers for code reached from module.render.
            // The previous value is restored in finally, so a module that throws does not leave
            // this frame's buffers installed.
            MultiBufferSource previous = ModuleRenderContext.set(buffers);
            try {
                module.render(panel, stack, tick, buffers, light, overlay);
            } finally {
                ModuleRenderContext.set(previous);
            }
            stack.popPose();
        }
    }
}
