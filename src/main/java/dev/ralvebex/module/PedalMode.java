/*
 * Three pedal modes, with a lenient parser and translated labels.
 */
package dev.ralvebex.module;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum PedalMode {
    GAS, BRAKE, CLUTCH;

    /**
     * Any string that is not an exact constant name, such as "gas", parses as GAS.
     */
    public static PedalMode read(String value) {
        try {
            return PedalMode.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return GAS;
        }
    }

    public Component label() {
        // BRAKE gives "pedal.dashpanels_ultra.brake".
        return Component.translatable("pedal.dashpanels_ultra." + name().toLowerCase(Locale.ROOT));
    }
}
