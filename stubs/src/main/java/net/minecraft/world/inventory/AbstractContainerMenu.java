// Stand-in for Minecraft's AbstractContainerMenu: an open menu of a player; syncing its slots does nothing here.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /**
     * A null type is returned here, where Minecraft throws.
     */
    public MenuType<?> getType() { return menuType; }

    public abstract boolean stillValid(Player player);

    public void broadcastChanges() { }
}
