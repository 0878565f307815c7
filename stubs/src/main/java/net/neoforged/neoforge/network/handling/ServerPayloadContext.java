// Stand-in for NeoForge's ServerPayloadContext: the context of a payload received by the server.
package net.neoforged.neoforge.network.handling;

import net.minecraft.server.level.ServerPlayer;

public record ServerPayloadContext(ServerPlayer player) implements IPayloadContext {
}
