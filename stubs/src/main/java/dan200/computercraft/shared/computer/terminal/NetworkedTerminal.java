// Stand-in for ComputerCraft's NetworkedTerminal: a terminal whose contents are sent to clients as TerminalState.
package dan200.computercraft.shared.computer.terminal;

import dan200.computercraft.core.terminal.Terminal;

public class NetworkedTerminal extends Terminal {
    public NetworkedTerminal(int width, int height, boolean colour, Runnable onChanged) {
        super(width, height, colour, onChanged);
    }
}
