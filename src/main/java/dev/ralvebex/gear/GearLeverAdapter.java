/*
 * Turns player input into gear-lever moves for sequential, H-pattern and selector gearboxes.
 * Keyboard actions in apply fire on the tick a key goes down, while a mouse drag runs beginMouse,
 * then repeated moveMouse calls, then endMouse. The drag keeps its cursor, latch, travel and slack
 * in the CompoundTag state passed between calls, and it mirrors the cursor onto the lever. The
 * stored type lets moveMouse rebuild that state when the lever's gearbox type changes. apply and
 * moveMouse check ClutchInterlocks.permits first and, while blocked, only raise a clutch warning.
 */
package dev.ralvebex.gear;

import dev.ralvebex.control.KeyboardAdapters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import moth.boxxed.panels.api.module.Module;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Ввод коробки: дискретные переключения — с клавиатуры, плавное движение — мышью. */
public final class GearLeverAdapter implements KeyboardAdapters.MouseAdapter {
    @Override
    public List<KeyboardAdapters.Action> actions(Module module) {
        var actions = new ArrayList<KeyboardAdapters.Action>();
        actions.add(new KeyboardAdapters.Action("grab", "КПП"));
        if (((GearLeverModule) module).gearboxType() != GearboxType.SELECTOR) {
            // Последовательная и H-коробка имеют одинаковые дискретные команды с клавиатуры:
            // +/− меняют передачу на ступень, «нейтраль» выключает передачу.
            actions.add(new KeyboardAdapters.Action("shift_up", "Передача +"));
            actions.add(new KeyboardAdapters.Action("shift_down", "Передача −"));
            actions.add(new KeyboardAdapters.Action("neutral", "Нейтраль"));
            return actions;
        }
        // A selector gets one action per mode, keyed by the mode id that apply matches.
        for (GearMode mode : GearMode.values())
            actions.add(new KeyboardAdapters.Action(mode.id(), mode.title));
        return actions;
    }

    @Override
    public void apply(Module module, ServerPlayer player, Set<String> down, Set<String> previous, long tick) {
        GearLeverModule lever = (GearLeverModule) module;
        if (!ClutchInterlocks.permits(lever)) {
            // Предупреждаем только при нажатии действия, отличного от захвата.
            if (down.stream().anyMatch(action -> !action.equals("grab"))) lever.clutchWarning(true);
            return;
        }
        if (lever.gearboxType() != GearboxType.SELECTOR) {
            for (String key : List.of("shift_up", "shift_down", "neutral")) {
                // A key counts only on the tick it goes down, and only the first such key in list
                // order is handled.
                if (down.contains(key) && !previous.contains(key)) {
                    if (key.equals("neutral")) {
                        lever.selectManualGear(0);
                    } else if (lever.gearboxType() == GearboxType.SEQUENTIAL) {
                        lever.shift(key.equals("shift_up") ? 1 : -1);
                    } else {
                        // Example: from neutral, shift_down clamps 0-1 to -1, which is reverse;
                        // from the top gear, shift_up stays at gearCount. If leaving the current
                        // gear fails, no new gear is tried.
                        int gear = Math.clamp(lever.manualGear()
                                + (key.equals("shift_up") ? 1 : -1), -1, lever.gearCount());
                        // Через нейтраль, а не напрямую
                        if (lever.selectManualGear(0)) lever.selectManualGear(gear);
                    }
                    break;
                }
            }
            return;
        }
        // Selector keys set the mode directly, without the commit step that endMouse performs.
        for (GearMode mode : GearMode.values()) {
            if (down.contains(mode.id()) && !previous.contains(mode.id())) {
                lever.setMode(mode);
                break;
            }
        }
    }

    @Override
    public CompoundTag beginMouse(Module module) {
        GearLeverModule lever = (GearLeverModule) module;
        var tag = new CompoundTag();
        if (lever.gearboxType() == GearboxType.H_PATTERN) {
            // The stored cursor is kept only if it agrees with the engaged gear: inside the ±0.2
            // corridor for neutral, or outside it over the cell whose gear equals manualGear.
            // Otherwise the cursor snaps to the layout position of that gear.
            boolean coherent = lever.hasCursor() && (lever.manualGear() == 0
                    ? Math.abs(lever.cursorY()) <= 0.2
                    : Math.abs(lever.cursorY()) > 0.2 && GearLayout.gear((int) Math.rint(lever.cursorX()),
                    lever.cursorY() < 0 ? -1 : 1, lever.gearCount()) == lever.manualGear());
            tag.putDouble("x", coherent ? lever.cursorX() : GearLayout.x(lever.manualGear(), lever.gearCount()));
            tag.putDouble("y", coherent ? lever.cursorY() : GearLayout.y(lever.manualGear()));
        } else if (lever.gearboxType() == GearboxType.SELECTOR) {
            tag.putDouble("x", lever.mode().x);
            tag.putDouble("y", lever.mode().y);
        }
        // The recorded type lets moveMouse detect a gearbox change mid-drag.
        tag.putString("type", lever.gearboxType().id());
        // Свободный ход сбрасывается, курсор встаёт в начальное положение.
        lever.cursorSlack(0, 0);
        // A sequential lever writes no x or y, so these reads return the tag's default for absent
        // keys.
        lever.cursor(tag.getDouble("x"), tag.getDouble("y"));
        return tag;
    }

