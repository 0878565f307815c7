/*
 * Lists the named channels a lever-like module exposes and reads a 0 to 15 signal for one of them.
 * Modules in the dashpanels_ultra namespace that are multi-inputs report their own channel names,
 * cached per module type and gear count. Two stock lever types map to fixed lists, and others get
 * an empty list. signal returns 0 for any channel that channels does not list.
 */
package dev.ralvebex.network;

import dev.ralvebex.gear.GearLeverModule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;

import net.minecraft.resources.ResourceLocation;

public final class LeverPositions {
    /**
     * analog followed by 1 to 15, 16 entries, for the stock control lever.
     */
    private static final List<String> LEVER;
    private static final List<String> FLAPS;
    /**
     * Per module type, channel lists keyed by gear count; the count is 0 for modules that are not
     * gear levers.
     */
    private static final Map<ModuleType<?>, Map<Integer, List<String>>> ULTRA_CHANNELS = new ConcurrentHashMap<>();

    static {
        List<String> values = new ArrayList<>();
        values.add("analog");
        for (int i = 1; i <= 15; i++) values.add(Integer.toString(i));
        LEVER = List.copyOf(values);
        FLAPS = List.of("analog", "0", "3", "6", "9", "12", "15");
    }

    private LeverPositions() {}

    /**
     * Index of the later of the last " / " or " - " in name, or -1 when neither occurs; for "Gear
     * - 3 / 2" that is 8.
     */
    public static int separator(String name) {
        return Math.max(name.lastIndexOf(" / "), name.lastIndexOf(" - "));
    }

    public static List<String> channels(Module m) {
        ResourceLocation type = ModuleType.getKey(m.type);
        if (type != null && type.getNamespace().equals("dashpanels_ultra") && m instanceof IMultiInput multi && m instanceof IInput) {
            int count = m instanceof GearLeverModule lever ? lever.gearCount() : 0;
            Map<Integer, List<String>> variants = ULTRA_CHANNELS.computeIfAbsent(m.type, key -> new ConcurrentHashMap<>());
            // On a hit, the list first built for this type and count is returned without calling
            // getValues again.
            List<String> cached = variants.get(count);
            if (cached != null) return cached;
            // LinkedHashSet keeps the getValues order and drops repeated names, with analog always
            // first.
            LinkedHashSet<String> result = new LinkedHashSet<>();
            result.add("analog");
            multi.getValues((name, value) -> result.add(name));
            List<String> names = List.copyOf(result);
            variants.put(count, names);
            return names;
        }
        ResourceLocation id = ModuleType.getKey(m.type);
        if (id == null) return List.of();
        return switch (id.toString()) {
            case "dashpanels:control_lever" -> LEVER;
            case "dashpanelsextra:flap_control_lever" -> FLAPS;
            default -> List.of();
        };
    }

    public static int signal(Module m, String channel) {
        if (!(m instanceof IInput input) || !channels(m).contains(channel)) return 0;
        ResourceLocation type = ModuleType.getKey(m.type);
        if (type != null && type.getNamespace().equals("dashpanels_ultra") && m instanceof IMultiInput multi) {
            // Ultra values are read as magnitudes: -7 gives 7, and 20 clamps to 15.
            if (channel.equals("analog")) return Math.clamp(Math.abs(input.getAnalog()), 0, 15);
            // A single-cell array lets the lambda store the matching channel's value; if no name
            // matches, 0 is returned.
            final int[] value = {0};
            multi.getValues((name, result) -> {
                if (name.equals(channel)) value[0] = Math.clamp(Math.abs(result.getAnalog()), 0, 15);
            });
            return value[0];
        }
        int signal = input.getAnalog();
        // For stock levers, analog is the clamped signal, and a numbered channel is 15 only when
        // the signal equals it: a signal of 6 gives 15 on "6" and 0 on "3".
        return channel.equals("analog") ? Math.clamp(signal, 0, 15) : Integer.toString(signal).equals(channel) ? 15 : 0;
    }
}
