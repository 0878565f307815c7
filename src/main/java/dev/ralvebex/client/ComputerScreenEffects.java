/*
 * Draws a faint scanline overlay on monitor and disk computer screens: full-bright translucent
 * strips whose rows advance with game time and are offset per module by its id hash.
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

public final class ComputerScreenEffects {
    private ComputerScreenEffects() {}

    /**
     * The light is full brightness, so the overlay ignores world lighting.
     */
    public static void quad(VertexConsumer out, Matrix4f m, float x, float y, float w, float h, int color) {
        out.addVertex(m, x, y, 0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        out.addVertex(m, x, y + h, 0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        out.addVertex(m, x + w, y + h, 0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
        out.addVertex(m, x + w, y, 0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
    }

    public static void render(MonitorModule monitor, PoseStack pose, MultiBufferSource buffers) {
        // With no level, tick stays 0 and the overlay is static.
        long tick = monitor.parentBlockEntity != null && monitor.parentBlockEntity.getLevel() != null ? monitor.parentBlockEntity.getLevel().getGameTime() : 0L;
        int seed = monitor.id().hashCode();
        // Phase advances once per four game ticks; the seed offsets each module.
        int phase = (int)(tick / 4L) + seed;
        // floorMod keeps rows in 0–119 even for a negative hash; phase 20 gives y = 140 mod 120 =
        // 20, second 60 and patch 100.
        int y = Math.floorMod(phase * 7, 120);
        int second = (y + 40) % 120;
        int patch = (y + 80) % 120;
        pose.pushPose();
        try {
            // Disk computers and monitors need different placement and scale, in block sixteenths.
            if (monitor instanceof DiskComputerModule) {
                pose.translate(10F / 16F, 12F / 16F, 0.8F / 16F);
                pose.mulPose(Axis.YP.rotationDegrees(180F));
                pose.scale(0.05F / 16F, -0.05F / 16F, 0.05F / 16F);
            } else {
                pose.translate(0.4F / 16F, 2.2F / 16F, 0.4F / 16F);
                pose.mulPose(Axis.XP.rotationDegrees(-90F));
                pose.scale(0.0035937498F, -0.0027083333F, 0.0035937498F);
            }
            VertexConsumer out = buffers.getBuffer(RenderType.textBackground());
            Matrix4f m = pose.last().pose();
            quad(out, m, 0, y, 160, 1, 0x09000000);
            quad(out, m, 0, second, 160, 1, 0x07000000);
            // The patch starts at 0–109 and is 32 wide, so it ends by 141 within the 160-wide
            // strips.
            quad(out, m, Math.floorMod(seed, 110), patch, 32, 1, 0x10FFFFFF);
            // Every eleventh phase adds a 2-high band; mod 118 keeps both of its rows within
            // 0–119.
            if (Math.floorMod(phase, 11) == 0) quad(out, m, 0, (y + 20) % 118, 160, 2, 0x05000000);
        } finally {
            pose.popPose();
        }
    }
}
