/*
 * Eases a displayed angle toward a wanted angle along a smoothstep curve over 8 time units,
 * starting a new segment from the current value whenever the wanted angle changes. Time running
 * backwards restarts the current segment from the present value.
 */
package dev.ralvebex.module;

public final class TrackLeverAnimation {
    private static final double DURATION = 8.0;

    private float start;
    private float target;
    private float value;
    private double startTime;
    private double lastTime;
    private boolean clocked;

    public void snap(float angle) {
        value = target = start = angle;
        clocked = false;
    }

    public void copyFrom(TrackLeverAnimation other) {
        start = other.start;
        target = other.target;
        value = other.value;
        startTime = other.startTime;
        lastTime = other.lastTime;
        clocked = other.clocked;
    }

    public float sample(float wanted, double time) {
        if (!Float.isFinite(wanted) || !Double.isFinite(time)) return value;
        if (!clocked) {
            startTime = lastTime = time;
            clocked = true;
        }
        if (time < lastTime) {
            start = value;
            startTime = time;
        }
        double progress = Math.clamp((time - startTime) / DURATION, 0.0, 1.0);
        // Halfway through, progress 0.5 gives eased 0.5, so a swing from 0 to -12 sits at -6 four
        // units after the change.
        float eased = (float) (progress * progress * (3.0 - 2.0 * progress));
        value = start + (target - start) * eased;
        if (wanted != target) {
            start = value;
            target = wanted;
            startTime = time;
        }
        lastTime = time;
        return value;
    }
}
