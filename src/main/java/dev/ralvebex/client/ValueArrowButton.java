/*
 * A 10x9 arrow button that runs the given action when clicked, plus a helper that nudges a numeric
 * text field by a step.
 */
package dev.ralvebex.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class ValueArrowButton extends Button {
    private final boolean up;

    public ValueArrowButton(int x, int y, boolean up, Runnable click) {
        super(x, y, 10, 9, Component.translatable("gui.dashpanels_ultra." + (up ? "increase" : "decrease")),
                b -> click.run(), DEFAULT_NARRATION);
        this.up = up;
        setTooltip(net.minecraft.client.gui.components.Tooltip.create(getMessage()));
    }

    @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        int x = getX(), y = getY();
        g.fill(x, y, x + 10, y + 9, 0xFF252A2C);
        g.fill(x + 1, y + 1, x + 9, y + 8, isHoveredOrFocused() ? 0xFF929A9D : 0xFF747C80);
        g.fill(x + 1, y + 1, x + 9, y + 2, 0xFFC4CBCD);
        // Row n lights x+5-n and x+5+n, which are the same pixel when n is 0. Up rows widen
        // downward from y+3 so the tip points up, and down rows widen upward from y+5 so it points
        // down.
        for (int n = 0; n < 3; n++) {
            int yy = y + (up ? 3 + n : 5 - n);
            g.fill(x + 5 - n, yy, x + 6 - n, yy + 1, 0xFFF2F2EB);
            g.fill(x + 5 + n, yy, x + 6 + n, yy + 1, 0xFFF2F2EB);
        }
    }

    /**
     * Unparseable text, NaN or infinity leaves the field unchanged. Otherwise the sum is rounded
     * to two decimals and clamped; for example, "1,234" with step 0.1 becomes 1.33.
     */
    public static void step(net.minecraft.client.gui.components.EditBox field, float step, float min, float max) {
        try {
            float value = Float.parseFloat(field.getValue().strip().replace(',', '.'));
            if (Float.isFinite(value))
                field.setValue(Float.toString(Math.clamp(
                        Math.round((value + step) * 100) / 100.0f, min, max)));
        } catch (NumberFormatException ignored) {
        }
    }
}
