// Stand-in for ComputerCraft's TerminalWidget: the terminal area of a computer screen, passing keys and mouse to the computer.
package dan200.computercraft.client.gui.widgets;

import dan200.computercraft.core.input.UserComputerInput;
import dan200.computercraft.core.terminal.Terminal;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Draws nothing. Ctrl+T runs the terminate action; mouse positions become 1-based cells. */
public class TerminalWidget extends AbstractWidget {
    private final Terminal terminal;
    private final UserComputerInput input;
    private final Runnable terminate;

    public TerminalWidget(Terminal terminal, UserComputerInput input, Runnable terminate, int x, int y) {
        super(x, y, terminal.getWidth() * 6, terminal.getHeight() * 9, Component.empty());
        this.terminal = terminal;
        this.input = input;
        this.terminate = terminate;
    }

    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Ctrl+T runs terminate at once on the first press here, while ComputerCraft only
        // terminates after Ctrl+T has been held for a moment.
        if (key == GLFW.GLFW_KEY_T && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) terminate.run();
        else input.keyDown(key, false);
        return true;
    }

    @Override public boolean keyReleased(int key, int scanCode, int modifiers) {
        input.keyUp(key);
        return true;
    }

    @Override public boolean charTyped(char character, int modifiers) {
        if (character >= 32 && character != 127 && character <= 255) input.codepointTyped(character);
        return true;
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        if (!isMouseOver(x, y)) return false;
        input.mouseClick(button + 1, column(x), row(y));
        return true;
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        input.mouseUp(button + 1, column(x), row(y));
        return true;
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        input.mouseMove(column(x), row(y));
        return true;
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (vertical != 0) input.mouseScroll(vertical > 0 ? -1 : 1, column(x), row(y));
        return true;
    }

    private int column(double x) {
        return Math.clamp((int) ((x - getX()) / 6) + 1, 1, terminal.getWidth());
    }

    private int row(double y) {
        return Math.clamp((int) ((y - getY()) / 9) + 1, 1, terminal.getHeight());
    }

    /**
     * Draws nothing in this stub, so the terminal is never shown; ComputerCraft's TerminalWidget
     * renders the terminal text, background and cursor here.
     */
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {}
}
