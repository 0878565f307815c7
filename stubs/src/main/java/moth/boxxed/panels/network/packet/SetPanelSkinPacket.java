// Stand-in for Dash Panels' SetPanelSkinPacket: a client asks to paint a panel (and optionally its whole network).
package moth.boxxed.panels.network.packet;

import java.util.List;
import java.util.Optional;

import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.api.panel.PanelType;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;

public record SetPanelSkinPacket(PanelType panelType, BlockPos pos, ResourceLocation skin, Optional<Integer> skinColor, boolean applyToAll)
        implements CustomPacketPayload {
    public static final Type<SetPanelSkinPacket> TYPE = new Type<>(Dashpanels.path("set_panel_skin"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetPanelSkinPacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, SetPanelSkinPacket::toTag, SetPanelSkinPacket::fromTag);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("panel_type", panelType.name());
        tag.putLong("pos", pos.asLong());
        if (skin != null) tag.putString("skin", skin.toString());
        skinColor.ifPresent(color -> tag.putInt("color", color));
        tag.putBoolean("all", applyToAll);
        return tag;
    }

    private static SetPanelSkinPacket fromTag(CompoundTag tag) {
        return new SetPanelSkinPacket(PanelType.valueOf(tag.getString("panel_type")), BlockPos.of(tag.getLong("pos")),
                tag.contains("skin") ? ResourceLocation.tryParse(tag.getString("skin")) : null,
                tag.contains("color") ? Optional.of(tag.getInt("color")) : Optional.empty(), tag.getBoolean("all"));
    }

    /** Paints the panel, or every panel of its network, for a player who may build there. */
    public void handle(ServerPayloadContext context) {
        ServerPlayer player = context.player();
        if (!player.mayBuild() || !(player.serverLevel().getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel)) return;
        ModulesNetwork network = applyToAll ? panel.getOrCreate() : null;
        for (ModulesNetworkMember member : network == null ? List.<ModulesNetworkMember>of(panel) : network.members) {
            if (!(member instanceof AbstractPanelBlockEntity target) || target.panelType != panelType) continue;
            target.setSkin(skin);
            target.setSkinColor(skinColor.orElse(0xFFFFFFFF));
        }
    }
}
