// Stand-in for Create Radar's NetworkFiltererBlockEntity: the network controller that lists contacts, applies its targeting config and holds the selected target.
package com.happysg.radar.block.controller.networkcontroller;

import com.happysg.radar.api.tracking.RadarContact;
import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.behavior.networks.config.TargetingConfig;
import com.happysg.radar.block.radar.RadarBlockEntity;
import com.happysg.radar.block.radar.track.RadarTrack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class NetworkFiltererBlockEntity extends BlockEntity {
    public static final BlockEntityType<NetworkFiltererBlockEntity> TYPE = BlockEntityType.Builder.of(NetworkFiltererBlockEntity::new).build(null);
    // The config in the filter slot; a test may replace it.
    public TargetingConfig slot = new TargetingConfig(true, true, true, false, false, true, false, true, false);
    // The config last pushed to the network.
    public TargetingConfig applied;
    private RadarTrack selected;
    private boolean selectedAutomatic;

    public NetworkFiltererBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    private NetworkData.Group group() {
        return level instanceof ServerLevel server ? NetworkData.get(server).getGroup(server.dimension(), worldPosition) : null;
    }

    // Target of CreateRadarManualMixin (RETURN).
    public TargetingConfig readTargetingFromSlot() {
        return slot;
    }

    public void applyFiltersToNetwork() {
        applied = readTargetingFromSlot();
    }

    // The tracks of every radar in this controller's network.
    public List<RadarTrack> getRadarContacts() {
        List<RadarTrack> tracks = new ArrayList<>();
        NetworkData.Group group = group();
        if (group != null) for (BlockPos radar : group.radars)
            if (level.getBlockEntity(radar) instanceof RadarBlockEntity source) tracks.addAll(source.tracks);
        return tracks;
    }

    public RadarContact getActiveRadarContact() {
        return selected;
    }

    public boolean isSelectedTargetAutomatic() {
        return selected != null && selectedAutomatic;
    }

    public void receiveSelectedTargetFromMonitor(RadarTrack track, List<?> extra) {
        if (level instanceof ServerLevel server) applySelectedTarget(server, NetworkData.get(server), group(), track, false);
    }

    // Target of CreateRadarManualMixin (HEAD, cancellable).
    public void applySelectedTarget(ServerLevel level, NetworkData network, NetworkData.Group group, RadarTrack track, boolean automatic) {
        selected = track;
        selectedAutomatic = automatic;
        setChanged();
    }

    // Automatic targeting: with auto-target on, the first contact becomes the target when none is selected.
    public void tick() {
        TargetingConfig config = readTargetingFromSlot();
        if (!(level instanceof ServerLevel server) || config == null || !config.autoTarget() || selected != null) return;
        List<RadarTrack> contacts = getRadarContacts();
        if (!contacts.isEmpty()) applySelectedTarget(server, NetworkData.get(server), group(), contacts.getFirst(), true);
    }
}
