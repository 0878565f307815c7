/*
 * Draws the preloaded speaker body model on a monitor module that has a speaker, offset by whether
 * the monitor is a disk computer.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MonitorModule;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Speaker body drawn on monitor modules that have a speaker. */
public final class SpeakerModels {
    private static final PreLoadedModel BODY = PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath(
            "dashpanels_ultra", "module/speaker/complete"));
    private SpeakerModels() {}
    /**
     * Empty; calling it loads this class and with it the BODY model.
     */
    public static void init() {}
    /** Offsets are given in pixels; 1 px = 1/16 block. */
    public static void render(MonitorModule monitor, PoseStack pose, int light) {
        if (!monitor.hasSpeaker()) return;
        boolean disk = monitor instanceof DiskComputerModule;
        pose.pushPose();
        try {
            // Disk computers shift by (-0.5, 13.5, -1.5) px and other monitors by (-1.5, 2.5,
            // -5.5) px.
            pose.translate((disk ? -.5f : -1.5f)/16f, (disk ? 13.5f : 2.5f)/16f, (disk ? -1.5f : -5.5f)/16f);
            BODY.render(pose, RenderType.cutout(), light);
        } finally { pose.popPose(); }
    }
}
