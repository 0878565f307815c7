/*
 * Lists the five selector positions, each with a display title, the lever tilt that tick aims for,
 * and x/y grid coordinates.
 */
package dev.ralvebex.gear;

import java.util.Locale;

public enum GearMode {
    NEUTRAL("Нейтраль", 0.0f, 0.0f, 0, 0),
    FIRST("Пониженная", -22.5f, 0.0f, 0, -1),
    DRIVE("Повышенная", 22.5f, 0.0f, 0, 1),
    REVERSE("Задняя", 0.0f, -22.5f, 1, 0),
    AUTOMATIC("Автоматическая", 0.0f, 22.5f, -1, 0);

    public final String title;
    public final float tiltX, tiltZ;
    public final int x, y;

    GearMode(String title, float tiltX, float tiltZ, int x, int y) {
        this.title = title;
        this.tiltX = tiltX;
        this.tiltZ = tiltZ;
        this.x = x;
        this.y = y;
    }

    /**
     * The lowercase constant name, e.g. "reverse", used as the saved and scripted id.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Any id that matches no constant reads as NEUTRAL.
     */
    public static GearMode from(String id) {
        for (GearMode mode : values()) if (mode.id().equals(id)) return mode;
        return NEUTRAL;
    }
}
