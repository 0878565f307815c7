/*
 * Shows a small corner panel for adjusting the held wheel's placement shift: a model wheel plus
 * three axis wheels, with the chosen axis kept in the static WheelPlacementKeys.axis. The screen
 * form is interactive and closes itself once WheelPlacementKeys.holding() turns false. The static
 * hud method paints the same panel read-only while no screen is open. Both forms go through draw,
 * which reads the current shift from the main-hand item each frame.
 */
package dev.ralvebex.client;

import dev.ralvebex.panel.PlacementRotation;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Compact overlay for shifting the held wheel along one of three axes. */
public final class WheelPlacementScreen extends Screen {
    /**
     * Panel size in GUI pixels; init and draw both place it 4 pixels in from the bottom-right
     * corner, so the widgets line up with the drawn frame.
     */
    private static final int W = 85, H = 34;
    /**
     * Indexed by WheelPlacementKeys.axis (0 to 2) to build the translation keys for the widget
     * tooltips and the HUD label.
     */
    private static final String[] AXIS = {"vertical", "horizontal", "depth"};

    public WheelPlacementScreen() { super(Component.translatable("gui.dashpanels_ultra.wheel_shift")); }

    @Override
    protected void init() {
        int x = width - W - 4, y = height - H - 4;
        // Wheel slot 0 switches the model; its selected supplier is always false, and refreshAxis
        // rebuilds the widgets so modelName is read again for the new model.
        addRenderableWidget(SettingsArt.wheel(x + 5, y + 14, 0, () -> false,
                WheelPlacementKeys.modelName(), () -> { WheelPlacementKeys.cycleModel(); refreshAxis(); }));
        for (int i = 0; i < 3; i++) {
            int axis = i;
            // Axis wheels take slots 1 to 3, 19 pixels apart; the captured copy axis binds each
            // lambda to its own index rather than to the loop variable.
            addRenderableWidget(SettingsArt.wheel(x + 24 + i * 19, y + 14, i + 1,
                    () -> WheelPlacementKeys.axis == axis,
                    Component.translatable("gui.dashpanels_ultra.shift_" + AXIS[i]),
                    () -> WheelPlacementKeys.axis = axis));
        }
    }

    public void refreshAxis() { rebuildWidgets(); }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double delta) {
        // WheelPlacementKeys.scroll gets the wheel delta first; the normal screen scrolling runs
        // only when it returns false.
        return WheelPlacementKeys.scroll(delta) || super.mouseScrolled(x, y, dx, delta);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The ENABLE mapping's down state is set by hand here and cleared in keyReleased, so it
        // follows the physical key while this screen receives the input.
        if (WheelPlacementKeys.ENABLE.matches(key, scan)) { WheelPlacementKeys.ENABLE.setDown(true); return true; }
        if (WheelPlacementKeys.MODE.matches(key, scan)) {
            // Cycles 0, 1, 2 and back to 0, e.g. depth (2) becomes vertical (0), then rebuilds so
            // the highlight moves to the new wheel.
            WheelPlacementKeys.axis = (WheelPlacementKeys.axis + 1) % 3;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean keyReleased(int key, int scan, int mods) {
        if (WheelPlacementKeys.ENABLE.matches(key, scan)) { WheelPlacementKeys.ENABLE.setDown(false); return true; }
        return super.keyReleased(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Same handling as the key path, for an ENABLE mapping bound to a mouse button.
        if (WheelPlacementKeys.ENABLE.matchesMouse(button)) { WheelPlacementKeys.ENABLE.setDown(true); return true; }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (WheelPlacementKeys.ENABLE.matchesMouse(button)) { WheelPlacementKeys.ENABLE.setDown(false); return true; }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public void onClose() {
        // Clears the down state before closing so a held ENABLE does not stay set after the screen
        // is gone.
        WheelPlacementKeys.ENABLE.setDown(false);
        super.onClose();
    }

    @Override
    public void tick() {
        // Closes the screen as soon as holding stops.
        if (!WheelPlacementKeys.holding()) onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, true);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Held without opening a GUI. */
    public static void hud(RenderGuiEvent.Post event) {
        // Skipped while any screen is open, including this one, so the panel is not drawn twice.
        if (!WheelPlacementKeys.holding() || Minecraft.getInstance().screen != null) return;
        draw(event.getGuiGraphics(), false);
    }

    private static void draw(GuiGraphics graphics, boolean interactive) {
        Minecraft mc = Minecraft.getInstance();
        int x = graphics.guiWidth() - W - 4, y = graphics.guiHeight() - H - 4;
        SettingsArt.frame(graphics, "wheel_placement", x, y, W, H);
        int selected = WheelPlacementKeys.axis;
        // AXES maps the selected axis to its index in the shift array read from the main-hand
        // item.
        float display = PlacementRotation.shift(mc.player.getMainHandItem())[WheelPlacementKeys.AXES[selected]];
        // Signed with one decimal in a fixed locale, e.g. 2 becomes +2.0 px.
        String value = String.format(Locale.ROOT, "%+.1f px", display);
        // Right-aligns the value 5 pixels inside the frame; the label gets the width from x + 5 up
        // to 2 pixels before the value.
        int valueX = x + W - 5 - mc.font.width(value);
        SettingsArt.label(graphics, Component.translatable("gui.dashpanels_ultra.hud_" + AXIS[selected]),
                x + 5, y + 4, valueX - x - 7, 0xFFD1DBE0);
        graphics.drawString(mc.font, value, valueX, y + 4, 0xFFF2DDAD, false);
        // The HUD form has no widgets, so the four wheel sprites are drawn directly; slot selected
        // + 1 is the chosen axis because slot 0 is the model wheel.
        if (!interactive) for (int index = 0; index < 4; index++) {
            // The selected wheel receives its hover frame without creating a transient widget.
            SettingsArt.wheelSprite(graphics, x + 5 + index * 19, y + 14, index, index == selected + 1 ? 2 : 0);
        }
    }
}
