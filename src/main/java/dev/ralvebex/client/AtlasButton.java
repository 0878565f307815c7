/*
 * A vanilla button that paints no face or label, only a light outline while active and hovered or
 * focused, for screens that draw the button art beneath it.
 */
package dev.ralvebex.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A button whose art the screen paints under it; it draws only a hover or focus hint. */
public class AtlasButton extends Button {
    public AtlasButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        // DEFAULT_NARRATION keeps the standard narration of the message for screen readers.
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        if (active && isHoveredOrFocused()) g.renderOutline(getX(), getY(), getWidth(), getHeight(), 0xFFF2F2EB);
    }
}
