/*
 * Draws a gear lever module through LeverModels, tilting it by its X and Z angles interpolated
 * between the previous and current tick with the partial tick.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import net.minecraft.util.Mth;

public final class GearModels {
    private GearModels() {}
    public static void init() { LeverModels.init(); }
    public static void render(GearLeverModule module, PoseStack pose, float partial, int light) {
        // Parents that are UltraPanelBlockEntity or supported by StockPanelSupport keep the tilt
        // sign; any other parent gets both tilts negated.
        float sign = module.parentBlockEntity instanceof UltraPanelBlockEntity || StockPanelSupport.supported(module.parentBlockEntity)
                ? 1F : -1F;
        LeverModels.render(pose, sign * Mth.lerp(partial, module.previousTiltX, module.tiltX),
                sign * Mth.lerp(partial, module.previousTiltZ, module.tiltZ), light);
    }
}
