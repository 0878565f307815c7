// Stand-in for Sable's Pose3dc: a read-only pose (position, orientation, scale about a rotation point) mapping sub-level space to world space.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Vector3dc rotationPoint();

    Vector3dc scale();

    Quaterniondc orientation();

    Vec3 transformPosition(Vec3 local);

    Vec3 transformPositionInverse(Vec3 world);

    Vec3 transformNormalInverse(Vec3 world);
}
