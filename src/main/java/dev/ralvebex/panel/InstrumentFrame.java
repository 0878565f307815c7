package dev.ralvebex.panel;

import net.minecraft.core.Direction;

import org.joml.Matrix3d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Turns a mounted instrument's panel coordinates into a world rotation and reads an
 * attitude back out of an orientation.
 */
public final class InstrumentFrame {
    /* Mounting rotation for every face and quarter-turn, computed once. */
    private static final Quaterniond[][] MOUNTS = new Quaterniond[6][4];

    static {
        for (Direction face : Direction.values()) {
            for (int turn = 0; turn < 4; turn++) {
                // Poses the panel at turn 0 on this face, then turns it the given number of
                // quarter-turns about panel +y.
                Matrix4f m = PanelSurface.of(face, 0)
                        .matrix().rotateY((float) (turn * Math.PI / 2));
                Vector3f right = m.transformDirection(new Vector3f(1, 0, 0));   // panel +u
                // Panel -z counts as "screen up", so the frame's +y follows the screen's top edge
                // rather than the face normal.
                Vector3f screenUp = m.transformDirection(new Vector3f(0, 0, -1)); // panel +v, toward the screen's top
                Vector3f out = m.transformDirection(new Vector3f(0, 1, 0));      // front-face normal
                Matrix3d basis = new Matrix3d()
                        .setColumn(0, new Vector3d(right))
                        .setColumn(1, new Vector3d(screenUp))
                        .setColumn(2, new Vector3d(out));
                // setFromNormalized expects orthonormal columns. These are images of unit axes, so
                // the surface matrix must not scale or shear.
                MOUNTS[face.ordinal()][turn] = new Quaterniond().setFromNormalized(basis);
            }
        }
    }

    private InstrumentFrame() {
    }

    /**
     * The instrument's orientation in world space: 'ship' carrying the mounting frame.
     *
     * frame = ship x mount carries +x to panel +u, +y (screen up) to the top of the
     * screen, and +z out of the front face.
     */
    public static Quaterniond orientation(Quaterniondc ship, Direction face, int turn) {
        // turn & 3 maps any int into 0..3, negatives included: -1 gives 3 and 5 gives 1.
        return new Quaterniond(ship).mul(MOUNTS[face.ordinal()][turn & 3]);
    }

    /** The frame for the instrument as actually placed, recovered from its matrix rather than from a face and turn. */
    public static Quaterniond orientation(Quaterniondc ship, Matrix4f placed) {
        // Same column layout as the cached mounts: column 0 of the matrix is +u, negated column 2
        // is screen up, and column 1 is the front normal.
        Matrix3d basis = new Matrix3d()
                .setColumn(0, new Vector3d(placed.m00(), placed.m01(), placed.m02()))   // +u
                .setColumn(1, new Vector3d(-placed.m20(), -placed.m21(), -placed.m22()))// screen up
                .setColumn(2, new Vector3d(placed.m10(), placed.m11(), placed.m12()));  // out of front
        return new Quaterniond(ship).mul(new Quaterniond().setFromNormalized(basis));
    }

    /** Pitch, roll and heading in degrees, read from an orientation. */
    public static Attitude attitude(Quaterniondc orientation) {
        Vector3d forward = orientation.transform(new Vector3d(0, 0, 1));
        Vector3d right = orientation.transform(new Vector3d(1, 0, 0));
        Vector3d up = orientation.transform(new Vector3d(0, 1, 0));
        // The clamp keeps rounding just past ±1 from making asin return NaN. A frame whose +z
        // tilts upward reads as negative pitch.
        double pitch = -Math.toDegrees(Math.asin(Math.clamp(forward.y, -1, 1)));
        // Roll: the height of the right axis against the height of the up axis.
        double roll = Math.toDegrees(Math.atan2(right.y, up.y));
        // Heading is 0 along world +z and 90 along +x. Adding 360 moves atan2's negative half into
        // [0, 360): -90 becomes 270.
        double heading = (Math.toDegrees(Math.atan2(forward.x, forward.z)) + 360) % 360;
        return new Attitude(pitch, roll, heading);
    }

    /** Pitch, roll and heading in degrees. */
    public record Attitude(double pitch, double roll, double heading) {
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static double signed(double degrees) {
        // Java's % keeps the dividend's sign, hence the second +360 and %. For example, 190 gives
        // -170, -190 gives 170, and 180 gives -180.
        return ((degrees + 180) % 360 + 360) % 360 - 180;
    }
}
