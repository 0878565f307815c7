/*
 * Draws the gear selector HUD in the lower-right corner at 58% scale while ClientControl reports a
 * gear row. Selector gearboxes get a cross of mode circles and the selected mode's title, and
 * sequential ones get a vertical plus/minus track. The remaining types get a grid built from
 * GearLayout. In each case cursor draws the captured mouse position from ClientControl.mouseState,
 * smoothed through static fields that keep the cursor's position between frames.
 */
package dev.ralvebex.client;

import dev.ralvebex.gear.GearLayout;
import dev.ralvebex.gear.GearMode;
import dev.ralvebex.gear.GearboxType;
import dev.ralvebex.i18n.UiText;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

public final class GearSelectorOverlay {
    /**
     * Smoothed cursor in gate units (column or mode steps), kept across frames. wasCaptured tells
     * whether it had a value last frame, and lastCursorFrame holds the System.nanoTime of the
     * previous draw.
     */
    private static double cursorX, cursorY;
    private static boolean wasCaptured;
    private static long lastCursorFrame;
    private GearSelectorOverlay() {}

    private static void circle(GuiGraphics g, int x, int y, int radius, int color) {
        // Fills one row per dy with half-width sqrt(r² − dy²). For example, radius 7 at dy 3 gives
        // half 6, a 13-pixel row.
        for (int dy = -radius; dy <= radius; dy++) { int half = (int) Math.sqrt(radius * radius - dy * dy); g.fill(x - half, y + dy, x + half + 1, y + dy + 1, color); }
    }

    public static int height() { return ClientControl.gearRow() == null ? 0 : 78; }

    public static void render(GuiGraphics g, int width, int height) {
        if (ClientControl.gearRow() == null) return;
        // Scales down by 0.58 and divides the screen size by the same factor, so renderSmall lays
        // out in scaled units and still lands in the bottom-right corner.
        g.pose().pushPose(); g.pose().scale(.58F, .58F, 1); renderSmall(g, (int)(width / .58F), (int)(height / .58F)); g.pose().popPose();
    }

    private static void renderSmall(GuiGraphics g, int width, int height) {
        CompoundTag row = ClientControl.gearRow(); if (row == null) return;
        var mc = Minecraft.getInstance(); var selected = GearMode.from(row.getString("gear_mode"));
        int x = width - 124;
        int y = height - 134;
        // Background plate 119 wide and 118 tall with cut corners: row 0 is inset 10, row 8 is
        // inset 2, and rows after 108 grow back out by one per row.
        for (int line = 0; line < 118; line++) { int inset = line < 9 ? 10 - line : line > 108 ? line - 108 : 2; g.fill(x + inset, y + line, x + 119 - inset, y + line + 1, 0x99474c4d); }
        for (int i = 0; i < 6; i++) {
            g.fill(x + 4 + i * 2, y + 9 - i, x + 9 + i * 2, y + 10 - i, 0x88d2d8d4);
            g.fill(x + 6 + i, y + 15 + i * 3, x + 7 + i, y + 17 + i * 3, 0x55d2d8d4);
        }
        int cx = x + 60, cy = y + 55;
        var type = GearboxType.read(row.getString("gearbox_type"));
        // Without a stored count the layout falls back to 5 gears.
        int count = row.contains("gear_count") ? GearLayout.count(row.getInt("gear_count")) : 5;
        int manual = row.getInt("manual_gear");
        if (type != GearboxType.SELECTOR) {
            if (type == GearboxType.SEQUENTIAL) {
                g.fill(cx - 1, cy - 28, cx + 1, cy + 29, 0xbbd6dad7); g.drawString(mc.font, "+", cx - 3, cy - 37, 0xfff0f1e8, false); g.drawString(mc.font, "−", cx - 3, cy + 30, 0xfff0f1e8, false); circle(g, cx, cy, 7, 0xffd9e1d0);
            } else {
                int columns = GearLayout.columns(count); g.fill(x + 10, cy - 5, x + 110, cy + 6, 0x555f7462); g.fill(x + 10, cy - 1, x + 110, cy + 1, 0xbbd6dad7);
                for (int col = 0; col < columns; col++) {
                    // Columns are spread evenly over 100 pixels, so with 3 columns they sit at
                    // offsets 0, 50 and 100.
                    int px = x + 10 + col * 100 / (columns - 1);
                    // Slots where GearLayout reports 0 are empty and get no track or label.
                    // Negative gears are labelled R, and the gear equal to manual is highlighted.
                    if (GearLayout.gear(col, -1, count) != 0) g.fill(px - 1, cy - 25, px + 1, cy + 1, 0xbbd6dad7);
                    if (GearLayout.gear(col, 1, count) != 0) g.fill(px - 1, cy, px + 1, cy + 26, 0xbbd6dad7);
                    for (int side : new int[]{-1, 1}) {
                        int gear = GearLayout.gear(col, side, count); if (gear == 0) continue;
                        String label = gear < 0 ? "R" : Integer.toString(gear); int py = cy + side * 25;
                        g.drawString(mc.font, label, px - mc.font.width(label) / 2, py - 4, gear == manual ? 0xffffff80 : 0xffe8ebe7, false);
                    }
                }
            }
            g.drawString(mc.font, "N", cx - mc.font.width("N") / 2, cy - 4, 0xffffffff, false);
            cursor(g, type, count, x, cx, cy);
            // A manual value of 0 shows N, a negative one R, and any other the gear number. The
            // sequential layout draws it 4 pixels lower.
            String current = manual == 0 ? "N" : manual < 0 ? "R" : Integer.toString(manual);
            g.drawString(mc.font, current, cx - mc.font.width(current) / 2, y + 87 + (type == GearboxType.SEQUENTIAL ? 4 : 0), 0xfff0f1e8, false);
            String label = type.label().getString(); g.drawString(mc.font, label, x + (120 - mc.font.width(label)) / 2, y + 102, 0xfff0f1e8, false);
            return;
        }
        g.fill(cx - 1, cy - 31, cx + 1, cy + 32, 0xbbd6dad7); g.fill(cx - 37, cy - 1, cx + 38, cy + 1, 0xbbd6dad7);
        for (var mode : GearMode.values()) {
            // Each mode's x and y place it on the cross at 36 pixels per horizontal step and 31
            // per vertical step.
            int px = cx + mode.x * 36, py = cy + mode.y * 31; boolean active = mode == selected;
            circle(g, px, py, 7, 0xffffffff); circle(g, px, py, 5, active ? 0xffd9e1d0 : 0xcc555c5c);
            String label = switch (mode) {
                case NEUTRAL -> "N";
                case FIRST -> "L";
                case DRIVE -> "H";
                case REVERSE -> "R";
                case AUTOMATIC -> "A";
            };
            g.drawString(mc.font, label, px - mc.font.width(label) / 2, py - 4, active ? 0xff303735 : 0xffe8ebe7, false);
        }
        cursor(g, type, count, x, cx, cy);
        String title = UiText.text(selected.title).toUpperCase(Locale.ROOT);
        g.drawString(mc.font, title, x + (120 - mc.font.width(title)) / 2, y + 102, 0xfff0f1e8, true);
    }

