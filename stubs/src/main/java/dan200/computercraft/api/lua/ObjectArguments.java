// Stand-in for ComputerCraft's ObjectArguments: IArguments over a plain array; missing values read as nil.
package dan200.computercraft.api.lua;

import java.util.Arrays;
import java.util.Map;

public final class ObjectArguments implements IArguments {
    private final Object[] values;

    public ObjectArguments(Object... values) {
        this.values = values.clone();
    }

    @Override public int count() { return values.length; }

    @Override public Object get(int index) {
        return index >= 0 && index < values.length ? values[index] : null;
    }

    @Override public String getType(int index) {
        Object value = get(index);
        return value == null ? "nil" : value instanceof Boolean ? "boolean" : value instanceof Number ? "number"
                : value instanceof String ? "string" : value instanceof Map ? "table" : "userdata";
    }

    @Override public ObjectArguments drop(int count) {
        // A count at or past the end gives no arguments, as in ComputerCraft, but a negative count
        // throws from copyOfRange.
        return new ObjectArguments(Arrays.copyOfRange(values, Math.min(count, values.length), values.length));
    }

    @Override public Object[] getAll() { return values.clone(); }
}
