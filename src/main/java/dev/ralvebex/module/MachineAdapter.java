/*
 * Translates mouse drags and three keyboard actions into a machine module's 0–15 signal; valves
 * are turned instead of set. A drag starts with beginMouse storing the signal as a fraction in the
 * state tag, moveMouse updates that fraction and the signal, and endMouse releases. feedback
 * reports a gauge for display, and apply handles held keys on each call.
 */
package dev.ralvebex.module;

import dev.ralvebex.control.KeyboardAdapters.Action;
import dev.ralvebex.control.KeyboardAdapters.MouseAdapter;

import java.util.List;
import java.util.Set;

import moth.boxxed.panels.api.module.Module;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import static dev.ralvebex.control.KeyboardAdapters.gauge;

public final class MachineAdapter implements MouseAdapter {
	@Override public List<Action> actions(Module module) {
		return List.of(
				new Action("grab", "Мышь"),
				new Action("negative", module instanceof ValveModule ? "Против часовой" : "Уменьшить"),
				new Action("positive", module instanceof ValveModule ? "По часовой" : "Увеличить"));
	}

	@Override public CompoundTag beginMouse(Module module) {
		var state = new CompoundTag();
		// Stored as a fraction from 0 to 1 so that small drags add up between signal steps; signal
		// 9 starts at 0.6.
		state.putDouble("value", ((MachineModule) module).getAnalog() / 15.0);
		return state;
	}

	@Override public void moveMouse(Module module, ServerPlayer player, CompoundTag state, double dx, double dy, boolean trigger) {
		var machine = (MachineModule) module;
		if (machine instanceof ValveModule valve) {
			if (dx != 0) valve.turnBy(dx);
			return;
		}
		double next = Math.clamp(
				state.getDouble("value") + (machine.kind.rotary() ? dx / 180.0 : -dy / 180.0), 0, 1);
		state.putDouble("value", next);
		machine.humanSignal((int) Math.round(next * 15));
	}

	@Override public void endMouse(Module module, ServerPlayer player, CompoundTag state) {
		var machine = (MachineModule) module;
		// Valves stop turning and pedals spring back to zero when the drag ends; other machines
		// keep their last value.
		if (machine instanceof ValveModule valve) valve.stopTurning();
		else if (machine.kind.pedal()) machine.humanSignal(0);
	}

	@Override public CompoundTag feedback(Module module) {
		var machine = (MachineModule) module;
		if (machine instanceof ValveModule valve)
			return gauge(valve.phase(), 0, 0, 360, "horizontal");
		return gauge(machine.getAnalog(), 0, 0, 15, machine.kind.rotary() ? "horizontal" : "vertical");
	}

	@Override public void apply(Module module, ServerPlayer player, Set<String> active, Set<String> previous, long time) {
		var machine = (MachineModule) module;
		// While grab is held the mouse drives the machine, so keys are ignored; holding both
		// direction keys cancels to zero.
		if (active.contains("grab")) return;
		int direction = (active.contains("positive") ? 1 : 0) - (active.contains("negative") ? 1 : 0);
		if (machine instanceof ValveModule valve) {
			// Each call with a key held turns a valve by 9 in that direction.
			if (direction != 0) valve.turnBy(direction * 9);
			else valve.stopTurning();
			return;
		}
		// Non-pedal machines step by one per call and are clamped to 0–15 by signal. Pedals jump
		// to 15 or 0, and drop to 0 once keys are released after a call that had actions.
		if (direction != 0)
			machine.humanSignal(machine.kind.pedal() ? (direction > 0 ? 15 : 0) : machine.getAnalog() + direction);
		else if (machine.kind.pedal() && !previous.isEmpty()) machine.humanSignal(0);
	}
}
