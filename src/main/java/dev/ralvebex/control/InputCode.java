/*
 * Packs keyboard keys, mouse buttons and scroll directions into one int code space, with mouse
 * buttons from 512 and the four scroll directions right after them.
 */
package dev.ralvebex.control;

public final class InputCode {
    public static final int MOUSE_BASE = 512;
    public static final int SCROLL_UP = MOUSE_BASE + 8;
    public static final int SCROLL_DOWN = SCROLL_UP + 1;
    public static final int SCROLL_LEFT = SCROLL_UP + 2;
    public static final int SCROLL_RIGHT = SCROLL_UP + 3;

    private InputCode() { }

    public static int mouse(int button) {
        // Only buttons 0 to 7 map, for example button 2 gives 514; any other gives -1.
        return button < 0 || button >= 8 ? -1 : MOUSE_BASE + button;
    }

    public static boolean mouseButton(int code) {
        return code >= MOUSE_BASE && code < SCROLL_UP;
    }

    // Keyboard key codes, then mouse buttons and scroll directions.
    public static boolean valid(int code) {
        return code >= 32 && code <= 348 || code >= MOUSE_BASE && code <= SCROLL_RIGHT;
    }

    public static int scroll(double horizontal, double vertical) {
        // Vertical scroll takes priority over horizontal; no movement gives -1.
        return vertical > 0 ? SCROLL_UP : vertical < 0 ? SCROLL_DOWN : horizontal < 0 ? SCROLL_LEFT : horizontal > 0 ? SCROLL_RIGHT : -1;
    }
}
