// Stand-in for Minecraft's DimensionDataStorage: one SavedData instance per name for a level.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    // What save() wrote, by name: the level's data folder, kept in memory.
    private final Map<String, CompoundTag> files = new HashMap<>();

    // A name not loaded yet is read back through the factory's deserializer when save() wrote it.
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> files.containsKey(name)
                ? factory.deserializer().apply(files.get(name).copy(), RegistryAccess.EMPTY) : factory.constructor().get());
    }

    // Writes every data and unloads it, as a world save and reload do.
    public void save() {
        // Every cached entry is written whether or not it is dirty, while the game's storage skips
        // data that is not marked dirty.
        cache.forEach((name, data) -> files.put(name, data.save(new CompoundTag(), RegistryAccess.EMPTY)));
        cache.clear();
    }
}
