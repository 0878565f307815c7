// Stand-in for Dash Panels' ModuleMap: the modules of a panel or network by name, in insertion order.
package moth.boxxed.panels.api.module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import moth.boxxed.panels.api.module.io.ModuleIOInfo;
import moth.boxxed.panels.api.module.io.ModuleIOType;

public class ModuleMap extends LinkedHashMap<String, Module> {
    @Override
    public Module get(Object key) { return super.get(key); }

    /** Plain lookup that never goes through get(Object). */
    public Module normalGet(String name) { return super.get(name); }

    public boolean normalContainsKey(String name) { return super.containsKey(name); }

    /** Moves the module to the new key; false when the old name is absent or the new one taken. */
    public boolean rename(String oldName, String newName) {
        if (!super.containsKey(oldName) || super.containsKey(newName)) return false;
        Module module = remove(oldName);
        module.setName(newName);
        put(newName, module);
        return true;
    }

    /** The modules that carry signals, with their channel names. */
    public List<ModuleIOInfo> filterIOModules() {
        List<ModuleIOInfo> list = new ArrayList<>();
        for (Map.Entry<String, Module> entry : entrySet()) {
            ModuleIOType type = ModuleIOType.decide(entry.getValue());
            if (type != null) list.add(new ModuleIOInfo(entry.getKey(), type, ModuleIOInfo.getMultiExtensionsIfAny(entry.getValue())));
        }
        return list;
    }
}
