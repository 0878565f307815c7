/*
 * Draws a press-clutch notice in the top-right corner whenever any gear-lever row of the session,
 * including the captured one, needs the clutch.
 */
package dev.ralvebex.client;

import dev.ralvebex.gear.GearLeverModule;

import java.util.ArrayList;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ClutchNotice {
    private ClutchNotice() {}

    public static void render(GuiGraphics g, int width) {
        ArrayList<CompoundTag> rows = new ArrayList<>(ClientControl.gearRows());
        CompoundTag active = ClientControl.gearRow();
        // Adds the captured gear row when it is not already among the listed rows.
        if (active != null && !rows.contains(active)) rows.add(active);
        Minecraft mc = Minecraft.getInstance();
        boolean show = false;
        for (CompoundTag row : rows) {
            boolean warning = row.getBoolean("clutch_warning");
            // The live module's needsClutch overrides the row's stored flag, which is used only
            // when the module cannot be found.
            if (mc.level != null && mc.level.getBlockEntity(BlockPos.of(row.getLong("block"))) instanceof AbstractPanelBlockEntity p && p.getModule(row.getString("name")) instanceof GearLeverModule lever) warning = lever.needsClutch();
            show |= warning;
        }
        if (!show) return;
        g.pose().pushPose();
        g.pose().scale(0.8F, 0.8F, 1.0F);
        String text = Component.translatable("gui.dashpanels_ultra.press_clutch").getString();
        int w = mc.font.width(text) + 18;
        // Drawing is scaled by 0.8, so width is divided by 0.8 to reach the right edge; width 320
        // gives 400, and text 62 wide gives w = 80 and x = 310.
        int x = (int)(width / 0.8F) - w - 10;
        g.fill(x, 10, x + w, 31, 0xDE292B2B);
        g.fill(x, 10, x + 2, 31, 0xFFE4BE73);
        g.drawString(mc.font, text, x + 9, 16, 0xFFFFE5AC, false);
        g.pose().popPose();
    }
}
