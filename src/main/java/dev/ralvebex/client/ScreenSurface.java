/*
 * The quad is a unit square made full-bright and opaque black in the text-background render type.
 * It is moved, turned and scaled to fit one of two layouts: standing upright behind a disk
 * computer's screen, or lying flat for other monitors after a −90° X rotation. The caller's pose
 * stack is left as it was found.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MonitorModule;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Draws the black background rectangle of a monitor screen. */
public final class ScreenSurface {
    public static final float GAP_PIXELS = 0.04F;
    public static final float TEXT_GAP_PIXELS = 0.025F;

    public static void background(MonitorModule monitor, PoseStack pose, MultiBufferSource buffers) {
        // Only DiskComputerModule uses the upright layout; every other monitor gets the flat one.
        boolean upright = monitor instanceof DiskComputerModule;
        pose.pushPose();
        try {
            if (upright) {
                pose.translate(0.625F, 0.75F, 0.06F);
                pose.mulPose(Axis.YP.rotationDegrees(180));
            } else {
                pose.translate(0.025F, 0.1275F, 0.025F);
                pose.mulPose(Axis.XP.rotationDegrees(-90));
            }
            // The unit quad becomes 8×6 pixels (0.5×0.375 block) upright, or 9.2×5.2 pixels flat.
            // The negative Y scale makes the quad grow downward from the translated corner.
            pose.scale((upright ? 8f : 9.2f) / 16f, -(upright ? 6f : 5.2f) / 16f, 1f);
            Matrix4f matrix = pose.last().pose();
            VertexConsumer out = buffers.getBuffer(RenderType.textBackground());
            // The four corners of the unit square, in order (0,0), (0,1), (1,1), (1,0).
            out.addVertex(matrix, 0, 0, 0).setColor(0xFF000000).setLight(LightTexture.FULL_BRIGHT);
            out.addVertex(matrix, 0, 1, 0).setColor(0xFF000000).setLight(LightTexture.FULL_BRIGHT);
            out.addVertex(matrix, 1, 1, 0).setColor(0xFF000000).setLight(LightTexture.FULL_BRIGHT);
            out.addVertex(matrix, 1, 0, 0).setColor(0xFF000000).setLight(LightTexture.FULL_BRIGHT);
        } finally {
            // Popping in finally keeps the caller's pose stack balanced even if a vertex call
            // throws.
            pose.popPose();
        }
    }

    private ScreenSurface() {}
}
