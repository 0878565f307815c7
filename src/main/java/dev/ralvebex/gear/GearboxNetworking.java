/*
 * Runs the server side of gearbox settings sessions. open sends the target's settings, tagged with
 * an op and the block position. receive resolves the block entity at the position the client sent
 * back and applies the tag only when its op is gearbox_save.
 */
package dev.ralvebex.gear;

import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.UltraMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Server-side handling of gearbox settings sessions. */
public final class GearboxNetworking {
    private GearboxNetworking() {}

    public static void open(BlockEntity be, ServerPlayer player) {
        if (!(be instanceof GearboxTarget target) || !player.mayBuild()
                || !SableSpace.near(be, player)) return;
        CompoundTag tag = target.settings();
        tag.putString("op", "gearbox_configure");
        tag.putLong("pos", be.getBlockPos().asLong());
        UltraMessage.toPlayer(player, tag);
    }

    /**
     * Permission and distance are rechecked here, because pos comes from the client.
     */
    public static void receive(ServerPlayer player, CompoundTag tag) {
        if (!tag.contains("pos", Tag.TAG_LONG)) return;
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        // Returns before reading a block entity at a position whose chunk is not loaded.
        if (!player.serverLevel().hasChunkAt(pos)) return;
        BlockEntity be = player.serverLevel().getBlockEntity(pos);
        if (!(be instanceof GearboxTarget target) || !player.mayBuild()
                || !SableSpace.near(be, player)) return;
        if (tag.getString("op").equals("gearbox_save")) target.configure(tag);
    }
}
