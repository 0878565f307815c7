// Stand-in for Drive By Sable's CableOutlineBox: the world box that outlines a cable end on a module.
package edn.lakeopossmc.drivebysable.util;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public record CableOutlineBox(AABB box) {
    // The bounds of the box's eight corners after the matrix, moved by the offset.
    public static CableOutlineBox of(AABB local, Matrix4f matrix, Vec3 offset) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int corner = 0; corner < 8; corner++) {
            Vector3f point = matrix.transformPosition(new Vector3f(
                    (float) ((corner & 1) == 0 ? local.minX : local.maxX),
                    (float) ((corner & 2) == 0 ? local.minY : local.maxY),
                    (float) ((corner & 4) == 0 ? local.minZ : local.maxZ)));
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], point.get(axis));
                max[axis] = Math.max(max[axis], point.get(axis));
            }
        }
        return new CableOutlineBox(new AABB(min[0] + offset.x, min[1] + offset.y, min[2] + offset.z,
                max[0] + offset.x, max[1] + offset.y, max[2] + offset.z));
    }
}
