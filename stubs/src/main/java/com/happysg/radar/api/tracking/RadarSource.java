// Stand-in for Create Radar's RadarSource: a radar block that may be running.
package com.happysg.radar.api.tracking;

public interface RadarSource {
    boolean isRunning();
}
