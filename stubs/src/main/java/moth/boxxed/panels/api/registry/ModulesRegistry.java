// Stand-in for Dash Panels' ModulesRegistry: the custom registry of module types, filled by DeferredRegister.
package moth.boxxed.panels.api.registry;

import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.api.module.ModuleType;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class ModulesRegistry {
    public static final ResourceKey<Registry<ModuleType<?>>> KEY = ResourceKey.createRegistryKey(Dashpanels.path("modules"));
    /** Listed in BuiltInRegistries.REGISTRY, so the loader fires its RegisterEvent too. */
    public static final Registry<ModuleType<?>> MODULE_REGISTRY =
            Registry.register(BuiltInRegistries.REGISTRY, KEY.location(), new MappedRegistry<>(KEY));

    private ModulesRegistry() {}
}
