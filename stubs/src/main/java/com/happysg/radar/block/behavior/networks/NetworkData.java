// Stand-in for Create Radar's NetworkData: the radar networks of a level, each a controller with its radars and weapon endpoints.
package com.happysg.radar.block.behavior.networks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class NetworkData {
    private static final Map<ServerLevel, NetworkData> DATA = new WeakHashMap<>();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, Group> groups = new LinkedHashMap<>();

    public static final class Group {
        public final BlockPos controller;
        public final List<BlockPos> radars = new ArrayList<>();
        public final List<BlockPos> weaponEndpoints = new ArrayList<>();

        Group(BlockPos controller) {
            this.controller = controller;
        }

        boolean contains(BlockPos pos) {
            return controller.equals(pos) || radars.contains(pos) || weaponEndpoints.contains(pos);
        }
    }

    private NetworkData(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public static NetworkData get(ServerLevel level) {
        return DATA.computeIfAbsent(level, l -> new NetworkData(l.dimension()));
    }

    // The group controlled from this position, made when absent.
    public Group addGroup(BlockPos controller) {
        return groups.computeIfAbsent(controller, Group::new);
    }

    public Group getGroup(ResourceKey<Level> dimension, BlockPos controller) {
        return this.dimension.equals(dimension) ? groups.get(controller) : null;
    }

    public Group groupOf(BlockPos member) {
        for (Group group : groups.values()) if (group.contains(member)) return group;
        return null;
    }

    public List<BlockPos> getWeaponEndpoints(Group group) {
        return group.weaponEndpoints;
    }
}
