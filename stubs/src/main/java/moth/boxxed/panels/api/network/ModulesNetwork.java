// Stand-in for Dash Panels' ModulesNetwork: a connected group of members and all their modules by unique name.
package moth.boxxed.panels.api.network;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;

public class ModulesNetwork {
    public UUID id = UUID.randomUUID();
    public final Set<ModulesNetworkMember> members = new LinkedHashSet<>();
    /** Every member's modules, null until compiled. */
    public ModuleMap compiledModules;

    public void compileModules() {
        ModuleMap all = new ModuleMap();
        for (ModulesNetworkMember member : members) all.putAll(member.getModules());
        compiledModules = all;
    }

    public ModuleMap getCompiledModules() { return compiledModules; }

    public boolean hasMember(ModulesNetworkMember member) { return members.contains(member); }

    public void addMember(ModulesNetworkMember member) {
        members.add(member);
        member.network = id;
    }

    /** The name, or the type's path when null, numbered until no member uses it. */
    public String validateName(String name, Module.ModuleInfo module) {
        Set<String> taken = new HashSet<>();
        for (ModulesNetworkMember member : members) taken.addAll(member.getModules().keySet());
        if (name != null && !name.isEmpty() && !taken.contains(name)) return name;
        String base = name != null && !name.isEmpty() ? name : module.type() == null ? "module" : module.type().getPath();
        int i = 1;
        while (taken.contains(base + i)) i++;
        return base + i;
    }
}
