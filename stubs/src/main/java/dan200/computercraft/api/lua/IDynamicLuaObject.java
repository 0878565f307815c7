// Stand-in for ComputerCraft's IDynamicLuaObject: a Lua value whose methods are listed by name and called by index.
package dan200.computercraft.api.lua;

public interface IDynamicLuaObject {
    String[] getMethodNames();

    MethodResult callMethod(ILuaContext context, int method, IArguments arguments) throws LuaException;
}
