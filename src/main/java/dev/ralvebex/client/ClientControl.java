/*
 * Client side of a panel-driving session. The server drives it through messages tagged with "op"
 * and passed to receive, which forwards state to matching panel modules, opens screens, or starts
 * and stops a session. While a session is active, key, mouseButton and scroll update the set of
 * held input codes and send it as an "input" message, and tick resends it every fifth tick.
 * Holding a key bound to a grab row makes that row the capture target, so mouse motion is
 * collected into pendingX/pendingY and sent as "mouse" messages instead of turning the player. All
 * state is static and shared, and stop or a "stop" op resets it.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ralvebex.control.InputCode;
import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.FlightYokeModule;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.ValveModule;
import dev.ralvebex.network.SignalWires;
import dev.ralvebex.network.UltraMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;

public final class ClientControl {
    /**
     * Input codes currently held; each send transmits the whole set, in HashSet order.
     */
    private static final Set<Integer> DOWN = new HashSet<>();
    /**
     * Valid key codes named by any row of the last "start" message; bound() and mouseButton
     * consult it.
     */
    private static final Set<Integer> boundInputs = new HashSet<>();
    private static boolean active;
    private static int ticks;
    /**
     * Screen passed to configure, kept until the server's "configure" reply opens
     * ControlConfigScreen on top of it, then cleared.
     */
    private static Screen configurationParent;
    /**
     * Copies of "grab" rows with a positive key, sorted so that when several grab keys are held,
     * updateCapture always picks the same row.
     */
    private static final List<CompoundTag> GRABS = new ArrayList<>();
    /**
     * GEARS holds gear-lever grab rows whatever their key; PINS holds at most three pinned rows.
     */
    private static final List<CompoundTag> GEARS = new ArrayList<>();
    private static final List<CompoundTag> PINS = new ArrayList<>();
    /**
     * Last "mouse_state" copy for the captured module; capture is the grab row now taking mouse
     * input, or null.
     */
    private static CompoundTag mouseState;
    private static CompoundTag capture;
    private static boolean capturedCursor;
    /**
     * When set, the next mouse delta is dropped, so the motion after a cursor grab or release is
     * not applied.
     */
    private static boolean ignoreDelta;
    /**
     * Trigger pressed state, sent with every mouse message.
     */
    private static boolean trigger;
    /**
     * Scaled mouse motion accumulated for the captured row and not yet sent.
     */
    private static double pendingX;
    private static double pendingY;

    private ClientControl() {
    }

    /**
     * Dispatches on "op". Every handled op returns early except start, configure and stop, which
     * fall through to the session section at the end; unknown ops do nothing. Module-targeted ops
     * act only when the block at "pos" is a panel whose module under "name" carries the same "id"
     * UUID, so messages for a replaced module are dropped.
     */
    public static void receive(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        String op = data.getString("op");
        if (op.equals("signal_wire_view")) {
            SignalWireRenderer.receive(data);
            return;
        }
        if (op.equals("signal_wire_power")) {
            if (mc.level != null) SignalWires.acceptPower(mc.level, data);
            return;
        }
        if (op.equals("machine_states")) {
            if (mc.level != null) for (Tag value : data.getList("rows", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag)value;
                // A row lacking "id", or not resolving to a MachineModule with that id, is skipped
                // without ending the loop.
                if (!row.hasUUID("id") || !(mc.level.getBlockEntity(BlockPos.of(row.getLong("pos"))) instanceof AbstractPanelBlockEntity panel) || !(panel.getModules().normalGet(row.getString("name")) instanceof MachineModule module) || !module.id().equals(row.getUUID("id"))) continue;
                module.acceptSignal(row.getInt("signal"));
                // Valve angle and direction are applied only when the row carries "angle".
                if (module instanceof ValveModule valve && row.contains("angle")) valve.acceptState(row.getDouble("angle"), row.getInt("direction"));
            }
            return;
        }
        if (op.equals("keyboard_open")) {
            // Ends any driving session before keyboard capture starts, so the two do not both
            // consume input.
            stop();
            KeyboardCapture.start(data);
            return;
        }
        if (op.equals("keyboard_state")) {
            if (mc.level != null && data.hasUUID("id") && mc.level.getBlockEntity(BlockPos.of(data.getLong("pos"))) instanceof AbstractPanelBlockEntity panel && panel.getModule(data.getString("name")) instanceof KeyboardModule keyboard && keyboard.id().equals(data.getUUID("id"))) keyboard.accept(data.getLongArray("keys"));
            return;
        }
        if (op.equals("yoke_state")) {
            if (mc.level != null && data.hasUUID("id") && mc.level.getBlockEntity(BlockPos.of(data.getLong("pos"))) instanceof AbstractPanelBlockEntity panel && panel.getModule(data.getString("name")) instanceof FlightYokeModule yoke && yoke.id().equals(data.getUUID("id"))) yoke.acceptState(data.getFloat("x"), data.getFloat("y"), data.getFloat("roll"), data.getInt("buttons"));
            return;
        }
        if (op.equals("disk_computer_state")) {
            if (mc.level != null && data.hasUUID("id") && mc.level.getBlockEntity(BlockPos.of(data.getLong("pos"))) instanceof AbstractPanelBlockEntity panel && panel.getModule(data.getString("name")) instanceof DiskComputerModule computer && computer.id().equals(data.getUUID("id"))) computer.acceptFrame(data);
            return;
        }
        if (op.equals("monitor_state")) {
            if (mc.level != null && data.hasUUID("id") && mc.level.getBlockEntity(BlockPos.of(data.getLong("pos"))) instanceof AbstractPanelBlockEntity panel && panel.getModule(data.getString("name")) instanceof MonitorModule monitor && monitor.id().equals(data.getUUID("id"))) {
                monitor.acceptScreen(data.getByteArray("screen"));
                monitor.configureComputer(data.getInt("computer_id"), data.getBoolean("on"), data.getString("label"));
            }
            return;
        }
        if (op.equals("wheel_state")) {
            if (mc.level != null && data.hasUUID("id") && mc.level.getBlockEntity(BlockPos.of(data.getLong("pos"))) instanceof AbstractPanelBlockEntity panel && panel.getModule(data.getString("name")) instanceof SteeringWheelModule wheel && wheel.id().equals(data.getUUID("id"))) wheel.acceptState(data.getFloat("turn"), data.getBoolean("horn"));
            return;
        }
        if (op.equals("mouse_state")) {
            // Kept only when it names the panel and module currently captured.
            if (capture != null && data.hasUUID("panel") && capture.getUUID("panel").equals(data.getUUID("panel")) && capture.getString("name").equals(data.getString("name"))) mouseState = data.copy();
            return;
        }
        if (op.equals("pin_status")) {
            // Pin updates apply only while active; each update is matched to pinned rows by panel
            // UUID and name, and only "value" is overwritten.
            if (active) for (Tag value : data.getList("rows", Tag.TAG_COMPOUND)) for (CompoundTag row : PINS) {
                CompoundTag update = (CompoundTag)value;
                if (row.getUUID("panel").equals(update.getUUID("panel")) && row.getString("name").equals(update.getString("name"))) row.putInt("value", update.getInt("value"));
            }
            return;
        }
        if (op.equals("gear_status")) {
            // Applies even when inactive and searches both GEARS and GRABS, which hold separate
            // copies; a matching row takes every key of the update, and the live GearLeverModule
            // at the row's "block" position receives it too.
            for (Tag value : data.getList("rows", Tag.TAG_COMPOUND)) for (java.util.List<CompoundTag> list : java.util.List.of(GEARS, GRABS)) for (CompoundTag row : list) {
                CompoundTag update = (CompoundTag)value;
                if (row.getUUID("panel").equals(update.getUUID("panel")) && row.getString("name").equals(update.getString("name"))) {
                    row.merge(update);
                    if (mc.level != null && mc.level.getBlockEntity(BlockPos.of(row.getLong("block"))) instanceof AbstractPanelBlockEntity panel && panel.getModule(row.getString("name")) instanceof GearLeverModule lever) lever.acceptStatus(update);
                }
            }
            return;
        }
        if (op.equals("panel_paint_open")) {
            mc.setScreen(new CoolPanelPaintScreen(data));
            return;
        }
        if (op.equals("wheel_configure")) {
            // Ends any hold interaction before opening wheel settings.
            ModuleHoldInteractionManager.stop();
            mc.setScreen(new WheelSettingsScreen(data));
            return;
        }
        if (op.equals("gear_lever_configure")) {
            mc.setScreen(new GearLeverSettingsScreen(data));
            return;
        }
        if (op.equals("gearbox_configure")) {
            mc.setScreen(new GearboxScreen(data));
            return;
        }
        if (op.equals("rename_result")) {
            if (mc.screen instanceof ModuleRenameScreen screen) screen.result(data);
            return;
        }
        // Start and configure both cancel keyboard capture and hold interactions, then continue
        // into the branch below.
        if (op.equals("start") || op.equals("configure")) {
            KeyboardCapture.stop();
            ModuleHoldInteractionManager.stop();
        }
        // Server-side stop: unlike stop(), nothing is sent back and the row lists and bound inputs
        // are left as they are.
        if (op.equals("stop")) {
            active = false;
            DOWN.clear();
            clearCapture();
            if (mc.screen instanceof DrivingScreen) mc.setScreen(null);
        } else if (op.equals("configure")) {
            active = false;
            DOWN.clear();
            clearCapture();
            // The saved parent is used once, then cleared.
            mc.setScreen(new ControlConfigScreen(data, configurationParent));
            configurationParent = null;
        } else if (op.equals("start")) {
            // Rebuilds every row list from "rows", with one pass per list.
            clearCapture();
            GRABS.clear();
            GEARS.clear();
            PINS.clear();
            boundInputs.clear();
            for (Tag value : data.getList("rows", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag)value;
                // A grab row with key 0 or no key can never capture.
                if (row.getString("action").equals("grab") && row.getInt("key") > 0) GRABS.add(row.copy());
            }
            for (Tag value : data.getList("rows", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag)value;
                // Gear rows need only type and action, so a key-less lever still reaches the HUD
                // lists.
                if (row.getString("type").equals("dashpanels_ultra:gear_lever") && row.getString("action").equals("grab")) GEARS.add(row.copy());
            }
            for (Tag value : data.getList("rows", Tag.TAG_COMPOUND)) {
                int code = ((CompoundTag)value).getInt("key");
                if (InputCode.valid(code)) boundInputs.add(code);
            }
            for (Tag value : data.getList("rows", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag)value;
                // Only the first three pinned rows, in message order, are kept.
                if (row.getBoolean("pinned") && PINS.size() < 3) PINS.add(row.copy());
            }
            // Sort key is name followed by panel UUID text, so name decides first: "a…" sorts
            // before "b…" whatever the panel.
            GRABS.sort(Comparator.comparing(row -> row.getString("name") + row.getUUID("panel")));
            active = true;
            DOWN.clear();
            ticks = 0;
            mc.setScreen(new DrivingScreen(data));
            captureCursor();
            // DOWN was just cleared, so this first input message carries an empty key set.
            send();
        }
    }

    /**
     * Only sends a request; the screen opens when the server answers with op "configure".
     */
    public static void configure(BlockPos pos, Screen parent) {
        configurationParent = parent;
        CompoundTag data = new CompoundTag();
        data.putString("op", "configure");
        data.putLong("pos", pos.asLong());
        UltraMessage.toServer(data);
    }

    /**
     * On release, pending motion is flushed first so motion gathered under a grab key is sent
     * before the key-up can end the capture. Every call sends the full key set, then recomputes
     * the capture.
     */
    public static void key(int key, boolean pressed) {
        if (!active) return;
        if (!pressed) flushMouse(false);
        if (pressed) DOWN.add(key); else DOWN.remove(key);
        send();
        updateCapture();
    }

    /**
     * Picks the first GRABS row whose key is held. If it is the same row object, nothing changes,
     * so pending motion and trigger survive repeated key events. Switching rows resets the old
     * row's unsent motion through clearCapture.
     */
    private static void updateCapture() {
        CompoundTag next = null;
        for (CompoundTag row : GRABS) if (DOWN.contains(row.getInt("key"))) {
            next = row;
            break;
        }
        if (next == capture) return;
        clearCapture();
        capture = next;
        if (next == null) return;
        trigger = false;
        ignoreDelta = true;
        captureCursor();
    }

    private static void captureCursor() {
        Minecraft mc = Minecraft.getInstance();
        // Grabs only when the window has focus and this class does not already hold the cursor;
        // the cursor is disabled and centred.
        if (!windowFocused() || capturedCursor) return;
        InputConstants.grabOrReleaseMouse(mc.getWindow().getWindow(), InputConstants.CURSOR_DISABLED, mc.getWindow().getScreenWidth() / 2.0, mc.getWindow().getScreenHeight() / 2.0);
        mc.mouseHandler.setIgnoreFirstMove();
        capturedCursor = true;
    }

    private static boolean windowFocused() {
        Minecraft mc = Minecraft.getInstance();
        return mc.isWindowActive() && GLFW.glfwGetWindowAttrib(mc.getWindow().getWindow(), GLFW.GLFW_FOCUSED) == 1;
    }

    /**
     * Always resets capture state, but releases the cursor only if this class grabbed it and the
     * session is no longer showing DrivingScreen. With focus lost the GLFW mode is set directly;
     * otherwise it is released only when a screen is open or the game does not itself hold the
     * mouse grabbed.
     */
    private static void clearCapture() {
        capture = null;
        mouseState = null;
        trigger = false;
        ignoreDelta = true;
        pendingX = 0.0;
        pendingY = 0.0;
        Minecraft mc = Minecraft.getInstance();
        if (!capturedCursor) return;
        if (active && mc.screen instanceof DrivingScreen) return;
        if (!windowFocused()) GLFW.glfwSetInputMode(mc.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        else if (mc.screen != null || !mc.mouseHandler.isMouseGrabbed()) InputConstants.grabOrReleaseMouse(mc.getWindow().getWindow(), InputConstants.CURSOR_NORMAL, mc.getWindow().getScreenWidth() / 2.0, mc.getWindow().getScreenHeight() / 2.0);
        mc.mouseHandler.setIgnoreFirstMove();
        capturedCursor = false;
    }

    public static CompoundTag mouseState() {
        // Exposed only while capturesMouse holds, so stale state is hidden after the screen
        // closes.
        return capturesMouse() ? mouseState : null;
    }

    public static String capturedName() {
        return capture == null ? "" : capture.getString("name");
    }

    public static CompoundTag capturedRow() {
        return capture;
    }

    /**
     * Unmodifiable views of the live lists, so callers see later pin and gear updates; empty when
     * inactive.
     */
    public static java.util.List<CompoundTag> pinnedRows() {
        return active ? Collections.unmodifiableList(PINS) : java.util.List.of();
    }

    public static java.util.List<CompoundTag> gearRows() {
        return active ? Collections.unmodifiableList(GEARS) : java.util.List.of();
    }

    public static CompoundTag gearRow() {
        if (!active) return null;
        // Prefers the captured row if it is a gear lever, else the first gear row, else null.
        return capture != null && capture.getString("type").equals("dashpanels_ultra:gear_lever") ? capture : GEARS.isEmpty() ? null : GEARS.getFirst();
    }

    public static boolean capturesMouse() {
        return active && capture != null && Minecraft.getInstance().screen instanceof DrivingScreen;
    }

    /**
     * Returns true when the motion was consumed; false leaves it to the caller when inactive, on
     * another screen or with no player.
     */
    public static boolean mouse(double dx, double dy) {
        Minecraft mc = Minecraft.getInstance();
        if (!active || !(mc.screen instanceof DrivingScreen) || mc.player == null) return false;
        if (ignoreDelta) {
            ignoreDelta = false;
            return true;
        }
        if (dx == 0.0 && dy == 0.0) return true;
        // Setting s maps to a scale of (0.6s + 0.2)³ × 8; for s = 0.5 that is 0.5³ × 8 = 1.0, so
        // deltas pass unscaled.
        double sensitivity = mc.options.sensitivity().get() * 0.6 + 0.2;
        double scale = sensitivity * sensitivity * sensitivity * 8.0;
        if (capture == null) {
            // Without a capture, motion turns the player; the invert option flips the vertical
            // part.
            mc.player.turn(dx * scale, dy * scale * (mc.options.invertYMouse().get() ? -1 : 1));
            return true;
        }
        // With a capture, motion accumulates until flushMouse runs on tick, key release or
        // trigger.
        pendingX += dx * scale;
        pendingY += dy * scale * (mc.options.invertYMouse().get() ? -1 : 1);
        return true;
    }

    public static boolean bound(int code) {
        return active && boundInputs.contains(code);
    }

    public static void mouseButton(int button, boolean pressed) {
        int code = InputCode.mouse(button);
        // A negative code means the button has no input code and is ignored.
        if (code < 0) return;
        boolean bound = boundInputs.contains(code);
        key(code, pressed);
        // A left button not bound by any row also acts as the trigger.
        if (button == 0 && !bound) trigger(pressed);
    }

    /**
     * Scrolling has no held state, so it is reported as a press and a release, giving two input
     * messages.
     */
    public static void scroll(double horizontal, double vertical) {
        int code = InputCode.scroll(horizontal, vertical);
        if (code >= 0) {
            key(code, true);
            key(code, false);
        }
    }

    /**
     * Returns false unless the capture takes the mouse; a change is sent at once, even with zero
     * motion.
     */
    public static boolean trigger(boolean pressed) {
        if (!capturesMouse()) return false;
        trigger = pressed;
        flushMouse(true);
        return true;
    }

    private static void flushMouse(boolean force) {
        // Without a connection, pending motion is discarded.
        if (Minecraft.getInstance().getConnection() == null) {
            pendingX = 0.0;
            pendingY = 0.0;
            return;
        }
        // force sends even zero deltas so that a trigger change reaches the server.
        if (capture == null || !force && pendingX == 0.0 && pendingY == 0.0) return;
        sendMouse(pendingX, pendingY);
        pendingX = 0.0;
        pendingY = 0.0;
    }

    private static void sendMouse(double dx, double dy) {
        if (capture == null) return;
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "mouse");
        tag.putUUID("panel", capture.getUUID("panel"));
        tag.putString("name", capture.getString("name"));
        tag.putDouble("dx", dx);
        tag.putDouble("dy", dy);
        tag.putBoolean("pressed", trigger);
        UltraMessage.toServer(tag);
    }

    /**
     * Sends the whole held set, not changes, so each periodic resend restates the full state.
     */
    private static void send() {
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "input");
        tag.putIntArray("keys", DOWN.stream().mapToInt(Integer::intValue).toArray());
        UltraMessage.toServer(tag);
    }

    /**
     * Notifies the server only if active and connected, after flushing motion; then clears all
     * session state. When inactive it only resets local state.
     */
    public static void stop() {
        if (active) flushMouse(false);
        if (active && Minecraft.getInstance().getConnection() != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("op", "stop");
            UltraMessage.toServer(tag);
        }
        active = false;
        DOWN.clear();
        clearCapture();
        GRABS.clear();
        GEARS.clear();
        PINS.clear();
        boundInputs.clear();
    }

    public static void tick(ClientTickEvent.Post event) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // Ends the session when player or level is gone, the window loses focus, or another screen
        // replaced DrivingScreen.
        if (mc.player == null || mc.level == null || !mc.isWindowActive() || !(mc.screen instanceof DrivingScreen)) {
            stop();
            if (mc.screen instanceof DrivingScreen) mc.setScreen(null);
            return;
        }
        flushMouse(false);
        // Input is resent every fifth tick; the counter restarts at each start.
        if (++ticks % 5 == 0) send();
    }
}
