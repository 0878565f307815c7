/*
 * Preloads 34 lever models, one full and sixteen shortened for each side, and draws the one that
 * matches a lever's side and lowering depth, tilted by its current angle.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ralvebex.module.TrackControlLeverModule;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Preloaded lever models per side and lowering depth; lever state selects the model. */
public final class TrackLeverModels {
    /**
     * Indexed [side][depth]: side 0 uses the right models and 1 the left; depth 0 is the full
     * lever and 1 to 16 are the short variants.
     */
    private static final PreLoadedModel[][] MODELS = new PreLoadedModel[2][17];
    static {
        for (int side=0; side<MODELS.length; side++) for (int depth=0; depth<MODELS[side].length; depth++) {
            String direction = side == 0 ? "right" : "left";
            MODELS[side][depth] = model(depth == 0 ? direction : "short/" + direction + "_" + depth);
        }
    }
    private static PreLoadedModel model(String name) { return PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath(
            "dashpanels_ultra", "module/track_control_lever/" + name)); }
    private TrackLeverModels() {}
    /**
     * Empty; calling it runs the static block that preloads every model.
     */
    public static void init() {}

    public static void render(TrackControlLeverModule lever, PoseStack pose, float partial, int light) {
        pose.pushPose();
        try {
            // The angle is sampled at game time plus the partial tick, or at 0 with no level, and
            // rotates about X through (1/16, 0, 1/16).
            pose.rotateAround(Axis.XP.rotationDegrees(lever.angle(Minecraft.getInstance().level == null ? 0.0
                    : (double) Minecraft.getInstance().level.getGameTime() + partial)), .0625f, 0, .0625f);
            pose.translate(-7f/16f, 0, -7f/16f);
            // loweringPixels indexes the depth directly, so it must stay within 0..16.
            MODELS[lever.mirrored()?1:0][lever.loweringPixels()].render(pose, RenderType.cutout(), light);
        } finally { pose.popPose(); }
    }
}
