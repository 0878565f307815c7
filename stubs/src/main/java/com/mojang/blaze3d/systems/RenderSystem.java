// Stand-in for Minecraft's RenderSystem: blend calls do nothing; the matrices are a fixed perspective and an identity view.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import org.joml.Matrix4f;

public class RenderSystem {
    /**
     * Both matrices are built once and never reset here, whereas Minecraft replaces them every
     * frame.
     */
    private static final Matrix4f PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70), 854f / 480f, 0.05f, 1024f);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }
}
