// Stand-in for NeoForge's PacketDistributor: sends payloads between the in-process client and server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** To the running server's player with the client player's UUID (dropped when there is none). */
    public static void sendToServer(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player client = Minecraft.getInstance().player;
        ServerPlayer receiver = server == null || client == null ? null : server.getPlayerList().getPlayer(client.getUUID());
        // Runs the server handler at once on this thread; NeoForge sends over the connection and
        // the server handles it later.
        NetworkRegistry.deliver(payload, true, receiver);
    }

    /** To the client when its player has this player's UUID (dropped otherwise). */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Player client = Minecraft.getInstance().player;
        NetworkRegistry.deliver(payload, false, client != null && client.getUUID().equals(player.getUUID()) ? client : null);
    }

    /** To every player of the level (all of them track every chunk here). */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload);
    }
}
