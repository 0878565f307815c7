// Stand-in for Minecraft's InputConstants: key and mouse-button identities, and cursor modes through GLFW.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LSUPER = 343;
    public static final int KEY_RSUPER = 347;
    public static final int CURSOR_NORMAL = 212993;
    public static final int CURSOR_DISABLED = 212995;

    public static Key getKey(int keysym, int scancode) {
        return keysym == -1 ? Type.SCANCODE.getOrCreate(scancode) : Type.KEYSYM.getOrCreate(keysym);
    }

    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
        GLFW.glfwSetCursorPos(window, x, y);
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, cursorMode);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** Printable keys show their character; others the GLFW constant name, e.g. "Left Alt". */
        public Component getDisplayName() {
            // Mouse value 0 reads "Button 1" and printable keysyms 33 to 96 show their character,
            // so 65 gives "A". Minecraft instead names keys through translation keys or GLFW's
            // layout-aware key names.
            if (type == Type.MOUSE) return Component.literal("Button " + (value + 1));
            if (type == Type.KEYSYM && value > 32 && value < 97) return Component.literal(String.valueOf((char) value));
            if (type == Type.KEYSYM) for (Field field : GLFW.class.getFields()) {
                try {
                    // GLFW_KEY_LAST repeats the code of the last real key, so it is skipped.
                    if (field.getName().startsWith("GLFW_KEY_") && field.getType() == int.class && field.getInt(null) == value
                            && !field.getName().equals("GLFW_KEY_LAST")) {
                        StringBuilder name = new StringBuilder();
                        for (String part : field.getName().substring(9).split("_"))
                            name.append(name.isEmpty() ? "" : " ").append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
                        return Component.literal(name.toString());
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
            return Component.literal(type == Type.SCANCODE ? "Scancode " + value : "Key " + value);
        }
    }
}
