// Stand-in for Minecraft's KeyboardHandler: GLFW key and character input of the game window, routed to the open screen or else Dash Panels' active module hold, then the key mappings; the window's clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashSet;
import java.util.Set;
import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** GLFW's key callback: action 0 release, 1 press, 2 repeat. */
    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        // Unlike Minecraft's handler, no NeoForge input or screen key events are posted, and
        // debug, Escape and screenshot keys get no special handling.
        if (window != minecraft.getWindow().getWindow()) return;
        if (action == GLFW.GLFW_RELEASE) held.remove(key);
        else held.add(key);
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) screen.keyReleased(key, scancode, modifiers);
            else screen.keyPressed(key, scancode, modifiers);
            return;
        }
        if (action == GLFW.GLFW_RELEASE ? ModuleHoldInteractionManager.keyRelease(key, scancode, modifiers)
                : ModuleHoldInteractionManager.keyPress(key, scancode, modifiers)) return;
        InputConstants.Key input = InputConstants.getKey(key, scancode);
        KeyMapping.set(input, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(input);
    }

    /** GLFW's char callback: the typed code point goes to the open screen. */
    public void charTyped(long window, int codePoint, int modifiers) {
        if (window != minecraft.getWindow().getWindow() || minecraft.screen == null) return;
        for (char c : Character.toChars(codePoint)) minecraft.screen.charTyped(c, modifiers);
    }

    /** Stand-in: whether a key is held, from the key events seen (Screen.hasShiftDown reads it). */
    public boolean isKeyDown(int key) {
        return held.contains(key);
    }

    /** The game window's system clipboard, "" when it holds no text. */
    public String getClipboard() {
        String text = GLFW.glfwGetClipboardString(minecraft.getWindow().getWindow());
        return text == null ? "" : text;
    }
}
