// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about its delivery.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the server player for serverbound payloads, the client player otherwise. */
    Player player();

    /** Runs the task on the main thread; delivery is in process on the main thread, so at once (the client's context waits for its next tick). */
    default void enqueueWork(Runnable task) {
        // Returns nothing; NeoForge's enqueueWork returns a CompletableFuture.
        task.run();
    }
}
