/*
 * Static drawing helpers that give screens a shared look: panel-textured plates, bevelled frames,
 * footers, input fields and slots, all drawn from fills plus one tiled texture.
 */
package dev.ralvebex.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class UltraTheme {
    private static final ResourceLocation PANEL = ResourceLocation.fromNamespaceAndPath(
            "dashpanels_ultra", "textures/block/panel/oak_connected.png");

    /**
     * Caps the dialog size while keeping a 10-pixel margin on each side. For example, a 300-wide
     * screen gives 280, and a 1000-wide one gives 440.
     */
    static int width(int w) { return Math.min(440, w - 20); }
    static int height(int h) { return Math.min(320, h - 20); }
    static boolean create() {
        return false;
    }

    /**
     * Tiles 16x12 pieces taken from u=16, v=2 of the 48x16 texture, cutting edge tiles short. For
     * example, w=40 draws widths 16, 16 and 8.
     */
    static void fabric(GuiGraphics g, int x, int y, int w, int h) {
        for (int yy = 0; yy < h; yy += 12)
            for (int xx = 0; xx < w; xx += 16)
                g.blit(PANEL, x + xx, y + yy, 16, 2, Math.min(16, w - xx), Math.min(12, h - yy), 48, 16);
    }

    static void plate(GuiGraphics g, int x, int y, int w, int h) {
        fabric(g, x, y, w, h);
        g.renderOutline(x, y, w, h, 0xFF32383E);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFA5AFB4);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF46535C);
        for (int xx : new int[]{x + 4, x + w - 5})
            for (int yy : new int[]{y + 5, y + h - 5}) {
                g.fill(xx, yy, xx + 1, yy + 1, 0xFFCAD1D4);
                g.fill(xx, yy + 1, xx + 1, yy + 2, 0xFF46535C);
            }
    }

    static void frame(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF252A2C);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC4C7C5);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF858B8D);
        g.fill(x + 3, y + 3, x + w - 3, y + 24, 0xFF747B7E);
        // The plate ends one pixel above the footer, which is 27 rows tall and starts 30 rows
        // above the bottom. With h=166 the plate is 110 tall.
        plate(g, x + 3, y + 25, w - 6, h - 56);
        footer(g, x + 3, y + h - 30, w - 6, 27);
    }

    static void footer(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFFC5C8C7);
        g.fill(x, y, x + w, y + 1, 0xFFF0F1E9);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF686E72);
    }

    static void field(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF292F36);
        g.renderOutline(x, y, w, h, 0xFF626B78);
    }

    static void slot(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF252A31);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF3A4048);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFC4CACD);
    }
}
