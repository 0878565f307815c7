/*
 * A ComputerCraft speaker peripheral owned by an embedded monitor computer. It takes its level
 * from the computer and plays sound at the panel's world centre, or at the centre of the
 * computer's position when the monitor has no parent block entity.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.network.client.SpeakerStopClientMessage;
import dan200.computercraft.shared.network.server.ServerNetworking;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import dev.ralvebex.network.SableSpace;

import net.minecraft.server.level.ServerLevel;

final class ModuleSpeaker extends SpeakerPeripheral {
    private final EmbeddedMonitorComputer computer;

    ModuleSpeaker(EmbeddedMonitorComputer computer) {
        this.computer = computer;
    }

    @Override
    protected ServerLevel getLevel() {
        return computer.getLevel();
    }

    @Override
    protected SpeakerPosition getPosition() {
        var monitor = computer.owner();
        var panel = monitor.parentBlockEntity;
        var position = panel == null
            ? computer.getPosition().getCenter()
            : SableSpace.worldCenter(panel);
        return SpeakerPosition.of(getLevel(), position);
    }

    /**
     * Equality is by identity, so two speaker instances are never treated as one attached
     * peripheral.
     */
    @Override
    public boolean equals(IPeripheral other) {
        return this == other;
    }

    /**
     * Stops playback on the server, then tells every player's client to stop audio from this
     * speaker's source.
     */
    void dispose() {
        stop();
        ServerNetworking.sendToAllPlayers(
            new SpeakerStopClientMessage(getSource()),
            getLevel().getServer());
    }
}
