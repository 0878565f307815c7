/*
 * Maps mouse drags and held keys onto a steering wheel module, running on the server for a given
 * player. A mouse session keeps its own turn value, which starts from the wheel's turn and moves
 * with each drag. Key input nudges the wheel by a fixed step each call. Every change goes through
 * the wheel's driver claim, so only one player steers at a time.
 */
package dev.ralvebex.module;

import dev.ralvebex.control.KeyboardAdapters;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Keyboard and mouse control of a steering wheel. */
public final class SteeringAdapter implements KeyboardAdapters.MouseAdapter {
    @Override
    public List<KeyboardAdapters.Action> actions(moth.boxxed.panels.api.module.Module base) {
        // Action ids grab, negative, positive and trigger are the keys apply checks; the second
        // argument of each is a fixed escaped string.
        return List.of(
                new KeyboardAdapters.Action("grab", "\u041c\u044b\u0448\u044c"),
                new KeyboardAdapters.Action("negative", "\u0412\u043b\u0435\u0432\u043e"),
                new KeyboardAdapters.Action("positive", "\u0412\u043f\u0440\u0430\u0432\u043e"),
                new KeyboardAdapters.Action("trigger", "\u041a\u043d\u043e\u043f\u043a\u0430"));
    }

    @Override
    public CompoundTag beginMouse(moth.boxxed.panels.api.module.Module base) {
        CompoundTag session = new CompoundTag();
        // The session starts at the wheel's current turn so grabbing does not snap it.
        session.putDouble("value", ((SteeringWheelModule) base).turn());
        return session;
    }

    @Override
    public void moveMouse(moth.boxxed.panels.api.module.Module base, ServerPlayer player, CompoundTag session, double dx, double dy, boolean primary) {
        // Horizontal motion is scaled by the wheel's speed and then by 1/560 in
        // SteeringInput.move; with speed 1, a 56-unit drag adds 0.1.
        double value = Math.clamp(SteeringInput.move(session.getDouble("value"), dx * ((SteeringWheelModule) base).speed()), -1.0, 1.0);
        session.putDouble("value", value);
        // If another player holds the wheel, the session is reset to the wheel's real turn so
        // later drags continue from there.
        if (!((SteeringWheelModule) base).controlledSteer(player, value, primary)) {
            session.putDouble("value", ((SteeringWheelModule) base).turn());
        }
    }

    @Override
    public void endMouse(moth.boxxed.panels.api.module.Module base, ServerPlayer player, CompoundTag session) {
        ((SteeringWheelModule) base).controlledRelease(player);
    }

    /** Feedback gauge for the magnitude of the wheel's turn, with the signed turn attached. */
    public static CompoundTag wheelGauge(double turn) {
        // Reports the unsigned magnitude, so full left and full right both read 1.0.
        CompoundTag feedback = KeyboardAdapters.gauge(Math.abs(turn), 0.0, 0.0, 1.0, "steering");
        feedback.putDouble("turn", turn);
        return feedback;
    }

    @Override
    public CompoundTag feedback(moth.boxxed.panels.api.module.Module base) {
        return wheelGauge(((SteeringWheelModule) base).turn());
    }

    @Override
    public void apply(moth.boxxed.panels.api.module.Module base, ServerPlayer p, Set<String> down, Set<String> edge, long tick) {
        // While grab is held the mouse path steers, so key handling stands aside.
        if (down.contains("grab")) return;
        SteeringWheelModule wheel = (SteeringWheelModule) base;
        // Holding both directions keeps the wheel where it is instead of releasing it.
        int direction = (down.contains("positive") ? 1 : 0) - (down.contains("negative") ? 1 : 0);
        // Releases only when no key is held; with both directions held, direction is 0 but the
        // wheel is steered to its own turn, which keeps it in place.
        boolean release = direction == 0 && !down.contains("trigger") && (!down.contains("positive") || !down.contains("negative"));
        if (release) {
            wheel.controlledRelease(p);
        } else {
            // Each call moves the turn by 0.04 times speed, for example 0.08 at speed 2; steer
            // clamps the result to -1..1.
            wheel.controlledSteer(p, wheel.turn() + direction * SteeringInput.KEY_STEP * wheel.speed(), down.contains("trigger"));
        }
    }
}
