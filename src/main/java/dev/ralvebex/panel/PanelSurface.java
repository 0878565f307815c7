/*
 * Describes one panel face as a frame in block units: an origin corner, u and v axes across the
 * face and a normal pointing out. of turns pixel bounds into blocks by dividing by 16 and picks
 * the corner and axes per face; toBlock, matrix and toLocal then move points between face and
 * block coordinates.
 */
package dev.ralvebex.panel;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector2i;
import org.joml.Vector3f;

public record PanelSurface(Vec3 origin, Vec3 u, Vec3 normal, Vec3 v) {
    public static PanelSurface of(Direction face, int inset) {
        return of(face, PanelBounds.uniform(inset));
    }

    /**
     * Gives width then height in pixels along u then v; for X faces u runs along z, so the z size
     * comes first.
     */
    public static Vector2i size(Direction face, PanelBounds bounds) {
        return switch (face.getAxis()) {
            case Y -> new Vector2i(bounds.xSize(), bounds.zSize());
            case Z -> new Vector2i(bounds.xSize(), bounds.ySize());
            case X -> new Vector2i(bounds.zSize(), bounds.ySize());
        };
    }

    public static PanelSurface of(Direction face, PanelBounds bounds) {
        double minX = bounds.minX() / 16.0;
        double minY = bounds.minY() / 16.0;
        double minZ = bounds.minZ() / 16.0;
        double maxX = bounds.maxX() / 16.0;
        double maxY = bounds.maxY() / 16.0;
        double maxZ = bounds.maxZ() / 16.0;
        return switch (face) {
            case UP -> new PanelSurface(new Vec3(minX, maxY, minZ), new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1));
            case DOWN -> new PanelSurface(new Vec3(minX, minY, maxZ), new Vec3(1, 0, 0), new Vec3(0, -1, 0), new Vec3(0, 0, -1));
            // Side faces start at the top edge with v pointing down, and on NORTH u also runs from
            // maxX toward minX.
            case NORTH -> new PanelSurface(new Vec3(maxX, maxY, minZ), new Vec3(-1, 0, 0), new Vec3(0, 0, -1), new Vec3(0, -1, 0));
            case SOUTH -> new PanelSurface(new Vec3(minX, maxY, maxZ), new Vec3(1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, -1, 0));
            case WEST -> new PanelSurface(new Vec3(minX, maxY, minZ), new Vec3(0, 0, 1), new Vec3(-1, 0, 0), new Vec3(0, -1, 0));
            case EAST -> new PanelSurface(new Vec3(maxX, maxY, maxZ), new Vec3(0, 0, -1), new Vec3(1, 0, 0), new Vec3(0, -1, 0));
        };
    }

    public Vec3 toLocal(Vec3 point) {
        Vec3 delta = point.subtract(origin);
        // The axes are unit vectors at right angles, so projecting onto them undoes toBlock.
        return new Vec3(delta.dot(u), delta.dot(normal), delta.dot(v));
    }

    public Vec3 toBlock(Vec3 point) {
        return origin.add(u.scale(point.x)).add(normal.scale(point.y)).add(v.scale(point.z));
    }

    public Matrix4f matrix() {
        // JOML setters mNM name column N, row M, so u, normal and v fill the first three columns
        // and transformPosition matches toBlock; e.g. on UP, local (0.5, 0, 0.25) lands at origin
        // plus (0.5, 0, 0.25).
        return new Matrix4f()
                .m00((float) u.x).m01((float) u.y).m02((float) u.z)
                .m10((float) normal.x).m11((float) normal.y).m12((float) normal.z)
                .m20((float) v.x).m21((float) v.y).m22((float) v.z)
                .setTranslation(new Vector3f((float) origin.x, (float) origin.y, (float) origin.z));
    }
}
