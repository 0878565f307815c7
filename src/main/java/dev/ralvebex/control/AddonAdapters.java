/*
 * Adapts control modules from two addon namespaces to the keyboard and mouse paths of
 * KeyboardAdapters. find picks an adapter by namespace and class simple name: Hold for push-style
 * buttons, Motion for levers, wheels, knobs, switches and similar. Each adapter reads a module's
 * current state by saving it into a fresh tag, and writes by building a partial tag, passing it to
 * the module's external update and marking the block entity changed. Modules of one namespace take
 * an int array under a single key, the other's take named fields, chosen by each adapter's extra
 * flag.
 */
package dev.ralvebex.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IOutput;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.apache.commons.lang3.IntegerRange;

final class AddonAdapters {
    /**
     * Simple class names that get a Motion adapter writing the int-array format.
     */
    private static final Set<String> EXTRA = Set.of("SteeringWheelModule", "YokeModule", "TrackballModule", "FlapControlLeverModule",
            "FlipSwitchModule", "ThrottleQuadrantModule", "HandleSwitchModule", "SelectorSwitchModule", "SelectorRodModule", "ScrollWheelModule");
    /**
     * Simple class names that get a Motion adapter writing named tag fields.
     */
    private static final Set<String> EXPANDED = Set.of("SingleLeverModule", "BrakeLeverModule", "SliderSwitchModule", "ValveSwitchModule",
            "ControlValveModule", "CopperValveModule", "DimmerKnobModule", "DialModule", "GearshiftLeverModule", "SmallSwitchModule");
    // The key path's state per module, begun afresh on a new press.
    private static final Map<Module, CompoundTag> KEYS = new WeakHashMap<>();

    /**
     * True only for a module from either namespace that produces output but takes no input;
     * modules of any other namespace are never read-only here.
     */
    static boolean readOnly(Module module) {
        String namespace = ModuleType.getKey(module.type).getNamespace();
        return (namespace.equals("dashpanelsextra") || namespace.equals("dashpanels_expanded"))
                && module instanceof IOutput && !(module instanceof IInput);
    }

    /**
     * Returns null when neither the namespace nor the class name matches, so callers must handle
     * modules without an adapter.
     */
    static KeyboardAdapters.Adapter find(Module module) {
        String namespace = ModuleType.getKey(module.type).getNamespace();
        String name = module.getClass().getSimpleName();
        if (namespace.equals("dashpanelsextra")) {
            if (EXTRA.contains(name)) return new Motion(true, name);
            if (name.equals("MomentaryCautionSwitchModule")) return new Hold(true);
        }
        if (namespace.equals("dashpanels_expanded")) {
            if (EXPANDED.contains(name)) return new Motion(false, name);
            if (name.equals("PushButtonModule") || name.equals("SpringButtonModule")) return new Hold(false);
        }
        return null;
    }

    /**
     * Serializes the module's current state into a new tag; the parent block entity must be in a
     * level, since its registry access is needed.
     */
    private static CompoundTag saved(Module module) {
        CompoundTag tag = new CompoundTag();
        module.saveData(tag, module.parentBlockEntity.getLevel().registryAccess());
        return tag;
    }

    /**
     * The cast requires every adapted module to implement IExternalUpdatable; setChanged and
     * blockChanged follow the update so the new state is stored and signalled.
     */
    private static void send(Module module, ServerPlayer player, CompoundTag tag) {
        ((IExternalUpdatable) module).update(player, tag, player.registryAccess());
        module.parentBlockEntity.setChanged();
        module.parentBlockEntity.blockChanged();
    }

    /**
     * All values go into one int array under a single key, in the order the module reads them, for
     * example wheel value then trigger.
     */
    private static void legacy(Module module, ServerPlayer player, int... values) {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("dashpanelsextra_values", values);
        send(module, player, tag);
    }

    /**
     * Button adapter with one action; extra picks the int-array format over a boolean field.
     */
    private record Hold(boolean extra) implements KeyboardAdapters.Adapter {
        @Override public List<KeyboardAdapters.Action> actions(Module module) {
            return List.of(new KeyboardAdapters.Action("hold", "Кнопка"));
        }
        @Override public void apply(Module module, ServerPlayer player, Set<String> pressed, Set<String> previous, long tick) {
            // Sends only when the pressed set changes, so a held button is not resent every tick;
            // a change of any key resends the current state.
            if (pressed.equals(previous)) return;
            if (extra) legacy(module, player, pressed.contains("hold") ? 1 : 0);
            else {
                CompoundTag tag = new CompoundTag();
                tag.putBoolean("pressed", pressed.contains("hold"));
                send(module, player, tag);
            }
        }
    }

