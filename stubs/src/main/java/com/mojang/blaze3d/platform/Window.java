// Stand-in for Minecraft's Window: a real GLFW window without a graphics context (GLFW_NO_API), 854x480 at gui scale 2.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {
    /**
     * Size and scale stay fixed here. Minecraft's Window reports the live window size and a
     * computed GUI scale.
     */
    private static final int WIDTH = 854, HEIGHT = 480, GUI_SCALE = 2;
    private final long window;

    public Window() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start; is DISPLAY set (Xvfb)?");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW could not create the game window");
        GLFW.glfwShowWindow(window);
        GLFW.glfwFocusWindow(window);
        GLFW.glfwPollEvents();
    }

    public long getWindow() {
        return window;
    }

    public int getScreenWidth() {
        return WIDTH;
    }

    public int getScreenHeight() {
        return HEIGHT;
    }

    public int getGuiScaledWidth() {
        return WIDTH / GUI_SCALE;
    }

    public int getGuiScaledHeight() {
        return HEIGHT / GUI_SCALE;
    }

    public double getGuiScale() {
        return GUI_SCALE;
    }
}
