/*
 * Maps gear numbers to an H-gate grid and back, with the gear count clamped to 3..12. Forward
 * gears fill the columns two at a time, odd gears on top (y -1) and even below, while neutral sits
 * mid-grid and reverse sits below in the last column.
 */
package dev.ralvebex.gear;

public final class GearLayout {
    private GearLayout() {
    }

    public static int count(int value) {
        return Math.clamp(value, 3, 12);
    }

    public static int columns(int gears) {
        // Example: 5 gears give 5/2+1 = 3 columns, and 6 give 4.
        return count(gears) / 2 + 1;
    }

    public static double x(int gear, int gears) {
        return gear == 0 ? (columns(gears) - 1) / 2D : gear < 0 ? columns(gears) - 1 : (gear - 1) / 2;
    }

    public static double y(int gear) {
        return gear == 0 ? 0 : gear >= 0 && gear % 2 != 0 ? -1 : 1;
    }

    /**
     * Наклон решётки вокруг продольной оси (в градусах): центральный столбец не двигается,
     * внешние смещаются симметрично.
     */
    public static float tiltZ(int gear, int gears) {
        if (gear == 0) return 0F;
        return (float) ((0.5 - x(gear, gears) / (columns(gears) - 1)) * 45D);
    }

    public static int gear(int x, int y, int gears) {
        gears = count(gears);
        if (x < 0 || x >= columns(gears)) return 0;
        int gear = x * 2 + (y < 0 ? 1 : 2);
        if (gear >= 1 && gear <= gears) return gear;
        // With 5 gears, column 2 bottom computes 6, which is past the count, so that cell becomes
        // reverse.
        if (x == columns(gears) - 1 && y > 0) return -1;
        return 0;
    }
}
