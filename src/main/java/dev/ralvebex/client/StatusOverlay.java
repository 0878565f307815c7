/*
 * Draws one 19-pixel plate for each pinned row, stacked downward in the bottom-right corner at
 * 22-pixel spacing. height gives the stack's total spacing, which render also uses to place the
 * first plate.
 */
package dev.ralvebex.client;

import dev.ralvebex.i18n.UiText;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

/** Passive status plates for pinned rows, drawn in the bottom-right corner. */
public final class StatusOverlay {
    private StatusOverlay() {}

    public static int height() { return ClientControl.pinnedRows().size() * 22; }

    public static void render(GuiGraphics g, int width, int height) {
        List<CompoundTag> rows = ClientControl.pinnedRows();
        Font font = Minecraft.getInstance().font;
        // Plates are at most 80 wide and no wider than a third of the screen. The first plate
        // starts height() above the 7-pixel bottom margin.
        int w = Math.min(80, width / 3), x = width - w - 7, y = height - 7 - height();
        for (CompoundTag row : rows) {
            int state = row.getInt("value");
            // Any positive value counts as active and is shown after the label.
            boolean active = state > 0;
            g.fill(x, y, x + w, y + 19, 0xAA474C4D);
            g.fill(x, y, x + w, y + 1, 0x88D6DAD7); g.fill(x, y, x + 1, y + 19, 0x88D6DAD7);
            g.fill(x + w - 1, y, x + w, y + 19, 0x88D6DAD7);
            g.fill(x + 4, y + 7, x + 8, y + 11, active ? 0xFFDDEECC : 0xFF747A77);
            g.pose().pushPose();
            // Text draws at 70% scale, so positions and the name's width limit are divided by 0.7
            // to land on the intended screen pixels.
            g.pose().scale(0.7F, 0.7F, 1F);
            g.drawString(font, font.plainSubstrByWidth(row.getString("name"), (int) ((w - 16) / 0.7F)), (int) ((x + 12) / 0.7F), (int) ((y + 3) / 0.7F), 0xFFF0F1E8, false);
            g.drawString(font, active ? UiText.text("АКТИВНО  ") + state : UiText.text("НЕАКТИВНО"), (int) ((x + 12) / 0.7F), (int) ((y + 10) / 0.7F), active ? 0xFFDDEECC : 0xFFB7BCB8, false);
            g.pose().popPose();
            y += 22;
        }
    }
}
