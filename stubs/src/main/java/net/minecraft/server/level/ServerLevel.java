// Stand-in for Minecraft's ServerLevel: a server-side Level with its server, players, chunk source and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    // Client sync hook (the client stand-in sets it): called with the new state, and the block entity if any,
    // on setBlock with flag 2 and on sendBlockUpdated, as the game sends block and block entity updates to clients.
    public interface Mirror {
        void blockChanged(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    public static Mirror mirror;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override public List<ServerPlayer> players() { return players; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (mirror != null) mirror.blockChanged(this, pos, newState, getBlockEntity(pos));
    }
}
