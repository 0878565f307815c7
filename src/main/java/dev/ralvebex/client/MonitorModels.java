/*
 * Draws a monitor module inside a panel. Disk computer modules are handed to ComputerModels; any
 * other monitor draws its body model, then its speakers, and, when active, its terminal text and
 * screen effects. For the duration of the draw, the buffer source is published through
 * ModuleRenderContext and then put back.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.compat.cc.MonitorTerminalRenderer;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MonitorModule;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class MonitorModels {
    private static final PreLoadedModel BODY = PreLoadedModel.create(
            ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "module/onboard_terminal/complete"));
    private static final PreLoadedModel ACTIVE = PreLoadedModel.create(
            ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "module/onboard_terminal/active"));

    /**
     * Calling this empty method forces the class to initialise, which creates both static models.
     */
    public static void init() {
    }

    public static void render(MonitorModule monitor, PoseStack pose, MultiBufferSource buffers, int light, float partial) {
        if (monitor instanceof DiskComputerModule) {
            ComputerModels.render((DiskComputerModule) monitor, pose, buffers, light, partial);
            return;
        }
        MultiBufferSource old = ModuleRenderContext.set(buffers);
        try {
            // The active model and the terminal are used only outside ghost rendering, with
            // ComputerCraft present, and with a non-empty screen.
            boolean enabled = !ExtraModels.ghost && MonitorModule.hasComputerCraft() && monitor.screen().length > 0;
            (enabled ? ACTIVE : BODY).render(pose, RenderType.cutout(), light);
            SpeakerModels.render(monitor, pose, light);
            if (enabled) {
                MonitorTerminalRenderer.render(monitor, pose, buffers);
                ComputerScreenEffects.render(monitor, pose, buffers);
            }
        } finally {
            // Restoring the previous source rather than null keeps an enclosing render's context
            // intact.
            ModuleRenderContext.set(old);
        }
    }
}
