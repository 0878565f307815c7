// Stand-in for Minecraft's VoxelShape: a block shape, held here as a list of boxes (in block units).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }

    public boolean isEmpty() { return toAabbs().isEmpty(); }

    /** The box holding the whole shape; throws for an empty shape. */
    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return toAabbs().stream().reduce(AABB::minmax).orElseThrow();
    }

    /**
     * Returns the shape unchanged, unlike Minecraft, whose optimize merges the boxes into a
     * simpler shape.
     */
    public VoxelShape optimize() { return this; }

    public VoxelShape move(double x, double y, double z) { return new VoxelShape(toAabbs().stream().map(b -> b.move(x, y, z)).toList()); }

    public void forAllBoxes(Shapes.DoubleLineConsumer out) {
        for (AABB b : toAabbs()) out.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /** The twelve edges of every box. */
    public void forAllEdges(Shapes.DoubleLineConsumer out) {
        // Edges shared by touching boxes are reported too, unlike Minecraft, which traces only the
        // outline of the merged shape.
        forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            for (double a : new double[]{y0, y1}) for (double b : new double[]{z0, z1}) out.consume(x0, a, b, x1, a, b);
            for (double a : new double[]{x0, x1}) for (double b : new double[]{z0, z1}) out.consume(a, y0, b, a, y1, b);
            for (double a : new double[]{x0, x1}) for (double b : new double[]{y0, y1}) out.consume(a, b, z0, a, b, z1);
        });
    }

    /**
     * The nearest hit of the ray from -> to on this shape placed at pos, or null on a miss. A ray that starts inside
     * hits at its start, on the face it points away from, with isInside true.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        Vec3 probe = from.add(delta.scale(0.001));
        for (AABB box : toAabbs())
            if (box.move(pos).contains(probe)) return new BlockHitResult(from, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
        return AABB.clip(toAabbs(), from, to, pos);
    }

    @Override public String toString() { return "VoxelShape" + toAabbs(); }
}