    /**
     * Moves value toward target by the fraction alpha and snaps to it once within 0.015, so easing
     * ends exactly on the target.
     */
    private static double ease(double value, double target, double alpha) { return Math.abs(value - target) < .015 ? target : value + (target - value) * alpha; }

    private static void cursor(GuiGraphics g, GearboxType type, int count, int x, int cx, int cy) {
        var state = ClientControl.mouseState();
        // Leaving capture clears wasCaptured, so the next captured frame jumps straight to the
        // target.
        if (state == null || !state.getString("kind").equals("gear")) { wasCaptured = false; return; }
        double tx = state.getDouble("x"), ty = state.getDouble("y"); long now = System.nanoTime();
        // Frame-rate independent smoothing with a 0.24 s time constant, with the frame gap clamped
        // to 0.1 s. At 60 fps the gap of about 0.0167 s gives an alpha of about 0.067.
        double alpha = 1 - Math.exp(-Math.clamp((now - lastCursorFrame) / 1e9, 0, .1) / .24); lastCursorFrame = now;
        // The H-pattern cursor follows the target directly, while sequential gearboxes pin x to 0
        // and ease only y.
        if (!wasCaptured) { cursorX = tx; cursorY = ty; wasCaptured = true; }
        else if (type == GearboxType.H_PATTERN) { cursorX = tx; cursorY = ty; }
        else if (type == GearboxType.SELECTOR) {
            // The selector cursor moves like a gated shifter, one axis at a time. When the target
            // lies elsewhere, it first returns along its current arm to the centre, and only from
            // the centre does it move out along the target's axis.
            if (cursorX != 0 && (tx == 0 || ty != 0)) cursorX = ease(cursorX, 0, alpha);
            else if (cursorY != 0 && (ty == 0 || tx != 0)) cursorY = ease(cursorY, 0, alpha);
            else if (tx != 0) cursorX = ease(cursorX, tx, alpha); else cursorY = ease(cursorY, ty, alpha);
        } else { cursorX = 0; cursorY = ease(cursorY, ty, alpha); }
        // Converts gate units to pixels with the spacing the layouts use: H-pattern columns over
        // 100 pixels, selector steps of 36 by 31, otherwise 25 pixels per vertical step.
        int px = type == GearboxType.H_PATTERN ? x + 10 + (int)(cursorX * 100 / (GearLayout.columns(count) - 1)) : cx + (type == GearboxType.SELECTOR ? (int)(cursorX * 36) : 0);
        int py = cy + (int)(cursorY * (type == GearboxType.SELECTOR ? 31 : 25));
        // Slack is added in the same units after smoothing and rounded, so it shows at once
        // without easing.
        px += (int) Math.round(state.getDouble("slack_x") * (type == GearboxType.H_PATTERN ? 100.0 / (GearLayout.columns(count) - 1) : 36));
        py += (int) Math.round(state.getDouble("slack_y") * (type == GearboxType.SELECTOR ? 31 : 25));
        // The cursor is a black ring with a white dot and a 15-pixel white crosshair.
        circle(g, px, py, 5, 0xff101010); circle(g, px, py, 3, 0xffffffff);
        g.fill(px - 7, py, px + 8, py + 1, 0xffffffff); g.fill(px, py - 7, px + 1, py + 8, 0xffffffff);
    }
}
