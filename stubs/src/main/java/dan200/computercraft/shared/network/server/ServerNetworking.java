// Stand-in for ComputerCraft's ServerNetworking: sends ComputerCraft messages to clients.
package dan200.computercraft.shared.network.server;

import dan200.computercraft.shared.network.client.SpeakerStopClientMessage;

import net.minecraft.server.MinecraftServer;

public final class ServerNetworking {
    private ServerNetworking() {}

    /** Clients play no speaker sounds here, so there is nothing for them to stop. */
    public static void sendToAllPlayers(SpeakerStopClientMessage message, MinecraftServer server) {}
}
