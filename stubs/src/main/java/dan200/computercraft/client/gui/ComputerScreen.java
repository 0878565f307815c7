// Stand-in for ComputerCraft's ComputerScreen: the plain computer screen, its terminal centred.
package dan200.computercraft.client.gui;

import dan200.computercraft.client.gui.widgets.TerminalWidget;
import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ComputerScreen<T extends AbstractComputerMenu> extends AbstractComputerScreen<T> {
    public ComputerScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 0);
    }

    @Override protected TerminalWidget createTerminal() {
        var terminal = menu.getTerminal();
        return new TerminalWidget(terminal, computerInput, computerActions,
                (width - terminal.getWidth() * 6) / 2, (height - terminal.getHeight() * 9) / 2);
    }
}
