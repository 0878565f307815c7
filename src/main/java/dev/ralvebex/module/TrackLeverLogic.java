/*
 * Pure rules for the three-position lever: clamping to -15, 0 or 15, splitting the signal into
 * forward and reverse outputs, mapping it to a tilt between -12 and 12 degrees, and stepping on
 * key presses.
 */
package dev.ralvebex.module;

import java.util.Set;

public final class TrackLeverLogic {
    public static int clamp(int value) {
        return value == 0 ? 0 : value < 0 ? -15 : 15;
    }

    public static int forward(int signal) {
        return signal > 0 ? 15 : 0;
    }

    public static int reverse(int signal) {
        return signal < 0 ? 15 : 0;
    }

    public static int fromMouse(double value) {
        return !Double.isFinite(value) || Math.abs(value) <= 0.25 ? 0 : value < 0 ? -15 : 15;
    }

    public static float degrees(int signal) {
        return -12F * clamp(signal) / 15F;
    }

    public static int keys(int current, Set<String> held, Set<String> previous) {
        int signal = clamp(current);
        if (held.contains("grab")) return signal;
        boolean up = held.contains("positive"), down = held.contains("negative");
        if (held.contains("neutral") || up && down) return 0;
        // Only a newly pressed key steps, one notch per press: from -15 positive gives 0, and from
        // 0 it gives 15; holding a key changes nothing further.
        if (up && !previous.contains("positive")) return Math.min(15, signal + 15);
        if (down && !previous.contains("negative")) return Math.max(-15, signal - 15);
        return signal;
    }

    private TrackLeverLogic() {}
}
