// Stand-in for ComputerCraft's ILuaContext: lets a Lua call run work on the server thread.
package dan200.computercraft.api.lua;

/** Without a Lua VM, a context is usually {@code task -> MethodResult.of(task.execute())}. */
public interface ILuaContext {
    MethodResult executeMainThreadTask(LuaTask task) throws LuaException;

    @FunctionalInterface
    interface LuaTask {
        Object[] execute() throws LuaException;
    }
}
