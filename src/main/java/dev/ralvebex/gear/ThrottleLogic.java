package dev.ralvebex.gear;

/** Throttle stepping and decay helpers. */
public final class ThrottleLogic {
    private ThrottleLogic() {}

    /** Accepts finite values from 0.1 to 256. */
    public static boolean validAcceleration(float seconds) {
        return Float.isFinite(seconds) && seconds >= 0.1f && seconds <= 256.0f;
    }

    /** Moves current toward target by at most the given acceleration. */
    public static float step(float current, float target, float accelerationPerSecond) {
        // Example: current 10, target 20, acceleration 3 gives 13.
        return current + Math.clamp(
                target - current, -accelerationPerSecond, accelerationPerSecond);
    }

    /**
     * Rounds the magnitude up and removes 2, never going below the target's magnitude, and keeps
     * current's sign. Example: 7.4 with target 3 gives 6.
     */
    private static float wholeDecay(float current, float target) {
        float decayed = Math.max(Math.abs(target),
                Math.max(0.0f, (float) Math.ceil(Math.abs(current)) - 2.0f));
        return Math.copySign(decayed, current);
    }

    /** Symmetric neutral decay; brakes move only toward zero, never through it. */
    public static float neutralStep(float current, float brake, float accelerationPerSecond) {
        // Values near zero snap straight to 0.
        if (Math.abs(current) < 0.01f) return 0.0f;
        brake = Math.clamp(brake, 0.0f, 1.0f);
        if (brake == 0.0f) return wholeDecay(current, 0.0f);
        float soft = 0.200f * brake;
        float hard = Math.abs(current) * (0.002f + 0.298f * brake);
        // Example: current 10 with full brake gives soft 0.2, hard 3 and decay 2.55. The step
        // reaches 7.45, which floors to 7.
        float decay = 0.850f * Math.max(soft, hard);
        float acceleration = 0.850f * Math.max(0.50f, accelerationPerSecond * 4.0f);
        float next = step(current, 0.0f, Math.min(acceleration, decay));
        // Flooring the magnitude rounds toward zero, so the result never crosses zero.
        return Math.copySign((float) Math.floor(Math.abs(next)), next);
    }

    /** Decays toward a smaller target in the same direction, otherwise steps toward the target. */
    public static float controlledStep(float current, float target, float accelerationPerSecond) {
        // A zero target, or a smaller target in the same direction, decays whole units. Anything
        // else steps at 65% of the acceleration.
        if ((target == 0.0f || Math.signum(current) == Math.signum(target))
                && Math.abs(target) < Math.abs(current)) {
            return wholeDecay(current, target);
        }
        return step(current, target, accelerationPerSecond * 0.65f);
    }
}
