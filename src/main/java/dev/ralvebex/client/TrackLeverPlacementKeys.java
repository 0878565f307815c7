/*
 * Gives the shared placement-mode key and the mouse wheel a special meaning while the player holds
 * a track lever placement item with no screen open. Pressing the key arms the mode, releases every
 * other key binding and shows the current lowering depth. While armed, every key except R and Y is
 * swallowed, and Escape disarms the mode. Scrolling steps the depth stored on the held item and
 * sends the new value to the server.
 */
package dev.ralvebex.client;

import dev.ralvebex.module.TrackLeverMount;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.TrackLeverPlacement;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class TrackLeverPlacementKeys {
    private TrackLeverPlacementKeys() {}
    private static boolean holding() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.screen == null
                && TrackLeverPlacement.isItem(mc.player.getMainHandItem());
    }
    /**
     * Returns true when the key is consumed. The enable key is consumed on press and on release,
     * and a release clears its down state.
     */
    public static boolean key(int key, int scan, int action) {
        if (!holding()) return false;
        KeyMapping enable = WheelPlacementKeys.ENABLE;
        if (enable.matches(key, scan)) {
            enable.setDown(action != GLFW.GLFW_RELEASE);
            if (action != GLFW.GLFW_RELEASE) {
                Minecraft mc = Minecraft.getInstance();
                // Every other mapping is released and its pending clicks drained, so keys held
                // when the mode starts stop acting.
                for (KeyMapping mapping : mc.options.keyMappings) if (mapping != enable) {
                    mapping.setDown(false);
                    while (mapping.consumeClick()) { }
                }
                show(TrackLeverPlacement.lowering(mc.player.getMainHandItem()));
            }
            return true;
        }
        // When unarmed, or for R or Y, the key passes through to the game; every other key is
        // consumed while armed.
        if (!enable.isDown() || key == GLFW.GLFW_KEY_R || key == GLFW.GLFW_KEY_Y) return false;
        // An Escape press disarms the mode but is still consumed.
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) enable.setDown(false);
        return true;
    }
    private static void show(int depth) {
        Minecraft.getInstance().player.displayClientMessage(Component.translatable(
                "message.dashpanels_ultra.track_lever_lowering", depth), true);
    }
    public static boolean scroll(double delta) {
        if (!holding() || !WheelPlacementKeys.ENABLE.isDown() || !Double.isFinite(delta) || delta == 0) return false;
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = mc.player.getMainHandItem();
        int depth = TrackLeverPlacement.lowering(stack);
        // A positive delta lowers the depth by one and a negative delta raises it, then
        // TrackLeverMount.clamp bounds it; depth 3 with a positive delta becomes 2. If clamping
        // leaves it unchanged, nothing is stored or sent.
        int next = TrackLeverMount.clamp(depth - (int) Math.signum(delta));
        if (next != depth) {
            TrackLeverPlacement.lowering(stack, next);
            CompoundTag tag = new CompoundTag();
            tag.putString("op", "track_lever_lowering");
            // The server is told the selected hotbar index so it updates the same stack.
            tag.putInt("slot", mc.player.getInventory().selected);
            tag.putInt("depth", next);
            UltraMessage.toServer(tag);
            show(next);
        }
        // Returns true whenever the mode is armed, even at a clamp limit.
        return true;
    }
}
