// Stand-in for Minecraft's Mth: small maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static final float PI = (float) Math.PI;

    public static int floor(double v) { return (int) Math.floor(v); }
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
}
