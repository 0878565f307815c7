// Stand-in for Drive By Sable's CableNetworkManager: the cable connections of each level, kept in a table.
package edn.lakeopossmc.drivebysable.cable;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public final class CableNetworkManager {
    public record Connection(BlockPos from, BlockPos to, Direction face, String sourceChannel, String targetChannel) {
    }

    public record ConnectionResult(boolean isSuccess) {
    }

    private static final Map<ServerLevel, Set<Connection>> CONNECTIONS = new WeakHashMap<>();

    private CableNetworkManager() {
    }

    public static Set<Connection> connections(ServerLevel level) {
        return CONNECTIONS.computeIfAbsent(level, l -> new LinkedHashSet<>());
    }

    public static boolean hasConnection(ServerLevel level, BlockPos from, BlockPos to, Direction face, String sourceChannel, String targetChannel) {
        return connections(level).contains(new Connection(from, to, face, sourceChannel, targetChannel));
    }

    // Fails when the same connection already exists.
    public static ConnectionResult createConnection(ServerLevel level, BlockPos from, BlockPos to, Direction face, String sourceChannel, String targetChannel) {
        return new ConnectionResult(connections(level).add(new Connection(from, to, face, sourceChannel, targetChannel)));
    }

    public static boolean removeConnection(ServerLevel level, BlockPos from, BlockPos to, Direction face, String sourceChannel, String targetChannel) {
        return connections(level).remove(new Connection(from, to, face, sourceChannel, targetChannel));
    }
}
