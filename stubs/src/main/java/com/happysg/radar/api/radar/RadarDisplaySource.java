// Stand-in for Create Radar's RadarDisplaySource: a radar that reports its sweep for displays.
package com.happysg.radar.api.radar;

public interface RadarDisplaySource {
    float getDisplayAngleDegrees();

    float getDisplayFovDegrees();

    float getDisplayAngularSpeedDegreesPerTick();
}
