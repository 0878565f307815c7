/*
 * Builds a block selection shape whose outline comes from one broad shape while ray hits come from
 * finer geometry. The superclass sees one filled cell stretched over the broad bounds, and the
 * outline methods hand off to the broad shape. clip tests the other-modules shape, then each wheel
 * in its own local space, and keeps the hit closest to the ray start.
 */
package dev.ralvebex.panel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Selection shape that outlines the broad bounds but ray-clips against the
 * other modules' shape and each wheel's own transformed local shape, returning
 * the nearest hit.*/
final class PanelSelectionShape extends ArrayVoxelShape {
    record WheelHit(Matrix4f matrix, Matrix4f inverse, VoxelShape local) {
        WheelHit(Matrix4f matrix, VoxelShape local) {
            // Copies the given matrix twice, once kept and once inverted, so later changes to the
            // caller's matrix do not reach this record.
            this(new Matrix4f(matrix), new Matrix4f(matrix).invert(), local);
        }
    }

    private final VoxelShape broad;
    private final VoxelShape otherModules;

    private final List<WheelHit> wheels;

    PanelSelectionShape(VoxelShape broad, VoxelShape otherModules, List<WheelHit> wheels) {
        // The grid coordinates are the broad shape's bounds on each axis, so the single cell
        // covers exactly that box.
        super(cell(), axis(broad.bounds(), 0), axis(broad.bounds(), 1), axis(broad.bounds(), 2));
        this.broad = broad;
        this.otherModules = otherModules;
        this.wheels = List.copyOf(wheels);
    }

    /** Single filled 1x1x1 cell spanning the broad bounds. */
    private static BitSetDiscreteVoxelShape cell() {
        var cell = new BitSetDiscreteVoxelShape(1, 1, 1);
        cell.fill(0, 0, 0);
        return cell;
    }

    private static double[] axis(AABB b, int axis) {
        return axis == 0 ? new double[]{b.minX, b.maxX}
                : axis == 1 ? new double[]{b.minY, b.maxY} : new double[]{b.minZ, b.maxZ};
    }

    @Override
    public VoxelShape optimize() {
        // Returning this keeps this instance, with its clip override, instead of a rebuilt shape.
        return this;
    }

    @Override
    public List<AABB> toAabbs() {
        return broad.toAabbs();
    }

    @Override
    public void forAllBoxes(Shapes.DoubleLineConsumer out) {
        broad.forAllBoxes(out);
    }

    @Override
    public void forAllEdges(Shapes.DoubleLineConsumer out) {
        broad.forAllEdges(out);
    }

    @Override
    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        BlockHitResult best = otherModules.clip(start, end, pos);
        // With no hit from the other modules the distance starts at infinity, so any wheel hit
        // replaces it; squared distances keep the same order as real ones.
        double bestDistance = best == null ? Double.POSITIVE_INFINITY : start.distanceToSqr(best.getLocation());

        Vec3 base = Vec3.atLowerCornerOf(pos);
        // Wheel matrices work relative to the block corner, so the ray is shifted there and the
        // local clip uses BlockPos.ZERO.
        Vec3 relativeStart = start.subtract(base);
        Vec3 relativeEnd = end.subtract(base);
        for (var wheel : wheels) {
            Vec3 localStart = new Vec3(wheel.inverse.transformPosition(relativeStart.toVector3f()));
            Vec3 localEnd = new Vec3(wheel.inverse.transformPosition(relativeEnd.toVector3f()));
            BlockHitResult hit = wheel.local.clip(localStart, localEnd, BlockPos.ZERO);
            if (hit == null) continue;
            Vec3 worldHit = new Vec3(wheel.matrix.transformPosition(hit.getLocation().toVector3f())).add(base);
            double distance = start.distanceToSqr(worldHit);
            // Strict less-than means a tie keeps the earlier result, with the other modules ahead
            // of any wheel.
            if (distance < bestDistance) {
                // The hit face normal is turned by the matrix without translation, then snapped to
                // the nearest axis direction; the result reports the real pos, not the zero pos
                // used locally.
                Vector3f side = wheel.matrix.transformDirection(new Vector3f(hit.getDirection().getStepX(), hit.getDirection().getStepY(), hit.getDirection().getStepZ()));
                best = new BlockHitResult(worldHit, Direction.getNearest(side.x, side.y, side.z), pos, hit.isInside());
                bestDistance = distance;
            }
        }

        return best;
    }

}
