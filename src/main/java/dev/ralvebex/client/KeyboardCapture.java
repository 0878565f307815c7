/*
 * Captures keyboard, character, clipboard, scroll and pointer input on the client while an address
 * tag is held, queues it as NBT events and sends it to the server as keyboard_input requests.
 * start copies the address, chooses between a world ComputerCraft monitor session and a disk
 * computer pointer target, and resets all shared static state. The input callbacks append to
 * EVENTS and set dirty, and tick revalidates the target and sends whenever dirty or on every tenth
 * tick. In world CC mode, pointer motion, buttons and scroll go to WorldComputerScreen instead of
 * the queue. stop flushes pending input, then sends a final stop request with no keys held.
 */
package dev.ralvebex.client;

import dev.ralvebex.compat.cc.WorldComputerScreen;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.KeyboardLayout;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.network.UltraMessage;

import java.util.BitSet;
import java.util.UUID;

import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;

/** Client-owned capture for explicitly held keyboard and pointer input. */
public final class KeyboardCapture {
    /**
     * A copy of the tag given to start, and non-null exactly while capture is active. Its cc_* or
     * pointer_* keys are read by resolveCC and resolve, and every request starts from a copy of
     * it.
     */
    private static CompoundTag address;
    /**
     * Set only when the start data asks for world_cc and MonitorModule.hasComputerCraft() is true.
     */
    private static boolean worldCC;
    private static MonitorModule ccTarget;
    /**
     * Held GLFW keys, indexed by key code, as seen by physical. It is sent as the "keys" long
     * array and cleared before the stop request.
     */
    private static final BitSet DOWN = new BitSet();
    /**
     * Pending events; every adder checks the 510 cap first, and send clears the list.
     */
    private static final ListTag EVENTS = new ListTag();
    /**
     * Sent as "text" and cleared after each send; character only queues input while its length is
     * under 2048.
     */
    private static final StringBuilder TEXT = new StringBuilder();
    private static String paste = "";
    /**
     * Ticks since start; drives the 20-tick grace period and the send on every tenth tick.
     */
    private static int ticks;
    private static boolean dirty;
    /**
     * pointer marks a non-CC capture with a pointer_id. gameRequested gates Tetris pointer
     * capture, and wasCaptured holds the capturesMouse result from the previous tick.
     */
    private static boolean pointer, gameRequested, wasCaptured;
    /**
     * Cursor in bitmap pixel coordinates; start resets these per mode.
     */
    private static double x = 80, y = 66;
    /**
     * Disk computer from resolve, so always in TETRIS or RADAR mode, or null.
     */
    private static DiskComputerModule target;

    public static boolean active() {
        return address != null;
    }

    /**
     * True only while the held keyboard/pointer owns a world CC computer.
     */
    public static boolean ccMode() {
        return active() && worldCC;
    }

    /** True only for the exact terminal currently owned by this input capture. */
    public static boolean matchesCC(UUID id) {
        // ccMode guarantees address is non-null before cc_id is read.
        return ccMode() && address.hasUUID("cc_id") && address.getUUID("cc_id").equals(id);
    }

    /** Keys are accepted unless a world CC session is open but its screen is not current. */
    public static boolean acceptsKeys() {
        // In CC mode, keys pass when its screen is current or no session is open yet; an open
        // session on another screen blocks them.
        return active() && (!worldCC || WorldComputerScreen.current() || !WorldComputerScreen.sessionOpen());
    }

    public static boolean ccPointerFor(MonitorModule monitor) {
        // Identity comparison against the monitor resolved by start or the last tick.
        return worldCC && capturesMouse() && ccTarget == monitor;
    }

    /** Holding Shift keeps the Minecraft camera free while on this monitor. */
    public static boolean ccCameraMode() {
        return ccMode() && cameraShift();
    }

    /** Follows a hardware pointer hovering over this held CC monitor. */
    public static void ccPointer(double u, double v) {
        if (worldCC && Double.isFinite(u) && Double.isFinite(v)) {
            // Map the hovered UV onto the 160x120 bitmap, kept just inside its edges.
            x = Math.clamp(u * 160.0, 0.01, 159.99);
            y = Math.clamp(v * 120.0, 0.01,
                    119.99);
        }
    }

