// Stand-in for Dash Panels' ModuleHoldInteractionManager: the one active module hold, fed by client input.
package moth.boxxed.panels.api.module.interaction;

import net.minecraft.client.gui.GuiGraphics;

/** The input hooks return true when the active hold took the input, so the game does not use it. */
public final class ModuleHoldInteractionManager {
    static ModuleHoldInteraction<?> active;

    private ModuleHoldInteractionManager() {}

    /** Holds need no table here: each one becomes active through startHold. */
    public static <H extends ModuleHoldInteraction<?>> H register(H interaction) { return interaction; }

    /** Ends the active hold, if any. */
    public static void stop() {
        ModuleHoldInteraction<?> ending = active;
        active = null;
        if (ending != null) ending.end();
    }

    public static void tick() { if (active != null) active.tick(); }

    public static boolean mouseMove(double yaw, double pitch) { return active != null && active.activeMouseMove(yaw, pitch); }

    /** Action 1 is a press of the attack button, 0 its release. */
    public static boolean attack(int action) { return active != null && active.attack(action); }

    public static boolean keyPress(int key, int scan, int modifiers) { return active != null && active.keyPress(key, scan, modifiers); }

    public static boolean keyRelease(int key, int scan, int modifiers) { return active != null && active.keyRelease(key, scan, modifiers); }

    public static void renderGui(GuiGraphics graphics, float partialTick) { if (active != null) active.renderGui(graphics, partialTick); }
}
