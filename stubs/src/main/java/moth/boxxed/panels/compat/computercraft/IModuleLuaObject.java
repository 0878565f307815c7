// Stand-in for Dash Panels' IModuleLuaObject: a module that offers Lua methods.
package moth.boxxed.panels.compat.computercraft;

import java.util.List;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IOutput;

public interface IModuleLuaObject {
    void getMethods(BiConsumer<String, ReturnMethod<?>> methods);

    /** Adds value accessors for single-signal modules, unless a name is already taken. */
    default void getDefaultMethods(List<String> taken, BiConsumer<String, ReturnMethod<?>> methods) {
        if (this instanceof IInput in && !taken.contains("getValue")) methods.accept("getValue", args -> in.getAnalog());
        if (this instanceof IOutput out && !taken.contains("setValue"))
            methods.accept("setValue", args -> {
                if (args.count() < 1 || !(args.get(0) instanceof Number n)) return false;
                out.setAnalog(Math.clamp(n.intValue(), 0, 15));
                return true;
            });
    }

    @FunctionalInterface
    interface ReturnMethod<T> {
        T get(IModuleArguments args);
    }
}
