/*
 * Links a disk computer module to a radar network controller, marks that controller as manually
 * driven by the module, and copies its radar contacts into the module as normalized frames. Each
 * public call first resolves the controller through controller(). claim() records the module id in
 * the controller's persistent data and caches the controller weakly in the module, so a repeat
 * claim on the same controller does nothing; release() undoes the claim and clears the target once
 * no module holds a claim. sample() builds each frame, and select() sends a player's chosen
 * contact to the controller.
 */
package dev.ralvebex.compat;

import com.happysg.radar.api.network.RadarNetworkApi;
import com.happysg.radar.api.radar.RadarDisplaySource;
import com.happysg.radar.api.tracking.RadarContact;
import com.happysg.radar.api.tracking.RadarSource;
import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity;
import com.happysg.radar.block.radar.track.RadarTrack;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.RadarSweep;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class CreateRadarComputer {
    /**
     * Key of the persistent-data compound whose boolean entries are keyed by module id; an empty
     * or absent compound means no module holds manual control.
     */
    private static final String MANUAL = "dashpanels_ultra_manual_computers";
    /**
     * The chunk check comes first, so the block entity lookup never runs for an unloaded position.
     */
    public static boolean target(ServerLevel level, BlockPos position) {
        return level.hasChunkAt(position) && level.getBlockEntity(position) instanceof NetworkFiltererBlockEntity;
    }
    /**
     * Returns the filterer at the module's stored position, or else the network controller found
     * from that position; returns null when the link is missing or unloaded, or when it resolves
     * to another kind of block.
     */
    private static NetworkFiltererBlockEntity controller(DiskComputerModule module, ServerLevel level) {
        BlockPos position = module.radar();
        if (position == null || !level.hasChunkAt(position)) return null;
        if (level.getBlockEntity(position) instanceof NetworkFiltererBlockEntity direct) return direct;
        BlockPos current = RadarNetworkApi.getNetworkController(level, position).orElse(null);
        if (current != null && level.hasChunkAt(current) && level.getBlockEntity(current) instanceof NetworkFiltererBlockEntity filter) {
            // Rewrites the module's stored link to the controller position, so later calls take
            // the direct branch.
            module.migrateRadarLink(current); return filter;
        }
        return null;
    }

    private static void claim(DiskComputerModule module, NetworkFiltererBlockEntity filter) {
        // The weak cache is compared by identity, so a replaced block entity at the same position
        // is claimed again.
        if (module.radarControlCache instanceof WeakReference<?> reference && reference.get() == filter) return;
        CompoundTag root = filter.getPersistentData();
        CompoundTag disks = root.getCompound(MANUAL);
        // Read before this module's entry is written: an empty compound means the controller was
        // not under manual control until now.
        boolean wasAutomatic = disks.isEmpty();
        disks.putBoolean(module.id().toString(), true);
        root.put(MANUAL, disks);
        filter.setChanged();
        module.radarControlCache = new WeakReference<>(filter);
        filter.applyFiltersToNetwork();
        // Clears the selected target when this claim switches the controller to manual or when its
        // current target was picked automatically.
        if (wasAutomatic || filter.isSelectedTargetAutomatic()) filter.receiveSelectedTargetFromMonitor(null, List.of());
    }

    public static void connect(DiskComputerModule module, ServerLevel level) {
        NetworkFiltererBlockEntity filter = controller(module, level); if (filter != null) claim(module, filter);
    }

    public static void release(DiskComputerModule module, ServerLevel level) {
        // The cache is dropped even when the controller cannot be resolved, so the next claim
        // always writes again.
        NetworkFiltererBlockEntity filter = controller(module, level); module.radarControlCache = null;
        if (filter == null) return;
        CompoundTag root = filter.getPersistentData();
        // A module that never claimed this controller leaves its data untouched.
        CompoundTag disks = root.getCompound(MANUAL); if (!disks.contains(module.id().toString())) return;
        disks.remove(module.id().toString());
        // When the last claim is gone, the key is removed, the target is cleared and the filters
        // are reapplied.
        if (disks.isEmpty()) {
            root.remove(MANUAL); filter.receiveSelectedTargetFromMonitor(null, List.of()); filter.applyFiltersToNetwork();
        } else root.put(MANUAL, disks);
        filter.setChanged();
    }

    public static void sample(DiskComputerModule module, ServerLevel level) {
        // With no controller, the frame is held as radar_unloaded when the stored position's chunk
        // is not loaded, and otherwise as radar_link, which also covers a null position.
        NetworkFiltererBlockEntity filter = controller(module, level); if (filter == null) { module.radarHold(module.radar() != null && !level.hasChunkAt(module.radar()) ? "radar_unloaded" : "radar_link"); return; }
        claim(module, filter);
        RadarContact selected = filter.getActiveRadarContact(); module.radarSelected(selected == null ? "" : selected.getId());
        BlockPos controller = filter.getBlockPos(); BlockPos storedSource = module.radarSource(); BlockPos radar = null; RadarSource source = null;
        // The running source stored in the module wins at once; failing that, the candidate with
        // the lowest packed position is kept, so the choice does not depend on iteration order.
        for (BlockPos candidate : RadarNetworkApi.getRadarPositions(level, controller)) if (level.hasChunkAt(candidate) && level.getBlockEntity(candidate) instanceof RadarSource candidateSource && candidateSource.isRunning())
            if (candidate.equals(storedSource)) { radar = candidate; source = candidateSource; break; } else if (radar == null || candidate.asLong() < radar.asLong()) { radar = candidate; source = candidateSource; }
        if (radar == null) { module.radarHold("radar_stopped"); return; }
        float angle = module.radarAngle(), fov = module.radarFov(), speed = 0f;
        // Animated sources supply the sweep: a non-finite angle holds the frame as radar_stopped,
        // while a non-finite angular speed falls back to 0.
        if (source instanceof RadarDisplaySource animated) {
            float sourceAngle = animated.getDisplayAngleDegrees();
            if (!Float.isFinite(sourceAngle)) { module.radarHold("radar_stopped"); return; }
            angle = RadarSweep.angle(sourceAngle); fov = RadarSweep.fov(animated.getDisplayFovDegrees());
            float sourceSpeed = animated.getDisplayAngularSpeedDegreesPerTick(); speed = Float.isFinite(sourceSpeed) ? sourceSpeed : 0f;
        } else if (!module.radarSeen()) { angle = 0f; fov = 360f; }
        // When the radar sits in a sub-level, its block center is moved through the sub-level's
        // logical pose before contacts are measured against it.
        SubLevelAccess subLevel = SableCompanion.INSTANCE.getContaining(level, radar);
        Vec3 center = subLevel == null ? radar.getCenter() : subLevel.logicalPose().transformPosition(radar.getCenter());
        IntArrayList positions = new IntArrayList(); ArrayList<String> identifiers = new ArrayList<>();
        for (RadarTrack track : filter.getRadarContacts()) {
            // Offsets are divided by the module range, so a contact 50 blocks east at range 100
            // gives x = 0.5, which is stored below as 500.
            Vec3 position = track.getPosition(); double x = (position.x - center.x) / module.range(); double z = (position.z - center.z) / module.range();
            // Drops contacts outside the unit circle; a zero range yields infinite or NaN offsets,
            // which the finiteness checks also drop.
            if (!Double.isFinite(x) || !Double.isFinite(z) || x * x + z * z > 1d) continue;
            // Null, empty and over-128-character ids are skipped along with their positions, so
            // ids and position pairs stay aligned by index.
            String identifier = track.getId(); if (identifier == null || identifier.isEmpty() || identifier.length() > 128)
            continue; identifiers.add(identifier); positions.add((int) Math.round(x * 1000d)); positions.add((int) Math.round(z * 1000d));
            // Each contact adds two ints, so 256 entries caps the list at 128 contacts.
            if (positions.size() >= 256) break;
        }
        // Adds the active contact when it is not in the list, for example past the cap or not
        // among the filter's contacts, under the same id and range checks.
        if (selected != null && !identifiers.contains(selected.getId())) {
            Vec3 position = selected.getPosition(); double x = (position.x - center.x) / module.range(); double z = (position.z - center.z) / module.range();
            String identifier = selected.getId(); if (identifier != null && !identifier.isEmpty()
            && identifier.length() <= 128 && Double.isFinite(x) && Double.isFinite(z) && x * x + z * z <= 1d) if (identifiers.size() == 128) {
                // At the cap, the last slot is overwritten, so the count stays at 128 with two
                // ints per id.
                identifiers.set(127, identifier); positions.set(positions.size() - 2, (int) Math.round(x * 1000d)); positions.set(positions.size() - 1, (int) Math.round(z * 1000d));
            } else { identifiers.add(identifier); positions.add((int) Math.round(x * 1000d)); positions.add((int) Math.round(z * 1000d)); }
        }
        module.radarIds(identifiers.toArray(String[]::new)); RadarContact current = filter.getActiveRadarContact(); module.radarSelected(current == null ? "" : current.getId());
        // Positions are packed as x then z for each contact, in the same order as the ids.
        module.radarFrame(positions.toIntArray(), angle, fov, speed, level.getGameTime(), radar);
    }

    /**
     * An empty identifier clears the target; an identifier that matches no contact leaves the
     * controller unchanged and only republishes the current selection.
     */
    public static void select(DiskComputerModule module, ServerLevel level, String identifier, UUID player) {
        NetworkFiltererBlockEntity filter = controller(module, level); if (filter == null) return; claim(module, filter);
        if (identifier.isEmpty()) { filter.receiveSelectedTargetFromMonitor(null, List.of()); module.radarSelected(""); return; }
        for (RadarTrack track : filter.getRadarContacts()) if (identifier.equals(track.getId())) {
            NetworkData network = NetworkData.get(level); NetworkData.Group group = network.getGroup(level.dimension(), filter.getBlockPos());
            // Before the new target is sent, each loaded auto pitch controller among the group's
            // weapon endpoints has its aim reset; a null firing control is skipped.
            if (group != null) for (BlockPos endpoint : network.getWeaponEndpoints(group)) if (level.hasChunkAt(endpoint)
            && level.getBlockEntity(endpoint) instanceof AutoPitchControllerBlockEntity pitch) {
                pitch.getFiringControl();
                if (pitch.firingControl != null) pitch.firingControl.resetAimForRetry();
            }
            // The log shows the contact the controller actually accepted, which can differ from
            // the requested one or be none.
            filter.receiveSelectedTargetFromMonitor(track.copy(), List.of()); LoggerFactory.getLogger(CreateRadarComputer.class).info(
            "Ultra radar manual selection: id={}, category={}, position={}, controller={}, accepted={}", identifier, track.getTrackCategory(),
            track.getPosition(), filter.getBlockPos(), filter.getActiveRadarContact() == null ? "none" : filter.getActiveRadarContact().getId());
            RadarContact current = filter.getActiveRadarContact(); module.radarSelected(current == null ? "" : current.getId()); return;
        }
        RadarContact current = filter.getActiveRadarContact(); module.radarSelected(current == null ? "" : current.getId());
    }

    private CreateRadarComputer(){}
}
