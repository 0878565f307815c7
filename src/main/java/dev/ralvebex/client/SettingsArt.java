/*
 * Static helpers that draw the settings screen's art from PNG sheets under the dashpanels_ultra
 * settings texture folder, and build buttons that paint themselves with it. Frames and the gearbox
 * are blitted from whole textures. Smaller pieces come from a 128×128 widgets sheet, either as
 * fixed sprites or as strips stretched to any width. Each button factory returns an ArtButton
 * subclass whose renderWidget picks a sprite offset from state() on every frame. Text goes through
 * label, which trims it to a pixel width.
 */
package dev.ralvebex.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

final class SettingsArt {
    static final int WHITE = 0xffeeede8;
    static final int DARK = 0xff3e454b;
    private static final ResourceLocation WIDGETS = texture("widgets");
    private static final ResourceLocation WHEEL = texture("wheel_buttons");
    private static final ResourceLocation GEARBOX = texture("gearbox");

    private SettingsArt() {
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "textures/gui/settings/" + name + ".png");
    }

    static void frame(GuiGraphics g, String name, int x, int y, int w, int h) {
        // The texture is declared as exactly w by h, so the whole image is drawn once; a file of
        // another size is scaled to fit.
        g.blit(texture(name), x, y, 0, 0, w, h, w, h);
    }

    static void gearboxFrame(GuiGraphics g, int x, int y, int w, int h) {
        // Example with h=200: footer=174 and upper=132, so rows 0–131 come from v=0, the next 42
        // rows from v=23, and the last 26 from v=168.
        int footer = h - 26;
        int upper = Math.min(footer, 132);
        gearboxStrip(g, x, y, w, 0, upper);
        if (footer > upper) gearboxStrip(g, x, y + upper, w, 23, footer - upper);
        gearboxStrip(g, x, y + footer, w, 168, 26);
    }

    private static void gearboxStrip(GuiGraphics g, int x, int y, int w, int v, int h) {
        // The left part is clipped to w-4 columns and the sheet's last 4 columns (u=316) are drawn
        // at the right, so the right border survives any width.
        g.blit(GEARBOX, x, y, 0, v, w - 4, h, 320, 194);
        g.blit(GEARBOX, x + w - 4, y, 316, v, 4, h, 320, 194);
    }

    static void sprite(GuiGraphics g, int x, int y, int u, int v, int w, int h) {
        g.blit(WIDGETS, x, y, u, v, w, h, 128, 128);
    }

    static void label(GuiGraphics g, Component value, int x, int y, int max, int color) {
        Font font = Minecraft.getInstance().font;
        g.drawString(font, font.plainSubstrByWidth(value.getString(), max), x, y, color, false);
    }

    static void footer(GuiGraphics g, int x, int y, int w, int h) {
        Font font = Minecraft.getInstance().font;
        // Cancel sits 29 pixels from the left and Done is right-aligned 30 pixels from the right,
        // both 19 pixels above the bottom; each is trimmed to about half the width so they don't
        // overlap.
        label(g, Component.translatable("gui.cancel"), x + 29, y + h - 19, w / 2 - 32, DARK);
        MutableComponent done = Component.translatable("gui.done");
        label(g, done, x + w - 30 - font.width(done), y + h - 19, w / 2 - 30, DARK);
    }

    static EditBox input(int x, int y, int w, Component label) {
        // The text area is inset 5 pixels on every side, and field undoes the same offsets to
        // place the background, so the two must change together.
        EditBox box = new EditBox(Minecraft.getInstance().font, x + 5, y + 5, w - 10, 11, label);
        box.setBordered(false);
        box.setTextColor(WHITE);
        box.setTextShadow(false);
        return box;
    }

    static void field(GuiGraphics g, EditBox box) {
        strip(g, box.getX() - 5, box.getY() - 5, box.getWidth() + 10, box.isFocused() ? 26 : 0, 0, 24, 18);
    }

    static void count(GuiGraphics g, int x, int y, int w, int value) {
        strip(g, x, y, w, 0, 0, 24, 18);
        g.drawCenteredString(Minecraft.getInstance().font, Integer.toString(value), x + w / 2, y + 5, WHITE);
    }

    // Draws a horizontally stretched sprite: one-pixel caps with the middle column repeated.
    private static void strip(GuiGraphics g, int x, int y, int w, int u, int v, int spriteWidth, int h) {
        sprite(g, x, y, u, v, 1, h);
        // The middle column at u+1 is scaled across w-2 pixels, and the right cap comes from the
        // sprite's last column at u+spriteWidth-1.
        g.blit(WIDGETS, x + 1, y, w - 2, h, u + 1, v, 1, h, 128, 128);
        sprite(g, x + w - 1, y, u + spriteWidth - 1, v, 1, h);
    }

    static Button icon(int x, int y, int column, Component tip, Runnable action) {
        return new ArtButton(x, y, 18, 18, tip, action) {
            @Override
            protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                // Icons sit in 20-pixel columns, and rows start at v=20 and step 20 per state, so
                // an inactive icon reads from v=60.
                sprite(g, getX(), getY(), column * 20, 20 + state() * 20, 18, 18);
            }
        };
    }

    static Button selector(int x, int y, int w, Component value, Button.OnPress action) {
        // The Runnable is empty because onPress below passes the button itself to the caller's
        // OnPress, which a plain Runnable cannot receive.
        return new ArtButton(x, y, w, 18, value, () -> {
        }) {
            @Override
            public void onPress() {
                action.onPress(this);
            }

            @Override
            protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                // The body ends 20 pixels early to leave room for an 18-pixel arrow at u=40, and
                // the label is cut to w-30 so it stays clear of it.
                strip(g, getX(), getY(), w - 20, state() == 1 ? 26 : 0, 0, 24, 18);
                sprite(g, getX() + w - 18, getY(), 40, 20 + state() * 20, 18, 18);
                label(g, getMessage(), getX() + 5, getY() + 5, w - 30, WHITE);
            }
        };
    }

    static Button step(int x, int y, boolean up, Runnable action) {
        return new ArtButton(x, y, 10, 9, Component.translatable("gui.dashpanels_ultra." + (up ? "increase" : "decrease")), action) {
            @Override
            protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                sprite(g, getX(), getY(), state() * 24 + (up ? 0 : 12), 80, 10, 9);
            }
        };
    }

    static Button material(int x, int y, int w, Component name, boolean selected, Runnable action) {
        return new ArtButton(x, y, w, 19, name, action) {
            @Override
            protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                // A selected entry keeps u=18 whatever the hover state, and other entries use u=36
                // only while hovered.
                strip(g, getX(), getY(), w, selected ? 18 : state() == 1 ? 36 : 0, 92, 16, 19);
                label(g, getMessage(), getX() + 24, getY() + 6, w - 27, WHITE);
            }
        };
    }

    static Button scroll(int x, int y, boolean up, Runnable action) {
        return new ArtButton(x, y, 8, 8, Component.translatable("gui.dashpanels_ultra.toolbar_scroll_" + (up ? "up" : "down")), action) {
            @Override
            protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                sprite(g, getX(), getY(), up ? 100 : 110, 0, 8, 8);
            }
        };
    }

    static Button wheel(int x, int y, int index, BooleanSupplier selected, Component tip, Runnable action) {
        return new ArtButton(x, y, 17, 16, tip, action) {
            @Override
            protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                // Wheel buttons have four rows in order of precedence: disabled, then selected,
                // then hovered or focused. The supplier is read every frame, so the highlight
                // follows outside changes without rebuilding the button.
                int row = !active ? 3 : selected.getAsBoolean() ? 2 : isHoveredOrFocused() ? 1 : 0;
                wheelSprite(g, getX(), getY(), index, row);
            }
        };
    }

    static void wheelSprite(GuiGraphics g, int x, int y, int index, int row) {
        // The 68×64 sheet holds four 17-pixel columns and four 16-pixel rows, matching index and
        // row values 0 to 3.
        g.blit(WHEEL, x, y, index * 17f, row * 16f, 17, 16, 68, 64);
    }

    private abstract static class ArtButton extends Button {
        ArtButton(int x, int y, int w, int h, Component label, Runnable action) {
            // The label doubles as the tooltip, and the press handler ignores its Button argument.
            super(x, y, w, h, label, b -> action.run(), DEFAULT_NARRATION);
            setTooltip(Tooltip.create(label));
        }

        // 0 = normal, 1 = hovered or focused, 2 = inactive
        int state() {
            return !active ? 2 : isHoveredOrFocused() ? 1 : 0;
        }
    }
}
