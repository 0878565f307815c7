/*
 * Machine module of a caller-chosen kind that also takes the panel input interface.
 */
package dev.ralvebex.module;

import moth.boxxed.panels.api.module.io.IInput;

public final class AnalogMachineModule extends MachineModule implements IInput {
    public AnalogMachineModule(UltraModules.Kind kind, int x, int y) { super(kind, x, y); }
}
