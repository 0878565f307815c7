/*
 * Loads and draws the aircraft lever as fourteen pre-loaded model parts. Six stay fixed and eight
 * swing with the lever. Each part gets its own pose from a table, and moving parts also get a
 * shared swing about the X axis by the lever angle.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ralvebex.DashPanelsUltra;

import java.util.Locale;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class AircraftLeverModels {

    /**
     * Indexes 0 to 5 are the fixed sections and 6 to 13 the moving ones, matching the base name
     * chosen in init.
     */
    private static final PreLoadedModel[] PARTS = new PreLoadedModel[14];

    // Per part: axis (0 = X, 1 = Y, else Z), degrees, pivot x/y/z in pixels, moves with the lever (> 0)
    private static final double[][] POSES = {
            {0, -45, 8.0001, -0.768, 6.06, 0}, {0, -12.5, 8, -0.735, 6.41, 0}, {0, 12.5, 8, -0.63, 10.11, 0},
            {0, 45, 8.0001, -1.125, 11.3, 0}, {1, 0, 8.001, 0, 6, 0}, {1, 0, 8.0001, 0.522, 5.99, 0},
            {1, 0, 7, 1.5, 8.2, 1}, {1, 0, 7, 3, 7.5, 1}, {1, 0, 7, 3.75, 7.5, 1},
            {0, 45, 7.0001, 4.175, 8.47, 1}, {0, -45, 7.0001, 3.578, 9.425, 1}, {1, 0, 7, 3.05, 9.5, 1},
            {0, 45, 7.0001, 2.625, 8.53, 1}, {0, -45, 7.0001, 3.222, 7.575, 1},
    };

    /**
     * Must run before render. File names count from 01 in each group: i = 0 gives
     * fixed_section_01, i = 6 gives moving_section_01, i = 13 gives moving_section_08.
     */
    public static void init() {
        for (int i = 0; i < PARTS.length; i++) {
            String base = i < 6 ? "fixed_section_" : "moving_section_";
            int index = i < 6 ? i + 1 : i - 5;
            PARTS[i] = PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath(
                    DashPanelsUltra.MOD_ID, "module/aircraft_lever/" + base + String.format(Locale.ROOT, "%02d", index)));
        }
    }

    /**
     * The angle is in degrees, and light is passed unchanged to every part.
     */
    public static void render(PoseStack pose, float angle, int light) {
        pose.pushPose();
        pose.translate(-0.375f, 0.09375f, -0.21875f);
        for (int i = 0; i < PARTS.length; i++) {
            double[] p = POSES[i];
            pose.pushPose();
            // The lever swing is pushed before the part's own rotation, so vertices get the part
            // pose first and then swing about the shared pivot.
            if (p[5] > 0) {
                pose.rotateAround(Axis.XP.rotationDegrees(angle), 0.5f, 0.03125f, 0.53125f);
            }
            Axis axis = ((int) p[0]) == 0 ? Axis.XP : ((int) p[0]) == 1 ? Axis.YP : Axis.ZP;
            // Pivots in the table are in pixels; dividing by 16 gives block units, e.g. 6.06
            // becomes about 0.379.
            pose.rotateAround(axis.rotationDegrees((float) p[1]), (float) p[2] / 16f, (float) p[3] / 16f, (float) p[4] / 16f);
            PARTS[i].render(pose, RenderType.solid(), light);
            pose.popPose();
        }
        pose.popPose();
    }
}
