// Stand-in for ComputerCraft's AbstractComputerMenu: a menu showing a computer's terminal.
package dan200.computercraft.shared.computer.inventory;

import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** On the server the terminal is the computer's own; on the client it is built from the opening data. */
public abstract class AbstractComputerMenu extends AbstractContainerMenu {
    private final Predicate<Player> canUse;
    private final ServerComputer computer;
    private final Terminal terminal;
    private final ItemStack displayStack;

    protected AbstractComputerMenu(MenuType<?> type, int id, Predicate<Player> canUse, ServerComputer computer,
                                   Terminal terminal, ItemStack displayStack) {
        super(type, id);
        this.canUse = canUse;
        this.computer = computer;
        this.terminal = terminal;
        this.displayStack = displayStack;
    }

    public ServerComputer getComputer() { return computer; }

    public Terminal getTerminal() { return terminal; }

    public ItemStack getDisplayStack() { return displayStack; }

    @Override public boolean stillValid(Player player) { return canUse.test(player); }
}
