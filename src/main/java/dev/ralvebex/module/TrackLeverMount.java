/*
 * Limits the lever mount's lowering to 0..16 pixels.
 */
package dev.ralvebex.module;

public final class TrackLeverMount {
    public static final int MAX_LOWERING = 16;

    public static int clamp(int pixels) {
        return Math.clamp(pixels, 0, MAX_LOWERING);
    }

    private TrackLeverMount() {}
}