    @Override
    public void moveMouse(Module module, ServerPlayer player, CompoundTag state, double yaw, double pitch, boolean trigger) {
        GearLeverModule lever = (GearLeverModule) module;
        if (!ClutchInterlocks.permits(lever)) {
            // Only real movement warns, so idle mouse ticks while blocked stay silent.
            if (yaw != 0 || pitch != 0) lever.clutchWarning(true);
            return;
        }
        // Преобладающее направление определяется до масштабирования осей.
        boolean horizontalIntent = Math.abs(yaw) >= Math.abs(pitch);
        // Pitch is scaled almost twice as hard as yaw, which is why intent is judged on the raw
        // values.
        yaw *= 0.12; pitch *= 0.22;
        // An empty or stale state is rebuilt from the lever and the latch is cleared, so a latch
        // set under another type cannot suppress a shift.
        if (!state.getString("type").equals(lever.gearboxType().id())) {
            state.merge(beginMouse(module));
            state.putBoolean("latched", false);
        }
        if (yaw == 0 && pitch == 0) return;
        // Разрешение на момент движения запоминается для endMouse.
        state.putBoolean("clutch_permitted", ClutchInterlocks.permits(lever));
        if (lever.gearboxType() == GearboxType.SEQUENTIAL) {
            double before = state.getDouble("y");
            // Example: before 0.1 with pitch/30 of -0.2 gives -0.1, a sign flip, so y snaps to 0
            // and the next move starts from neutral.
            double y = Math.clamp(before + pitch / 30D, -1, 1);
            // Переход через ноль останавливает рычаг в нейтрали.
            if (before != 0 && Math.signum(before) != Math.signum(y)) y = 0;
            state.putDouble("y", y);
            lever.cursor(0, y);
            lever.cursorSlack(0, 0);
            // При выжатом сцеплении ход копится и переключает по ступени на каждую целую единицу.
            if (ClutchInterlocks.held(lever)) {
                double travel = state.getDouble("travel") + pitch / 30D;
                // Negative travel, from pushing up, shifts up. Example: travel -2.3 gives two
                // upshifts and keeps -0.3. A single move makes at most 13 shifts, and a refused
                // shift ends the loop early.
                int shifts = Math.min(13, (int) Math.floor(Math.abs(travel)));
                for (int i = 0; i < shifts; i++) {
                    if (!lever.shift(travel < 0 ? 1 : -1)) break;
                }
                state.putDouble("travel", travel - Math.copySign(shifts, travel));
            } else {
                state.putDouble("travel", 0);
                // Защёлка: одно отклонение — одно переключение; отпускается у нейтрали с гистерезисом.
                if (Math.abs(y) < 0.16) state.putBoolean("latched", false);
                // The band between 0.16 and about 0.22 acts as hysteresis: a lever hovering there
                // neither releases the latch nor fires again.
                if (!state.getBoolean("latched") && Math.abs(y) >= 0.219999999) {
                    lever.shift(y < 0 ? 1 : -1);
                    state.putBoolean("latched", true);
                }
            }
        } else if (lever.gearboxType() == GearboxType.H_PATTERN) {
            double x = state.getDouble("x");
            double y = state.getDouble("y");
            if (Math.abs(y) > 0.2) {
                // Рычаг в передаче: возврат в коридор или смена стороны сначала выключает передачу.
                double nextY = Math.clamp(y + pitch / 30D, -1, 1);
                if (Math.abs(nextY) <= 0.2 || Math.signum(y) != Math.signum(nextY)) {
                    // If the gearbox refuses neutral, y stays where it is and the lever cannot
                    // leave the gate.
                    if (lever.selectManualGear(0)) y = Math.clamp(nextY, -0.2, 0.2);
                } else {
                    y = nextY;
                }
            } else {
                // В нейтральном коридоре рычаг уходит вдоль столбца только рядом со столбцом, где есть передача.
                x = Math.clamp(x + yaw / 22.5, 0, GearLayout.columns(lever.gearCount()) - 1);
                double nextY = Math.clamp(y + pitch / 30D, -1, 1);
                double nearestColumn = Math.rint(x);
                // Leaving the corridor needs x within 0.14 of a column that has a gear on that
                // side; with 6 gears the last column has only reverse below, so pushing up there
                // stays clamped.
                if (Math.abs(nextY) <= 0.2) {
                    y = nextY;
                } else if (Math.abs(x - nearestColumn) <= 0.14
                        && GearLayout.gear((int) nearestColumn, nextY < 0 ? -1 : 1, lever.gearCount()) != 0) {
                    y = nextY;
                } else {
                    y = Math.clamp(nextY, -0.2, 0.2);
                }
            }
            // Engagement comes deeper than the gate edge, at about 0.34, and only from neutral;
            // between 0.2 and 0.34 the lever is out of the corridor with no gear selected.
            if (lever.manualGear() == 0 && Math.abs(y) >= 0.339999999) {
                int gear = GearLayout.gear((int) Math.rint(x), y < 0 ? -1 : 1, lever.gearCount());
                if (gear != 0) lever.selectManualGear(gear);
            }
            // Slack uses the final y, so it drops to zero as soon as the lever is back in the
            // corridor.
            slack(lever, state, Math.abs(y) > 0.2, yaw, pitch);
            state.putDouble("x", x);
            state.putDouble("y", y);
            lever.cursor(x, y);
        } else {
            double x = state.getDouble("x"), y = state.getDouble("y");
            // Рычаг движется по одной оси за раз; у центра ось выбирает преобладающее направление.
              if (Math.abs(x) > 0.08) {
                  x = Math.clamp(x + yaw / 30D, -1, 1);
                  // Возврат к центру или смена знака ставит рычаг в нейтраль.
                  if (Math.abs(x) < 0.08 || Math.signum(state.getDouble("x")) != Math.signum(x)) x = 0;
                  y = 0;
            } else if (Math.abs(y) > 0.08) {
                y = Math.clamp(y + pitch / 30D, -1, 1);
                if (Math.abs(y) < 0.08 || Math.signum(state.getDouble("y")) != Math.signum(y)) y = 0;
                  x = 0;
              } else if (horizontalIntent) {
                  y = 0;
                  // From the center the chosen axis restarts from this move alone, discarding any
                  // small offset left on either axis.
                  x = Math.clamp(yaw / 30D, -1, 1);
              } else {
                x = 0;
                y = Math.clamp(pitch / 30D, -1, 1);
            }
            // A selector has no slack, so slack left over from another type is cleared.
            lever.cursorSlack(0, 0);
            state.putDouble("x", x);
            state.putDouble("y", y);
            lever.cursor(x, y);
        }
    }

