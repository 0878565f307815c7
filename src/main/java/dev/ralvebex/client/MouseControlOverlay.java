/*
 * Draws a centred HUD indicator from the mouse-control state tag supplied by ClientControl, and
 * draws nothing when there is no state. The tag's "kind" chooses the form: gear draws nothing,
 * steering draws a pixel wheel, xy draws a crosshair with a dot, vertical draws a lever frame, and
 * any other kind draws a knob frame. Every form except steering adds a small numeric readout under
 * the centre.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** HUD gauge displayed while mouse control is active. */
public final class MouseControlOverlay {
    private MouseControlOverlay() {
    }

    public static void render(GuiGraphics g, int width, int height) {
        CompoundTag d = ClientControl.mouseState();
        if (d == null) return;
        renderGauge(g, width, height, d);
    }

    public static void renderGauge(GuiGraphics g, int width, int height, CompoundTag d) {
        if (d.getString("kind").equals("gear")) return;
        int cx = width / 2;
        int cy = height / 2;
        if (d.getString("kind").equals("steering")) {
            renderSteering(g, cx, cy, d.getDouble("turn"));
            return;
        }

        double value = d.getDouble("x");
        double min = d.getDouble("min");
        double max = d.getDouble("max");
        // Normalises the value to 0..1, e.g. min -10, max 10 and value 5 give 0.75; equal bounds
        // give 0 instead of dividing by zero.
        double f = max == min ? 0 : Math.clamp((value - min) / (max - min), 0, 1);
        RenderSystem.enableBlend();
        // This inverting blend draws each pixel as the inverse of what lies beneath it, so the
        // gauge stays visible over any scene; the default blend is restored at the end.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        String kind = d.getString("kind");
        if (kind.equals("xy")) {
            g.blitSprite(path("module/joystick/crosshair"), cx - 11, cy - 11, 21, 21);
            // x and y are clamped to -1..1 and scaled to at most 9 pixels; y is subtracted so a
            // positive value moves the dot up.
            g.blitSprite(path("module/joystick/indicator"), cx - 2 + (int) (Math.clamp(value, -1, 1) * 9),
                    cy - 2 - (int) (Math.clamp(d.getDouble("y"), -1, 1) * 9), 3, 3);
        } else if (kind.equals("vertical")) {
            // Picks one 17-pixel frame from a 272-wide strip (frames 0..15), e.g. f = 0.75 gives
            // round(11.25) = 11, so u = 187.
            g.blitSprite(path("module/control_lever"), 272, 17, (int) Math.round(f * 15) * 17, 0, cx - 9, cy - 8, 17, 17);
        } else {
            // The knob strip is 289 wide, giving frames 0..16.
            g.blitSprite(path("module/knob"), 289, 17, (int) Math.round(f * 16) * 17, 0, cx - 9, cy - 8, 17, 17);
        }
        g.pose().pushPose();
        g.pose().translate(cx, cy + 12, 0);
        g.pose().scale(0.5F, 0.5F, 1);
        // xy shows both axes; ranges inside -1..1 show two decimals; anything else is rounded to
        // an integer, e.g. 37.6 shows as 38.
        String text = kind.equals("xy")
                ? String.format(Locale.ROOT, "%.2f / %.2f", value, d.getDouble("y"))
                : max <= 1 && min >= -1
                ? String.format(Locale.ROOT, "%.2f", value)
                : Integer.toString((int) Math.round(value));
        g.drawCenteredString(Minecraft.getInstance().font, text, 0, 0, 0xAAFFFFFF);
        g.pose().popPose();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void renderSteering(GuiGraphics g, int cx, int cy, double turn) {
        int color = 0xFFE7E3D0;
        for (int y = -8; y <= 8; y++)
            for (int x = -8; x <= 8; x++) {
                int r = x * x + y * y;
                // A pixel belongs to the rim when its squared distance is 42..65, a ring of radius
                // about 6.5 to 8.
                if (r >= 42 && r <= 65) g.fill(cx + x, cy + y, cx + x + 1, cy + y + 1, color);
            }
        for (int spoke = 0; spoke < 3; spoke++) {
            // Three spokes 120° apart, the first pointing up because screen y grows downward; a
            // turn of 1 rotates the wheel by half a turn.
            double angle = -Math.PI / 2 + spoke * Math.PI * 2 / 3 + turn * Math.PI;
            for (int r = 0; r <= 6; r++) {
                int x = cx + (int) Math.round(Math.cos(angle) * r), y = cy + (int) Math.round(Math.sin(angle) * r);
                g.fill(x, y, x + 1, y + 1, color);
            }
        }
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFFDAC083);
        String magnitude = String.format(Locale.ROOT, "%.2f", Math.abs(turn));
        // Values under 0.005 print as plain 0.00, so a tiny negative turn shows no arrow.
        String text = Math.abs(turn) < 0.005 ? "0.00" : turn < 0 ? "← " + magnitude : magnitude + " →";
        g.pose().pushPose();
        g.pose().translate(cx, cy + 12, 0);
        g.pose().scale(0.65F, 0.65F, 1);
        g.drawCenteredString(Minecraft.getInstance().font, text, 0, 0, 0xFFF4EDD6);
        g.pose().popPose();
    }

    private static ResourceLocation path(String name) {
        return ResourceLocation.fromNamespaceAndPath("dashpanels", name);
    }
}
