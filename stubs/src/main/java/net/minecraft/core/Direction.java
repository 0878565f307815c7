// Stand-in for Minecraft's Direction: the six block faces, with their axis and unit step.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private static final Direction[] VALUES = values();
    private final Vec3i normal;

    Direction(int x, int y, int z) { normal = new Vec3i(x, y, z); }

    public enum Axis { X, Y, Z }

    public int get3DDataValue() { return ordinal(); }
    public static Direction from3DDataValue(int i) { return VALUES[Math.abs(i % VALUES.length)]; }
    public Direction getOpposite() { return VALUES[ordinal() ^ 1]; }
    public Axis getAxis() { return normal.getX() != 0 ? Axis.X : normal.getY() != 0 ? Axis.Y : Axis.Z; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }

    /** The direction of that name, or null when there is none. */
    public static Direction byName(String name) {
        for (Direction d : VALUES) if (d.getName().equals(name)) return d;
        return null;
    }

    /** The direction closest to the vector (largest dot product); NORTH for a zero vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = 0;
        for (Direction d : VALUES) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }


    @Override public String toString() { return getName(); }
}
