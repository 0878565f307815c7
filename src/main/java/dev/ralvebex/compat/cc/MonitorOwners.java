/*
 * Server-wide saved data, stored with the overworld, that maps computer ids to the UUIDs of their
 * owning monitors. It also keeps a random UUID that identifies this world. MonitorComputers
 * compares a monitor's stored world with this UUID to spot transfers, and uses the map to spot ids
 * claimed by another monitor.
 */
package dev.ralvebex.compat.cc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class MonitorOwners extends SavedData {
    /**
     * The UUID is random for fresh data; load() replaces it with the saved one, so it stays the
     * same once it has been written.
     */
    UUID world = UUID.randomUUID();
    final Map<Integer, UUID> owners = new HashMap<>();

    static MonitorOwners get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(MonitorOwners::new, MonitorOwners::load, null),
            "dashpanels_ultra_computers");
    }

    static MonitorOwners load(CompoundTag tag, HolderLookup.Provider ignored) {
        var data = new MonitorOwners();
        if (tag.hasUUID("world"))
            data.world = tag.getUUID("world");
        // Rows without an owner UUID are skipped.
        for (var value : tag.getList("computers", Tag.TAG_COMPOUND)) {
            var row = (CompoundTag) value;
            if (row.hasUUID("owner"))
                data.owners.put(row.getInt("id"), row.getUUID("owner"));
        }
        return data;
    }

    void claim(int id, UUID owner) {
        // put() returns the previous owner, so the data is marked dirty only when the owner
        // changes; claiming id 5 again for the same monitor writes nothing.
        if (!owner.equals(owners.put(id, owner)))
            setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignored) {
        tag.putUUID("world", world);
        var rows = new ListTag();
        owners.forEach((id, owner) -> {
            var row = new CompoundTag();
            row.putInt("id", id);
            row.putUUID("owner", owner);
            rows.add(row);
        });
        tag.put("computers", rows);
        return tag;
    }
}
