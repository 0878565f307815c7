// Stand-in for Minecraft's MouseHandler: GLFW cursor, button and wheel input of the game window, routed to the screen, Dash Panels' active module hold, the key mappings, the player's view and the hotbar.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos, accumulatedDX, accumulatedDY;
    private boolean mouseGrabbed, ignoreFirstMove = true;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** GLFW's mouse-button callback: to the screen at the cursor's gui position, else the key mappings (a click grabs the mouse); an active module hold takes the attack button first. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        // The modifiers argument is ignored in this stub, and no NeoForge InputEvent.MouseButton
        // events are posted, unlike the game, which fires them around each press and release.
        boolean pressed = action == GLFW.GLFW_PRESS;
        Screen screen = minecraft.screen;
        if (screen != null) {
            activeButton = pressed ? button : -1;
            if (pressed) screen.mouseClicked(guiX(), guiY(), button);
            else screen.mouseReleased(guiX(), guiY(), button);
            return;
        }
        if (pressed && !mouseGrabbed) grabMouse();
        if (minecraft.options.keyAttack.matchesMouse(button) && ModuleHoldInteractionManager.attack(action)) return;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, pressed);
        if (pressed) KeyMapping.click(key);
    }

    /** GLFW's scroll callback: to the screen, else InputEvent.MouseScrollingEvent, then (unless cancelled) the hotbar. */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (window != minecraft.getWindow().getWindow()) return;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
            return;
        }
        if (minecraft.player == null || yOffset == 0) return;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset)).isCanceled()) return;
        Inventory inventory = minecraft.player.getInventory();
        // No mouse-wheel sensitivity or discrete-scroll setting is applied in this stub, and a
        // spectator's wheel moves the hotbar here; in the game it changes flight speed or the
        // spectator menu.
        inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), 9);
    }

    /** GLFW's cursor-position callback: drags on a screen; while grabbed the motion turns the player (turnPlayer). */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().getWindow()) return;
        if (ignoreFirstMove) {
            xpos = x;
            ypos = y;
            ignoreFirstMove = false;
        }
        Screen screen = minecraft.screen;
        double scale = minecraft.getWindow().getGuiScale();
        if (screen != null && activeButton != -1)
            screen.mouseDragged(x / scale, y / scale, activeButton, (x - xpos) / scale, (y - ypos) / scale);
        if (mouseGrabbed && minecraft.isWindowActive()) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
        turnPlayer();
    }

    /** Turns the player by the accumulated motion, scaled by ((sensitivity*0.6+0.2)^3)*8, unless an active module hold takes it (in degrees, as Entity.turn applies it). */
    public void turnPlayer() {
        double dx = accumulatedDX, dy = accumulatedDY;
        accumulatedDX = accumulatedDY = 0;
        if (!mouseGrabbed || !minecraft.isWindowActive() || minecraft.player == null) return;
        double s = minecraft.options.sensitivity().get() * 0.6 + 0.2, scale = s * s * s * 8;
        double yaw = dx * scale, pitch = dy * scale * (minecraft.options.invertYMouse().get() ? -1 : 1);
        if (ModuleHoldInteractionManager.mouseMove(yaw * 0.15, pitch * 0.15)) return;
        minecraft.player.turn(yaw, pitch);
    }

    public void grabMouse() {
        if (!minecraft.isWindowActive() || mouseGrabbed) return;
        mouseGrabbed = true;
        centre(InputConstants.CURSOR_DISABLED);
        ignoreFirstMove = true;
    }

    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        centre(InputConstants.CURSOR_NORMAL);
    }

    private void centre(int cursorMode) {
        Window window = minecraft.getWindow();
        xpos = window.getScreenWidth() / 2.0;
        ypos = window.getScreenHeight() / 2.0;
        InputConstants.grabOrReleaseMouse(window.getWindow(), cursorMode, xpos, ypos);
    }

    private double guiX() {
        return xpos / minecraft.getWindow().getGuiScale();
    }

    private double guiY() {
        return ypos / minecraft.getWindow().getGuiScale();
    }

    public void setIgnoreFirstMove() {
        ignoreFirstMove = true;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
