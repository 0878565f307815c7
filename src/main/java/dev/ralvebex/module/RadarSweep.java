package dev.ralvebex.module;

public final class RadarSweep {
    /** Normalizes an angle to [0, 360); non-finite values become 0. */
    public static float angle(float value) {
        // The second modulo lifts negative remainders, so -30 becomes 330.
        return Float.isFinite(value) ? ((value % 360) + 360) % 360 : 0;
    }

    /** Clamps the field of view to [1, 360]; non-finite values become 360. */
    public static float fov(float value) {
        return Float.isFinite(value) ? Math.clamp(value, 1f, 360f) : 360f;
    }

    /** One precomputed sector-to-target test for a whole scan. */
    public static final class Mask {
        private final double x, z, limit; private final boolean full;

        public Mask(float startAngle, float fov) {
            double radians = Math.toRadians(startAngle);
            // Angle 0 points along +z. A field of view within 1e-3 of 360 skips the angle test.
            x = Math.sin(radians); z = Math.cos(radians); full = fov >= 360 - 1e-3f;
            // A field of view of 90 gives cos 45° ≈ 0.707.
            limit = Math.cos(Math.toRadians(fov / 2));
        }

        public boolean contains(double rayX, double rayZ, double horizontalDistance) {
            double length = rayX * rayX + rayZ * rayZ;
            // length is squared. Rays longer than the horizontal distance are rejected, and so are
            // non-finite ones.
            if (!Double.isFinite(length) || length > horizontalDistance * horizontalDistance + 1.0e-6) return false;
            // Near-zero rays count as inside. The dot product check means the ray lies within half
            // the field of view of the sweep direction.
            return full || length < 1.0e-6 || rayX * x + rayZ * z >= Math.sqrt(length) * limit - 1.0e-6;
        }
    }

    private RadarSweep() {}

    /**
     * Signed arc between two angles; with a usable speed and span, adds the whole turns
     * that best match the distance the speed covers over the span.
     */
    public static float delta(float from, float to, float speed, long ticks) {
        // Wraps to [-180, 180); going from 350 to 10 gives 20.
        float delta = (to - from + 540) % 360 - 180;
        if (Float.isFinite(speed) && ticks > 0 && ticks <= 20 && Math.abs(speed) > .001f)
            delta += 360 * Math.round((speed * ticks - delta) / 360);
        return delta;
    }
}
