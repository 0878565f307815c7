/*
 * Reads a 0 to 15 signal from a ControlLeverModule or a lever-kind MachineModule and turns it into
 * a gearbox gear or a selector mode.
 */
package dev.ralvebex.gear;

import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.UltraModules;

import moth.boxxed.panels.content.modules.control_lever.ControlLeverModule;

/** Maps a plain lever's signal to gearbox gears and modes. */
public final class SignalGearLever {
    private SignalGearLever() {}

    public static boolean supported(moth.boxxed.panels.api.module.Module module) {
        return module instanceof ControlLeverModule
                || module instanceof MachineModule machine && machine.kind == UltraModules.Kind.LEVER;
    }

    public static int value(moth.boxxed.panels.api.module.Module module) {
        // Non-control-lever modules are cast to MachineModule, so callers check supported first.
        long value = module instanceof ControlLeverModule lever
                ? lever.getSignal() : ((MachineModule) module).getAnalog();
        return Math.clamp(value, 0, 15);
    }

    public static int gear(int value, int count) {
        // 0 is neutral, 1 is reverse (-1), and higher values give value - 1 capped at count, e.g.
        // 9 with count 5 gives gear 5.
        return value == 0 ? 0 : value == 1 ? -1 : Math.min(value - 1, count);
    }

    public static GearMode mode(int value) {
        // 2 to 5 select FIRST, 6 to 9 DRIVE, and 10 to 15 AUTOMATIC.
        return value == 0 ? GearMode.NEUTRAL
                : value == 1 ? GearMode.REVERSE
                : value <= 5 ? GearMode.FIRST
                : value <= 9 ? GearMode.DRIVE : GearMode.AUTOMATIC;
    }
}
