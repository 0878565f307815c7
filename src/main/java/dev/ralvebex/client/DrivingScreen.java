/*
 * Routes every key press and release, mouse button and scroll event to ClientControl while open,
 * consuming each one, and draws the gear, status, mouse-control and clutch overlays instead of a
 * background. Escape is held back from forwarding: it closes the screen, and closing stops
 * ClientControl before the screen is removed.
 */
package dev.ralvebex.client;

import dev.ralvebex.i18n.UiText;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;

import org.lwjgl.glfw.GLFW;

/** Captures keyboard, mouse button and scroll input for panel control; Escape closes it. */
public final class DrivingScreen extends Screen {

    public DrivingScreen(CompoundTag data) {
        super(UiText.component("Управление панелью"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GearSelectorOverlay.render(g, width, height);
        // The status overlay gets only the height left after the gear selector's height.
        StatusOverlay.render(g, width, height - GearSelectorOverlay.height());
        MouseControlOverlay.render(g, width, height);
        dev.ralvebex.client.ClutchNotice.render(g, width);
    }

    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Checked before forwarding, so Escape is not sent to ClientControl as a control key.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        ClientControl.key(key, true);
        // Returning true for every key keeps Screen's default key handling from acting.
        return true;
    }

    @Override public boolean keyReleased(int key, int scan, int modifiers) {
        ClientControl.key(key, false);
        return true;
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        ClientControl.mouseButton(button, true);
        return true;
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        ClientControl.mouseButton(button, false);
        return true;
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        ClientControl.scroll(horizontal, vertical);
        return true;
    }

    @Override
    public void onClose() {
        // Runs on Escape and on any other close that goes through onClose.
        ClientControl.stop();
        super.onClose();
    }

    /**
     * The game keeps running while driving.
     */
    @Override public boolean isPauseScreen() { return false; }
}
