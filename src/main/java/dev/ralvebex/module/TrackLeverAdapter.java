/*
 * Turns keyboard and mouse control of a track control lever into lever signals: keys step it
 * between notches, and a vertical mouse drag moves a normalized value whose sign, outside a dead
 * zone, picks full forward or reverse.
 */
package dev.ralvebex.module;

import dev.ralvebex.control.KeyboardAdapters;

import java.util.List;
import java.util.Set;

import moth.boxxed.panels.api.module.Module;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class TrackLeverAdapter implements KeyboardAdapters.MouseAdapter {
    @Override
    public List<KeyboardAdapters.Action> actions(Module module) {
        return List.of(
                new KeyboardAdapters.Action("grab", "Мышь"),
                new KeyboardAdapters.Action("positive", "Вперёд"),
                new KeyboardAdapters.Action("negative", "Назад"),
                new KeyboardAdapters.Action("neutral", "Нейтраль"));
    }

    @Override
    public CompoundTag beginMouse(Module module) {
        CompoundTag state = new CompoundTag();
        // The drag starts from the current position scaled to -1..1.
        state.putDouble("value", ((TrackControlLeverModule) module).getAnalog() / 15.0);
        return state;
    }

    @Override
    public void moveMouse(Module module, ServerPlayer player, CompoundTag state, double dx, double dy, boolean trigger) {
        if (!Double.isFinite(dy)) return;
        // Upward motion (negative dy) raises the value, and 45 units of dy span one full unit;
        // from 0, a dy of -20 gives 0.44, which fromMouse turns into 15, while anything within
        // ±0.25 stays neutral.
        double value = Math.clamp(state.getDouble("value") - dy / 45.0, -1, 1);
        state.putDouble("value", value);
        ((TrackControlLeverModule) module).signal(TrackLeverLogic.fromMouse(value));
    }

    @Override public void endMouse(Module module, ServerPlayer player, CompoundTag state) {
    }

    @Override
    public CompoundTag feedback(Module module) {
        return KeyboardAdapters.gauge(((TrackControlLeverModule) module).getAnalog(), 0, -15, 15, "vertical");
    }

    @Override
    public void apply(Module module, ServerPlayer player, Set<String> held, Set<String> previous, long time) {
        TrackControlLeverModule lever = (TrackControlLeverModule) module;
        lever.signal(TrackLeverLogic.keys(lever.getAnalog(), held, previous));
    }
}
