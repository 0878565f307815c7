/*
 * Mirrors signal wire edges as Drive By Sable cable connections, creating or removing one
 * connection per edge. Both operations resolve endpoint positions and channel names the same way,
 * so removal targets the connection that connect built. An edge between two panel endpoints on the
 * same block is skipped by both.
 */
package dev.ralvebex.compat;

import dev.ralvebex.network.SignalWires;

import edn.lakeopossmc.drivebysable.cable.CableNetworkManager;
import edn.lakeopossmc.drivebysable.compat.dashpanels.DashPanelCableBridge;

import java.util.List;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Mirrors signal wires as Drive By Sable cable connections. */
public final class DbsSignalWire {
    /**
     * Non-panel endpoints use the world channel. A panel is ticked through the bridge before its
     * channels are read; an explicit channel is mapped to its name, and otherwise the module's
     * first source or sink channel is used, or world when there is none.
     */
    private static String channel(ServerLevel level, SignalWires.Ref endpoint, boolean source) {
        if (endpoint.panel() == null) return "world";
        BlockPos pos = endpoint.position(level);
        if (level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel)
            DashPanelCableBridge.tick(level, pos, panel);
        if (!endpoint.channel().isEmpty())
            return DashPanelCableBridge.channelName(endpoint.module(), endpoint.channel());
        List<String> values = source
                ? DashPanelCableBridge.getSourceChannels(level, pos, endpoint.module())
                : DashPanelCableBridge.getSinkChannels(level, pos, endpoint.module());
        return values.isEmpty() ? "world" : values.getFirst();
    }

    public static boolean connect(ServerLevel level, SignalWires.Edge edge) {
        // Endpoints on the same panel block need no cable.
        BlockPos sourceOwner = edge.source().position(level), targetOwner = edge.target().position(level);
        // Reports success without creating anything.
        if (sourceOwner.equals(targetOwner) && edge.target().panel() != null) return true;
        // A non-panel target gets an empty channel rather than world.
        String source = channel(level, edge.source(), true), target = edge.target().panel() == null
                ? "" : channel(level, edge.target(), false);
        // An existing identical connection counts as success, so repeat calls do not add a
        // duplicate.
        if (CableNetworkManager.hasConnection(level, sourceOwner, targetOwner, edge.face(),
                source, target)) return true;
        return CableNetworkManager.createConnection(level, sourceOwner, targetOwner, edge.face(), source, target).isSuccess();
    }

    public static void remove(ServerLevel level, SignalWires.Edge edge) {
        BlockPos sourceOwner = edge.source().position(level), targetOwner = edge.target().position(level);
        // Same skip rule as connect, so nothing is removed that connect never created.
        if (sourceOwner.equals(targetOwner) && edge.target().panel() != null) return;
        CableNetworkManager.removeConnection(level, sourceOwner, targetOwner, edge.face(),
                channel(level, edge.source(), true), edge.target().panel() == null
                ? "" : channel(level, edge.target(), false));
    }

    private DbsSignalWire(){}
}