    private static void slack(GearLeverModule lever, CompoundTag state, boolean inGear, double yaw, double pitch) {
        // Свободный ход только поперёк и только когда рычаг в передаче.
        double sx = inGear ? Math.clamp(state.getDouble("slack_x") + yaw / 30D, -0.06, 0.06) : 0;
        double sy = 0;
        state.putDouble("slack_x", sx);
        state.putDouble("slack_y", sy);
        lever.cursorSlack(sx, sy);
    }

    public static GearMode nearest(double x, double y) {
        // Within 0.22 of the center on both axes counts as neutral; otherwise the non-neutral mode
        // at the smallest squared distance wins.
        if (Math.max(Math.abs(x), Math.abs(y)) < 0.219999999) return GearMode.NEUTRAL;
        return Arrays.stream(GearMode.values()).filter(m -> m != GearMode.NEUTRAL)
                .min(Comparator.comparingDouble(m -> Math.pow(x - m.x, 2) + Math.pow(y - m.y, 2))).orElse(GearMode.NEUTRAL);
    }

    @Override
    public void endMouse(Module module, ServerPlayer player, CompoundTag state) {
        GearLeverModule lever = (GearLeverModule) module;
        // Only selector drags whose state carries commit change the mode here; the other types act
        // during moveMouse.
        if (lever.gearboxType() == GearboxType.SELECTOR && state.getBoolean("commit")) {
            GearMode mode = nearest(state.getDouble("x"), state.getDouble("y"));
            if (mode == lever.mode()) return;
            // Режим фиксируется, если сцепление разрешало переключение во время движения или сейчас.
            lever.commitMode(mode, state.getBoolean("clutch_permitted") || ClutchInterlocks.permits(lever));
        }
    }

    @Override
    public CompoundTag feedback(Module module) {
        GearLeverModule lever = (GearLeverModule) module;
        // Feedback reads the lever's cursor and slack, not the drag state, so it shows what
        // moveMouse last mirrored.
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", "gear");
        tag.putDouble("x", lever.cursorX());
        tag.putDouble("y", lever.cursorY());
        tag.putDouble("slack_x", lever.slackX());
        tag.putDouble("slack_y", lever.slackY());
        return tag;
    }
}
