// Stand-in for Create Radar's RadarNetworkApi: finds a network's controller and radars from NetworkData.
package com.happysg.radar.api.network;

import com.happysg.radar.block.behavior.networks.NetworkData;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class RadarNetworkApi {
    private RadarNetworkApi() {
    }

    public static Optional<BlockPos> getNetworkController(Level level, BlockPos member) {
        NetworkData.Group group = level instanceof ServerLevel server ? NetworkData.get(server).groupOf(member) : null;
        return group == null ? Optional.empty() : Optional.of(group.controller);
    }

    public static List<BlockPos> getRadarPositions(Level level, BlockPos controller) {
        NetworkData.Group group = level instanceof ServerLevel server ? NetworkData.get(server).getGroup(level.dimension(), controller) : null;
        return group == null ? List.of() : group.radars;
    }
}
