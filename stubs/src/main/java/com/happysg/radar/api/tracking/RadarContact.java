// Stand-in for Create Radar's RadarContact: something a radar sees, by id and position.
package com.happysg.radar.api.tracking;

import net.minecraft.world.phys.Vec3;

public interface RadarContact {
    String getId();

    Vec3 getPosition();
}
