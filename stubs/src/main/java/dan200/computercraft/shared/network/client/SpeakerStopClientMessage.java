// Stand-in for ComputerCraft's SpeakerStopClientMessage: tells clients to stop a speaker's sound.
package dan200.computercraft.shared.network.client;

import java.util.UUID;

public record SpeakerStopClientMessage(UUID source) {}
