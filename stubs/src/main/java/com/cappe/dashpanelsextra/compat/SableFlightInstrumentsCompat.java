// Stand-in for Dash Panels Extra's Sable flight-instrument compat: samples a block's flight values.
package com.cappe.dashpanelsextra.compat;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class SableFlightInstrumentsCompat {
    public record Sample(boolean onSubLevel, double airspeedBlocksPerSecond, double altitudeBlocks, double verticalSpeedBlocksPerMinute,
                         double pitchDegrees, double rollDegrees, double headingDegrees, double turnRateDegreesPerSecond,
                         double rollRateDegreesPerSecond, double slipDegrees) {
    }

    private SableFlightInstrumentsCompat() {
    }

    // Off a sub-level a block stands still at its own height.
    public static Sample sample(BlockEntity block) {
        SubLevelAccess subLevel = SableCompanion.INSTANCE.getContaining(block);
        Vec3 center = Vec3.atCenterOf(block.getBlockPos());
        Vec3 world = subLevel == null ? center : subLevel.logicalPose().transformPosition(center);
        return new Sample(subLevel != null, 0, world.y, 0, 0, 0, 0, 0, 0, 0);
    }
}
