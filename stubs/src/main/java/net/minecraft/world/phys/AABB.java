// Stand-in for Minecraft's AABB: an immutable axis-aligned box, with a ray clip.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    private static final double EPS = 1.0E-7;
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB inflate(double x, double y, double z) { return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB move(double x, double y, double z) { return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }

    /** The smallest box holding both. */
    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    /** Inside, upper faces excluded. */
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }

    /** Where the ray from -> to first enters the box; empty when it misses or starts inside. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] t = {1.0};
        return clipFace(from, to.subtract(from), t) == null ? Optional.empty() : Optional.of(from.add(to.subtract(from).scale(t[0])));
    }

    /** The nearest entry of the ray from -> to into the boxes placed at pos, or null. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 delta = to.subtract(from);
        double[] best = {1.0};
        Direction face = null;
        for (AABB box : boxes) {
            Direction d = box.move(pos).clipFace(from, delta, best);
            if (d != null) face = d;
        }
        return face == null ? null : new BlockHitResult(from.add(delta.scale(best[0])), face, pos, false);
    }

    /**
     * The face through which the ray from + delta * t enters this box at a t below best[0] (then stored in best[0]),
     * or null. Only faces crossed from outside count.
     */
    private Direction clipFace(Vec3 from, Vec3 delta, double[] best) {
        Direction hit = null;
        if (face(best, delta.x, minX, from.x, from.y, from.z, delta.y, delta.z, minY, maxY, minZ, maxZ, -1)) hit = Direction.WEST;
        if (face(best, delta.x, maxX, from.x, from.y, from.z, delta.y, delta.z, minY, maxY, minZ, maxZ, 1)) hit = Direction.EAST;
        if (face(best, delta.y, minY, from.y, from.x, from.z, delta.x, delta.z, minX, maxX, minZ, maxZ, -1)) hit = Direction.DOWN;
        if (face(best, delta.y, maxY, from.y, from.x, from.z, delta.x, delta.z, minX, maxX, minZ, maxZ, 1)) hit = Direction.UP;
        if (face(best, delta.z, minZ, from.z, from.x, from.y, delta.x, delta.y, minX, maxX, minY, maxY, -1)) hit = Direction.NORTH;
        if (face(best, delta.z, maxZ, from.z, from.x, from.y, delta.x, delta.y, minX, maxX, minY, maxY, 1)) hit = Direction.SOUTH;
        return hit;
    }

    // One face on the plane a = plane, facing the side `sign`; the ray must move against the face's normal.
    private static boolean face(double[] best, double da, double plane, double a, double b, double c, double db, double dc,
                                double minB, double maxB, double minC, double maxC, int sign) {
        if (da * sign > -EPS) return false;
        double t = (plane - a) / da;
        // A t up to EPS below zero still counts and is clamped to 0, so a ray starting on a face
        // hits at its start, while the game's clip needs t above zero.
        if (t < -EPS || t >= best[0]) return false;
        double hb = b + db * t, hc = c + dc * t;
        if (hb < minB - EPS || hb > maxB + EPS || hc < minC - EPS || hc > maxC + EPS) return false;
        best[0] = Math.max(t, 0);
        return true;
    }

    @Override public boolean equals(Object o) {
        // This stub compares with ==, so 0.0 equals -0.0 here, while the game's AABB compares with
        // Double.compare and tells them apart.
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Arrays.hashCode(new double[]{minX, minY, minZ, maxX, maxY, maxZ}); }
    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
