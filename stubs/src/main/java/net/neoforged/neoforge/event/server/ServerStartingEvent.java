// Stand-in for NeoForge's ServerStartingEvent: posted on the game bus as a server starts.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStartingEvent extends Event {
    /**
     * Drops server; NeoForge's getServer returns it.
     */
    public ServerStartingEvent(MinecraftServer server) {}
}
