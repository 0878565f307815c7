package dev.ralvebex.gear;

/** Tracks a shaft's rotation angle, integrating only over gaps of at most 20 time units. */
public final class ShaftRotation {
    private boolean initialized;
    private double time;
    private double angle;
    private float rpm;

    /** Returns the shaft angle in degrees at the given time. */
    public double sample(double now, float speed) {
        if (!Double.isFinite(now) || !Float.isFinite(speed)) return angle;
        if (!initialized) {
            initialized = true;
            time = now;
            rpm = speed;
            // Seeds the angle from the time itself, so shafts first sampled at the same time start
            // in phase. Example: speed 60 at time 10 gives 180 degrees.
            angle = wrap((now % 1_200.0) * speed * 0.3);
            return angle;
        }
        double elapsed = now - time;
        // Backward jumps and gaps over 20 keep the angle. The rpm from the previous sample drives
        // the integration.
        if (elapsed >= 0.0 && elapsed <= 20.0) angle = wrap(angle + elapsed * rpm * 0.3);
        time = now;
        rpm = speed;
        return angle;
    }

    private static double wrap(double value) {
        // Wraps into [0, 360): -30 becomes 330.
        return value - 360.0 * Math.floor(value / 360.0);
    }
}
