/*
 * Used by panel code in this package to turn a module's outline boxes and a module-to-panel matrix
 * into one merged, optimised shape for the panel block.
 */
package dev.ralvebex.panel;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Moves a module-local shape into the panel block's space. Each box becomes the bounds of its 8
 * transformed corners, so an arbitrary mount angle gives a conservative outline and a quarter turn
 * gives the exact box. The matrix is not changed.
 */
final class WheelVoxelShape {
    private WheelVoxelShape() {}

    static VoxelShape of(Matrix4f matrix, VoxelShape shape) {
        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            // Bounds start at opposite infinities so the first corner sets both min and max.
            Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max = new Vector3f(Float.NEGATIVE_INFINITY);
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i choose min or max for x, y and z, so i from 0 to 7 visits
                // every corner; i = 5 (binary 101) is (maxX, minY, maxZ).
                Vector3f corner = matrix.transformPosition(new Vector3f((float) ((i & 1) == 0 ? box.minX : box.maxX),
                        (float) ((i & 2) == 0 ? box.minY : box.maxY), (float) ((i & 4) == 0 ? box.minZ : box.maxZ)));
                min.min(corner);
                max.max(corner);
            }
            // Boxes are joined unoptimised in the loop and optimised once at the end; an input
            // shape with no boxes returns the empty shape.
            result = Shapes.joinUnoptimized(result, Shapes.box(min.x, min.y, min.z, max.x, max.y, max.z), BooleanOp.OR);
        }
        return result.optimize();
    }
}
