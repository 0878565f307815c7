// Stand-in for ComputerCraft's ComputerCraftAPI: numbered save folders for computers.
package dan200.computercraft.api;

import dan200.computercraft.shared.computer.core.ServerContext;

import net.minecraft.server.MinecraftServer;

public final class ComputerCraftAPI {
    private ComputerCraftAPI() {}

    /** Creates the next free folder {@code <storageDir>/<parentSubPath>/<id>} and returns its id. */
    public static int createUniqueNumberedSaveDir(MinecraftServer server, String parentSubPath) {
        return ServerContext.get(server).createUniqueNumberedSaveDir(parentSubPath);
    }
}
