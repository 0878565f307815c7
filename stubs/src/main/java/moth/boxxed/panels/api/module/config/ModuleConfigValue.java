// Stand-in for Dash Panels' ModuleConfigValue: one named, saved setting of a module.
package moth.boxxed.panels.api.module.config;

import java.util.function.Function;

import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;

import org.apache.commons.lang3.IntegerRange;

/** T is the value type, C the tag type it is saved as. */
public class ModuleConfigValue<T, C extends Tag> {
    private final String id;
    private final Function<T, C> write;
    private final Function<C, T> read;
    private T value;

    public ModuleConfigValue(String id, T value, Function<T, C> write, Function<C, T> read) {
        this.id = id;
        this.value = value;
        this.write = write;
        this.read = read;
    }

    public static ModuleConfigValue<Integer, IntTag> integer(String id, int value) {
        return new ModuleConfigValue<>(id, value, IntTag::valueOf, IntTag::getAsInt);
    }

    public static ModuleConfigValue<IntegerRange, IntArrayTag> range(String id, int min, int max) {
        return new ModuleConfigValue<>(id, IntegerRange.of(min, max),
                r -> new IntArrayTag(new int[] {r.getMinimum(), r.getMaximum()}),
                t -> IntegerRange.of(t.getAsIntArray()[0], t.getAsIntArray()[1]));
    }

    public String getId() { return id; }
    public T get() { return value; }

    public C save() { return write.apply(value); }

    @SuppressWarnings("unchecked")
    public void load(Tag tag) { value = read.apply((C) tag); }
}
