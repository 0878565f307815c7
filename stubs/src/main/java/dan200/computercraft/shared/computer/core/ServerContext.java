// Stand-in for ComputerCraft's ServerContext: per-server computer registry, save folder and ticking.
package dan200.computercraft.shared.computer.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Made on first use for a server, with a fresh temporary folder as its storage directory. Every
 * server tick ticks its registered computers; when the server stops they are closed.
 */
public final class ServerContext {
    private static final Map<MinecraftServer, ServerContext> CONTEXTS = new HashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            ServerContext context = find(event.getServer());
            if (context != null) context.tick();
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            ServerContext context;
            synchronized (CONTEXTS) { context = CONTEXTS.remove(event.getServer()); }
            if (context != null) context.registry.getComputers().forEach(ServerComputer::close);
        });
    }

    private final Registry registry = new Registry();
    private final Path storageDir;

    private ServerContext() {
        try {
            // Uses a new temporary folder, so nothing survives a restart, unlike the real context,
            // which keeps computers in the world's save folder.
            storageDir = Files.createTempDirectory("computercraft");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ServerContext get(MinecraftServer server) {
        synchronized (CONTEXTS) {
            return CONTEXTS.computeIfAbsent(server, s -> new ServerContext());
        }
    }

    private static ServerContext find(MinecraftServer server) {
        synchronized (CONTEXTS) {
            return CONTEXTS.get(server);
        }
    }

    public Registry registry() { return registry; }

    public Path storageDir() { return storageDir; }

    /**
     * Takes the lowest number with no folder yet, so gaps are reused: folders 0 and 2 give 1. The
     * real context keeps a counter in a file instead.
     */
    public synchronized int createUniqueNumberedSaveDir(String kind) {
        try {
            Path parent = storageDir.resolve(kind);
            int id = 0;
            while (Files.exists(parent.resolve(Integer.toString(id)))) id++;
            Files.createDirectories(parent.resolve(Integer.toString(id)));
            return id;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs every registered computer's server tick (over a copy, since a tick may close one). */
    public void tick() {
        for (ServerComputer computer : registry.getComputers()) computer.tickServer();
    }

    public static final class Registry {
        private final Map<UUID, ServerComputer> computers = new LinkedHashMap<>();

        public synchronized ServerComputer get(UUID instance) { return computers.get(instance); }

        /** A copy, in registration order. */
        public synchronized Collection<ServerComputer> getComputers() { return new ArrayList<>(computers.values()); }

        synchronized void add(ServerComputer computer) { computers.put(computer.getInstanceUUID(), computer); }

        synchronized void remove(ServerComputer computer) { computers.remove(computer.getInstanceUUID(), computer); }
    }
}
