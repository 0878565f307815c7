// Stand-in for Dash Panels' ModuleIOInfo: one signal entry of a module map.
package moth.boxxed.panels.api.module.io;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.Module;

public record ModuleIOInfo(String name, ModuleIOType type, List<String> channels) {
    /** The channel names of a multi input or output, else an empty list. */
    public static List<String> getMultiExtensionsIfAny(Module module) {
        List<String> names = new ArrayList<>();
        if (module instanceof IMultiInput in) in.getValues((name, value) -> names.add(name));
        else if (module instanceof IMultiOutput out) out.setValues((name, sink) -> names.add(name));
        return names;
    }
}
