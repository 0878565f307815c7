/*
 * Exposes a panel block entity to ComputerCraft as a peripheral of type control_panel, with
 * dashpanels_ultra as an extra type. Every Lua function runs on the main thread and first resolves
 * the panel's module network through RemoteGraph, rebuilding it if the panel has none. It then
 * walks the modules of the network's members. A module is named either by its key or by an address
 * of member id and key. listModules produces those addresses, and the getters turn them into
 * ModuleLua wrappers.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.api.lua.IDynamicLuaObject;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;

import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SignalLinks;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.server.level.ServerLevel;

public final class UltraPanelPeripheral implements IPeripheral {
    private final AbstractPanelBlockEntity panel;

    public UltraPanelPeripheral(AbstractPanelBlockEntity panel) { this.panel = panel; }

    @Override public String getType() { return "control_panel"; }

    @Override public Set<String> getAdditionalTypes() {
        return Set.of("dashpanels_ultra");
    }

    @Override public Object getTarget() { return panel; }

    /**
     * Equal only when both wrap the same panel instance.
     */
    @Override public boolean equals(IPeripheral other) {
        return other instanceof UltraPanelPeripheral p && p.panel == panel;
    }

    /**
     * Throws when the panel is removed or has no level. It registers the panel and rebuilds the
     * graph if no network exists yet. If there is still none, it falls back to a list holding only
     * the panel; otherwise it returns a copy of the network's members.
     */
    private List<ModulesNetworkMember> members() throws LuaException {
        if (panel.isRemoved() || panel.getLevel() == null) throw new LuaException("Panel is unavailable");
        RemoteGraph.register(panel);
        if (panel.getOrCreate() == null)
            RemoteGraph.rebuild((ServerLevel) panel.getLevel());
        return panel.getOrCreate() == null ? List.of(panel) : new ArrayList<>(panel.getOrCreate().members);
    }

    @LuaFunction(mainThread = true) public final String getNetwork() throws LuaException {
        // Called only for its availability check and graph registration; the result is not used.
        members();
        return panel.network.toString();
    }

    @LuaFunction(mainThread = true) public final List<Map<String, Object>> listModules() throws LuaException {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (ModulesNetworkMember member : members()) {
            // Removed members and members in unloaded chunks are skipped, so their modules are
            // neither listed nor resolvable.
            if (member.isRemoved() || member.chunkUnloaded) continue;
            for (var entry : member.getModules().entrySet()) {
                Module m = entry.getValue();
                var info = new LinkedHashMap<String, Object>();
                info.put("name", entry.getKey());
                info.put("address", RemoteGraph.id(member) + "/" + entry.getKey());
                info.put("type", ModuleType.getKey(m.type).toString());
                info.put("channels", SignalLinks.channels(m));
                info.put("input", SignalLinks.input(m));
                info.put("output", SignalLinks.output(m));
                // The face entry is added only for UltraPanelBlockEntity members.
                if (member instanceof UltraPanelBlockEntity ultra)
                    info.put("face", ultra.face(m).getName());
                result.add(info);
            }
        }
        return result;
    }

    @LuaFunction(mainThread = true) public final IDynamicLuaObject getModule(String name) throws LuaException {
        Module found = null;
        for (ModulesNetworkMember member : members()) {
            if (member.isRemoved() || member.chunkUnloaded) continue;
            for (var entry : member.getModules().entrySet()) {
                // Matches either the bare key or the member-qualified address. The loop keeps
                // going after a match, so a second match anywhere raises the ambiguity error
                // instead of returning the first.
                if (!(name.equals(entry.getKey()) || name.equals(RemoteGraph.id(member) + "/" + entry.getKey()))) continue;
                if (found != null) throw new LuaException("Ambiguous name; use the address from listModules()");
                found = entry.getValue();
            }
        }
        if (found == null) throw new LuaException("No module: " + name);
        return new ModuleLua(found);
    }

    @LuaFunction(mainThread = true) public final List<IDynamicLuaObject> getModules() throws LuaException {
        ArrayList<IDynamicLuaObject> list = new ArrayList<>();
        // Each listed address is resolved again through getModule, which walks the network a
        // second time.
        for (Map<String, Object> info : listModules()) list.add(getModule((String) info.get("address")));
        return list;
    }

    @LuaFunction(mainThread = true) public final List<IDynamicLuaObject> getModulesOfType(String type) throws LuaException {
        ArrayList<IDynamicLuaObject> list = new ArrayList<>();
        // Accepts a full namespaced key or only the part after the colon. For example, "button"
        // matches "x:button".
        for (Map<String, Object> info : listModules())
            if (info.get("type").equals(type) || info.get("type").toString().endsWith(":" + type))
                list.add(getModule((String) info.get("address")));
        return list;
    }

    @LuaFunction(mainThread = true) public final List<String> getAllModuleTypes() {
        // Lists every registered module type, whether or not it is present on this network.
        return ModulesRegistry.MODULE_REGISTRY.keySet().stream().map(Object::toString).toList();
    }
}
