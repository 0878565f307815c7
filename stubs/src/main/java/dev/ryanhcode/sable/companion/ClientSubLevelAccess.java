// Stand-in for Sable's ClientSubLevelAccess: a client sub-level that also has an interpolated render pose.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public interface ClientSubLevelAccess extends SubLevelAccess {
    Pose3dc renderPose(float partialTick);

    Pose3dc renderPose();
}
