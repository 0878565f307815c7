/*
 * Builds and applies the steering wheel settings exchange: open sends a player a wheel_configure
 * tag from snapshot, and receive takes an edited tag back and applies it to the wheel. Both ends
 * require a player who may build and is near the panel. receive finds the wheel again from the
 * tag's position, name and id, so a tag whose wheel has gone changes nothing.
 */
package dev.ralvebex.module;

import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.UltraMessage;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class WheelSettings {
    /**
     * The pos, name and id keys are the ones receive uses to find the wheel again, so these three
     * must stay in step with it.
     */
    public static CompoundTag snapshot(SteeringWheelModule wheel) {
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "wheel_configure");
        tag.putLong("pos", wheel.getParentPos().asLong());
        tag.putString("name", wheel.getName());
        tag.putUUID("id", wheel.id());
        tag.putFloat("speed", wheel.speed());
        tag.putInt("model", wheel.model());
        return tag;
    }

    public static void open(SteeringWheelModule wheel, ServerPlayer player) {
        if (!player.mayBuild() || wheel.parentBlockEntity == null || !SableSpace.near(wheel.parentBlockEntity, player)) return;
        UltraMessage.toPlayer(player, snapshot(wheel));
    }

    public static void receive(ServerPlayer player, CompoundTag tag) {
        // TAG_ANY_NUMERIC matches any numeric tag, so speed may arrive as any number type.
        if (!player.mayBuild() || !tag.contains("pos", Tag.TAG_LONG) || !tag.hasUUID("id") || !tag.contains("speed", Tag.TAG_ANY_NUMERIC)) return;
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        // Stops before getBlockEntity when the chunk at the sent position is not loaded, so the
        // lookup only touches loaded chunks.
        if (!player.serverLevel().hasChunkAt(pos)) return;
        if (player.serverLevel().getBlockEntity(pos) instanceof AbstractPanelBlockEntity entity
                && SableSpace.near(entity, player)
                && entity.getModule(tag.getString("name")) instanceof SteeringWheelModule wheel && wheel.id().equals(tag.getUUID("id"))) {
            // model is optional, but if sent it must be 0 or 1. Every check runs before any
            // setter, so a rejected tag changes neither speed nor model.
            if (tag.contains("model") && (tag.getInt("model") < 0 || tag.getInt("model") > 1)) return;
            if (!SteeringWheelModule.validSpeed(tag.getFloat("speed"))) return;
            wheel.configureSpeed(tag.getFloat("speed"));
            if (tag.contains("model")) {
                int old = wheel.model();
                wheel.configureModel(tag.getInt("model"));
                // Only an actual model change marks the entity changed and sends a block update; a
                // speed change alone does neither here.
                if (old != wheel.model()) {
                    entity.setChanged();
                    entity.blockChanged();
                }
            }
        }
    }

    private WheelSettings() {}
}
