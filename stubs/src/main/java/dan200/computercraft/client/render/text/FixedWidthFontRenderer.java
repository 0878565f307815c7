// Stand-in for ComputerCraft's FixedWidthFontRenderer: emits a terminal's quads, 6 x 9 pixels per cell.
package dan200.computercraft.client.render.text;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dan200.computercraft.core.terminal.Terminal;

import org.joml.Matrix4f;

/**
 * One background quad per cell, one glyph quad per visible character. Glyph c sits in cell (c % 16, c / 16)
 * of a 16 x 16 font atlas; backgrounds use cell 0, taken as solid.
 */
public final class FixedWidthFontRenderer {
    private static final int WIDTH = 6, HEIGHT = 9;
    /** Colour index 0 (white) to 15 (black), as ARGB. */
    private static final int[] PALETTE = {
        0xFFF0F0F0, 0xFFF09020, 0xFFD060D0, 0xFF80A0F0, 0xFFF0E040, 0xFF70D020, 0xFFF0A0C0, 0xFF505050,
        0xFFA0A0A0, 0xFF3090A0, 0xFF9050D0, 0xFF3050C0, 0xFF705030, 0xFF408030, 0xFFC03030, 0xFF101010,
    };

    public record QuadEmitter(Matrix4f poseMatrix, VertexConsumer consumer) {}

    private FixedWidthFontRenderer() {}

    public static QuadEmitter toVertexConsumer(PoseStack pose, VertexConsumer consumer) {
        return new QuadEmitter(pose.last().pose(), consumer);
    }

    /** The margins stretch the outer cells outwards. */
    public static void drawTerminalBackground(QuadEmitter emitter, float x, float y, Terminal terminal,
                                              float topMargin, float bottomMargin, float leftMargin, float rightMargin) {
        int width = terminal.getWidth(), height = terminal.getHeight();
        for (int row = 0; row < height; row++) {
            String colours = terminal.getBackgroundColourLine(row);
            for (int column = 0; column < width; column++) {
                float x0 = x + column * WIDTH - (column == 0 ? leftMargin : 0);
                float x1 = x + (column + 1) * WIDTH + (column == width - 1 ? rightMargin : 0);
                float y0 = y + row * HEIGHT - (row == 0 ? topMargin : 0);
                float y1 = y + (row + 1) * HEIGHT + (row == height - 1 ? bottomMargin : 0);
                quad(emitter, x0, y0, x1, y1, colour(colours.charAt(column)), 0);
            }
        }
    }

    public static void drawTerminalForeground(QuadEmitter emitter, float x, float y, Terminal terminal) {
        for (int row = 0; row < terminal.getHeight(); row++) {
            String text = terminal.getLine(row), colours = terminal.getTextColourLine(row);
            for (int column = 0; column < text.length(); column++) {
                char c = text.charAt(column);
                if (c != ' ' && c != 0) glyph(emitter, x + column * WIDTH, y + row * HEIGHT, c, colour(colours.charAt(column)));
            }
        }
    }

    public static boolean isCursorVisible(Terminal terminal) {
        int x = terminal.getCursorX(), y = terminal.getCursorY();
        return terminal.getCursorBlink() && x >= 0 && x < terminal.getWidth() && y >= 0 && y < terminal.getHeight();
    }

    /**
     * The cursor here is drawn steadily whenever blink is on and it is inside the grid, whereas
     * ComputerCraft also follows a global blink timer, so its cursor flashes.
     */
    public static void drawCursor(QuadEmitter emitter, float x, float y, Terminal terminal) {
        if (!isCursorVisible(terminal)) return;
        glyph(emitter, x + terminal.getCursorX() * WIDTH, y + terminal.getCursorY() * HEIGHT, '_',
                PALETTE[terminal.getTextColour() & 15]);
    }

    private static int colour(char digit) {
        return PALETTE[Math.max(0, Character.digit(digit, 16))];
    }

    private static void glyph(QuadEmitter emitter, float x, float y, char c, int colour) {
        quad(emitter, x, y, x + WIDTH, y + HEIGHT, colour, c & 0xFF);
    }

    private static void quad(QuadEmitter emitter, float x0, float y0, float x1, float y1, int colour, int cell) {
        float u0 = (cell % 16) / 16f, v0 = (cell / 16) / 16f, u1 = u0 + 1 / 16f, v1 = v0 + 1 / 16f;
        vertex(emitter, x0, y0, colour, u0, v0);
        vertex(emitter, x0, y1, colour, u0, v1);
        vertex(emitter, x1, y1, colour, u1, v1);
        vertex(emitter, x1, y0, colour, u1, v0);
    }

    private static void vertex(QuadEmitter emitter, float x, float y, int colour, float u, float v) {
        emitter.consumer().addVertex(emitter.poseMatrix(), x, y, 0).setColor(colour).setUv(u, v).setLight(0xF000F0);
    }
}
