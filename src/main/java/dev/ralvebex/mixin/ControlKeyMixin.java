/*
 * Intercepts raw GLFW character and key events at the head of the keyboard handler, before vanilla
 * handling. A fixed priority order decides which feature consumes each key: active keyboard
 * capture, then track lever keys, then the held-item hotkeys Y (mirror a track lever), T (turn a
 * pedal) and V (open wheel placement), then wheel placement keys. After those come panel module
 * turns, key-binding capture, driving controls and wheel mount angles. Each change updates client
 * item or player state and sends the same change to the server as an UltraMessage tagged with an
 * "op" string. Handled events are cancelled so vanilla bindings do not also react.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.client.ClientControl;
import dev.ralvebex.client.ControlConfigScreen;
import dev.ralvebex.client.DrivingScreen;
import dev.ralvebex.client.KeyboardCapture;
import dev.ralvebex.client.TrackLeverPlacementKeys;
import dev.ralvebex.client.WheelPlacementKeys;
import dev.ralvebex.client.WheelPlacementScreen;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.PlacementRotation;
import dev.ralvebex.panel.TrackLeverPlacement;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes raw key and character input to {@link KeyboardCapture} while it accepts keys, and handles the
 * placement hotkeys for held track levers, pedals, steering wheels and panel modules, as well as key
 * assignment and driving controls.
 */
