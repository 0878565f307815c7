/*
 * Exposes one panel module to ComputerCraft Lua as a dynamic object. The constructor keeps only
 * the server level, the panel's network id, the module name and a snapshot of method names built
 * by methods(). Each call runs on the main thread. It finds the module again by panel id and name,
 * rebuilds its method map and runs the entry under the name that the Lua index picks. Calls whose
 * names do not start with "get" or "is" then mark the panel's block entity changed.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IDynamicLuaObject;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.lua.ObjectArguments;

import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SignalLinks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.module.io.IMultiOutput;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.compat.computercraft.IModuleArguments;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject.ReturnMethod;

import net.minecraft.server.level.ServerLevel;

final class ModuleLua implements IDynamicLuaObject {
    private final ServerLevel level;
    private final UUID panel;
    private final String name;
    private final String[] names;

    ModuleLua(Module module) {
        level = (ServerLevel) module.parentBlockEntity.getLevel();
        panel = RemoteGraph.id(module.parentBlockEntity);
        name = module.getName();
        // The names are fixed here, so a Lua method index always means the same name; if a later
        // rebuild lacks that name, the call fails with "Method is unavailable".
        names = methods(module).keySet().toArray(String[]::new);
    }

    /**
     * Insertion order is kept: the module's own methods come first, then its defaults, which are
     * given a list of the names already present. getName and getType are added only if absent.
     * getSignals and getSignal always replace any module entry, and setSignal is added only when
     * SignalLinks reports an output.
     */
    private static LinkedHashMap<String, ReturnMethod<?>> methods(Module module) {
        var map = new LinkedHashMap<String, ReturnMethod<?>>();
        if (module instanceof IModuleLuaObject object) {
            object.getMethods(map::put);
            object.getDefaultMethods(new ArrayList<>(map.keySet()), map::put);
        }

        map.putIfAbsent("getName", __ -> module.getName());
        map.putIfAbsent("getType", __ -> ModuleType.getKey(module.type).toString());
        // A single input is reported under "value", and a multi-input adds one entry per named
        // value, so a module that is both can have "value" overwritten. A module that is neither
        // returns an empty map.
        map.put("getSignals", args -> {
            var signals = new LinkedHashMap<String, Integer>();
            if (module instanceof IInput input)
                signals.put("value", input.getAnalog());
            if (module instanceof IMultiInput input)
                input.getValues((s, i) -> signals.put(s, i.getAnalog()));
            return signals;
        });
        // The first argument is used as a signal name only when it is a string; any other or
        // missing argument passes "" instead.
        map.put("getSignal", args -> SignalLinks.signal(
            module,
            args.count() > 0 && args.get(0) instanceof String s ? s : ""));

        if (SignalLinks.output(module))
            map.put("setSignal", args -> {
                // Accepts only a finite number from 0 to 15. NaN, infinities, -0.5 and 16 return
                // false, while 7.9 passes and is truncated by intValue() to 7.
                if (args.count() >= 1
                    && args.get(0) instanceof Number signal && Double.isFinite(signal.doubleValue())
                    && !(signal.doubleValue() < 0) && !(signal.doubleValue() > 0xF)) {
                    if (module instanceof IOutput output)
                        output.setAnalog(signal.intValue());
                    else if (module instanceof IMultiOutput output)
                        output.setValues((s, o) -> {
                            // With a second argument, only the output whose name equals it is set;
                            // without one, every output of the module gets the value.
                            if (args.count() < 2 || s.equals(args.get(1)))
                                o.setAnalog(signal.intValue());
                        });
                    // Returns true for any accepted number, even when the module is neither kind
                    // of output and nothing is written.
                    return true;
                }
                return false;
            });

        return map;
    }

    @Override
    public String[] getMethodNames() {
        return names.clone();
    }

    @Override
    public MethodResult callMethod(ILuaContext context, int method, IArguments luaArgs)
            throws LuaException {
        // The index comes from Lua and is checked against the name snapshot before any lookup.
        if (method < 0 || method >= names.length)
            throw new LuaException("Unknown method");

        // The arguments are wrapped before the main-thread task is queued, and the task uses only
        // this wrapper, never luaArgs.
        var args = new ObjectArguments(luaArgs.getAll());
        String methodName = names[method];
        // The module is looked up again on the main thread, since it may have been removed meanwhile
        return context.executeMainThreadTask(() -> {
            var panel = RemoteGraph.resolve(level, this.panel);
            var module = panel == null ? null : panel.getModules().normalGet(name);
            if (module == null)
                throw new LuaException("Module was removed or unloaded");

            // The map is rebuilt on every call, so a method that has since become unavailable,
            // such as setSignal, is rejected here.
            var m = methods(module).get(methodName);
            if (m == null)
                throw new LuaException("Method is unavailable");
            var result = m.get(new IModuleArguments() {
                @Override
                public int count() {
                    return args.count();
                }

                @Override
                public Object get(int index) {
                    // An index out of range yields null instead of throwing.
                    return index >= 0 && index < args.count() ? args.get(index) : null;
                }

                public String getType(int index) {
                    return args.getType(index);
                }

                // The view returned here reports null for any argument whose read throws a
                // RuntimeException, and dropping from it again throws
                // UnsupportedOperationException.
                public IModuleArguments drop(int drop) {
                    IArguments dropped = args.drop(drop);
                    return new IModuleArguments() {
                        @Override
                        public int count() {
                            return dropped.count();
                        }

                        @Override
                        public Object get(int index) {
                            try {
                                return dropped.get(index);
                            } catch (RuntimeException e) {
                                return null;
                            }
                        }

                        public String getType(int index) {
                            return dropped.getType(index);
                        }

                        public IModuleArguments drop(int by) {
                            throw new UnsupportedOperationException();
                        }
                    };
                }
            });

            // Anything other than a getter may have changed the module's state
            if (!methodName.startsWith("get") && !methodName.startsWith("is")) {
                module.parentBlockEntity.setChanged();
                module.parentBlockEntity.blockChanged();
            }
            // The module method's result is returned to Lua as a single value.
            return new Object[] {result};
        });
    }
}
