/*
 * Collects machine modules whose state changed on the server and later sends their state to
 * clients in batches per chunk. changed records a module under its level and chunk. flush turns
 * each chunk's set into rows of position, name, id, signal and, for valves, angle and direction,
 * sends them to players tracking that chunk, and empties the queue. clear drops what is queued
 * without sending it.
 */
package dev.ralvebex.network;

import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.ValveModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MachineStateSync {
    /**
     * Identity maps and sets, so a module marked several times before a flush yields one row.
     */
    private static final Map<ServerLevel, Map<ChunkPos, Set<MachineModule>>> DIRTY = new IdentityHashMap<>();

    public static void changed(MachineModule m) {
        if (m.parentBlockEntity == null || !(m.parentBlockEntity.getLevel() instanceof ServerLevel level)) return;
        DIRTY.computeIfAbsent(level, k -> new HashMap<>()).computeIfAbsent(new ChunkPos(m.getParentPos()), k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(m);
    }

    public static void flush() {
        for (Map.Entry<ServerLevel, Map<ChunkPos, Set<MachineModule>>> world : DIRTY.entrySet()) for (Map.Entry<ChunkPos, Set<MachineModule>> chunk : world.getValue().entrySet()) {
            ListTag rows = new ListTag();
            for (MachineModule m : chunk.getValue()) {
                AbstractPanelBlockEntity parent = m.parentBlockEntity;
                // Skips modules whose panel is gone or unloaded, or now holds a different module
                // under that name, so those entries send no row.
                if (parent == null || parent.isRemoved() || parent.chunkUnloaded || parent.getModules().normalGet(m.getName()) != m) continue;
                CompoundTag row = new CompoundTag();
                row.putLong("pos", m.getParentPos().asLong());
                row.putString("name", m.getName());
                row.putUUID("id", m.id());
                row.putInt("signal", m.getAnalog());
                if (m instanceof ValveModule valve) {
                    row.putDouble("angle", valve.angle());
                    row.putInt("direction", valve.direction());
                }
                rows.add(row);
                // Each packet carries at most 128 rows: 300 dirty modules in one chunk go out as
                // 128, 128 and 44.
                if (rows.size() >= 128) { send(world.getKey(), chunk.getKey(), rows); rows = new ListTag(); }
            }
            if (!rows.isEmpty()) send(world.getKey(), chunk.getKey(), rows);
        }
        // Cleared after sending, so each recorded change is sent once; anything marked later waits
        // for the next flush.
        DIRTY.clear();
    }

    private static void send(ServerLevel level, ChunkPos chunk, ListTag rows) {
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "machine_states");
        tag.put("rows", rows);
        PacketDistributor.sendToPlayersTrackingChunk(level, chunk, new UltraMessage(tag));
    }

    public static void clear() { DIRTY.clear(); }
    private MachineStateSync() {}
}
