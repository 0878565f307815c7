// Stand-in for ComputerCraft's ComputerContainerData: what the client needs to open a computer menu.
package dan200.computercraft.shared.network.container;

import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.terminal.TerminalState;

import net.minecraft.world.item.ItemStack;

/** Client and server share one JVM here, so the computer itself stands for the link that input travels over. */
public record ComputerContainerData(ServerComputer computer, TerminalState terminal, ItemStack displayStack) {
    public ComputerContainerData(ServerComputer computer, ItemStack displayStack) {
        this(computer, computer.getTerminalState(), displayStack.copy());
    }
}
