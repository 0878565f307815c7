// Stand-in for Dash Panels' ModuleIOType: how a module connects to signals.
package moth.boxxed.panels.api.module.io;

import moth.boxxed.panels.api.module.Module;

public enum ModuleIOType {
    INPUT, MULTI_INPUT, OUTPUT, MULTI_OUTPUT;

    /** A single input wins over channels; null for modules without signals. */
    public static ModuleIOType decide(Module module) {
        if (module instanceof IInput) return INPUT;
        if (module instanceof IMultiInput) return MULTI_INPUT;
        if (module instanceof IOutput) return OUTPUT;
        if (module instanceof IMultiOutput) return MULTI_OUTPUT;
        return null;
    }
}
