/*
 * Stateless gear math: canDrive and validRatio bound input speed and ratio values, nextGear shifts
 * within a GearMode using doubling rpm thresholds with hysteresis, and automaticGear steps one
 * gear at a time by comparing throttle demand with each gear's output capacity.
 */
package dev.ralvebex.gear;

public final class TransmissionLogic {
    public static final float MIN_INPUT_RPM = 50;
    private TransmissionLogic() {}
    public static boolean canDrive(float input) {return Float.isFinite(input) && Math.abs(input) >= MIN_INPUT_RPM;}

    private static final double[] THRESHOLDS = {32, 64, 128, 256};

    public static int nextGear(GearMode mode, int current, double inputRpm) {
        return nextGear(mode, current, inputRpm, 5);
    }

    public static int nextGear(GearMode mode, int current, double inputRpm, int count) {
        if (mode == GearMode.NEUTRAL) return 0;
        if (mode == GearMode.REVERSE) return -1;
        if (mode == GearMode.FIRST) return 1;
        // DRIVE never goes below gear 4, or below count if count is smaller.
        int minimum = mode == GearMode.DRIVE ? Math.min(4, count) : 1;
        int gear = Math.clamp(current, minimum, count);
        // From gear 2 an upshift needs rpm above 64 * 1.1 = 70.4, and from gear 3 a downshift
        // needs rpm below 64 * 0.9 = 57.6.
        if (gear < count && inputRpm > threshold(gear) * 1.1) return gear + 1;
        if (gear > minimum && inputRpm < threshold(gear - 1) * 0.9) return gear - 1;
        return gear;
    }

    private static double threshold(int gear) {
        return gear <= 4 ? THRESHOLDS[gear - 1] : 256 * Math.pow(2, gear - 4);
    }

    public static int automaticGear(
            int current, double shaftRpm, double inputRpm, double throttle, float[] ratios
    ) {
        // The last array entry is left out of both the gear count and the maximum ratio.
        int count = ratios.length - 1;
        int gear = Math.clamp(current, 1, count);
        double input = Math.abs(inputRpm);
        double maximum = 0;
        for (int i = 0; i < count; i++) maximum = Math.max(maximum, ratios[i]);
        if (input < 1e-3 || maximum < 1e-6) return 1;
        if (throttle <= 0 && Math.abs(shaftRpm) < 0.02) return 1;
        double requested = input * maximum * Math.clamp(throttle, 0.0, 1.0);
        double capacity = input * ratios[gear - 1];
        if (gear > 1 && requested < input * ratios[gear - 2] * 0.9
                && Math.abs(shaftRpm) <= input * ratios[gear - 2] + 1e-5) return gear - 1;
        // With ratios starting {0.5, 1, 2}, input 100 and throttle 0.75, requested is 150; gear 1
        // has capacity 50, so a shaft at 48 (above 47.5) shifts up to gear 2.
        if (gear < count && requested > capacity + 1e-5 && Math.abs(shaftRpm) + 1e-5 >= capacity * 0.95) return gear + 1;
        return gear;
    }

    public static boolean validRatio(double value) {
        return Double.isFinite(value) && value >= 0 && value <= 2;
    }
}
