// Stand-in for ComputerCraft's IArguments: the values a Lua call passed, with typed getters.
package dan200.computercraft.api.lua;

public interface IArguments {
    int count();

    Object get(int index);

    /** The Lua type name of an argument ("nil", "number", "string", "boolean", "table"). */
    String getType(int index);

    IArguments drop(int count);

    Object[] getAll();

    default double getDouble(int index) throws LuaException {
        return get(index) instanceof Number number ? number.doubleValue() : bad(index, "number");
    }

    default int getInt(int index) throws LuaException {
        // The cast truncates, so 2.7 gives 2, and NaN passes unchecked; ComputerCraft's getInt
        // raises on non-finite numbers.
        return (int) getDouble(index);
    }

    default String getString(int index) throws LuaException {
        return get(index) instanceof String string ? string : bad(index, "string");
    }

    default boolean getBoolean(int index) throws LuaException {
        return get(index) instanceof Boolean bool ? bool : bad(index, "boolean");
    }

    private <T> T bad(int index, String expected) throws LuaException {
        throw new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got " + getType(index) + ")");
    }
}
