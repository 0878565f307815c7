/*
 * Models a centred aircraft lever whose signal is held in 1 to 15, with 8 as neutral. It splits
 * that signal into two analog outputs, "+" for deflection above the middle and "-" for deflection
 * below it. On the client, each tick eases a display angle toward the tilt for the current signal,
 * and angle(partial) interpolates between the last two ticks for rendering.
 */
package dev.ralvebex.module;

import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IMultiInput;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class AircraftLeverModule extends MachineModule implements IMultiInput {
    private float previousAngle, angle;
    private boolean initialized;

    public AircraftLeverModule(int x, int y) { super(UltraModules.Kind.AIRCRAFT_LEVER, x, y); signal(8); }

    /** Никогда не равен нулю: 8 — середина. */
    @Override public void signal(int value) { super.signal(Math.clamp(value, 1, 15)); }

    @Override public int getAnalog() { return Math.clamp(super.getAnalog(), 1, 15); }

    /**
     * Maps a distance from the middle (1 to 7) onto 1 to 15: distance 1 gives 1, 4 gives
     * 1+round(7)=8, and 7 gives 15. Zero or negative gives 0, so at most one of the two outputs is
     * nonzero.
     */
    private static int strength(int distance) {
        return distance <= 0 ? 0 : 1 + Math.round((distance - 1) * 14f / 6f);
    }

    private final AnalogResult positive = () -> strength(getAnalog() - 8);
    private final AnalogResult negative = () -> strength(8 - getAnalog());

    @Override
    public void getValues(BiConsumer<String, AnalogResult> out) {
        out.accept("+", positive);
        out.accept("-", negative);
    }

    /**
     * Signal 15 tilts to -60 degrees, 1 to +60 and 8 to 0.
     */
    public static float degrees(int signal) {
        return -60f * (Math.clamp(signal, 1, 15) - 8) / 7f;
    }

    public float angle(float partial) { return previousAngle + (angle - previousAngle) * partial; }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        super.tick(level, pos, state);
        if (level.isClientSide) {
            float target = degrees(getAnalog());
            // The first client tick snaps to the target, so the lever starts at its real position.
            if (!initialized) { previousAngle = target; angle = target; initialized = true; }
            // After that, each tick closes 35% of the remaining gap.
            previousAngle = angle; angle += (target - angle) * 0.35f;
        }
    }
}