    /** Shift keeps mouse look available instead of moving the panel cursor. */
    private static boolean cameraShift() {
        // Only shift presses seen by physical count, because this reads DOWN.
        return DOWN.get(GLFW.GLFW_KEY_LEFT_SHIFT) || DOWN.get(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /**
     * Returns null unless the chunk is loaded, the block is a panel, and its module named cc_name
     * is a MonitorModule whose id matches cc_id.
     */
    private static MonitorModule resolveCC() {
        var mc = Minecraft.getInstance();
        if (address == null || !address.hasUUID("cc_id") || mc.level == null) return null;
        var position = BlockPos.of(address.getLong("cc_pos"));
        if (!mc.level.hasChunkAt(position)) return null;
        return mc.level.getBlockEntity(position) instanceof AbstractPanelBlockEntity panel
                && panel.getModules().normalGet(address.getString("cc_name")) instanceof MonitorModule monitor
                && monitor.id().equals(address.getUUID("cc_id")) ? monitor : null;
    }

    /** True while this machine should receive continuous pointer movement. */
    public static boolean capturesMouse() {
        // CC capture needs the terminal screen current, a focused window and no shift held.
        if (worldCC) return active() && WorldComputerScreen.current() && Minecraft.getInstance().isWindowActive()
                && !cameraShift();
        // Radar captures whenever shift is up. Tetris captures only after gameRequested and while
        // the game is neither paused nor over.
        return active() && pointer && target != null && (target.mode() == DiskComputerModule.Mode.RADAR && !cameraShift()
                || gameRequested && target.mode() == DiskComputerModule.Mode.TETRIS && !target.paused() && !target.gameOver());
    }

    public static boolean radarMode() {
        return active() && !worldCC && target != null && target.mode() == DiskComputerModule.Mode.RADAR;
    }

    /** True when this disk is the captured target and its pointer is in use. */
    public static boolean pointerFor(DiskComputerModule computer) {
        // pointerFor stays true in radar mode even while shift frees the camera.
        return target == computer && (capturesMouse() || radarMode());
    }

    /**
     * Accepts only the computer whose id equals the captured pointer_id. It clamps the cursor to
     * the same 3..156 by 16..116 box that mouse uses and queues a button-0 press at that spot.
     */
    public static boolean startGame(DiskComputerModule computer, double px, double py) {
        if (!active() || address == null || !address.hasUUID("pointer_id")
                || !address.getUUID("pointer_id").equals(computer.id())) return false;
        target = computer;
        gameRequested = true;
        x = Math.clamp(px, 3, 156);
        y = Math.clamp(py, 16, 116);
        if (EVENTS.size() < 510) EVENTS.add(pointerEvent(0, 1));
        dirty = true;
        return true;
    }

    public static double pointerX() { return x; }
    public static double pointerY() { return y; }

    /**
     * Same checks as resolveCC against the pointer_* keys, plus a mode check that rejects anything
     * except TETRIS and RADAR.
     */
    private static DiskComputerModule resolve() {
        var mc = Minecraft.getInstance();
        if (address == null || !address.hasUUID("pointer_id") || mc.level == null) return null;
        var position = BlockPos.of(address.getLong("pointer_pos"));
        if (!mc.level.hasChunkAt(position)) return null;
        return mc.level.getBlockEntity(position) instanceof AbstractPanelBlockEntity panel
                && panel.getModules().normalGet(address.getString("pointer_name")) instanceof DiskComputerModule disk
                && disk.id().equals(address.getUUID("pointer_id"))
                && (disk.mode() == DiskComputerModule.Mode.TETRIS || disk.mode() == DiskComputerModule.Mode.RADAR)? disk : null;
    }

    public static void start(CompoundTag data) {
        // Ends any earlier capture first, so that capture flushes its input and sends its own stop
        // request.
        stop();
        var mc = Minecraft.getInstance();
        // Returning here leaves capture inactive, because stop already cleared address.
        if (mc.player == null || mc.getConnection() == null) return;
        // Release held interactions and drain pending key clicks before capturing.
        ModuleHoldInteractionManager.stop();
        KeyMapping.releaseAll();
        // Draining consumeClick empties each key's queued click count, so no vanilla action fires
        // from presses made before capture.
        for (var key : mc.options.keyMappings) while (key.consumeClick()) { }
        mc.setScreen(null);
        address = data.copy();
        worldCC = data.getBoolean("world_cc") && MonitorModule.hasComputerCraft();
        ccTarget = worldCC ? resolveCC() : null;
        DOWN.clear();
        EVENTS.clear();
        TEXT.setLength(0);
        paste = "";
        ticks = 0;
        dirty = true;
        x = 80;
        // The starting cursor height is 60 for CC and 35 for disks, replaced by 65 below for a
        // radar target.
        y = worldCC ? 60 : 35;
        target = resolve();
        if (target != null && target.mode() == DiskComputerModule.Mode.RADAR) {
            y = 65;
        }
        pointer = !worldCC && address.hasUUID("pointer_id");
        wasCaptured = false;
        gameRequested = false;
        // Discards the next mouse delta so the recentring jump does not move the cursor.
        mc.mouseHandler.setIgnoreFirstMove();
        if (worldCC) mc.player.displayClientMessage(
                Component.translatable("message.dashpanels_ultra.cc_world_controls"), true);
    }

    /**
     * action follows GLFW: 0 release, 1 press, 2 repeat. An Escape press ends capture, and Escape
     * is never queued; keys that KeyboardLayout rejects are dropped before any state changes.
     */
    public static void physical(int key, int action) {
        if (!active()) return;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (action == 1) stop();
            return;
        }
        if (!KeyboardLayout.valid(key)) return;
        // A shift press in CC mode releases the pointer so the camera can turn.
        if (worldCC && (key == GLFW.GLFW_KEY_LEFT_SHIFT || key == GLFW.GLFW_KEY_RIGHT_SHIFT) && action == 1) WorldComputerScreen.releaseMouse();
        if (action == 1 && target != null && target.mode() == DiskComputerModule.Mode.TETRIS) {
            // R restarts the game; Enter and P request it only when it was paused.
            if (key == GLFW.GLFW_KEY_R) gameRequested = true;
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_P) gameRequested = target.paused();
        }
        boolean down = action != 0;
        // Repeats are always queued. Presses and releases are queued only when they change DOWN,
        // so a duplicate press of a held key is ignored.
        if (action == 2 || DOWN.get(key) != down) {
            DOWN.set(key, down);
            if (EVENTS.size() < 510) {
                var event = new CompoundTag();
                event.putInt("key", key);
                event.putInt("action", action);
                EVENTS.add(event);
            }
            dirty = true;
        }
        // Ctrl+V sends the clipboard as a single paste event, capped in length.
        if (key == GLFW.GLFW_KEY_V && action == 1 && (DOWN.get(GLFW.GLFW_KEY_LEFT_CONTROL) || DOWN.get(GLFW.GLFW_KEY_RIGHT_CONTROL))) {
            var value = Minecraft.getInstance().keyboardHandler.getClipboard();
            if (EVENTS.size() < 510) {
                var event = new CompoundTag();
                // A clipboard of 20,000 characters sends only its first 16,384.
                event.putString("paste", value.substring(0, Math.min(value.length(), 16_384)));
                EVENTS.add(event);
            }
            dirty = true;
        }
    }