    /**
     * One adapter for every axis-like control, dispatched on the class name: wheel, xy, spring and
     * vertical classify it, min, max and field give its range and saved-state key, and write
     * encodes values for the module.
     */
    private record Motion(boolean extra, String name) implements KeyboardAdapters.MouseAdapter {
        boolean wheel() { return name.equals("SteeringWheelModule"); }
        boolean xy() { return name.equals("YokeModule") || name.equals("TrackballModule") || name.equals("GearshiftLeverModule"); }
        boolean spring() { return wheel() || name.equals("YokeModule") || name.equals("TrackballModule") || name.equals("ScrollWheelModule"); }
        /**
         * The && binds before the ||: any name containing Lever except the gearshift counts, plus
         * the listed switches and wheels.
         */
        boolean vertical() { return name.contains("Lever") && !name.equals("GearshiftLeverModule") || name.equals("FlipSwitchModule")
                || name.equals("ThrottleQuadrantModule") || name.equals("ScrollWheelModule") || name.equals("SmallSwitchModule")
                || name.equals("SliderSwitchModule") || name.equals("ValveSwitchModule"); }
        /**
         * Spring-return controls and the small switch span -1 to 1; all others use the configured
         * minimum, or 0 without one.
         */
        double min(Module module) { return spring() || name.equals("SmallSwitchModule") ? -1 : range(module, 0); }
        /**
         * Fixed maxima for the named controls; valves other than the valve switch default to 360
         * and everything else to 15 unless a config range overrides. For example SelectorRodModule
         * gives 7, so positions 0 to 7.
         */
        double max(Module module) { return spring() || name.equals("SmallSwitchModule") || name.equals("HandleSwitchModule") ? 1 :
                name.equals("SelectorSwitchModule") ? 4 : name.equals("SelectorRodModule") ? 7 : name.equals("DimmerKnobModule") ? 180 :
                name.equals("DialModule") ? 300 : name.contains("Valve") && !name.equals("ValveSwitchModule") ? range(module, 360) : range(module, 15); }
        // A fallback of 0 asks for the configured minimum, anything else for the maximum.
        double range(Module module, int fallback) {
            // Vertical controls keep their range under the config id output, others under angle;
            // only an IntegerRange value counts, and with none found the fallback itself is
            // returned.
            String id = vertical() ? "output" : "angle";
            if (module.getConfig() != null) for (ModuleConfigValue<?, ?> value : module.getConfig().getValues())
                if (value.getId().equals(id) && value.get() instanceof IntegerRange range)
                    return (fallback == 0 ? range.getMinimum() : range.getMaximum()).intValue();
            return fallback;
        }
        /**
         * Saved-state key holding the x position; anything not named falls back to angle when
         * horizontal and signal when vertical.
         */
        String field() {
            if (wheel()) return "wheel_x";
            if (name.equals("YokeModule")) return "stick_x";
            if (name.equals("TrackballModule")) return "x";
            if (name.equals("GearshiftLeverModule")) return "handleX";
            if (name.equals("SmallSwitchModule")) return "stick_y";
            if (name.equals("HandleSwitchModule")) return "active";
            if (name.contains("Selector") || name.equals("ScrollWheelModule")) return "position";
            if (name.equals("ControlValveModule") || name.equals("CopperValveModule")) return "num";
            return !vertical() ? "angle" : "signal";
        }
        /**
         * Negative and positive are always offered; xy controls add up and down, and only the
         * wheel and yoke get a trigger.
         */
        @Override public List<KeyboardAdapters.Action> actions(Module module) {
            ArrayList<KeyboardAdapters.Action> actions = new ArrayList<>();
            actions.add(new KeyboardAdapters.Action("negative", wheel() ? "Влево" : "Уменьшить"));
            actions.add(new KeyboardAdapters.Action("positive", wheel() ? "Вправо" : "Увеличить"));
            if (xy()) {
                actions.add(new KeyboardAdapters.Action("up", "Вперёд"));
                actions.add(new KeyboardAdapters.Action("down", "Назад"));
            }
            if (wheel() || name.equals("YokeModule")) actions.add(new KeyboardAdapters.Action("trigger", "Кнопка"));
            return actions;
        }
        /**
         * Seeds capture state from the module's saved x and y; the handle switch's boolean becomes
         * 1 or 0, and a missing key reads as 0.
         */
        @Override public CompoundTag beginMouse(Module module) {
            CompoundTag source = saved(module), state = new CompoundTag();
            state.putDouble("x", field().equals("active") ? (source.getBoolean("active") ? 1 : 0) : source.getDouble(field()));
            state.putDouble("y", source.getDouble(name.equals("YokeModule") ? "stick_y" : name.equals("GearshiftLeverModule") ? "handleY" : "y"));
            return state;
        }
        @Override public void moveMouse(Module module, ServerPlayer player, CompoundTag state, double yaw, double pitch, boolean trigger) {
            // Mouse input takes over the wheel, so any pending return to centre is stopped first.
            if (wheel()) WheelReturn.cancel(module);
            double x = state.getDouble("x"), y = state.getDouble("y");
            if (name.equals("SmallSwitchModule")) {
                // Default divisor: 50 degrees of pitch moves the switch one unit.
                int sensitivity = 50;
                // Reads the addon's own sensitivity setting when it is loaded.
                try { Object config = Class.forName("net.identidade.dashpanels_expanded.Config").getField("SMALL_SWITCH_SENSIBILITY").get(null);
                    // A reflective failure keeps the default of 50.
                    sensitivity = (int) config.getClass().getMethod("getAsInt").invoke(config); } catch (ReflectiveOperationException ignored) { }
                x = Math.clamp(x - pitch / sensitivity, -1, 1);
                state.putDouble("x", x);
                // Only the ends latch: x past 0.8 or below -0.8 sends 1 or -1, anything between
                // sends 0, while the continuous x stays in state. For example x 0.85 writes 1.
                write(module, player, x > 0.8 ? 1 : x < -0.8 ? -1 : 0, 0, false);
                return;
            }
            if (name.equals("GearshiftLeverModule")) {
                // Gated pattern: y moves only while x is in the centre column, and x moves only
                // while y rests at an end or the middle. The snaps make those exact values
                // reachable, and x is limited to [-1, 0]. The unsnapped position is kept in the
                // state, so steps smaller than a snap still add up.
                double rawX = state.contains("rawX") ? state.getDouble("rawX") : x, rawY = state.contains("rawY") ? state.getDouble("rawY") : y;
                if (x == 0) {
                    rawY = Math.clamp(rawY - pitch / 180, -1, 1);
                    // For example rawY 0.95 snaps to 1, 0.05 to 0, and 0.5 stays 0.5.
                    y = Math.abs(rawY) < 0.1 ? 0 : Math.abs(rawY) > 0.9 ? Math.signum(rawY) : rawY;
                }
                if (y == -1 || y == 0 || y == 1) {
                    rawX = Math.clamp(rawX + yaw / 180, -1, 0);
                    // rawX below -0.9 snaps to -1 and above -0.1 to 0.
                    x = Math.abs(rawX) < 0.1 ? 0 : rawX < -0.9 ? -1 : rawX;
                }
                state.putDouble("rawX", rawX);
                state.putDouble("rawY", rawY);
            } else if (xy()) {
                // 180 degrees move one unit; pitch is subtracted so looking up raises y.
                x = Math.clamp(x + yaw / 180, -1, 1);
                y = Math.clamp(y - pitch / 180, -1, 1);
            } else {
                // Degrees per unit differ by control: the wheel needs 280 degrees per unit, a
                // vertical lever with max 15 gets 15/180 so 180 degrees of pitch cover its span,
                // the throttle needs 300, and other horizontal controls move one unit per degree.
                double scale = wheel() ? 1 / 280d : name.equals("ScrollWheelModule") ? 1 / 180d : name.equals("SelectorSwitchModule") ? 1 / 112d :
                        name.equals("SelectorRodModule") ? 1 / 90d : name.equals("HandleSwitchModule") ? 1 / 180d : vertical() ? 15d / (name.equals("ThrottleQuadrantModule") ? 300 : 180) : 1;
                x += (vertical() ? -pitch : yaw) * scale;
                if (name.contains("Selector")) {
                    double count = max(module) + 1;
                    // Selectors wrap instead of clamping: with max 4, count is 5, and x -0.5
                    // becomes 4.5; the double modulo keeps negatives positive.
                    x = (x % count + count) % count;
                } else x = Math.clamp(x, min(module), max(module));
            }
            state.putDouble("x", x);
            state.putDouble("y", y);
            write(module, player, x, y, trigger);
        }
        /**
         * First format: the wheel sends sign times 10001 plus magnitude times 10000, so x -0.5
         * gives -15001 and 0 gives 10001; xy controls send hundredths, the scroll wheel
         * fifteenths, the handle switch 15 or 0, others the rounded x.
         */
        void write(Module module, ServerPlayer player, double x, double y, boolean trigger) {
            if (extra) {
                int value = (int) Math.round(x);
                if (wheel()) value = (x < 0 ? -1 : 1) * (10001 + (int) Math.round(Math.abs(x) * 10000));
                else if (xy() || name.equals("ScrollWheelModule")) value = (int) Math.round(x * (name.equals("ScrollWheelModule") ? 15 : 100));
                else if (name.equals("HandleSwitchModule")) value = x >= 0.5 ? 15 : 0;
                // Selector values are wrapped again with floorMod, since rounding can reach the
                // count: 4.6 rounds to 5, which for max 4 becomes 0.
                if (wheel()) legacy(module, player, value, trigger ? 1 : 0);
                else if (name.equals("YokeModule")) legacy(module, player, value, (int) Math.round(y * 100), trigger ? 1 : 0);
                else if (xy()) legacy(module, player, value, (int) Math.round(y * 100));
                else legacy(module, player, name.contains("Selector") ? Math.floorMod(value, (int) max(module) + 1) : value);
            } else {
                // Second format: the gearshift sends float x and y, the small switch a y of -100,
                // 0 or 100, the rest an int angle or signal; the dial snaps to multiples of 60, so
                // 89 becomes 60.
                CompoundTag tag = new CompoundTag();
                if (name.equals("GearshiftLeverModule")) { tag.putFloat("x", (float) x); tag.putFloat("y", (float) y); }
                else if (name.equals("SmallSwitchModule")) tag.putFloat("y", Math.round(x) * 100);
                else tag.putInt(vertical() ? "signal" : "angle", name.equals("DialModule") ? (int) Math.round(x / 60) * 60 : (int) Math.round(x));
                send(module, player, tag);
            }
        }
        /**
         * The gauge comes from the module's saved state, not the capture state; the scroll wheel's
         * stored position is divided by 15 back into the units its x uses.
         */
        @Override public CompoundTag feedback(Module module) {
            CompoundTag tag = saved(module);
            double x = field().equals("active") ? (tag.getBoolean("active") ? 1 : 0) : tag.getDouble(field());
            if (name.equals("ScrollWheelModule")) x /= 15;
            double y = tag.getDouble(name.equals("YokeModule") ? "stick_y" : name.equals("GearshiftLeverModule") ? "handleY" : "y");
            return KeyboardAdapters.gauge(x, y, min(module), max(module), xy() ? "xy" : vertical() ? "vertical" : "horizontal");
        }
        @Override public void endMouse(Module module, ServerPlayer player, CompoundTag state) {
            // On release the wheel rewrites its saved position with trigger off and starts its
            // return; other spring controls are zeroed in state and on the module, and non-spring
            // controls keep their last value.
            if (wheel()) { write(module, player, saved(module).getDouble("wheel_x"), 0, false); WheelReturn.start(module); }
            else if (spring()) { state.putDouble("x", 0); state.putDouble("y", 0); write(module, player, 0, 0, false); }
        }
        @Override public void apply(Module module, ServerPlayer player, Set<String> pressed, Set<String> previous, long tick) {
            // A held grab key means the mouse path owns the module, so keys are ignored.
            if (pressed.contains("grab")) return;
            // Opposing keys cancel: positive and negative together give 0.
            int direction = (pressed.contains("positive") ? 1 : 0) - (pressed.contains("negative") ? 1 : 0);
            int verticalDirection = (pressed.contains("down") ? 1 : 0) - (pressed.contains("up") ? 1 : 0);
            if (wheel()) {
                if (direction != 0) {
                    WheelReturn.cancel(module);
                    // Each call nudges the wheel 0.065 from its saved position, so about 16 calls
                    // reach full lock from centre.
                    double x = Math.clamp(saved(module).getDouble("wheel_x") + direction * 0.065, -1, 1);
                    write(module, player, x, 0, pressed.contains("trigger"));
                } else if (pressed.contains("trigger")) {
                    WheelReturn.cancel(module);
                    write(module, player, saved(module).getDouble("wheel_x"), 0, true);
                } else WheelReturn.start(module);
                return;
            }
            if (direction == 0 && verticalDirection == 0 && !pressed.contains("trigger")) {
                // Recentres only when the previous set held some key, so release writes 0 once
                // rather than every tick.
                if (spring() && !previous.isEmpty()) write(module, player, 0, 0, false);
                return;
            }
            // Keys reuse the mouse path as a 3-degree movement. For vertical modules it is pitch
            // with the sign flipped so "positive" raises the value: a lever at 15/180 moves 0.25
            // per call. Like a mouse capture, the unrounded state is kept while keys stay held.
            if (previous.isEmpty() || previous.contains("grab")) KEYS.remove(module);
            CompoundTag state = KEYS.computeIfAbsent(module, this::beginMouse);
            moveMouse(module, player, state, vertical() ? 0 : direction * 3, vertical() ? -direction * 3 : verticalDirection * 3, pressed.contains("trigger"));
        }
    }
}
