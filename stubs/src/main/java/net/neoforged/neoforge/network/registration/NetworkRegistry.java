// Stand-in for NeoForge's NetworkRegistry: the table of registered payload channels, and in-process delivery through their codecs.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.ClientPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;

public final class NetworkRegistry {
    private record Channel<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                              IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {}

    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new HashMap<>();

    private NetworkRegistry() {}

    /** The ids of the registered payloads, for the host to list. */
    public static java.util.Set<ResourceLocation> channels() {
        return java.util.Set.copyOf(CHANNELS.keySet());
    }

    static <T extends CustomPacketPayload> void add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {
        if (CHANNELS.putIfAbsent(type.id(), new Channel<>(codec, toClient, toServer)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    /**
     * Delivers a payload in process: encodes it, decodes a copy and runs the handler of that direction
     * with the receiver as the context player. Throws when no handler of that direction is registered;
     * does nothing more when receiver is null (nobody connected on the other side).
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, boolean toServer, Player receiver) {
        Channel<T> channel = (Channel<T>) CHANNELS.get(payload.type().id());
        IPayloadHandler<T> handler = channel == null ? null : toServer ? channel.toServer : channel.toClient;
        if (handler == null)
            throw new UnsupportedOperationException("No " + (toServer ? "serverbound" : "clientbound") + " handler for payload " + payload.type().id());
        if (receiver == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.registryAccess());
        channel.codec.encode(buf, payload);
        T copy = channel.codec.decode(buf);
        handler.handle(copy, toServer ? new ServerPayloadContext((ServerPlayer) receiver) : new ClientPayloadContext(receiver));
    }
}
