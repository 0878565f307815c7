/*
 * Draws the lever from base, lower rubber, upper rubber and handle models, bending the pose
 * between parts so the tilt spreads over three joints. Each bend rotates by a third of x and z
 * degrees at heights of 1, 2 and 3 pixels. The pose is pushed only once, so the rotations stack
 * and the handle gets the full tilt; for example, x = 30 bends 10 degrees at each joint.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Four model parts bent in three steps to draw the lever. */
public final class LeverModels {
    private static PreLoadedModel part(String name) {
        return PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "module/lever/" + name));
    }

    private static final PreLoadedModel BASE = part("base");
    private static final PreLoadedModel LOWER = part("rubber_lower");
    private static final PreLoadedModel UPPER = part("rubber_upper");
    private static final PreLoadedModel HANDLE = part("handle");

    private LeverModels() { }

    public static void init() { }

    public static void render(PoseStack pose, float x, float z, int light) {
        pose.pushPose();
        // Shifts all four models by -5/16 of a block on X and Z.
        pose.translate(-5 / 16F, 0, -5 / 16F);
        BASE.render(pose, RenderType.solid(), light);
        bend(pose, x / 3F, z / 3F, 1);
        LOWER.render(pose, RenderType.solid(), light);
        bend(pose, x / 3F, z / 3F, 2);
        UPPER.render(pose, RenderType.solid(), light);
        bend(pose, x / 3F, z / 3F, 3);
        HANDLE.render(pose, RenderType.solid(), light);
        pose.popPose();
    }

    /**
     * Rotates about X, then about Z, both around the point (0.5, y/16, 0.5).
     */
    private static void bend(PoseStack pose, float x, float z, float y) {
        pose.rotateAround(Axis.XP.rotationDegrees(x), .5F, y / 16F, .5F);
        pose.rotateAround(Axis.ZP.rotationDegrees(z), .5F, y / 16F, .5F);
    }
}
