// Stand-in for NeoForge's ClientPayloadContext: the context of a payload received by the client.
package net.neoforged.neoforge.network.handling;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public record ClientPayloadContext(Player player) implements IPayloadContext {
    /** As a reply arrives on a later tick in the game: the client runs the task on its next tick. */
    @Override
    public void enqueueWork(Runnable task) {
        Minecraft.getInstance().execute(task);
    }
}
