/*
 * Connects a FlightYokeModule to keyboard and mouse control. It lists the bindable actions and
 * turns key sets and mouse motion into yoke.control calls with stick x and y, roll, and a button
 * mask. A mouse session starts in beginMouse with the yoke's current x and y stored in a tag.
 * moveMouse accumulates motion into that tag, and endMouse releases the yoke. apply handles held
 * keys, and feedback reports position, roll and buttons for display.
 */
package dev.ralvebex.module;

import dev.ralvebex.control.KeyboardAdapters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class FlightYokeAdapter implements KeyboardAdapters.MouseAdapter {
    @Override public List<KeyboardAdapters.Action> actions(moth.boxxed.panels.api.module.Module module) {
        var actions = new ArrayList<>(List.of(
                new KeyboardAdapters.Action("grab", "Мышь"),
                new KeyboardAdapters.Action("left", "Наклон влево"),
                new KeyboardAdapters.Action("right", "Наклон вправо"),
                new KeyboardAdapters.Action("forward", "От себя"),
                new KeyboardAdapters.Action("back", "На себя"),
                new KeyboardAdapters.Action("roll_left", "Поворот влево"),
                new KeyboardAdapters.Action("roll_right", "Поворот вправо"),
                new KeyboardAdapters.Action("trigger", "Вращать рукоятку мышью"),
                new KeyboardAdapters.Action("center", "Центр")));
        // Adds the four yoke button actions button_1 to button_4, the same names buttons() reads
        // back.
        for (int i = 1; i <= 4; i++) actions.add(new KeyboardAdapters.Action("button_" + i, "Кнопка штурвала " + i));
        return actions;
    }

    @Override
    public CompoundTag beginMouse(moth.boxxed.panels.api.module.Module module) {
        FlightYokeModule yoke = (FlightYokeModule) module;
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", yoke.x());
        tag.putDouble("y", yoke.y());
        return tag;
    }

    @Override
    public void moveMouse(moth.boxxed.panels.api.module.Module module, ServerPlayer player, CompoundTag state, double dx, double dy, boolean trigger) {
        FlightYokeModule yoke = (FlightYokeModule) module;
        double x = state.getDouble("x"), y = state.getDouble("y"), roll = yoke.roll();
        // With the trigger held, horizontal motion turns roll and the stick stays put. With the
        // trigger held and no dx, stick and roll both stay put. 180 units of motion cover half the
        // -1 to 1 range, so dx 90 moves x by 0.5. y moves opposite to dy.
        boolean rolling = trigger && dx != 0;
        if (rolling) roll = Math.clamp(roll + dx / 180.0, -1, 1);
        else if (!trigger) {
            x = Math.clamp(x + dx / 180.0, -1, 1);
            y = Math.clamp(y - dy / 180.0, -1, 1);
        }
        // If control refuses, the stored start point snaps back to the yoke's actual position, so
        // later deltas build from there.
        if (!yoke.control(player, x, y, roll, rolling, yoke.buttons())) { x = yoke.x(); y = yoke.y(); }
        state.putDouble("x", x);
        state.putDouble("y", y);
    }

    @Override
    public void endMouse(moth.boxxed.panels.api.module.Module module, ServerPlayer player, CompoundTag state) {
        ((FlightYokeModule) module).release(player);
    }

    @Override
    public CompoundTag feedback(moth.boxxed.panels.api.module.Module module) {
        FlightYokeModule yoke = (FlightYokeModule) module;
        CompoundTag tag = KeyboardAdapters.gauge(yoke.x(), yoke.y(), -1, 1, "xy");
        tag.putFloat("roll", yoke.roll());
        tag.putInt("buttons", yoke.buttons());
        return tag;
    }

    private static int buttons(java.util.Set<String> down) {
        int mask = 0;
        // button_1 to button_4 map to bits 0 to 3; for example, buttons 1 and 3 held give 0b0101 =
        // 5.
        for (int i = 0; i < 4; i++) if (down.contains("button_" + (i + 1))) mask |= 1 << i;
        return mask;
    }

    /**
     * Applies held roll keys and yoke buttons; roll only advances when advanceRoll is set.
     */
    public static void capturedKeys(FlightYokeModule yoke, ServerPlayer player, java.util.Set<String> down, boolean advanceRoll) {
        int buttons = buttons(down);
        // r is +1 for roll_right, -1 for roll_left, and 0 for both or neither.
        int r = (down.contains("roll_right") ? 1 : 0) - (down.contains("roll_left") ? 1 : 0);
        // Without a roll step, the button mask is still applied through holdButtons.
        if (r != 0 && advanceRoll) {
            yoke.control(player, yoke.x(), yoke.y(), yoke.roll() + r * 0.045, true, buttons);
        } else {
            yoke.holdButtons(player, buttons);
        }
    }

    @Override
    public void apply(moth.boxxed.panels.api.module.Module module, ServerPlayer player, java.util.Set<String> down, java.util.Set<String> old, long tick) {
        // Nothing is applied while grab is held.
        if (down.contains("grab")) return;
        FlightYokeModule yoke = (FlightYokeModule) module;
        int x = (down.contains("right") ? 1 : 0) - (down.contains("left") ? 1 : 0);
        int z = (down.contains("forward") ? 1 : 0) - (down.contains("back") ? 1 : 0);
        int r = (down.contains("roll_right") ? 1 : 0) - (down.contains("roll_left") ? 1 : 0);
        int buttons = buttons(down);
        // center recentres stick and roll but keeps the buttons. With no direction, roll or button
        // key held, the yoke is released. Otherwise each held key steps its axis by 0.045 per
        // call; for example, left plus forward moves x by -0.045 and y by +0.045.
        if (down.contains("center")) yoke.control(player, 0, 0, 0, true, buttons);
        else if (x == 0 && z == 0 && r == 0 && buttons == 0) yoke.release(player);
        else yoke.control(player, yoke.x() + x * 0.045, yoke.y() + z * 0.045, yoke.roll() + r * 0.045, r != 0, buttons);
    }
}
