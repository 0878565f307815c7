// Stand-in for Dash Panels' payload registration, with the payload that carries hold-interaction updates to the server.
package moth.boxxed.panels.network.packet;

import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;

public final class PanelPayloads {
    private PanelPayloads() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToServer(SetPanelSkinPacket.TYPE, SetPanelSkinPacket.STREAM_CODEC, (packet, context) -> packet.handle((ServerPayloadContext) context))
                .playToServer(ModuleUpdate.TYPE, ModuleUpdate.STREAM_CODEC, (packet, context) -> packet.handle((ServerPlayer) context.player()));
    }

    /** Data: "pos" (long) and "name" address the module, "data" is the update tag. */
    public record ModuleUpdate(CompoundTag data) implements CustomPacketPayload {
        public static final Type<ModuleUpdate> TYPE = new Type<>(Dashpanels.path("module_update"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ModuleUpdate> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, ModuleUpdate::data, ModuleUpdate::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /** Hands the tag to the addressed module, then saves and resyncs its panel. */
        void handle(ServerPlayer player) {
            if (!(player.serverLevel().getBlockEntity(BlockPos.of(data.getLong("pos"))) instanceof AbstractPanelBlockEntity panel)
                    || !(panel.getModule(data.getString("name")) instanceof IExternalUpdatable module)) return;
            module.update(player, data.getCompound("data"), player.registryAccess());
            panel.blockChanged();
        }
    }
}