@Mixin(value = KeyboardHandler.class, remap = false, priority = 2000)
public abstract class ControlKeyMixin {
    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void ultra$text(long window, int point, int mods, CallbackInfo ci) {
        // Only events from the game's own window are considered, and characters are diverted only
        // while capture accepts keys; otherwise typing reaches vanilla.
        if (window == Minecraft.getInstance().getWindow().getWindow() && KeyboardCapture.acceptsKeys()) {
            KeyboardCapture.character(point);
            ci.cancel();
        }
    }

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void ultra$assignedKey(long window, int key, int scan, int action, int modifiers, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Events for other windows, or any event while an overlay is shown, go to vanilla
        // untouched.
        if (window != mc.getWindow().getWindow() || mc.getOverlay() != null) {
            return;
        }
        // Capture receives every action, including releases, and the event is consumed so nothing
        // else sees the key.
        if (KeyboardCapture.acceptsKeys()) {
            KeyboardCapture.physical(key, action);
            ci.cancel();
        } else if (TrackLeverPlacementKeys.key(key, scan, action)) {
            ci.cancel();
        } else if (mc.screen == null && key == GLFW.GLFW_KEY_Y && mc.player != null
                && TrackLeverPlacement.isItem(mc.player.getMainHandItem())) {
            // Only a press toggles the flag, but repeats and releases are still cancelled below,
            // so holding Y never reaches vanilla.
            if (action == GLFW.GLFW_PRESS) {
                ItemStack stack = mc.player.getMainHandItem();
                // The flag is flipped on the held stack locally, and the selected hotbar slot is
                // sent so the server can apply the same value to the same stack.
                boolean mirrored = !TrackLeverPlacement.mirrored(stack);
                TrackLeverPlacement.mirrored(stack, mirrored);
                net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
                data.putString("op", "track_lever_mirror");
                data.putInt("slot", mc.player.getInventory().selected);
                data.putBoolean("mirrored", mirrored);
                UltraMessage.toServer(data);
                mc.player.displayClientMessage(Component.translatable(mirrored
                    ? "message.dashpanels_ultra.track_lever_left"
                    : "message.dashpanels_ultra.track_lever_right"), true);
            }
            ci.cancel();
        } else if (mc.screen == null && key == GLFW.GLFW_KEY_T && mc.player != null
                && PlacementRotation.isPedal(mc.player.getMainHandItem())) {
            if (action == GLFW.GLFW_PRESS) {
                ItemStack pedal = mc.player.getMainHandItem();
                // Shift steps back a quarter turn, and floorMod keeps the result in 0..3. For
                // example, turn 0 with Shift gives -1, which wraps to 3, and the message shows 3 *
                // 90 = 270 degrees.
                int turn = Math.floorMod(PlacementRotation.pedalTurn(pedal)
                        + ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1), 4);
                PlacementRotation.pedalTurn(pedal, turn);
                net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
                data.putString("op", "pedal_mount");
                data.putInt("slot", mc.player.getInventory().selected);
                data.putInt("turn", turn);
                UltraMessage.toServer(data);
                mc.player.displayClientMessage(Component.translatable(
                    "message.dashpanels_ultra.pedal_mount", turn * 90), true);
            }
            ci.cancel();
        } else if (WheelPlacementKeys.key(key, scan, action)) {
            ci.cancel();
        } else if (mc.screen == null && key == GLFW.GLFW_KEY_V && mc.player != null
                && mc.player.getMainHandItem().is(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get())) {
            if (action == GLFW.GLFW_PRESS) {
                mc.setScreen(new WheelPlacementScreen());
            }
            ci.cancel();
        } else if (!(mc.screen == null || mc.screen instanceof WheelPlacementScreen)
                || !(key == GLFW.GLFW_KEY_R || key == GLFW.GLFW_KEY_T || key == GLFW.GLFW_KEY_Y)
                || mc.player == null
                || !mc.player.getMainHandItem().is(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get())) {
            // R, while aiming at a panel block entity with a registered module item in hand,
            // advances the placement turn; only the press is cancelled here.
            if (mc.screen == null && key == GLFW.GLFW_KEY_R && action == GLFW.GLFW_PRESS && mc.player != null
                    && mc.hitResult instanceof BlockHitResult hit
                    && mc.level.getBlockEntity(hit.getBlockPos()) instanceof AbstractPanelBlockEntity
                    && ModuleType.isRegisteredModule(mc.player.getMainHandItem().getItem())) {
                // The & 3 wraps the turn into 0..3: an offset of 3 gives 4 & 3 = 0.
                int turn = (PlacementRotation.offset(mc.player) + 1) & 3;
                PlacementRotation.set(mc.player, turn);
                net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
                data.putString("op", "placement_turn");
                data.putInt("turn", turn);
                UltraMessage.toServer(data);
                ci.cancel();
            } else if (mc.screen instanceof ControlConfigScreen config && config.waitingForInput()) {
                if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
                    config.keyPressed(key, scan, modifiers);
                }
                ci.cancel();
            } else if (mc.screen instanceof DrivingScreen screen && ClientControl.bound(key)) {
                if (action == GLFW.GLFW_RELEASE) {
                    screen.keyReleased(key, scan, modifiers);
                } else {
                    screen.keyPressed(key, scan, modifiers);
                }
                ci.cancel();
            }
        } else {
            // Each press moves one mount angle by 10 degrees, or by -10 with Shift; repeats and
            // releases are only cancelled.
            if (action == GLFW.GLFW_PRESS) {
                float[] angles = PlacementRotation.mount(mc.player);
                // R maps to index 1 (Y), T to 0 (X) and Y to 2 (Z), matching the labels in the
                // message below. For example, {0, 30, 0} becomes {0, 40, 0} after pressing R.
                int axis = key == GLFW.GLFW_KEY_R ? 1 : key == GLFW.GLFW_KEY_T ? 0 : 2;
                angles[axis] += (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -10 : 10;
                PlacementRotation.mount(mc.player, angles[0], angles[1], angles[2]);
                net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
                data.putString("op", "wheel_mount");
                data.putInt("slot", mc.player.getInventory().selected);
                data.putFloat("x", angles[0]);
                data.putFloat("y", angles[1]);
                data.putFloat("z", angles[2]);
                UltraMessage.toServer(data);
                // The angles are read back after being stored, so the message shows the saved
                // values, truncated to whole degrees.
                mc.player.displayClientMessage(Component.literal("R · Y: "
                    + (int) PlacementRotation.mount(mc.player)[1] + "°   T · X: "
                    + (int) PlacementRotation.mount(mc.player)[0] + "°   Y · Z: "
                    + (int) PlacementRotation.mount(mc.player)[2] + "°"), true);
            }
            ci.cancel();
        }
    }
}
