// Stand-in for Sable's SubLevelAccess: a moving sub-level with its current and previous pose.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public interface SubLevelAccess {
    Pose3dc logicalPose();

    Pose3dc lastPose();
}
