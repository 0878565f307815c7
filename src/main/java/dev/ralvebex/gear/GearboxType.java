/*
 * Lists the three gearbox styles, with lowercase ids used in NBT and messages. read falls back to
 * SELECTOR for any unmatched id. next cycles in declaration order, wrapping from H_PATTERN to
 * SELECTOR.
 */
package dev.ralvebex.gear;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum GearboxType {
    SELECTOR, SEQUENTIAL, H_PATTERN;

    public String id() { return name().toLowerCase(Locale.ROOT); }

    public static GearboxType read(String id) {
        for (GearboxType value : values()) if (value.id().equals(id)) return value;
        return SELECTOR;
    }

    public GearboxType next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public Component label() {
        // Builds a translation key such as gearbox.dashpanels_ultra.type.h_pattern.
        return Component.translatable("gearbox.dashpanels_ultra.type." + id());
    }
}
