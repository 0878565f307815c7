// Stand-in for Minecraft's StateHolder: an owner with one value per property; states are interned per combination.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    // Every state of the owner by its values, shared by all of them (set by StateDefinition).
    Map<Map<Property<?>, Comparable<?>>, S> states;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return states.get(next);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            builder.append('[');
            // Each value is printed with its toString. Minecraft prints it through
            // Property.getName(value), which gives enum values their serialized names.
            values.forEach((property, value) -> builder.append(property.getName()).append('=').append(value).append(','));
            builder.setCharAt(builder.length() - 1, ']');
        }
        return builder.toString();
    }
}
