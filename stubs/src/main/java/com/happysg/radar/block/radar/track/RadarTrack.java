// Stand-in for Create Radar's RadarTrack: one tracked contact with its id, position and category.
package com.happysg.radar.block.radar.track;

import com.happysg.radar.api.tracking.RadarContact;

import net.minecraft.world.phys.Vec3;

public final class RadarTrack implements RadarContact {
    private final String id;
    private final Vec3 position;
    private final String category;

    public RadarTrack(String id, Vec3 position, String category) {
        this.id = id;
        this.position = position;
        this.category = category;
    }

    @Override public String getId() { return id; }
    @Override public Vec3 getPosition() { return position; }
    public String getTrackCategory() { return category; }
    public RadarTrack copy() { return new RadarTrack(id, position, category); }
}