    /**
     * Invalid code points and ISO control characters, such as the tab or newline that key events
     * already carry, are ignored.
     */
    public static void character(int point) {
        if (active() && Character.isValidCodePoint(point) && !Character.isISOControl(point)
                && TEXT.length() < 2048) {
            if (EVENTS.size() < 510) {
                var event = new CompoundTag();
                event.putInt("char", point);
                EVENTS.add(event);
            }
            dirty = true;
        }
    }

    /**
     * Both held ComputerCraft terminals and two-axis host games consume vanilla
     * pointer deltas here. Returns true when the delta was consumed.
     */
    public static boolean mouse(double dx, double dy) {
        // In CC mode every delta is consumed, even when unfocused or non-finite, so vanilla look
        // never runs while the terminal screen is current.
        if (worldCC && active() && WorldComputerScreen.current()) {
            var mc = Minecraft.getInstance();
            if (!mc.isWindowActive() || !Double.isFinite(dx) || !Double.isFinite(dy)) {
                return true;
            }
            if (cameraShift()) {
                // Uses a cubic sensitivity curve. For example, sensitivity 0.5 gives speed 0.5 and
                // scale 0.125 × 8 = 1, so a delta of 10 turns 10.
                double speed = mc.options.sensitivity().get() * 0.6 + 0.2;
                double scale = speed * speed * speed * 8;
                mc.player.turn(dx * scale,
                        dy * scale * (mc.options.invertYMouse().get() ? -1 : 1));
            } else {
                WorldComputerScreen.updatePointer();
            }
            return true;
        }
        // With shift held on a radar, deltas turn the camera and the cursor stays put.
        if (active() && target != null && target.mode() == DiskComputerModule.Mode.RADAR && cameraShift()) {
            var mc = Minecraft.getInstance();
            if (Double.isFinite(dx) && Double.isFinite(dy)) {
                double speed = mc.options.sensitivity().get() * 0.6 + 0.2;
                double scale = speed * speed * speed * 8;
                mc.player.turn(dx * scale,
                        dy * scale * (mc.options.invertYMouse().get() ? -1 : 1));
            }
            return true;
        }
        if (!capturesMouse()) return false;
        if (Double.isFinite(dx) && Double.isFinite(dy)) {
            double oldX = x, oldY = y;
            // Keep the little pixel cursor inside the useful bitmap even for
            // large raw-input deltas.
            x = Math.clamp(x + dx * 0.18, 3, 156);
            y = Math.clamp(y + dy * 0.18, 16, 116);
            // Only a change in whole pixels marks dirty. A move from 80.0 to 80.9 sends nothing,
            // while reaching 81.0 does.
            if ((int) x != (int) oldX || (int) y != (int) oldY) dirty = true;
        }
        return true;
    }

