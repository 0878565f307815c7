// Stand-in for Dash Panels' IModuleArguments: the arguments of a Lua call on a module.
package moth.boxxed.panels.compat.computercraft;

public interface IModuleArguments {
    int count();

    Object get(int index);
}
