// Stand-in for NeoForge's ClientPayloadContext: the context of a payload received by the client.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public record ClientPayloadContext(Player player) implements IPayloadContext {
}
