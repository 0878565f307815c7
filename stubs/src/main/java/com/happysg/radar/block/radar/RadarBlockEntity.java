// Stand-in for a Create Radar radar block entity: a running flag, a sweep, and the tracks a test adds.
package com.happysg.radar.block.radar;

import com.happysg.radar.api.radar.RadarDisplaySource;
import com.happysg.radar.api.tracking.RadarSource;
import com.happysg.radar.block.radar.track.RadarTrack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RadarBlockEntity extends BlockEntity implements RadarSource, RadarDisplaySource {
    public static final BlockEntityType<RadarBlockEntity> TYPE = BlockEntityType.Builder.of(RadarBlockEntity::new).build(null);
    public final List<RadarTrack> tracks = new ArrayList<>();
    public boolean running = true;
    public float angle, fov = 90, angularSpeed = 2;

    public RadarBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override public boolean isRunning() { return running; }
    @Override public float getDisplayAngleDegrees() { return angle; }
    @Override public float getDisplayFovDegrees() { return fov; }
    @Override public float getDisplayAngularSpeedDegreesPerTick() { return angularSpeed; }
}
