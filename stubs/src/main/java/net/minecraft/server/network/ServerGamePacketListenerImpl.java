// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; payloads are delivered in process.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    // NeoForge's channel check: the in-process client accepts every registered payload type.
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return true; }
}
