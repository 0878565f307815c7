// Stand-in for Minecraft's LocalPlayer: the client's own player, with the server player's UUID.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** Closes the menu here and, as the close packet does, on the server player. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        // Minecraft sends a close packet here, but the stub closes the server player's menu
        // directly, and only with an in-process server.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(getUUID());
        if (player != null) player.closeContainer();
    }
}
