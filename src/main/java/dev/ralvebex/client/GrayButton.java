/*
 * A vanilla Button painted flat in greys instead of the stock texture, with a centred label, whose
 * face and text colours follow its active and hover state each frame.
 */
package dev.ralvebex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A grey button in the colours of the mod's settings screens. */
public final class GrayButton extends Button {
    public GrayButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /** A dark border, a face that lightens under the pointer and darkens when inactive, and a top highlight. */
    @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // The fills overlap in order: the border covers the whole rectangle, the face is inset one
        // pixel, then a one-pixel highlight row is laid on top of the face.
        g.fill(x, y, x + w, y + h, 0xFF252A2C);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, !active ? 0xFF535B60 : isHoveredOrFocused() ? 0xFF929A9D : 0xFF747C80);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFC4CBCD);
        // (h - 8) / 2 centres an 8-pixel text line, so a 20-pixel button starts its text 6 pixels
        // down; inactive labels are drawn dimmer.
        g.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + w / 2, y + (h - 8) / 2, active ? 0xFFF2F2EB : 0xFFA0A4A6);
    }
}