    /**
     * Snapshots the current cursor position into a mouse event.
     */
    private static CompoundTag pointerEvent(int button, int action) {
        var event = new CompoundTag();
        event.putBoolean("mouse", true);
        event.putDouble("x", x);
        event.putDouble("y", y);
        event.putInt("button", button);
        event.putInt("action", action);
        return event;
    }

    /**
     * In radar mode, scrolling up queues an '=' press and scrolling down queues a '-' press; no
     * release is queued, and zero scroll is ignored.
     */
    public static void scroll(double vertical) {
        if (worldCC) {
            if (capturesMouse()) WorldComputerScreen.scroll(vertical);
            return;
        }
        if (!active() || !pointer || target == null || target.mode() != DiskComputerModule.Mode.RADAR
                || vertical == 0 || EVENTS.size() >= 510) return;
        var event = new CompoundTag();
        event.putInt("key", vertical > 0 ? GLFW.GLFW_KEY_EQUAL : GLFW.GLFW_KEY_MINUS);
        event.putInt("action", 1);
        EVENTS.add(event);
        dirty = true;
    }

    /**
     * target is non-null here, because capturesMouse in non-CC mode requires it.
     */
    public static void mouseButton(int button, int action) {
        if (worldCC) {
            if (capturesMouse()) WorldComputerScreen.button(button, action);
            return;
        }
        if (!capturesMouse()) return;
        if (EVENTS.size() >= 510) return;
        var event = pointerEvent(button, action);
        // Right-click sends an empty target; left-click sends the contact under the cursor.
        if (target.mode() == DiskComputerModule.Mode.RADAR && action == 1
                && (button == GLFW.GLFW_MOUSE_BUTTON_LEFT || button == GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
            event.putString("target", button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? ""
                    : ComputerModels.contactAt(target, x, y));
        }
        EVENTS.add(event);
        dirty = true;
    }

    /**
     * Builds the request from a copy of address plus op, stop, the held keys and the queued
     * events. While the disk pointer is captured, it appends a button -1 event with the current
     * position. It then empties every queue and clears dirty.
     */
    private static void send(boolean stop) {
        var mc = Minecraft.getInstance();
        // Without a connection nothing is sent, and the queues keep their contents.
        if (address == null || mc.getConnection() == null) return;
        var request = address.copy();
        request.putString("op", "keyboard_input");
        request.putBoolean("stop", stop);
        request.putLongArray("keys", DOWN.toLongArray());
        var events = EVENTS.copy();
        if (!worldCC && capturesMouse() && !stop) events.add(pointerEvent(-1, 0));
        request.put("events", events);
        request.putString("text", TEXT.toString());
        request.putString("paste", paste);
        UltraMessage.toServer(request);
        EVENTS.clear();
        TEXT.setLength(0);
        paste = "";
        dirty = false;
    }

    public static void stop() {
        if (address == null) return;
        // Pending input is flushed as a normal update first. DOWN is then cleared, so the stop
        // request reports no keys held.
        if (dirty) send(false);
        DOWN.clear();
        send(true);
        // worldCC is saved before the reset so the CC session can still be closed afterwards.
        boolean closeCC = worldCC;
        address = null;
        target = null;
        ccTarget = null;
        worldCC = false;
        wasCaptured = false;
        gameRequested = false;
        pointer = false;
        if (closeCC) WorldComputerScreen.closeSession();
        KeyMapping.releaseAll();
        Minecraft.getInstance().mouseHandler.setIgnoreFirstMove();
    }

    /**
     * Ends capture when the player, level or connection is gone; otherwise it counts the tick and
     * takes the CC branch or the disk branch.
     */
    public static void tick(ClientTickEvent.Post event) {
        if (!active()) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isAlive() || mc.level == null || mc.getConnection() == null) {
            stop();
            return;
        }
        ticks++;
        if (worldCC) {
            // Without an open session the capture waits about a second before stopping.
            if (!WorldComputerScreen.sessionOpen()) WorldComputerScreen.attachCurrent();
            if (!WorldComputerScreen.sessionOpen()) {
                if (ticks > 20) {
                    stop();
                    return;
                }
                // Keeps sending updates during the wait so the server sees the capture.
                if (dirty || ticks % 10 == 0) send(false);
                return;
            }
            // Re-resolves the monitor each tick, so ccTarget becomes null if it unloads or
            // changes.
            ccTarget = resolveCC();
            WorldComputerScreen.syncCursor();
            if (!mc.isWindowActive() || !WorldComputerScreen.current()) {
                WorldComputerScreen.releaseMouse();
                if (!DOWN.isEmpty() || !EVENTS.isEmpty() || !TEXT.isEmpty()) {
                    // Drop held keys and pending input while unfocused, then
                    // send one update reflecting the cleared state.
                    DOWN.clear();
                    EVENTS.clear();
                    TEXT.setLength(0);
                    paste = "";
                    dirty = true;
                }
            } else if (capturesMouse()) {
                WorldComputerScreen.move();
            }
            if (dirty || ticks % 10 == 0) send(false);
            return;
        }
        // A disk capture ends as soon as the window loses focus or any screen opens.
        if (!mc.isWindowActive() || mc.screen != null) {
            stop();
            return;
        }
        if (pointer) {
            var current = resolve();
            if (current == null) {
                // Tolerate a brief loss of the target before stopping the capture.
                target = null;
                if (ticks > 20) {
                    stop();
                    return;
                }
            } else {
                target = current;
            }
        }
        boolean captured = capturesMouse();
        // A change in capture state marks dirty, so the next send carries or drops the pointer
        // event.
        if (captured != wasCaptured) {
            wasCaptured = captured;
            // Ignore the recentring delta when entering or leaving capture.
            mc.mouseHandler.setIgnoreFirstMove();
            dirty = true;
        }
        if (dirty || ticks % 10 == 0) send(false);
    }

    private KeyboardCapture() { }
}
