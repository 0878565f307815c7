/*
 * Handles keys and the mouse wheel for adjusting the held steering wheel's placement. ENABLE turns
 * on edit mode while the wheel is in the main hand, and MODE cycles the shared axis. Scrolling
 * shifts the stored offset along that axis, updating the stack locally and sending the same values
 * to the server.
 */
package dev.ralvebex.client;

import dev.ralvebex.module.UltraModules;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.PlacementRotation;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

public final class WheelPlacementKeys {
    public static final KeyMapping ENABLE = new KeyMapping(
            "key.dashpanels_ultra.offset_enable", GLFW.GLFW_KEY_LEFT_ALT, "key.categories.dashpanels_ultra");
    public static final KeyMapping MODE = new KeyMapping(
            "key.dashpanels_ultra.offset_mode", GLFW.GLFW_KEY_G, "key.categories.dashpanels_ultra");
    /**
     * The selected axis, kept in 0 to 2 by cycleAxis and read by scroll through AXES.
     */
    public static int axis;

    public static boolean editing() {
        return holding() && ENABLE != null && ENABLE.isDown()
                && (Minecraft.getInstance().screen == null
                || Minecraft.getInstance().screen instanceof WheelPlacementScreen);
    }

    public static void cycleAxis() {
        axis = (axis + 1) % 3;
        Minecraft m = Minecraft.getInstance();
        if (m.screen instanceof WheelPlacementScreen screen) screen.refreshAxis();
    }

    /**
     * Returns true when the key event is consumed. Nothing is taken unless the steering item is
     * held and no screen other than WheelPlacementScreen is open.
     */
    public static boolean key(int key, int scan, int action) {
        if (!holding() || (Minecraft.getInstance().screen != null
                && !(Minecraft.getInstance().screen instanceof WheelPlacementScreen))) return false;
        if (ENABLE.matches(key, scan)) {
            // The down state is set by hand, so press and repeat count as down and only release
            // clears it.
            ENABLE.setDown(action != GLFW.GLFW_RELEASE);
            if (action != GLFW.GLFW_RELEASE) {
                Minecraft m = Minecraft.getInstance();
                // Release every other binding so held keys do not keep acting while editing.
                for (KeyMapping mapping : m.options.keyMappings) {
                    if (mapping == ENABLE || mapping == MODE) continue;
                    mapping.setDown(false);
                    while (mapping.consumeClick()) {
                    }
                }
            }
            return true;
        }
        // Only the initial press cycles the axis. Repeats and releases are still swallowed so they
        // reach no other binding.
        if (editing() && MODE.matches(key, scan)) {
            if (action == GLFW.GLFW_PRESS) cycleAxis();
            return true;
        }
        // R, T and Y always pass through, even while editing.
        if (key == GLFW.GLFW_KEY_R || key == GLFW.GLFW_KEY_T || key == GLFW.GLFW_KEY_Y) return false;
        if (!editing()) return false;
        // Esc leaves edit mode and closes the transform screen; other keys are swallowed while editing.
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
            ENABLE.setDown(false);
            if (Minecraft.getInstance().screen instanceof WheelPlacementScreen screen) screen.onClose();
        }
        return true;
    }

    public static void cycleModel() {
        Minecraft mc = Minecraft.getInstance();
        if (!holding()) return;
        ItemStack stack = mc.player.getMainHandItem();
        // Toggles between models 0 and 1; the new value is stored locally and sent as op
        // wheel_model with the hotbar slot.
        int model = 1 - PlacementRotation.model(stack);
        PlacementRotation.model(stack, model);
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "wheel_model");
        tag.putInt("slot", mc.player.getInventory().selected);
        tag.putInt("model", model);
        UltraMessage.toServer(tag);
    }

    public static Component modelName() {
        return Component.translatable(PlacementRotation.model(
                Minecraft.getInstance().player.getMainHandItem()) == 1
                ? "gui.dashpanels_ultra.wheel_big" : "gui.dashpanels_ultra.wheel_small");
    }

    // Maps the selected axis to its index in the shift vector.
    public static final int[] AXES = {1, 0, 2};

    public static boolean holding() {
        Minecraft m = Minecraft.getInstance();
        return m != null && m.player != null
                && m.player.getMainHandItem().is(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get());
    }

    public static void register(
            RegisterKeyMappingsEvent e) {
        e.register(ENABLE);
        e.register(MODE);
    }

    public static void tick(
            ClientTickEvent.Post e) {
        while (MODE.consumeClick()) if (holding()) cycleAxis();
    }

    public static boolean scroll(double delta) {
        // The track lever handler gets the first chance at the scroll.
        if (TrackLeverPlacementKeys.scroll(delta)) return true;
        if (!holding() || !ENABLE.isDown() || delta == 0) return false;
        Minecraft m = Minecraft.getInstance();
        float[] v = PlacementRotation.shift(m.player.getMainHandItem());
        int n = AXES[axis];
        // Moves one component by 0.5 in the scroll direction and clamps it to -16..16. For
        // example, on axis 0 (index 1) a value of 15.8 scrolled up gives 16.3, which is clamped to
        // 16.
        v[n] = Math.clamp(v[n] + (float) Math.signum(delta) * 0.5f, -16, 16);
        PlacementRotation.shift(m.player.getMainHandItem(), v[0], v[1], v[2]);
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "wheel_shift");
        tag.putInt("slot", m.player.getInventory().selected);
        tag.putFloat("x", v[0]);
        tag.putFloat("y", v[1]);
        tag.putFloat("z", v[2]);
        UltraMessage.toServer(tag);
        return true;
    }

    public static void scroll(
            InputEvent.MouseScrollingEvent e) {
        // Applies only with no screen open. Cancelling the event stops the game from also handling
        // the same scroll.
        if (Minecraft.getInstance().screen != null) return;
        if (scroll(e.getScrollDeltaY())) e.setCanceled(true);
    }
}
