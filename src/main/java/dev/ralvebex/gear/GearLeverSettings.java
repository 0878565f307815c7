/*
 * Sends a player a snapshot of a lever's gearbox settings, and applies the edited gearbox type and
 * gear count sent back. Both directions require that the player may build and is near the panel.
 * receive finds the lever again by position, module name and UUID. It ignores the request when
 * ClutchInterlocks reports the lever as bound.
 */
package dev.ralvebex.gear;

import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.UltraMessage;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Opens and applies gear-lever settings after server-side checks. */
public final class GearLeverSettings {

    private GearLeverSettings() {}

    public static void open(GearLeverModule lever, ServerPlayer player) {
        if (!player.mayBuild() || lever.parentBlockEntity == null
                || !SableSpace.near(lever.parentBlockEntity, player)) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "gear_lever_configure");
        tag.putLong("pos", lever.getParentPos().asLong());
        tag.putString("name", lever.getName());
        tag.putUUID("id", lever.id());
        tag.putInt("gear_count", lever.gearCount());
        tag.putString("gearbox_type", lever.gearboxType().id());
        // Tells the client whether the lever is bound, since receive refuses changes to bound
        // levers.
        tag.putBoolean("bound", ClutchInterlocks.bound(lever));
        UltraMessage.toPlayer(player, tag);
    }

    public static void receive(ServerPlayer player, CompoundTag tag) {
        // Counts outside 3..12 are dropped.
        if (!player.mayBuild() || !tag.contains("pos", Tag.TAG_LONG) || !tag.hasUUID("id")
                || tag.getInt("gear_count") < 3 || tag.getInt("gear_count") > 12) {
            return;
        }
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        // Checking that the chunk is loaded first means an unloaded client-given position is never
        // read.
        if (!player.serverLevel().hasChunkAt(pos)) {
            return;
        }
        // The UUID match makes sure the module under this name is the same lever that open
        // described.
        if (player.serverLevel().getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel
                && SableSpace.near(panel, player)
                && panel.getModule(tag.getString("name")) instanceof GearLeverModule lever
                && lever.id().equals(tag.getUUID("id"))
                && !ClutchInterlocks.bound(lever)) {
            lever.configureTransmission(GearboxType.read(tag.getString("gearbox_type")),
                    tag.getInt("gear_count"));
        }
    }
}
