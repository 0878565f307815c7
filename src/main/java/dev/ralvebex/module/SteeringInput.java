package dev.ralvebex.module;

/** Pure local-player inputs shared by wheel simulation and rendering. */
public final class SteeringInput {
    /** Matches the keyboard controller's wheel output (`turn + .04`). */
    public static final float KEY_STEP = 0.04F;
    /** Matches the keyboard controller's release spring. */
    public static final float RETURN_STEP = 0.02F;

    private SteeringInput() {}

    public static double move(double current, double horizontal) {
        // 560 horizontal units move the turn by 1.0. Non-finite input leaves the current value
        // unchanged.
        return Double.isFinite(horizontal) ? Math.clamp(current + horizontal / 560.0, -1, 1) : current;
    }

    public static float visualDegrees(float turn) {
        // The sign is flipped, so turn 1 draws at -180 degrees and turn -0.5 at 90.
        return -180F * turn;
    }
}
