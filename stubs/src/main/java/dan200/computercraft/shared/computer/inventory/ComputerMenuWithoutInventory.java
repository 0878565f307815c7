// Stand-in for ComputerCraft's ComputerMenuWithoutInventory: a computer menu with no item slots.
package dan200.computercraft.shared.computer.inventory;

import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.network.container.ComputerContainerData;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class ComputerMenuWithoutInventory extends AbstractComputerMenu {
    /** The server side, open while {@code canUse} holds. */
    public ComputerMenuWithoutInventory(MenuType<?> type, int id, Inventory inventory, Predicate<Player> canUse,
                                        ServerComputer computer) {
        super(type, id, canUse, computer, computer.getTerminal(), ItemStack.EMPTY);
    }

    /** The client side, made from the data the server sent. */
    public ComputerMenuWithoutInventory(MenuType<?> type, int id, Inventory inventory, ComputerContainerData data) {
        super(type, id, player -> true, data.computer(), data.terminal().create(), data.displayStack());
    }
}
