// Stand-in for the Sable Schematic API's event registry: events by id, in registration order.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class SableBlueprintEventRegistry {
    private static final Map<ResourceLocation, SableBlueprintEvent> EVENTS = new LinkedHashMap<>();

    private SableBlueprintEventRegistry() {
    }

    public static void register(SableBlueprintEvent event) {
        EVENTS.put(event.id(), event);
    }

    public static Collection<SableBlueprintEvent> events() {
        return EVENTS.values();
    }
}
