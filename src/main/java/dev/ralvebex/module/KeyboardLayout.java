/*
 * Describes a keyboard as a fixed table of keys, each with a display label, a channel name, a
 * numeric key code and a drawing position, and indexes that table once at class load. A static
 * initializer fills a channel-to-code map and a per-code validity array from the table. code() and
 * valid() answer lookups against them, and at() maps a point to the nearest drawn key. The table
 * order carries meaning: only the first VISIBLE entries are drawn and searched by position, while
 * the rest exist only so their codes and channels resolve.
 */
package dev.ralvebex.module;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

public final class KeyboardLayout {
    /**
     * x and z are positions in key-width units, with the drawn rows at z 1.5 to 6.5; the pair -1,
     * -1 marks a key that has no drawn position.
     */
    public record Key(String label, String channel, int code, float x, float z) {}
    /**
     * Order matters: the 84 drawn keys must come first, row by row with 16, 15, 15, 14, 14 and 10
     * entries, because at() scans only indexes below VISIBLE.
     */
    public static final Key[] KEYS = {
        new Key("Esc", "key_esc", 256, .5f, 1.5f), new Key("F1", "key_f1", 290, 1.5f, 1.5f),
        new Key("F2", "key_f2", 291, 2.5f, 1.5f), new Key("F3", "key_f3", 292, 3.5f, 1.5f),
        new Key("F4", "key_f4", 293, 4.5f, 1.5f), new Key("F5", "key_f5", 294, 5.5f, 1.5f),
        new Key("F6", "key_f6", 295, 6.5f, 1.5f), new Key("F7", "key_f7", 296, 7.5f, 1.5f),
        new Key("F8", "key_f8", 297, 8.5f, 1.5f), new Key("F9", "key_f9", 298, 9.5f, 1.5f),
        new Key("F10", "key_f10", 299, 10.5f, 1.5f), new Key("F11", "key_f11", 300, 11.5f, 1.5f),
        new Key("F12", "key_f12", 301, 12.5f, 1.5f), new Key("PrtSc", "key_prtsc", 283, 13.5f, 1.5f),
        new Key("Ins", "key_ins", 260, 14.5f, 1.5f), new Key("Del", "key_del", 261, 15.5f, 1.5f),

        new Key("Grave", "key_grave", 96, .5f, 2.5f), new Key("1", "key_1", 49, 1.5f, 2.5f),
        new Key("2", "key_2", 50, 2.5f, 2.5f), new Key("3", "key_3", 51, 3.5f, 2.5f),
        new Key("4", "key_4", 52, 4.5f, 2.5f), new Key("5", "key_5", 53, 5.5f, 2.5f),
        new Key("6", "key_6", 54, 6.5f, 2.5f), new Key("7", "key_7", 55, 7.5f, 2.5f),
        new Key("8", "key_8", 56, 8.5f, 2.5f), new Key("9", "key_9", 57, 9.5f, 2.5f),
        new Key("0", "key_0", 48, 10.5f, 2.5f), new Key("Minus", "key_minus", 45, 11.5f, 2.5f),
        new Key("Equals", "key_equals", 61, 12.5f, 2.5f), new Key("Backspace", "key_backspace", 259, 14f, 2.5f),
        new Key("PgUp", "key_pgup", 266, 15.5f, 2.5f),

        new Key("Tab", "key_tab", 258, .5f, 3.5f), new Key("Q", "key_q", 81, 1.5f, 3.5f),
        new Key("W", "key_w", 87, 2.5f, 3.5f), new Key("E", "key_e", 69, 3.5f, 3.5f),
        new Key("R", "key_r", 82, 4.5f, 3.5f), new Key("T", "key_t", 84, 5.5f, 3.5f),
        new Key("Y", "key_y", 89, 6.5f, 3.5f), new Key("U", "key_u", 85, 7.5f, 3.5f),
        new Key("I", "key_i", 73, 8.5f, 3.5f), new Key("O", "key_o", 79, 9.5f, 3.5f),
        new Key("P", "key_p", 80, 10.5f, 3.5f), new Key("LBracket", "key_lbracket", 91, 11.5f, 3.5f),
        new Key("RBracket", "key_rbracket", 93, 12.5f, 3.5f), new Key("Backslash", "key_backslash", 92, 14f, 3.5f),
        new Key("PgDn", "key_pgdn", 267, 15.5f, 3.5f),

        new Key("Caps", "key_caps", 280, 1f, 4.5f), new Key("A", "key_a", 65, 2.5f, 4.5f),
        new Key("S", "key_s", 83, 3.5f, 4.5f), new Key("D", "key_d", 68, 4.5f, 4.5f),
        new Key("F", "key_f", 70, 5.5f, 4.5f), new Key("G", "key_g", 71, 6.5f, 4.5f),
        new Key("H", "key_h", 72, 7.5f, 4.5f), new Key("J", "key_j", 74, 8.5f, 4.5f),
        new Key("K", "key_k", 75, 9.5f, 4.5f), new Key("L", "key_l", 76, 10.5f, 4.5f),
        new Key("Semicolon", "key_semicolon", 59, 11.5f, 4.5f), new Key("Apostrophe", "key_apostrophe", 39, 12.5f, 4.5f),
        new Key("Enter", "key_enter", 257, 14f, 4.5f), new Key("Home", "key_home", 268, 15.5f, 4.5f),

        new Key("Shift_L", "key_shift_l", 340, 1f, 5.5f), new Key("Z", "key_z", 90, 2.5f, 5.5f),
        new Key("X", "key_x", 88, 3.5f, 5.5f), new Key("C", "key_c", 67, 4.5f, 5.5f),
        new Key("V", "key_v", 86, 5.5f, 5.5f), new Key("B", "key_b", 66, 6.5f, 5.5f),
        new Key("N", "key_n", 78, 7.5f, 5.5f), new Key("M", "key_m", 77, 8.5f, 5.5f),
        new Key("Comma", "key_comma", 44, 9.5f, 5.5f), new Key("Period", "key_period", 46, 10.5f, 5.5f),
        new Key("Slash", "key_slash", 47, 11.5f, 5.5f), new Key("Shift_R", "key_shift_r", 344, 13.0f, 5.5f),
        new Key("Up", "key_up", 265, 14.5f, 5.5f), new Key("End", "key_end", 269, 15.5f, 5.5f),

        new Key("Ctrl_L", "key_ctrl_l", 341, .5f, 6.5f), new Key("Win", "key_win", 343, 1.5f, 6.5f),
        new Key("Alt_L", "key_alt_l", 342, 2.5f, 6.5f), new Key("Space", "key_space", 32, 6.5f, 6.5f),
        new Key("Alt_R", "key_alt_r", 346, 10.5f, 6.5f), new Key("Fn", "key_fn", 349, 11.5f, 6.5f),
        new Key("Ctrl_R", "key_ctrl_r", 345, 12.5f, 6.5f), new Key("Left", "key_left", 263, 13.5f, 6.5f),
        new Key("Down", "key_down", 264, 14.5f, 6.5f), new Key("Right", "key_right", 262, 15.5f, 6.5f),

        // Rare/macro keys are intentionally not drawn but still addressable.
        new Key("ScrollLock", "key_scrolllock", 281, -1, -1), new Key("Pause", "key_pause", 284, -1, -1),
        new Key("NumLock", "key_numlock", 282, -1, -1), new Key("Menu", "key_menu", 348, -1, -1),
        new Key("Super_R", "key_super_r", 347, -1, -1), new Key("KP_0", "key_kp_0", 320, -1, -1),
        new Key("KP_1", "key_kp_1", 321, -1, -1), new Key("KP_2", "key_kp_2", 322, -1, -1),
        new Key("KP_3", "key_kp_3", 323, -1, -1), new Key("KP_4", "key_kp_4", 324, -1, -1),
        new Key("KP_5", "key_kp_5", 325, -1, -1), new Key("KP_6", "key_kp_6", 326, -1, -1),
        new Key("KP_7", "key_kp_7", 327, -1, -1), new Key("KP_8", "key_kp_8", 328, -1, -1),
        new Key("KP_9", "key_kp_9", 329, -1, -1), new Key("KP_Decimal", "key_kp_decimal", 330, -1, -1),
        new Key("KP_Divide", "key_kp_divide", 331, -1, -1), new Key("KP_Multiply", "key_kp_multiply", 332, -1, -1),
        new Key("KP_Subtract", "key_kp_subtract", 333, -1, -1), new Key("KP_Add", "key_kp_add", 334, -1, -1),
        new Key("KP_Enter", "key_kp_enter", 335, -1, -1), new Key("KP_Equal", "key_kp_equal", 336, -1, -1),
        new Key("F13", "key_f13", 302, -1, -1), new Key("F14", "key_f14", 303, -1, -1), new Key("F15", "key_f15", 304, -1, -1),
        new Key("F16", "key_f16", 305, -1, -1), new Key("F17", "key_f17", 306, -1, -1), new Key("F18", "key_f18", 307, -1, -1),
        new Key("F19", "key_f19", 308, -1, -1), new Key("F20", "key_f20", 309, -1, -1), new Key("F21", "key_f21", 310, -1, -1),
        new Key("F22", "key_f22", 311, -1, -1), new Key("F23", "key_f23", 312, -1, -1), new Key("F24", "key_f24", 313, -1, -1),
        new Key("F25", "key_f25", 314, -1, -1), new Key("World1", "key_world1", 161, -1, -1),
        new Key("World2", "key_world2", 162, -1, -1)
    };
    /**
     * VISIBLE must equal the count of drawn entries at the front of KEYS. MAX_CODE must be at
     * least the largest code in the table, since it sizes VALID and a larger code would make the
     * static initializer throw.
     */
    public static final int VISIBLE = 84, MAX_CODE = 349;
    /**
     * Maps channel name to key code; a repeated channel would keep only the later entry's code.
     */
    private static final Map<String, Integer> CHANNELS = new HashMap<>();
    private static final boolean[] VALID = new boolean[MAX_CODE + 1];
    static {
        // Runs once at class load, before any lookup, so CHANNELS and VALID are complete whenever
        // valid() or code() is called.
        for (Key key : KEYS) {
            CHANNELS.put(key.channel(), key.code());
            VALID[key.code()] = true;
        }
    }

