// Stand-in for NeoForge's ServerLifecycleHooks: the running server, which the server stand-in sets.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    /** The running server, or null. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by MinecraftServer when it starts (server) and stops (null). */
    public static void setCurrentServer(MinecraftServer server) {
        // NeoForge has no public setter; its own lifecycle hooks set this.
        currentServer = server;
    }
}
