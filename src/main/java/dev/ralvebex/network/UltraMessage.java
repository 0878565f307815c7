/*
 * Carries one compound tag in either direction over a single custom payload channel. register
 * binds the codec to a shared handler that moves the work onto the main thread and then routes the
 * tag by side. On the client the tag goes to ClientControl; on the server it goes to
 * ControlServer, along with the sending player. toServer and toPlayer each wrap a tag in a new
 * message, and toPlayer sends nothing if the player has no connection or has not negotiated this
 * channel.
 */
package dev.ralvebex.network;

import dev.ralvebex.client.ClientControl;
import dev.ralvebex.control.ControlServer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A bidirectional control channel carrying a compound tag between client and server. */
public record UltraMessage(CompoundTag data) implements CustomPacketPayload {
    public static final Type<UltraMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UltraMessage> CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, UltraMessage::data, UltraMessage::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("10").playBidirectional(TYPE, CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player().level().isClientSide) {
                ClientControl.receive(packet.data());
            } else {
                // The cast holds because this branch runs only on the server side, where the
                // context player is a ServerPlayer.
                ControlServer.receive((ServerPlayer) context.player(), packet.data());
            }
        }));
    }

    public static void toServer(CompoundTag data) {
        PacketDistributor.sendToServer(new UltraMessage(data));
    }

    public static void toPlayer(ServerPlayer player, CompoundTag data) {
        if (player.connection != null && player.connection.hasChannel(TYPE)) {
            PacketDistributor.sendToPlayer(player, new UltraMessage(data));
        }
    }
}