    /**
     * The range is checked before VALID is indexed, so the -1 that code() returns for an unknown
     * channel yields false rather than an exception. The Escape and both Super key codes are
     * rejected even though the table lists them, so they stay addressable by channel but never
     * count as valid.
     */
    public static boolean valid(int code) { return code != InputConstants.KEY_ESCAPE && code != InputConstants.KEY_LSUPER && code != InputConstants.KEY_RSUPER && code >= 0 && code < VALID.length && VALID[code]; }
    /**
     * Unknown channels give -1, which valid() always rejects.
     */
    public static int code(String channel) { return CHANNELS.getOrDefault(channel, -1); }
    /**
     * Returns the drawn key with the smallest squared distance to the point; for (2.4, 3.6) the W
     * key at (2.5, 3.5) scores 0.01 + 0.01 = 0.02 and wins. The strict less-than keeps the earlier
     * key on ties, and if every distance is NaN the result stays KEYS[0], so the result is never
     * null.
     */
    public static Key at(double x, double z) {
        Key best = KEYS[0]; double bestDist = Double.POSITIVE_INFINITY;
        for (int i = 0; i < VISIBLE; i++) {
            Key key = KEYS[i]; double distance = Math.pow(key.x() - x, 2) + Math.pow(key.z() - z, 2);
            if (distance < bestDist) { bestDist = distance; best = key; }
        }
        return best;
    }

    private KeyboardLayout() {}
}
