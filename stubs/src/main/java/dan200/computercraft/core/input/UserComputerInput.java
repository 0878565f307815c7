// Stand-in for ComputerCraft's UserComputerInput: turns keyboard and mouse input into computer events.
package dan200.computercraft.core.input;

import dan200.computercraft.shared.computer.core.ServerComputer;

import java.util.BitSet;

/** Events: key(code, repeat), key_up, char, paste, mouse_click/up/drag/scroll(button or direction, x, y), terminate. */
public class UserComputerInput {
    private final ServerComputer computer;
    private final BitSet keys = new BitSet();
    private int button, x, y;

    public UserComputerInput(ServerComputer computer) {
        this.computer = computer;
    }

    public void keyDown(int key, boolean repeat) {
        keys.set(key);
        computer.queueEvent("key", key, repeat);
    }

    public void keyUp(int key) {
        keys.clear(key);
        computer.queueEvent("key_up", key);
    }

    public void codepointTyped(int codepoint) {
        computer.queueEvent("char", Character.toString(codepoint));
    }

    public void paste(String text) {
        computer.queueEvent("paste", text);
    }

    public void mouseClick(int button, int x, int y) {
        this.button = button;
        this.x = x;
        this.y = y;
        computer.queueEvent("mouse_click", button, x, y);
    }

    public void mouseUp(int button, int x, int y) {
        if (this.button == button) this.button = 0;
        computer.queueEvent("mouse_up", button, x, y);
    }

    /** Only a move with a button held reaches the computer, as a drag to a new cell. */
    public void mouseMove(int x, int y) {
        if (button == 0 || x == this.x && y == this.y) return;
        this.x = x;
        this.y = y;
        computer.queueEvent("mouse_drag", button, x, y);
    }

    public void mouseScroll(int direction, int x, int y) {
        computer.queueEvent("mouse_scroll", direction, x, y);
    }

    public void terminate() {
        computer.queueEvent("terminate");
    }

    /** Lets go of every held key and mouse button. */
    public void releaseInputs() {
        for (int key = keys.nextSetBit(0); key >= 0; key = keys.nextSetBit(key + 1)) computer.queueEvent("key_up", key);
        keys.clear();
        if (button != 0) mouseUp(button, x, y);
    }
}
