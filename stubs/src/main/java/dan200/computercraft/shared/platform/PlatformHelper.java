// Stand-in for ComputerCraft's PlatformHelper: opens a computer menu for a player.
package dan200.computercraft.shared.platform;

import dan200.computercraft.client.gui.ComputerScreen;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import dan200.computercraft.shared.network.container.ComputerContainerData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuConstructor;

public final class PlatformHelper {
    private static final PlatformHelper INSTANCE = new PlatformHelper();
    private int containerId;

    private PlatformHelper() {}

    public static PlatformHelper get() { return INSTANCE; }

    /**
     * Opens the menu on the server player. When the in-process client plays that player, it builds its
     * own menu from {@code data} and shows a ComputerScreen, as the open-screen packet would make it do.
     */
    public void openMenu(ServerPlayer player, Component title, MenuConstructor menu, ComputerContainerData data) {
        player.closeContainer();
        // One counter shared by all players, wrapping 1 to 100; Minecraft keeps one per player.
        containerId = containerId % 100 + 1;
        // Set directly, so there is no open packet or slot sync as from ServerPlayer.openMenu.
        player.containerMenu = menu.createMenu(containerId, player.getInventory(), player);
        LocalPlayer client = Minecraft.getInstance().player;
        if (client == null || !client.getUUID().equals(player.getUUID())) return;
        var clientMenu = new ComputerMenuWithoutInventory(ModRegistry.Menus.COMPUTER.get(), containerId, client.getInventory(), data);
        client.containerMenu = clientMenu;
        Minecraft.getInstance().setScreen(new ComputerScreen<>(clientMenu, client.getInventory(), title));
    }
}
